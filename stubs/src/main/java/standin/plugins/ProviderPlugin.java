// Stand-in for the plugins Vault, ShadowSkyBlock and ShadowRegions: a plugin that only registers its service.
package standin.plugins;

import net.lorletix.regions.api.RegionProvider;
import net.lorletix.skyblock.api.IslandProvider;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The main class of each stand-in plugin: on enable it registers the in-memory provider its name stands for. */
public final class ProviderPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        ServicesManager services = getServer().getServicesManager();
        switch (getName()) {
            case StandInPlugins.VAULT -> services.register(Economy.class, new StandInEconomy(), this,
                    ServicePriority.Normal);
            case StandInPlugins.SKYBLOCK -> services.register(IslandProvider.class, new StandInIslands(), this,
                    ServicePriority.Normal);
            case StandInPlugins.REGIONS -> services.register(RegionProvider.class, new StandInRegions(), this,
                    ServicePriority.Normal);
            default -> getLogger().warning("no stand-in service for " + getName());
        }
    }
}
