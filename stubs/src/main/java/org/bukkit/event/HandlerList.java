// Stand-in for the Paper API class org.bukkit.event.HandlerList.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept in priority order (LOWEST first, MONITOR last). */
public class HandlerList {

    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    private RegisteredListener[] baked;

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        // A listener that is already registered is simply added again. Bukkit throws
        // IllegalStateException instead.
        listeners.add(listener);
        // Stable sort: same priority keeps registration order.
        listeners.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        baked = null;
    }

    public synchronized void unregister(Plugin plugin) {
        if (listeners.removeIf(l -> l.getPlugin() == plugin)) {
            baked = null;
        }
    }

    public synchronized RegisteredListener[] getRegisteredListeners() {
        if (baked == null) {
            baked = listeners.toArray(new RegisteredListener[0]);
        }
        return baked;
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                list.unregister(plugin);
            }
        }
    }

    public static void unregisterAll() {
        synchronized (ALL) {
            for (HandlerList list : ALL) {
                synchronized (list) {
                    list.listeners.clear();
                    list.baked = null;
                }
            }
        }
    }
}
