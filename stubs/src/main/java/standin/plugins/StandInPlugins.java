// Stand-in for installing the jars of Vault (with an economy), ShadowSkyBlock and ShadowRegions on the server.
package standin.plugins;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import net.lorletix.regions.api.RegionProvider;
import net.lorletix.skyblock.api.IslandProvider;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;

import standin.server.StandInServer;

/**
 * Loads the three stand-in plugins through the server's own loader (plugin.yml served from memory, main class
 * {@link ProviderPlugin}), so each is an enabled plugin by name, fires PluginEnableEvent and registers its service.
 * Load them before the plugin under test, as softdepend ordering does on a server.
 */
public final class StandInPlugins {

    public static final String VAULT = "Vault";
    public static final String SKYBLOCK = "ShadowSkyBlock";
    public static final String REGIONS = "ShadowRegions";

    private StandInPlugins() {
    }

    /** Loads and enables Vault, ShadowSkyBlock and ShadowRegions on the server. */
    public static void load(StandInServer server) {
        for (String name : new String[] {VAULT, SKYBLOCK, REGIONS}) {
            server.loadPlugin(new YmlLoader(name));
        }
    }

    public static StandInEconomy economy() {
        return (StandInEconomy) Bukkit.getServicesManager().load(Economy.class);
    }

    public static StandInIslands islands() {
        return (StandInIslands) Bukkit.getServicesManager().load(IslandProvider.class);
    }

    public static StandInRegions regions() {
        return (StandInRegions) Bukkit.getServicesManager().load(RegionProvider.class);
    }

    /** A class loader that serves one plugin.yml from memory and leaves classes to the stand-in's loader. */
    private static final class YmlLoader extends ClassLoader {

        private final byte[] yml;

        YmlLoader(String name) {
            super(StandInPlugins.class.getClassLoader());
            this.yml = ("name: " + name + "\nmain: " + ProviderPlugin.class.getName() + "\nversion: stand-in\n")
                    .getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public URL getResource(String name) {
            if (!name.equals("plugin.yml")) {
                return null;
            }
            try {
                return new URL("standin", null, -1, "/plugin.yml", new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        return new URLConnection(url) {
                            @Override
                            public void connect() {
                            }

                            @Override
                            public InputStream getInputStream() {
                                return new ByteArrayInputStream(yml);
                            }
                        };
                    }
                });
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
