// Stand-in server part: the load in progress that a JavaPlugin constructor reads (Bukkit's PluginClassLoader role).
package standin.server;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** What the server hands to the plugin it is constructing, on the constructing thread. */
public record PluginSetup(Server server, PluginMeta meta, File dataFolder, ClassLoader classLoader, Logger logger,
                          Function<Plugin, LifecycleEventManager<Plugin>> lifecycles) {

    private static final ThreadLocal<PluginSetup> CURRENT = new ThreadLocal<>();

    public static PluginSetup current() {
        return CURRENT.get();
    }

    static void begin(PluginSetup setup) {
        CURRENT.set(setup);
    }

    static void end() {
        CURRENT.remove();
    }

    public LifecycleEventManager<Plugin> lifecycle(Plugin plugin) {
        return lifecycles.apply(plugin);
    }
}
