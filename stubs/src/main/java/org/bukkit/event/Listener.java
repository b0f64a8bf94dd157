// Stand-in for the Paper API interface org.bukkit.event.Listener.
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods are registered with the plugin manager. */
public interface Listener {
}
