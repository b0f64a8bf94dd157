// Stand-in for another plugin listening to ShadowBattlePass's API events: the runner prints each one it sees.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

import standin.server.StandInServer;

/**
 * Registers, at MONITOR priority, one listener for each event of {@code net.lorletix.battlepass.api.event}, as a
 * plugin that depends on ShadowBattlePass would, and prints each event with its accessors:
 * {@code [event] BattlePassXpEvent amount=150 base=100 player=Steve source=quest:walker}.
 */
public final class ApiEvents implements Listener {

    private static final String PACKAGE = "net.lorletix.battlepass.api.event.";
    private static final String[] EVENTS = {"BattlePassXpEvent", "BattlePassTierUpEvent", "BattlePassClaimEvent",
        "QuestCompleteEvent", "SeasonStartEvent", "SeasonEndEvent"};

    private ApiEvents() {
    }

    /** Listens through the loaded ShadowBattlePass plugin's classes; does nothing when it is not enabled. */
    public static void watch(StandInServer server) {
        Plugin plugin = server.getPluginManager().getPlugin("ShadowBattlePass");
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        ApiEvents listener = new ApiEvents();
        for (String name : EVENTS) {
            try {
                Class<? extends Event> type = Class.forName(PACKAGE + name, true, plugin.getClass().getClassLoader())
                        .asSubclass(Event.class);
                server.getPluginManager().registerEvent(type, listener, EventPriority.MONITOR,
                        (l, event) -> System.out.println("[event] " + describe(event)), plugin, false);
            } catch (ClassNotFoundException e) {
                System.out.println("[runner] no API event " + name);
            }
        }
    }

    static String describe(Event event) {
        List<Method> getters = new ArrayList<>();
        for (Method m : event.getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 0 && m.getReturnType() != void.class
                    && !m.getName().equals("getHandlers")) {
                getters.add(m);
            }
        }
        getters.sort(Comparator.comparing(Method::getName));
        StringBuilder out = new StringBuilder(event.getClass().getSimpleName());
        for (Method m : getters) {
            Object value;
            try {
                value = m.invoke(event);
            } catch (ReflectiveOperationException e) {
                value = "?";
            }
            out.append(' ').append(m.getName()).append('=')
                    .append(value instanceof Player p ? p.getName()
                            : value instanceof UUID id ? Bukkit.getOfflinePlayer(id).getName() : String.valueOf(value));
        }
        return out.toString();
    }
}
