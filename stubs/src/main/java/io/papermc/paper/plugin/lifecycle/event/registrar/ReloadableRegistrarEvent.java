// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A registrar event that runs again on reload. */
public interface ReloadableRegistrarEvent<R extends Registrar> extends RegistrarEvent<R> {
}
