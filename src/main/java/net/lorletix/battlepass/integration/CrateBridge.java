/*
 * Gives crate keys to players by running a console command, built from a configured template or,
 * if that is unset, from a built-in template for the crate plugin that detect found. detect checks
 * a fixed list of plugin names in priority order and stores the first enabled one, or "absent", in
 * detected. giveKey fills in the <player>, <crate> and <amount> placeholders and runs the command
 * on the scheduler's global task. When no template exists, a warning is logged once for the life
 * of this object.
 */
package net.lorletix.battlepass.integration;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CrateBridge {

    private final BattlePassCore core;
    /**
     * Holds the name of the matched plugin or "absent". defaultTemplate switches on this exact
     * string, so the names in detect and in that switch must stay identical.
     */
    private String detected = "absent";
    /**
     * Set by the first failed give, so later gives that fail the same way log nothing.
     */
    private boolean warned;

    public CrateBridge(BattlePassCore core) { this.core = core; detect(); }

    public void detect() {
        detected = installed("ShadowCrazyChest") ? "ShadowCrazyChest"
            : installed("CrazyCrates") ? "CrazyCrates"
            : installed("ExcellentCrates") ? "ExcellentCrates"
            : installed("SpecializedCrates") ? "SpecializedCrates"
            : "absent";
    }

    private boolean installed(String plugin) {
        Plugin p = Bukkit.getPluginManager().getPlugin(plugin);
        return p != null && p.isEnabled();
    }

    /**
     * Counts as available when a plugin was detected or a give-command is configured. Only null is
     * checked here, so a blank configured command still counts.
     */
    public boolean available() { return !detected.equals("absent") || core.settings().crateGiveCommand() != null; }
    public String status() { return detected; }

    /** Console command through the scheduler. */
    public void giveKey(Player player, String crate, int amount) {
        if (player == null || crate == null || amount <= 0) return;
        String template = core.settings().crateGiveCommand();
        // A blank configured command is treated as unset and replaced by the detected plugin's
        // template, which is null when detected is "absent".
        if (template == null || template.isBlank()) template = defaultTemplate();
        if (template == null) {
            if (!warned) {
                warned = true;
                core.logger().warning("[crate] no crate plugin was found and integrations.crates.give-command is empty, so "
                    + amount + " key(s) of '" + crate + "' could not be given. Write the command of your plugin in config.yml.");
            }
            return;
        }
        // Example: the template "key give <player> <crate> <amount>" with player X, crate "vote"
        // and amount 3 becomes "key give X vote 3".
        String command = template
            .replace("<player>", player.getName())
            .replace("<crate>", crate)
            .replace("<amount>", String.valueOf(amount));
        // The command runs later on the global scheduler, so giveKey returns before the key is
        // given. A failure goes to the error reporter, not to the caller.
        core.scheduler().global(() -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception ex) {
                core.errors().report(ex, "crate command: " + command);
            }
        });
    }

    private String defaultTemplate() {
        return switch (detected) {
            case "ShadowCrazyChest"    -> "key give <player> <crate> <amount>";
            case "CrazyCrates"         -> "crazycrates give physical <crate> <amount> <player>";
            case "ExcellentCrates"     -> "crates key give <player> <crate> <amount>";
            case "SpecializedCrates"   -> "crates key give <player> <crate> <amount>";
            default                    -> null;
        };
    }
}
