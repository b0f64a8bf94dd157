// Stand-in for the Paper API class io.papermc.paper.event.player.AbstractChatEvent.
package io.papermc.paper.event.player;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A chat message on its way to its viewers. */
public abstract class AbstractChatEvent extends PlayerEvent implements Cancellable {

    private final Set<Audience> viewers;
    /**
     * The message is final and has no setter here, unlike Paper, where a listener can replace it
     * through message(Component).
     */
    private final Component message;
    private boolean cancelled;

    protected AbstractChatEvent(boolean async, Player player, Set<Audience> viewers, Component message) {
        super(player, async);
        this.viewers = viewers;
        this.message = message;
    }

    public final Set<Audience> viewers() {
        return viewers;
    }

    public final Component message() {
        return message;
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
