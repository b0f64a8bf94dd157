// Stand-in for the Paper API class org.bukkit.event.inventory.BrewEvent.
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/** A brewing stand finished brewing; getResults() are the potions it made. */
public class BrewEvent extends BlockEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final List<ItemStack> results;
    private boolean cancelled;

    public BrewEvent(Block brewer, List<ItemStack> results) {
        super(brewer);
        this.results = results;
    }

    public List<ItemStack> getResults() {
        return results;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
