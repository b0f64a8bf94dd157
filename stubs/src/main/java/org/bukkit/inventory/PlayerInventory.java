// Stand-in for the Paper API interface org.bukkit.inventory.PlayerInventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's inventory: 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand. */
public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    @Override
    HumanEntity getHolder();
}
