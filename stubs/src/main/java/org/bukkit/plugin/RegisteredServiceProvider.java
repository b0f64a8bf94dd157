// Stand-in for the Paper API class org.bukkit.plugin.RegisteredServiceProvider.
package org.bukkit.plugin;

/** One registered provider of a service. */
public class RegisteredServiceProvider<T> implements Comparable<RegisteredServiceProvider<?>> {

    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;
    private final ServicePriority priority;

    public RegisteredServiceProvider(Class<T> service, T provider, ServicePriority priority, Plugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.provider = provider;
        this.priority = priority;
    }

    public Class<T> getService() {
        return service;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public T getProvider() {
        return provider;
    }

    @Override
    public int compareTo(RegisteredServiceProvider<?> other) {
        // Highest priority first.
        return other.priority.ordinal() - priority.ordinal();
    }
}
