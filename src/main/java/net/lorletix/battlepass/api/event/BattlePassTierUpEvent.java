/*
 * Bukkit event reporting that a player reached a tier in a season. It stores the player as a UUID
 * rather than a Player, so it can describe players who are not online.
 */
package net.lorletix.battlepass.api.event;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BattlePassTierUpEvent extends Event {

    /**
     * Shared by getHandlers and the static getHandlerList, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID player;
    private final String season;
    private final int tier;

    public BattlePassTierUpEvent(UUID player, String season, int tier) {
        this.player = player;
        this.season = season;
        this.tier = tier;
    }

    public UUID player() { return player; }

    public String season() { return season; }

    public int tier() { return tier; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
