// Stand-in for the Paper API interface org.bukkit.plugin.ServicesManager.
package org.bukkit.plugin;

import java.util.Collection;

/** Services registered by plugins, by interface. */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregisterAll(Plugin plugin);

    void unregister(Object provider);

    <T> T load(Class<T> service);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);

    <T> boolean isProvidedFor(Class<T> service);
}
