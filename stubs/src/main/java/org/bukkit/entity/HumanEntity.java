// Stand-in for the Paper API interface org.bukkit.entity.HumanEntity.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: an inventory, an open view and a game mode. */
public interface HumanEntity extends LivingEntity, AnimalTamer, InventoryHolder {

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    /** The open view; with nothing open, the player's own inventory view. */
    InventoryView getOpenInventory();

    void closeInventory();

    GameMode getGameMode();
}
