/*
 * Cancellable Bukkit event raised around an XP grant, letting listeners change the amount or
 * cancel it. The base value stays fixed while the amount can be rewritten.
 */
package net.lorletix.battlepass.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class BattlePassXpEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    /**
     * Keeps the value given at construction, so listeners can compare it with the possibly
     * rewritten amount.
     */
    private final long base;
    private final String source;
    private long amount;
    private boolean cancelled;

    public BattlePassXpEvent(Player player, long base, long amount, String source) {
        this.player = player;
        this.base = base;
        this.amount = amount;
        this.source = source;
    }

    public Player player() { return player; }

    public long base() { return base; }

    public long amount() { return amount; }

    /**
     * Negative values are clamped to zero, so setting -10 yields 0; the constructor does not apply
     * this clamp.
     */
    public void amount(long value) { this.amount = Math.max(0, value); }

    public String source() { return source; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
