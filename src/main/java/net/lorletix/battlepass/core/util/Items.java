package net.lorletix.battlepass.core.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** ItemStack helpers: give what fits, drop items, measure free space, and store items as text. */
public final class Items {
    private Items() {
    }

    /**
     * Add items to a player's inventory.
     *
     * @return the overflow that did not fit, for the caller to handle
     */
    public static List<ItemStack> give(Player player, List<ItemStack> items) {
        List<ItemStack> overflow = new ArrayList<>();
        if (player == null || items == null) {
            return overflow;
        }
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Each stack is cloned, so the caller's stacks are not handed to the inventory.
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(item.clone());
            for (ItemStack left : leftover.values()) {
                // Overflow is returned as copies, for example to pass to drop().
                overflow.add(left.clone());
            }
        }
        return overflow;
    }

    /** Single-stack convenience over {@link #give(Player, List)}. */
    public static List<ItemStack> give(Player player, ItemStack item) {
        return give(player, Collections.singletonList(item));
    }

    /** Drop items at the player's location. */
    public static void drop(Player player, List<ItemStack> items) {
        if (player == null || items == null) {
            return;
        }
        Location loc = player.getLocation();
        for (ItemStack item : items) {
            // Items are not dropped when the location has no world.
            if (item != null && item.getType() != Material.AIR && loc.getWorld() != null) {
                loc.getWorld().dropItemNaturally(loc, item.clone());
            }
        }
    }

    /** Number of empty storage slots. */
    public static int freeSlots(Player player) {
        if (player == null) {
            return 0;
        }
        int free = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            // Only fully empty slots count. A partly filled stack with room left is not free.
            if (slot == null || slot.getType() == Material.AIR) {
                free++;
            }
        }
        return free;
    }

    /**
     * True when {@code items} would all fit without any overflow. Simulates the placement on a copy of
     * the inventory, so stackable amounts and existing partial stacks are accounted for correctly.
     */
    public static boolean fits(Player player, List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            return true;
        }
        if (player == null) {
            return false;
        }
        // 36 slots matches the player storage area. The copy means the real inventory is never
        // touched.
        Inventory sim = Bukkit.createInventory(null, 36);
        sim.setContents(player.getInventory().getStorageContents());
        for (ItemStack item : items) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            // Earlier items stay in the simulated inventory, so later items see the space they
            // used.
            if (!sim.addItem(item.clone()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Serialize a list of items to a compact base64 string for storage. */
    public static String encode(List<ItemStack> items) {
        if (items == null || items.isEmpty()) {
            // An empty string stands both for "no items" and for a failed encode.
            return "";
        }
        ItemStack[] array = items.toArray(new ItemStack[0]);
        try {
            return Base64.getEncoder().encodeToString(ItemStack.serializeItemsAsBytes(array));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Decode a base64 string produced by {@link #encode(List)} back into items. Empty on any error. */
    public static List<ItemStack> decode(String data) {
        List<ItemStack> out = new ArrayList<>();
        if (data == null || data.isBlank()) {
            return out;
        }
        try {
            ItemStack[] array = ItemStack.deserializeItemsFromBytes(Base64.getDecoder().decode(data));
            for (ItemStack item : array) {
                // Null and air entries are dropped, so slot positions are not preserved.
                if (item != null && item.getType() != Material.AIR) {
                    out.add(item);
                }
            }
        } catch (Throwable ignored) {
            // Unreadable data is treated as empty rather than throwing.
        }
        return out;
    }

    /** Single-item convenience over {@link #encode(List)}. */
    public static String encode(ItemStack item) {
        // A null item encodes to "", the same as an empty list.
        return item == null ? "" : encode(List.of(item));
    }

    /** Decode to a single item, or null when the data holds nothing usable. */
    public static ItemStack decodeOne(String data) {
        List<ItemStack> items = decode(data);
        return items.isEmpty() ? null : items.get(0);
    }

    /** Total amount of items similar to the sample across the player's storage. */
    public static int count(Player player, ItemStack sample) {
        if (player == null || sample == null) {
            return 0;
        }
        int total = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            // isSimilar ignores the amount, so stacks of any size that otherwise match are summed.
            if (slot != null && slot.isSimilar(sample)) {
                total += slot.getAmount();
            }
        }
        return total;
    }

    /**
     * Remove up to {@code amount} items similar to the sample. Returns how many were actually taken
     * (never more than the player held).
     */
    public static int take(Player player, ItemStack sample, int amount) {
        if (player == null || sample == null || amount <= 0) {
            return 0;
        }
        int remaining = amount;
        // The loop works on this array and writes it back once at the end.
        ItemStack[] storage = player.getInventory().getStorageContents();
        for (int i = 0; i < storage.length && remaining > 0; i++) {
            ItemStack slot = storage[i];
            if (slot == null || !slot.isSimilar(sample)) {
                continue;
            }
            int take = Math.min(remaining, slot.getAmount());
            slot.setAmount(slot.getAmount() - take);
            if (slot.getAmount() <= 0) {
                // A drained slot is set to null so it is written back as empty.
                storage[i] = null;
            }
            remaining -= take;
        }
        player.getInventory().setStorageContents(storage);
        // This returns the amount actually taken. Asking for 10 while holding 6 returns 6.
        return amount - remaining;
    }
}
