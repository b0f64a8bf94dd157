package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge towards the region plugins.
 *
 * <p>Conditions and filters can require that the player is inside an area
 * defined by a plugin. Two plugins are checked in order:
 * <ol>
 *   <li><b>ShadowRegions</b>, through {@code net.lorletix.regions.api}, loaded
 *       by reflection. With ShadowRegions installed the bridge uses it;
 *       without it (or when its API does not match) it falls back to
 *       WorldGuard and, finally, to "no region plugin";</li>
 *   <li><b>WorldGuard</b>, read by reflection, so the plugin keeps loading
 *       when it is absent as well.</li>
 * </ol>
 * When neither is present, the requirements tied to a region simply never
 * match: all the others work the same.
 */
public final class RegionBridge {

    /** Known service interfaces of ShadowRegions, tried in order. */
    private static final String[] SHADOW_API = {
            "net.lorletix.regions.api.RegionProvider",
            "net.lorletix.regions.api.ShadowRegionsAPI"
    };

    private final BattlePassCore core;

    /** The registered ShadowRegions service, or {@code null}. */
    private Object shadow;

    /** Its {@code regionsAt(Location)} method, resolved once. */
    private Method shadowRegionsAt;

    /** WorldGuard plugin, or {@code null} when absent. */
    private Object worldGuard;

    private boolean warned;

    /** Name of the region plugin in use, for the diagnostics. */
    private String status = "absent";

    public RegionBridge(BattlePassCore core) {
        this.core = core;
        detect();
    }

    /** Re-detects the plugins. */
    public void detect() {
        // Only the handles are reset here. status is set on every path below, while
        // shadowRegionsAt is used only while shadow is non-null.
        shadow = null;
        worldGuard = null;
        for (String className : SHADOW_API) {
            try {
                Class<?> api = Class.forName(className);
                RegisteredServiceProvider<?> registration =
                        Bukkit.getServicesManager().getRegistration(api);
                // The interface class exists but no service is registered for it, so the next
                // interface is tried.
                if (registration == null || registration.getProvider() == null) {
                    continue;
                }
                shadow = registration.getProvider();
                // The "regions under this point" method may carry one of several
                // names: walk the known names and keep the first that exists.
                shadowRegionsAt = findRegionsAt(shadow.getClass());
                // A provider with none of the known methods is dropped, which gives the next
                // interface or WorldGuard a chance.
                if (shadowRegionsAt == null) {
                    shadow = null;
                    continue;
                }
                status = "ShadowRegions";
                return;
            } catch (Throwable ex) {
                // Not available, or the API does not match: try the next one.
            }
        }
        Plugin wg = Bukkit.getPluginManager().getPlugin("WorldGuard");
        if (wg != null && wg.isEnabled()) {
            worldGuard = wg;
            status = "WorldGuard";
            return;
        }
        status = "absent";
    }

    /** Reflective handle on the provider's "regions under this point" method. */
    private Method findRegionsAt(Class<?> provider) {
        // The first existing name wins. Each candidate must take exactly one Location.
        for (String name : new String[] {"regionsAt", "regionsAtLocation",
                "getRegionsAt", "regionIdsAt"}) {
            try {
                return provider.getMethod(name, Location.class);
            } catch (NoSuchMethodException ignored) {
                // Try the next known name.
            }
        }
        return null;
    }

    /** True when at least one region plugin is available. */
    public boolean available() {
        return shadow != null || worldGuard != null;
    }

    /** Human readable name of the plugin in use. */
    public String status() {
        return status;
    }

    /**
     * Ids of the regions under a point, lowercased for a stable comparison with
     * the ids written in the configuration. Empty when no region plugin answers.
     */
    public List<String> regionsAt(Location location) {
        // The returned list is mutable, and every id in it is lowercased on all paths.
        List<String> result = new ArrayList<>(2);
        if (location == null) {
            return result;
        }
        if (shadow != null) {
            try {
                Object regions = shadowRegionsAt.invoke(shadow, location);
                collect(regions, result);
                return result;
            } catch (Throwable ex) {
                // A failing ShadowRegions call disables it until the next detect(). This same call
                // then falls through to WorldGuard.
                shadow = null;
            }
        }
        if (worldGuard != null) {
            try {
                result.addAll(worldGuardRegions(location));
                return result;
            } catch (Throwable ex) {
                // WorldGuard is dropped the same way. Once both are dropped, every call returns an
                // empty list.
                worldGuard = null;
            }
        }
        // Logged once per bridge, also when plugins were found but both of them later failed.
        if (!warned) {
            warned = true;
            core.logger().info("[region] no region plugin found:"
                    + " conditions and filters that name a region will never match.");
        }
        return result;
    }

    /**
     * Adds to {@code into} the id of every entry of {@code regions}. The id may
     * arrive as a String or as an object exposing {@code id()}, {@code getId()},
     * {@code name()} or {@code getName()}.
     */
    private void collect(Object regions, List<String> into) {
        if (regions == null) {
            return;
        }
        // An Iterable yields one id per non-null element. Any other object is taken as a single
        // region.
        if (regions instanceof Iterable<?> ids) {
            for (Object id : ids) {
                if (id == null) {
                    continue;
                }
                into.add(idOf(id));
            }
        } else {
            into.add(idOf(regions));
        }
    }

    private String idOf(Object entry) {
        if (entry instanceof String text) {
            return text.toLowerCase(Locale.ROOT);
        }
        // Accessors are tried in this order, and the first non-null value wins.
        for (String accessor : new String[] {"id", "getId", "name", "getName"}) {
            try {
                Object value = entry.getClass().getMethod(accessor).invoke(entry);
                if (value != null) {
                    return String.valueOf(value).toLowerCase(Locale.ROOT);
                }
            } catch (Throwable ignored) {
                // Try the next accessor.
            }
        }
        // Last resort keeps the string form; a mismatch surfaces as a
        // never-matching requirement, not an error.
        return String.valueOf(entry).toLowerCase(Locale.ROOT);
    }

    /** Regions of WorldGuard at {@code location}, by reflection. */
    private List<String> worldGuardRegions(Location location) throws Exception {
        List<String> result = new ArrayList<>(2);
        // Every class and method in the WorldGuard chain is looked up again on each call. Any
        // missing one throws up to regionsAt, which then drops WorldGuard.
        Class<?> wgClass = Class.forName("com.sk89q.worldguard.WorldGuard");
        Object wg = wgClass.getMethod("getInstance").invoke(null);
        Object platform = wgClass.getMethod("getPlatform").invoke(wg);
        Object regionContainer = platform.getClass().getMethod("getRegionContainer")
                .invoke(platform);
        Object query = regionContainer.getClass().getMethod("createQuery").invoke(regionContainer);
        Class<?> adaptor = Class.forName("com.sk89q.worldedit.bukkit.BukkitAdapter");
        Object weLocation = adaptor.getMethod("adapt", Location.class).invoke(null, location);
        Class<?> weLocationClass = Class.forName("com.sk89q.worldedit.util.Location");
        Object regionSet = query.getClass()
                .getMethod("getApplicableRegions", weLocationClass).invoke(query, weLocation);
        for (Object region : (Iterable<?>) regionSet) {
            Object id = region.getClass().getMethod("getId").invoke(region);
            result.add(String.valueOf(id).toLowerCase(Locale.ROOT));
        }
        return result;
    }
}
