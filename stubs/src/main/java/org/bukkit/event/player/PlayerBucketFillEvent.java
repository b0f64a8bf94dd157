// Stand-in for the Paper API class org.bukkit.event.player.PlayerBucketFillEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player fills a bucket from a fluid block. */
public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block blockClicked;
    private final ItemStack itemStack;
    private boolean cancelled;

    public PlayerBucketFillEvent(Player who, Block blockClicked, ItemStack itemStack) {
        super(who);
        this.blockClicked = blockClicked;
        this.itemStack = itemStack;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    public ItemStack getItemStack() {
        return itemStack;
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
