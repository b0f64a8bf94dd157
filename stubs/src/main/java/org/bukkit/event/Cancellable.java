// Stand-in for the Paper API interface org.bukkit.event.Cancellable.
package org.bukkit.event;

/** An event a handler may cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
