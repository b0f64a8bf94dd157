// Stand-in for the Paper API interface org.bukkit.entity.Item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world. */
public interface Item extends Entity {

    ItemStack getItemStack();
}
