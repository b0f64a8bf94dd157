// Stand-in for the Paper API class org.bukkit.event.player.PlayerBucketFillEvent.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player fills a bucket from a fluid block. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final ItemStack itemStack;

    public PlayerBucketFillEvent(Player who, Block blockClicked, ItemStack itemStack) {
        super(who, blockClicked);
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
