package net.lorletix.battlepass.integration;

import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Bridge towards the permission plugins.
 *
 * <p>The bridge does not import any API: it asks Bukkit what is installed and
 * runs the command defined in {@code integrations.permissions} of the
 * configuration, replacing {@code <player>}, {@code <node>} and, where
 * supported, {@code <duration>}.
 *
 * <p>This approach works with {@code ShadowPermissions}, {@code LuckPerms},
 * {@code PermissionsEx} and {@code GroupManager}, because the only difference
 * among them is the syntax of their command, and the template covers it.
 */
public final class PermissionBridge {

    private final BattlePassCore core;

    /** {@code "absent"} when no permission plugin was found. */
    private String detected = "absent";

    /** True after the first warning, to avoid flooding the console. */
    private boolean warned;

    public PermissionBridge(BattlePassCore core) {
        this.core = core;
        detect();
    }

    /** Recognizes the installed permission plugin. */
    public void detect() {
        // The order sets the priority when several are installed: ShadowPermissions, then
        // LuckPerms, then PermissionsEx, then GroupManager.
        if (installed("ShadowPermissions")) {
            detected = "ShadowPermissions";
        } else if (installed("LuckPerms")) {
            detected = "LuckPerms";
        } else if (installed("PermissionsEx")) {
            detected = "PermissionsEx";
        } else if (installed("GroupManager")) {
            detected = "GroupManager";
        } else {
            detected = "absent";
        }
    }

    private boolean installed(String name) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /**
     * Also true with no plugin detected, as long as a grant command is configured. A configured
     * timed or revoke command alone does not count.
     */
    public boolean available() {
        return !detected.equals("absent")
                || core.settings().permissionGrantCommand() != null;
    }

    /** Human readable name of the detected plugin. */
    public String status() {
        return detected;
    }

    /**
     * Grants a node to the player: as a timed grant when {@code durationMillis}
     * is positive and the permission plugin supports it, as a persistent node
     * otherwise.
     */
    public void grant(UUID player, String node, long durationMillis) {
        if (player == null || node == null || node.isBlank()) {
            return;
        }
        // A player the server has never seen has no name, and the grant is skipped without a
        // message.
        String name = nameOf(player);
        if (name == null) {
            return;
        }
        // Timed and persistent grants read separate config keys. A blank key falls back to the
        // detected plugin's default.
        String template = durationMillis > 0L
                ? core.settings().permissionGrantTimedCommand()
                : core.settings().permissionGrantCommand();
        if (template == null || template.isBlank()) {
            template = defaultTemplate(durationMillis > 0L);
        }
        if (template == null) {
            // Warns at most once per bridge. detect() does not reset the flag.
            if (!warned) {
                warned = true;
                core.logger().warning("[permission] no permission plugin was found"
                        + " and integrations.permissions.grant-command is empty,"
                        + " so the node '" + node + "' could not be granted."
                        + " Write the command of your plugin in config.yml.");
            }
            return;
        }
        // <duration> is replaced in persistent templates too, where it simply does not occur. For
        // example, 90000 ms becomes "90s".
        String command = template
                .replace("<player>", name)
                .replace("<node>", node)
                .replace("<duration>", seconds(durationMillis) + "s");
        run(command);
    }

    /** Removes a node from the player. */
    public void revoke(UUID player, String node) {
        if (player == null || node == null) {
            return;
        }
        String name = nameOf(player);
        if (name == null) {
            return;
        }
        String template = core.settings().permissionRevokeCommand();
        if (template == null || template.isBlank()) {
            template = defaultRevokeTemplate();
        }
        // With neither a configured command nor a detected plugin, revoke returns without any
        // warning.
        if (template == null) {
            return;
        }
        run(template.replace("<player>", name).replace("<node>", node));
    }

    /**
     * Default template per plugin. ShadowPermissions and LuckPerms get a
     * {@code settemp} command for timed grants; the others always get a
     * persistent node.
     */
    private String defaultTemplate(boolean timed) {
        return switch (detected) {
            case "ShadowPermissions" -> timed
                    ? "sperm user <player> permission settemp <node> true <duration>"
                    : "sperm user <player> permission set <node> true";
            case "LuckPerms" -> timed
                    ? "lp user <player> permission settemp <node> true <duration>"
                    : "lp user <player> permission set <node> true";
            case "PermissionsEx" -> "pex user <player> add <node>";
            case "GroupManager" -> "manuaddp <player> <node>";
            default -> null;
        };
    }

    private String defaultRevokeTemplate() {
        return switch (detected) {
            case "ShadowPermissions" -> "sperm user <player> permission unset <node>";
            case "LuckPerms" -> "lp user <player> permission unset <node>";
            case "PermissionsEx" -> "pex user <player> remove <node>";
            case "GroupManager" -> "manudelp <player> <node>";
            default -> null;
        };
    }

    /**
     * Whole seconds, never below 1: 1500 ms gives 1 and 400 ms gives 1, so a small positive
     * duration never becomes "0s".
     */
    private static long seconds(long millis) {
        return Math.max(1L, millis / 1000L);
    }

    /** The permission plugins work on names, not on UUIDs. */
    private String nameOf(UUID player) {
        Player online = Bukkit.getPlayer(player);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(player);
        return offline.getName();
    }

    /** Dispatches from the console, on the global scheduler. */
    private void run(String command) {
        // Runs later on the global scheduler, so grant and revoke return before the command
        // executes. Failures go to the error reporter, not to the caller.
        core.scheduler().global(() -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception ex) {
                core.errors().report(ex, "permission command: " + command);
            }
        });
    }
}
