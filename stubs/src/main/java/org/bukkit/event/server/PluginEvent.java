// Stand-in for the Paper API class org.bukkit.event.server.PluginEvent.
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

/** An event about one plugin. */
public abstract class PluginEvent extends ServerEvent {

    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
