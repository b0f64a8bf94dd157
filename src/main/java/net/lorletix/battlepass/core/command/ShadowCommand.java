/*
 * Base class for one plugin command. Subclasses set the name, aliases, permission and player-only
 * flag through chained setters, implement run, and may override complete. execute checks the
 * player-only flag and then the permission, builds a CommandCtx and calls run. A CommandFailure
 * becomes its translated message, and any other exception becomes a reported error whose id is
 * shown to the sender. suggest applies the same permission check and filters complete's candidates
 * by the prefix being typed.
 */
package net.lorletix.battlepass.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.battlepass.BattlePassCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * One command node, self-contained: metadata, permission and behaviour.
 *
 * <p>Every node runs through {@link #execute}, which checks the player-only
 * flag and permission and turns failures into messages.
 */
public abstract class ShadowCommand implements BasicCommand {

    /**
     * Shared with subclasses for messages and error reporting, and passed into every CommandCtx
     * built here.
     */
    protected final BattlePassCore core;

    private final String name;
    /**
     * Stored lowercased; null or blank values given to aliases() are dropped.
     */
    private final List<String> aliases = new ArrayList<>();
    /**
     * Null means no permission is needed, and canUse, execute and suggest all treat it that way.
     */
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(BattlePassCore core, String name) {
        this.core = core;
        this.name = name;
    }

    /**
     * Each setter returns this, so a subclass can chain them.
     */
    protected ShadowCommand aliases(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                aliases.add(value.toLowerCase(Locale.ROOT));
            }
        }
        return this;
    }

    protected ShadowCommand permission(String node) {
        this.permission = node;
        return this;
    }

    protected ShadowCommand description(String text) {
        this.description = text == null ? "" : text;
        return this;
    }

    protected ShadowCommand playerOnly() {
        this.playerOnly = true;
        return this;
    }

    public String name() {
        return name;
    }

    public List<String> aliases() {
        return aliases;
    }

    public String descriptionText() {
        return description;
    }

    public String permission() {
        return permission;
    }

    public boolean canUse(CommandSender sender) {
        return permission == null || sender.hasPermission(permission);
    }

    /** Concrete behaviour. */
    protected abstract void run(CommandCtx ctx);

    /** Tab candidates for the argument at {@code index}. */
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        return List.of();
    }

    /** Single funnel: gates, then delegates, mapping failures to messages. */
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();

        // The player-only gate runs before the permission gate, so a console sender gets the
        // player-only message even when it also lacks the permission.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure failure) {
            // A failure with a null key aborts the command silently, without any message.
            if (failure.messageKey() != null) {
                core.messages().send(sender, failure.messageKey(), failure.placeholders());
            }
        } catch (Exception e) {
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        if (permission != null && !source.getSender().hasPermission(permission)) {
            return List.of();
        }
        // The last argument is the one being typed: for args give, St the index is 1 and partial
        // is St. With no args, the index is 0 and the prefix is empty.
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];

        try {
            List<String> raw = complete(new CommandCtx(core, source, args), index, partial);
            if (raw.isEmpty()) {
                return raw;
            }
            // Case-insensitive prefix filter; null candidates are skipped.
            String lower = partial.toLowerCase(Locale.ROOT);
            List<String> filtered = new ArrayList<>(raw.size());
            for (String value : raw) {
                // With partial "St", candidates Steve, stone and Alex leave Steve and stone.
                if (value != null && value.toLowerCase(Locale.ROOT).startsWith(lower)) {
                    filtered.add(value);
                }
            }
            return filtered;
        } catch (Exception ignored) {
            return List.of();
        }
    }

    /** Thrown by handlers to abort with a translatable reason. */
    public static final class CommandFailure extends RuntimeException {

        private final String messageKey;
        private final Object[] placeholders;

        public CommandFailure(String messageKey, Object... placeholders) {
            // No cause, suppression or stack trace is recorded, which keeps the exception cheap to
            // throw as control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }

        public String messageKey() {
            return messageKey;
        }

        public Object[] placeholders() {
            return placeholders;
        }
    }
}
