/*
 * Bukkit event naming the player who completed a quest, together with the quest id and pool id.
 * Every field is final and the event cannot be cancelled.
 */
package net.lorletix.battlepass.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class QuestCompleteEvent extends Event {

    /**
     * Bukkit expects both handler accessors to return this one static list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final String questId;
    private final String poolId;

    public QuestCompleteEvent(Player player, String questId, String poolId) {
        this.player = player;
        this.questId = questId;
        this.poolId = poolId;
    }

    public Player player() { return player; }

    public String questId() { return questId; }

    public String poolId() { return poolId; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
