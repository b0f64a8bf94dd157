// Stand-in for the Paper API class org.bukkit.event.raid.RaidFinishEvent.
package org.bukkit.event.raid;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A raid was won; getWinners() are the heroes. */
public class RaidFinishEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Player> winners;

    public RaidFinishEvent(List<Player> winners) {
        super();
        this.winners = winners;
    }

    public List<Player> getWinners() {
        // Bukkit wraps this as an unmodifiable list.
        return winners;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
