// Stand-in for the Paper API interface org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A loaded plugin as other code sees it. */
public interface Plugin extends LifecycleEventOwner {

    String getName();

    PluginMeta getPluginMeta();

    File getDataFolder();

    InputStream getResource(String filename);

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();

    LifecycleEventManager<Plugin> getLifecycleManager();
}
