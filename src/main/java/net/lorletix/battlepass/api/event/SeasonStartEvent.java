/*
 * Bukkit event carrying only the id of the season that started. It cannot be cancelled.
 */
package net.lorletix.battlepass.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SeasonStartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String season;

    public SeasonStartEvent(String season) {
        this.season = season;
    }

    public String season() { return season; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
