// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A lifecycle event that hands out a registrar. */
public interface RegistrarEvent<R extends Registrar> extends LifecycleEvent {

    R registrar();
}
