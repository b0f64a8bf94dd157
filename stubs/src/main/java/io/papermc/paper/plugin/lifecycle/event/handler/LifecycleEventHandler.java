// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A handler of one lifecycle event type. */
@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {

    void run(E event);
}
