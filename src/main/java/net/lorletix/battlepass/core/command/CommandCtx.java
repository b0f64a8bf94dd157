/*
 * Wraps one command execution so handlers can read the sender and arguments without doing their
 * own index checks. A missing argument and a blank one are treated the same: readers return null,
 * return a fallback, or throw a ShadowCommand.CommandFailure that ShadowCommand.execute turns into
 * a translated message. Player lookups go through Bukkit, and the message helpers go through the
 * core's message service, all against the same sender.
 */
package net.lorletix.battlepass.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.NumberUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Per-execution view of a command invocation: sender, arguments and helpers. */
public final class CommandCtx {

    private final BattlePassCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(BattlePassCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes empty, so size, has and rest never dereference null.
        this.args = args == null ? new String[0] : args;
    }

    public BattlePassCore core() {
        return core;
    }

    public CommandSender sender() {
        return source.getSender();
    }

    /** The sender as a player, or fails with a translated error. */
    public Player player() {
        if (sender() instanceof Player player) {
            return player;
        }
        throw new ShadowCommand.CommandFailure("command.player-only");
    }

    /** The sender as a player, or null for console. */
    public Player playerOrNull() {
        return sender() instanceof Player player ? player : null;
    }

    public boolean isPlayer() {
        return sender() instanceof Player;
    }

    public String[] args() {
        return args;
    }

    public int size() {
        return args.length;
    }

    public boolean has(int index) {
        // A blank argument counts as absent, so str, lower and intOr fall back on it just as they
        // do for an index past the end.
        return index < args.length && !args[index].isBlank();
    }

    public String str(int index) {
        return has(index) ? args[index] : null;
    }

    public String str(int index, String fallback) {
        return has(index) ? args[index] : fallback;
    }

    public String lower(int index, String fallback) {
        String value = str(index, fallback);
        // This gives null only when the argument is missing and the fallback is null; any value
        // found is lowercased with the root locale.
        return value == null ? null : value.toLowerCase(Locale.ROOT);
    }

    public String rest(int index) {
        if (index >= args.length) {
            return "";
        }
        // Joins the tail with single spaces; for args give, Steve, a, b, rest(2) gives "a b".
        return String.join(" ", Arrays.copyOfRange(args, index, args.length));
    }

    public int intOr(int index, int fallback) {
        if (!has(index)) {
            return fallback;
        }
        try {
            // Text that is not numeric or is outside the int range, such as "abc", falls back
            // instead of failing.
            return Integer.parseInt(args[index]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public long amount(int index) {
        String raw = str(index);
        if (raw == null) {
            throw fail("common.missing-amount");
        }
        // Passing null as the fallback makes a null result mean the text could not be parsed.
        Long value = NumberUtil.parseAmount(raw, null);
        if (value == null) {
            throw fail("common.invalid-number", "value", raw);
        }
        return value;
    }

    /** Resolves an online player, failing with a translated error if absent. */
    public Player onlinePlayer(int index) {
        String name = str(index);
        if (name == null) {
            // When no name was given, the message shows a question mark in place of the name.
            throw fail("command.unknown-player", "name", "?");
        }
        Player found = Bukkit.getPlayerExact(name);
        if (found == null) {
            // The exact match is tried first; Bukkit.getPlayer then also accepts a partial name,
            // so a unique prefix still resolves.
            found = Bukkit.getPlayer(name);
        }
        if (found == null) {
            throw fail("command.unknown-player", "name", name);
        }
        return found;
    }

    /** Resolves a player by name: online, cached, or through Bukkit's offline lookup. */
    public OfflinePlayer anyPlayer(int index) {
        String name = str(index);
        if (name == null) {
            throw fail("command.unknown-player", "name", "?");
        }
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // A cached player is returned before falling through to the broader lookup below.
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        if (cached != null) {
            return cached;
        }
        // Last resort: let Bukkit resolve the name.
        OfflinePlayer fallback = Bukkit.getOfflinePlayer(name);
        // Bukkit returns an object for any name, so a player who never joined is rejected as
        // unknown.
        if (!fallback.hasPlayedBefore()) {
            throw fail("command.unknown-player", "name", name);
        }
        return fallback;
    }

    public void msg(String key, Object... placeholders) {
        core.messages().send(sender(), key, placeholders);
    }

    public void raw(String miniMessage, Object... placeholders) {
        core.messages().sendRaw(sender(), miniMessage, placeholders);
    }

    public ShadowCommand.CommandFailure fail(String key, Object... placeholders) {
        // Returned rather than thrown, so callers write throw ctx.fail(...) and the compiler sees
        // that branch end.
        return new ShadowCommand.CommandFailure(key, placeholders);
    }

    public boolean permission(String node) {
        return sender().hasPermission(node);
    }

    public void require(String node) {
        if (!sender().hasPermission(node)) {
            // Uses the same key and placeholder as the permission gate in ShadowCommand.execute.
            throw fail("command.no-permission", "perm", node);
        }
    }

    /** The effective locale for the sender. */
    public Locale locale() {
        return core.messages().locale(sender());
    }
}
