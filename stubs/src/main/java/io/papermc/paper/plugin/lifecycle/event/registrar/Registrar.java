// Stand-in for the Paper API interface io.papermc.paper.plugin.lifecycle.event.registrar.Registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** Something that registers things during a lifecycle event. */
public interface Registrar {
}
