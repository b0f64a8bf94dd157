// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.LifecycleEvent.
package io.papermc.paper.plugin.lifecycle.event;

/** Base of the lifecycle events. */
public interface LifecycleEvent {
}
