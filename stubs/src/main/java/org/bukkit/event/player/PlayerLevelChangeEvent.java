// Stand-in for the Paper API class org.bukkit.event.player.PlayerLevelChangeEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player's experience level changed. */
public class PlayerLevelChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();
    private final int newLevel;

    /**
     * Ignores oldLevel, which Paper's event keeps and returns from getOldLevel.
     */
    public PlayerLevelChangeEvent(Player player, int oldLevel, int newLevel) {
        super(player);
        this.newLevel = newLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
