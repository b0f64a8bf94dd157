// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner.
package io.papermc.paper.plugin.lifecycle.event;

/** Something that may register lifecycle event handlers (a plugin). */
public interface LifecycleEventOwner {
}
