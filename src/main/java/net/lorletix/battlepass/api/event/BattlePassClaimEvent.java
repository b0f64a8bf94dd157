/*
 * Bukkit event carrying the player, season, track and tier of a claimed battle pass reward. All
 * fields are fixed at construction, and it cannot be cancelled.
 */
package net.lorletix.battlepass.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BattlePassClaimEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so both accessors must return this
     * single shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String season;
    private final String track;
    private final int tier;

    public BattlePassClaimEvent(Player player, String season, String track, int tier) {
        this.player = player;
        this.season = season;
        this.track = track;
        this.tier = tier;
    }

    public Player player() { return player; }

    public String season() { return season; }

    public String track() { return track; }

    public int tier() { return tier; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
