// Stand-in for the Paper API class org.bukkit.inventory.ItemStack.
package org.bukkit.inventory;

import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.ItemBytes;
import standin.item.StandInItemMeta;

/**
 * A type, an amount and a meta. getItemMeta hands out a copy (null for air) and setItemMeta stores a copy;
 * a meta with nothing set counts as no meta. Similar items share type and meta; equal ones the amount too.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    /** Items as bytes, nulls and air included (as empty entries), for deserializeItemsFromBytes. */
    public static byte[] serializeItemsAsBytes(ItemStack... items) {
        return ItemBytes.write(items);
    }

    /** Items back from serializeItemsAsBytes; empty entries come back as air of amount 0. */
    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        return ItemBytes.read(bytes);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** Paper: air, or no items left. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** The meta's max stack size when it sets one, else the material's. */
    public int getMaxStackSize() {
        return meta != null && meta.hasMaxStackSize() ? meta.getMaxStackSize() : type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? StandInItemMeta.forType(type) : meta.clone();
    }

    /** Stores a copy of the meta, made to fit this type; null clears it. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (type.isAir()) {
            return false;
        }
        StandInItemMeta copy = ((StandInItemMeta) itemMeta).forMaterial(type);
        meta = copy.isBlank() ? null : copy;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    /** Adds an enchantment within its level range; IllegalArgumentException outside it, as in Bukkit. */
    public void addEnchantment(Enchantment enchantment, int level) {
        // Only the level range is checked here; Bukkit also throws when the enchantment's
        // canEnchantItem rejects this item.
        if (level < enchantment.getStartLevel() || level > enchantment.getMaxLevel()) {
            throw new IllegalArgumentException("Enchantment level is either too low or too high (given " + level
                    + ", bounds are " + enchantment.getStartLevel() + " to " + enchantment.getMaxLevel() + ")");
        }
        addUnsafeEnchantment(enchantment, level);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        ItemMeta m = getItemMeta();
        if (m != null) {
            m.addEnchant(enchantment, level, true);
            setItemMeta(m);
        }
    }

    public void addUnsafeEnchantments(Map<Enchantment, Integer> enchantments) {
        enchantments.forEach(this::addUnsafeEnchantment);
    }

    /** Same type and same meta, whatever the amounts. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
