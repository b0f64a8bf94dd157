// Stand-in for the Paper API class org.bukkit.event.inventory.CraftItemEvent.
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** A player takes the result of a crafting grid (listeners of InventoryClickEvent receive it too). */
public class CraftItemEvent extends InventoryClickEvent {

    public CraftItemEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click,
                          InventoryAction action) {
        super(view, type, rawSlot, click, action);
    }

    @Override
    public CraftingInventory getInventory() {
        return (CraftingInventory) super.getInventory();
    }
}
