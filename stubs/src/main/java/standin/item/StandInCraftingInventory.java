// Stand-in for Paper's CraftInventoryCrafting: a crafting grid kept in memory.
package standin.item;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A workbench (3x3, 10 slots) or a player's 2x2 grid (5 slots): slot 0 the result, then the matrix. */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    /** A workbench grid. */
    public StandInCraftingInventory(InventoryHolder holder) {
        this(holder, InventoryType.WORKBENCH);
    }

    /** WORKBENCH or CRAFTING (the player's own 2x2 grid). */
    public StandInCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), Component.text("Crafting"));
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }

    @Override
    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    @Override
    public void setResult(ItemStack result) {
        setItem(0, result);
    }

}
