// Stand-in for the Paper API interface org.bukkit.inventory.CraftingInventory.
package org.bukkit.inventory;

/** A crafting grid: slot 0 is the result, the rest the matrix. */
public interface CraftingInventory extends Inventory {

    ItemStack getResult();

    ItemStack[] getMatrix();

    void setResult(ItemStack result);

}
