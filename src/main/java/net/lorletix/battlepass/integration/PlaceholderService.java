package net.lorletix.battlepass.integration;

import java.lang.reflect.Method;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * PlaceholderAPI bridge.
 *
 * <p>{@code setPlaceholders} is resolved by reflection. With the dependency
 * present, the service also registers a {@link PassExpansion}.
 *
 * <p>This service lets BattlePass resolve the placeholders of other plugins
 * (for example {@code %luckperms_primary_group%}) inside the strings it
 * shows. When PlaceholderAPI is missing, the text is returned unchanged.
 */
public final class PlaceholderService {

    private final BattlePassCore core;

    /** {@code PlaceholderAPI.setPlaceholders(OfflinePlayer, String)}. */
    private Method setPlaceholders;

    /** The expansion we registered, to unregister it at shutdown. */
    private Object expansion;

    /** Status for diagnostics and for the startup log. */
    private String status = "absent";

    public PlaceholderService(BattlePassCore core) {
        this.core = core;
    }

    /** Probes PlaceholderAPI and registers our expansion. */
    public void install() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        if (plugin == null || !plugin.isEnabled()) {
            status = "absent";
            return;
        }
        // Method to parse third-party placeholders
        try {
            Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            setPlaceholders = api.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
        } catch (Throwable ignored) {
            // Without {@code setPlaceholders} we can still provide our own.
            setPlaceholders = null;
        }
        // Our expansion
        try {
            PassExpansion registered = new PassExpansion(core);
            if (registered.register()) {
                expansion = registered;
                status = "registered (shadowbattlepass)";
            } else {
                status = "registration refused";
            }
        } catch (Throwable ex) {
            // PlaceholderAPI classes missing or version mismatch.
            status = "error: " + ex.getClass().getSimpleName();
            core.logger().warning("[papi] could not register the expansion: " + ex);
        }
    }

    /** Unregisters the expansion during shutdown, without touching PlaceholderAPI classes. */
    public void uninstall() {
        if (expansion == null) {
            return;
        }
        try {
            // Reflection keeps this method free of PlaceholderAPI types. Errors are ignored, and
            // the reference is cleared either way.
            expansion.getClass().getMethod("unregister").invoke(expansion);
        } catch (Throwable ignored) {
        }
        expansion = null;
    }

    /** Current status, for diagnostics and the startup log. */
    public String status() {
        return status;
    }

    /** True when PlaceholderAPI is present and usable. */
    public boolean available() {
        // Reflects only setPlaceholders. The expansion can be registered while this is false.
        return setPlaceholders != null;
    }

    /**
     * Resolves every placeholder available for the player inside a text.
     * Without PlaceholderAPI, returns the input untouched.
     */
    public String apply(Player player, String text) {
        if (text == null || text.isEmpty() || setPlaceholders == null) {
            // A null text comes back as "", so callers always receive a non-null string.
            return text == null ? "" : text;
        }
        // Without a '%' there is nothing to resolve, so the reflective call is skipped.
        if (text.indexOf('%') < 0) {
            return text;
        }
        try {
            Object result = setPlaceholders.invoke(null, player, text);
            return result == null ? text : String.valueOf(result);
        } catch (Throwable ex) {
            // A failure inside any expansion leaves the text as it was.
            return text;
        }
    }

    /** Same as {@link #apply(Player, String)}. */
    public String resolve(Player player, String text) {
        return apply(player, text);
    }
}
