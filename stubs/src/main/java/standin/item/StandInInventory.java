// Stand-in for Paper's CraftInventory: a chest-like Inventory kept in memory (menus, Bukkit.createInventory).
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Slots of items with a holder and a title. setItem stores a copy; getItem and getContents hand out the stored
 * stacks themselves (CraftBukkit's mirrors), so changing one changes the slot. Empty slots read as null.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] slots;
    private final List<HumanEntity> viewers = new ArrayList<>();
    private Location location;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this(holder, InventoryType.CHEST, size, title);
    }

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.text("Chest") : title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** Stand-in control: the block this inventory belongs to (a chest, a brewing stand...). */
    public void location(Location at) {
        this.location = at;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.isEmpty()) {
                continue;
            }
            while (true) {
                int partial = firstPartial(item);
                if (partial >= 0) {
                    ItemStack into = slots[partial];
                    int total = into.getAmount() + item.getAmount();
                    int max = into.getMaxStackSize();
                    if (total <= max) {
                        into.setAmount(total);
                        break;
                    }
                    into.setAmount(max);
                    item.setAmount(total - max);
                    continue;
                }
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(i, item);
                    break;
                }
                int max = item.getMaxStackSize();
                if (item.getAmount() > max) {
                    ItemStack part = item.clone();
                    part.setAmount(max);
                    setItem(free, part);
                    item.setAmount(item.getAmount() - max);
                } else {
                    setItem(free, item);
                    break;
                }
            }
        }
        return leftover;
    }

    /** The first storage slot holding a similar stack that has room. */
    private int firstPartial(ItemStack item) {
        for (int i = 0; i < storageSize(); i++) {
            ItemStack slot = slots[i];
            if (slot != null && slot.getAmount() < slot.getMaxStackSize() && slot.isSimilar(item)) {
                return i;
            }
        }
        return -1;
    }

    /** How many slots from 0 hold ordinary storage (all of them here; a player's inventory has 36). */
    protected int storageSize() {
        return slots.length;
    }

    /** The first empty storage slot, or -1. */
    private int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (slots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(slots, storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] items) {
        if (items.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + storageSize() + " or less");
        }
        for (int i = 0; i < storageSize(); i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    /** The humans looking at this inventory; the server adds and removes them as views open and close. */
    @Override
    public List<HumanEntity> getViewers() {
        return viewers;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
