// Stand-in for Paper's CraftInventoryPlayer: a player's PlayerInventory kept in memory.
package standin.item;

import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots as in Bukkit: 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate, helmet, 40 the off
 * hand. addItem and the storage contents cover the 36 storage slots only. The held slot starts at 0.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int STORAGE = 36;
    private static final int OFF_HAND = 40;

    private final HumanEntity holder;
    private int heldSlot;

    public StandInPlayerInventory(HumanEntity holder) {
        super(null, InventoryType.PLAYER, 41, Component.text("Crafting"));
        this.holder = holder;
    }

    @Override
    protected int storageSize() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), STORAGE, STORAGE + 4);
    }

    /** The held stack; an empty hand reads as air of amount 0, never null. */
    @Override
    public ItemStack getItemInMainHand() {
        return orAir(getItem(heldSlot));
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(getItem(OFF_HAND));
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        this.heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return holder;
    }

    @Override
    public HumanEntity getHolder(boolean useSnapshot) {
        return holder;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }
}
