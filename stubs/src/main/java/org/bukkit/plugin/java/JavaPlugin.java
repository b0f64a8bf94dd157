// Stand-in for the Paper API class org.bukkit.plugin.java.JavaPlugin.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

import standin.server.PluginSetup;

/**
 * Base class of a plugin's main class. As in Bukkit, only the server's loader may construct one: the constructor
 * takes its name, meta, data folder, class loader and logger from the load in progress (standin.server.PluginSetup).
 */
public abstract class JavaPlugin implements Plugin {

    private final Server server;
    private final PluginMeta meta;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private final LifecycleEventManager<Plugin> lifecycle;
    private boolean enabled;

    public JavaPlugin() {
        PluginSetup setup = PluginSetup.current();
        if (setup == null) {
            throw new IllegalStateException("JavaPlugin requires the stand-in server's plugin loader");
        }
        this.server = setup.server();
        this.meta = setup.meta();
        this.dataFolder = setup.dataFolder();
        this.classLoader = setup.classLoader();
        this.logger = setup.logger();
        this.lifecycle = setup.lifecycle(this);
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable, as Bukkit's JavaPlugin does. */
    public final void setEnabled(boolean enabled) {
        // This method is public in this stub, while Bukkit's JavaPlugin declares setEnabled
        // protected.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return meta.getName() + " v" + meta.getVersion();
    }
}
