// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

/** Where an owner registers its lifecycle event handlers. */
public interface LifecycleEventManager<O extends LifecycleEventOwner> {

    <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E, ?> eventType,
                                                         LifecycleEventHandler<? super E> eventHandler);
}
