// Stand-in for the Paper API class org.bukkit.event.player.PlayerBedEnterEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player tries to lie down in a bed. */
public class PlayerBedEnterEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final BedEnterResult result;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player who, BedEnterResult result) {
        super(who);
        this.result = result;
    }

    public BedEnterResult getBedEnterResult() {
        return result;
    }

    @Override
    public boolean isCancelled() {
        // Starts false for every result, while Bukkit reports a non-OK result as cancelled unless
        // bed use is allowed.
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Whether the player may sleep. */
    public enum BedEnterResult {
        OK, NOT_POSSIBLE_HERE, NOT_POSSIBLE_NOW, TOO_FAR_AWAY, OBSTRUCTED, NOT_SAFE, OTHER_PROBLEM
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
