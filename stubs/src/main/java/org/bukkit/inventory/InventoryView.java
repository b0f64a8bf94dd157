// Stand-in for the Paper API interface org.bukkit.inventory.InventoryView.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory over the player's own, addressed by raw slot (top first). */
public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /** The inventory a raw slot belongs to, or null outside both. */
    Inventory getInventory(int rawSlot);

    /** The slot within its own inventory for a raw slot. */
    int convertSlot(int rawSlot);

    int countSlots();

    ItemStack getCursor();

    void setCursor(ItemStack item);

    Component title();
}
