package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Bridge to the ShadowSuite hub.
 *
 * <p>BattlePass does not depend on the hub's types: it only announces itself (name, version and interface
 * version) through reflection. When the hub "comes late" (BattlePass has loaded before ShadowBasics in startup
 * order), it is detected afterwards through the {@code PluginEnableEvent} and the announcement is made then.
 */
public final class SuiteBridge implements Listener {

    /** The suite members whose presence is reported by {@link #installed()} and {@link #describe()}. */
    private static final String[] SUITE = {
            "ShadowBasics", "ShadowEconomy", "ShadowPermissions", "ShadowRegions", "ShadowSkyBlock",
            "ShadowCrazyChest", "ShadowMinions", "ShadowHoppers", "ShadowCommand", "ShadowControl",
            "ShadowRPG", "ShadowGames"
    };

    /**
     * Binary name with '$' for the nested PluginInfo type, resolved at runtime so BattlePass needs
     * none of the hub's types at compile time.
     */
    private static final String INFO = "net.lorletix.basics.api.suite.SuiteRegistry$PluginInfo";

    private final BattlePassCore core;
    /**
     * Stops a second announcement. Only onPluginDisable clears it for ShadowBasics, so a hub that
     * is enabled again gets announced again.
     */
    private boolean announced;
    private String status = "absent";

    public SuiteBridge(BattlePassCore core) { this.core = core; }

    /** Attaches to the hub unless the suite integration is switched off in the config. */
    public void enable() {
        // Checked on every call, including the late re-attach from onPluginEnable, so the config
        // switch also blocks late announcements.
        if (!core.settings().suiteEnabled()) { status = "switched off in config"; return; }
        attach();
    }

    /** Announces to the hub if present; otherwise stops there (the listener will cover the late arrival). */
    public void attach() {
        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowBasics");
        // A hub that is loaded but disabled counts as absent. onPluginEnable retries once it comes
        // up.
        if (hub == null || !hub.isEnabled()) { status = "ShadowBasics absent"; return; }
        announceToHub(hub);
    }

    /** The announcement, crossing the API boundary by reflection. */
    private void announceToHub(Plugin hub) {
        if (announced) return;
        try {
            // Look up PluginInfo through the hub's class loader, so the type matches the one the
            // registry's announce method takes.
            ClassLoader cl = hub.getClass().getClassLoader();
            Object shadowCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = shadowCore.getClass().getMethod("suite").invoke(shadowCore);

            // With initialize set to false, no static initialiser runs here. Invoking builder()
            // below initialises the class.
            Class<?> infoClass = Class.forName(INFO, false, cl);
            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowbattlepass");
            // Each builder call returns the builder to use next, so the result is reassigned. The
            // method lookups use the class of the first builder.
            Class<?> b = builder.getClass();
            builder = b.getMethod("displayName", String.class).invoke(builder, "ShadowBattlePass");
            builder = b.getMethod("version", String.class).invoke(builder, core.version());
            builder = b.getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = b.getMethod("build").invoke(builder);

            Method announce = registry.getClass().getMethod("announce", infoClass);
            announce.invoke(registry, info);
            announced = true;
            status = "announced to ShadowBasics";
            core.logger().info("Suite: announced to ShadowBasics.");
        } catch (Throwable t) {
            status = "hook failed: " + t.getClass().getSimpleName();
            core.logger().fine("Suite: announcement to the hub failed (" + t.getClass().getSimpleName() + ").");
        }
    }

    public String status() { return status; }

    public Map<String, Boolean> installed() {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String id : SUITE) {
            Plugin p = Bukkit.getPluginManager().getPlugin(id);
            out.put(id, p != null && p.isEnabled());
        }
        return out;
    }

    public String describe() {
        StringBuilder r = new StringBuilder();
        for (Map.Entry<String, Boolean> e : installed().entrySet()) {
            if (!e.getValue()) continue;
            if (r.length() > 0) r.append(", ");
            // Removes every "Shadow" occurrence, e.g. "ShadowCrazyChest" is listed as
            // "CrazyChest".
            r.append(e.getKey().replace("Shadow", ""));
        }
        return r.length() == 0 ? "none" : r.toString();
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // A suite member and its third-party counterpart share a case, so either one arriving
        // re-runs the same detection.
        switch (event.getPlugin().getName()) {
            case "ShadowBasics" -> {
                enable();
                // Holograms are re-detected once the hub is up and reloaded shortly after.
                if (core.licenses().feature("holograms", core.licenses().limits().presentation())) {
                    core.holograms().detect();
                    core.scheduler().globalLater(() -> core.holograms().load(), 20L);
                }
            }
            // install() runs again on each arrival, so it must skip hooks that are already
            // registered. Otherwise listeners would stack.
            case "ShadowEconomy", "Vault" -> { core.economy().detect(); if (market()) core.suiteEvents().install(); }
            case "ShadowRegions", "WorldGuard" -> { core.regions().detect(); if (market()) core.suiteEvents().install(); }
            case "ShadowSkyBlock" -> core.skyblock().detect();
            case "ShadowPermissions", "LuckPerms" -> core.permissions().detect();
            case "ShadowCrazyChest", "CrazyCrates" -> core.crates().detect();
            case "PlaceholderAPI" -> {
                if (core.licenses().feature("placeholders", core.licenses().limits().presentation())) core.placeholders().install();
            }
            default -> {}
        }
    }

    /** The same licence gate onEnable puts on the suite events. */
    private boolean market() {
        return core.licenses().feature("market, tokens and votes", core.licenses().limits().market());
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        String name = event.getPlugin().getName();
        // Clearing announced lets the next ShadowBasics enable announce again.
        if (name.equals("ShadowBasics")) { announced = false; status = "ShadowBasics unloaded"; }
        // The event comes while the plugin is still enabled with its services registered: detect a tick later.
        switch (name) {
            case "ShadowEconomy", "Vault" -> core.scheduler().globalLater(() -> core.economy().detect(), 1L);
            case "ShadowRegions", "WorldGuard" -> core.scheduler().globalLater(() -> core.regions().detect(), 1L);
            case "ShadowSkyBlock" -> core.scheduler().globalLater(() -> core.skyblock().detect(), 1L);
            default -> {}
        }
    }
}
