// Stand-in for the Paper API interface org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

/** Services registered by plugins, by interface. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
