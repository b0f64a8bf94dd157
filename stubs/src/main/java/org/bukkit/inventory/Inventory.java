// Stand-in for the Paper API interface org.bukkit.inventory.Inventory.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Slots of items; empty slots read as null. */
public interface Inventory {

    int getSize();

    InventoryType getType();

    /** The block this inventory belongs to, or null (menus, players). */
    Location getLocation();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Stacks into similar partial stacks, then into empty slots; what does not fit comes back by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();

    List<HumanEntity> getViewers();

    InventoryHolder getHolder();
}
