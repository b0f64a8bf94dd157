// Stand-in for Paper's CraftInventoryPlayer: a player's PlayerInventory kept in memory.
package standin.item;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots as in Bukkit: 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate, helmet, 40 the off
 * hand. addItem and the storage contents cover the 36 storage slots only; the main hand is slot 0.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private static final int MAIN_HAND = 0;

    private final HumanEntity holder;

    public StandInPlayerInventory(HumanEntity holder) {
        super(null, InventoryType.PLAYER, 41, Component.text("Crafting"));
        this.holder = holder;
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    /** The held stack; an empty hand reads as air of amount 0, never null. */
    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(MAIN_HAND));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(MAIN_HAND, item);
    }

    @Override
    public HumanEntity getHolder() {
        return holder;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
