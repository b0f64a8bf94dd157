// Stand-in for the Paper API class org.bukkit.event.inventory.FurnaceExtractEvent.
package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.BlockEvent;

/** A player takes smelted items out of a furnace. */
public class FurnaceExtractEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Material itemType;
    private final int itemAmount;

    /**
     * Bukkit's event extends BlockExpEvent and also carries the experience dropped; this stub has
     * no exp amount.
     */
    public FurnaceExtractEvent(Player player, Block block, Material itemType, int itemAmount) {
        super(block);
        this.player = player;
        this.itemType = itemType;
        this.itemAmount = itemAmount;
    }

    public Player getPlayer() {
        return player;
    }

    public Material getItemType() {
        return itemType;
    }

    public int getItemAmount() {
        return itemAmount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
