// Stand-in for the Paper API interface io.papermc.paper.command.brigadier.Commands.
package io.papermc.paper.command.brigadier;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;

import java.util.Collection;
import java.util.Set;

/** The command registrar handed out by the COMMANDS lifecycle event. */
public interface Commands extends Registrar {

    /** Registers a BasicCommand under its label and aliases; returns the labels actually registered. */
    Set<String> register(String label, String description, Collection<String> aliases, BasicCommand basicCommand);
}
