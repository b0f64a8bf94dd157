// Stand-in for the Paper API class org.bukkit.event.entity.EntityTransformEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity turns into another (a zombie villager cured, ...). */
public class EntityTransformEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final TransformReason reason;
    private boolean cancelled;

    /**
     * Bukkit's constructor also takes the list of converted entities; this one has none to report.
     */
    public EntityTransformEvent(Entity original, TransformReason reason) {
        super(original);
        this.reason = reason;
    }

    public TransformReason getTransformReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /** Why the entity transformed. */
    public enum TransformReason {
        CURED, INFECTION, DROWNED, FROZEN, LIGHTNING, METAMORPHOSIS, PIGLIN_ZOMBIFIED, SPLIT, SHEARED, UNKNOWN
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
