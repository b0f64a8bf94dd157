// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

/** A kind of lifecycle event, named. */
public interface LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent, T> {

    String name();

    /** A type whose handlers may carry a priority. */
    interface Prioritizable<O extends LifecycleEventOwner, E extends LifecycleEvent> extends LifecycleEventType<O, E, Object> {
    }
}
