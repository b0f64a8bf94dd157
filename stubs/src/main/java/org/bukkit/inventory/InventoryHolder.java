// Stand-in for the Paper API interface org.bukkit.inventory.InventoryHolder.
package org.bukkit.inventory;

/** Whatever owns an inventory (a player, a container, a plugin's menu). */
public interface InventoryHolder {

    Inventory getInventory();
}
