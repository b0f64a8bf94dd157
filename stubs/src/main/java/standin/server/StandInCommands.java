// Stand-in server part: Paper's lifecycle COMMANDS registrar and the command dispatcher behind BasicCommand.
package standin.server;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Commands registered through the COMMANDS lifecycle event, by label, alias and plugin-namespaced label (first
 * registration of a label wins). As Paper builds its BasicCommand nodes: a sender for whom canUse is false does not
 * see the command at all; "/label a b" runs execute with the arguments split on spaces; a partial line is completed
 * by suggest with the last argument possibly empty. COMMANDS handlers run once their plugin is enabled.
 */
public final class StandInCommands {

    /** One registered BasicCommand. */
    public record Entry(Plugin plugin, String label, String description, List<String> aliases, BasicCommand command) {
    }

    private record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private final StandInServer server;
    private final Map<String, Entry> byLabel = new LinkedHashMap<>();
    private final Map<Plugin, List<LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>>> handlers =
            new LinkedHashMap<>();
    private final Set<Plugin> ready = new LinkedHashSet<>();

    StandInCommands(StandInServer server) {
        this.server = server;
    }

    /** The lifecycle manager handed to a plugin; only the COMMANDS event exists here. */
    LifecycleEventManager<Plugin> lifecycleFor(Plugin plugin) {
        return new LifecycleEventManager<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <E extends LifecycleEvent> void registerEventHandler(
                    LifecycleEventType<? super Plugin, ? extends E, ?> eventType,
                    LifecycleEventHandler<? super E> eventHandler) {
                // Paper accepts its other lifecycle event types as well, but this stub throws for
                // any event type other than COMMANDS.
                if (eventType != LifecycleEvents.COMMANDS) {
                    throw new IllegalArgumentException("The stand-in server only has the COMMANDS lifecycle event");
                }
                LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler =
                        (LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) (LifecycleEventHandler<?>) eventHandler;
                handlers.computeIfAbsent(plugin, p -> new ArrayList<>()).add(handler);
                if (ready.contains(plugin)) {
                    runHandler(plugin, handler);
                }
            }
        };
    }

    void pluginEnabled(Plugin plugin) {
        ready.add(plugin);
        for (LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler
                : handlers.getOrDefault(plugin, List.of())) {
            runHandler(plugin, handler);
        }
    }

    void pluginDisabled(Plugin plugin) {
        byLabel.values().removeIf(e -> e.plugin() == plugin);
        handlers.remove(plugin);
        ready.remove(plugin);
    }

    private void runHandler(Plugin plugin, LifecycleEventHandler<ReloadableRegistrarEvent<Commands>> handler) {
        Commands registrar = new Commands() {
            @Override
            public Set<String> register(String label, String description, Collection<String> aliases,
                                        BasicCommand basicCommand) {
                return add(plugin, label, description, aliases, basicCommand);
            }
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        try {
            handler.run(event);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error running the COMMANDS handler of " + plugin.getName(), t);
        }
    }

    private Set<String> add(Plugin plugin, String label, String description, Collection<String> aliases,
                            BasicCommand command) {
        Entry entry = new Entry(plugin, label.toLowerCase(Locale.ROOT), description,
                List.copyOf(aliases == null ? List.of() : aliases), command);
        String namespace = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        Set<String> registered = new LinkedHashSet<>();
        List<String> labels = new ArrayList<>();
        labels.add(entry.label());
        entry.aliases().forEach(a -> labels.add(a.toLowerCase(Locale.ROOT)));
        for (String l : labels) {
            if (byLabel.putIfAbsent(namespace + l, entry) == null) {
                registered.add(namespace + l);
            }
            if (byLabel.putIfAbsent(l, entry) == null) {
                registered.add(l);
            }
        }
        return registered;
    }

    public Entry get(String label) {
        return byLabel.get(label.toLowerCase(Locale.ROOT));
    }

    private CommandSourceStack source(CommandSender sender) {
        return new Source(sender);
    }

    /** Runs a command line (without '/'); false when no command the sender may use has that label. */
    boolean dispatch(CommandSender sender, String line) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        trimmed = trimmed.stripTrailing();
        int space = trimmed.indexOf(' ');
        String label = space < 0 ? trimmed : trimmed.substring(0, space);
        String rest = space < 0 ? "" : trimmed.substring(space + 1);
        Entry entry = get(label);
        if (entry == null || !entry.command().canUse(sender)) {
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error",
                    NamedTextColor.RED));
            sender.sendMessage(Component.text(trimmed + "<--[HERE]", NamedTextColor.RED));
            return false;
        }
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" ");
        try {
            entry.command().execute(source(sender), args);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Command exception: /" + trimmed, t);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                    NamedTextColor.RED));
        }
        return true;
    }

    /** Completions of a partial line (without '/'): labels first, then the command's suggest. */
    List<String> tab(CommandSender sender, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        if (space < 0) {
            String prefix = line.toLowerCase(Locale.ROOT);
            List<String> out = new ArrayList<>();
            byLabel.forEach((l, e) -> {
                if (l.startsWith(prefix) && e.command().canUse(sender)) {
                    out.add(l);
                }
            });
            return out;
        }
        Entry entry = get(line.substring(0, space));
        if (entry == null || !entry.command().canUse(sender)) {
            return List.of();
        }
        String[] args = line.substring(space + 1).split(" ", -1);
        try {
            return new ArrayList<>(entry.command().suggest(source(sender), args));
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete "
                    + line, t);
            return List.of();
        }
    }

    public Collection<Entry> entries() {
        return new LinkedHashSet<>(byLabel.values());
    }
}
