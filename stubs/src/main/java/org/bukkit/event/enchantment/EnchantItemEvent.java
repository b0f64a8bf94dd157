// Stand-in for the Paper API class org.bukkit.event.enchantment.EnchantItemEvent.
package org.bukkit.event.enchantment;

import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player enchants an item at an enchanting table. */
public class EnchantItemEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player enchanter;
    private final Block table;
    private final ItemStack item;
    private final Map<Enchantment, Integer> enchants;
    private boolean cancelled;

    public EnchantItemEvent(Player enchanter, Block table, ItemStack item, Map<Enchantment, Integer> enchants) {
        super();
        this.enchanter = enchanter;
        this.table = table;
        this.item = item;
        this.enchants = enchants;
    }

    public Player getEnchanter() {
        return enchanter;
    }

    public Block getEnchantBlock() {
        return table;
    }

    public ItemStack getItem() {
        return item;
    }

    public Map<Enchantment, Integer> getEnchantsToAdd() {
        return enchants;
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
