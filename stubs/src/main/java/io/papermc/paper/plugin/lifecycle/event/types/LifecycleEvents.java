// Stand-in for the Paper API class io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

/** The lifecycle event types; only COMMANDS is used. */
public final class LifecycleEvents {

    public static final LifecycleEventType.Prioritizable<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS =
            () -> "commands";

    private LifecycleEvents() {
    }
}
