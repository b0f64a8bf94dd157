package net.lorletix.battlepass.core.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Mutable builder for menu and reward items: every setter edits the builder and returns it.
 * Names and lore lines are shown without the default italic.
 */
public final class ItemBuilder {

    private final ItemStack stack;
    private final ItemMeta meta;

    private ItemBuilder(ItemStack stack) {
        this.stack = stack;
        this.meta = stack.getItemMeta();
    }

    /** A new stack of one. */
    public static ItemBuilder of(Material material) {
        return new ItemBuilder(new ItemStack(material));
    }

    /** A builder over a clone of the stack (the original is left alone). */
    public static ItemBuilder copy(ItemStack base) {
        return new ItemBuilder(base.clone());
    }

    public ItemBuilder name(Component name) {
        return meta(m -> m.displayName(plain(name)));
    }

    public ItemBuilder lore(List<Component> lines) {
        List<Component> out = new ArrayList<>(lines.size());
        for (Component line : lines) {
            out.add(plain(line));
        }
        return meta(m -> m.lore(out));
    }

    /** Hides every tooltip section (enchants, attributes, ...). */
    public ItemBuilder hideAll() {
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    /** The enchantment glint when true; false leaves the item as it is. */
    public ItemBuilder glow(boolean glow) {
        return glow ? meta(m -> m.setEnchantmentGlintOverride(true)) : this;
    }

    /** Shows a number as the stack size, 1..64. */
    public ItemBuilder badge(int amount) {
        int value = Math.max(1, Math.min(64, amount));
        if (value > stack.getMaxStackSize()) {
            // un numero oltre il massimo dello stack non viaggerebbe verso il client
            meta(m -> m.setMaxStackSize(64));
        }
        stack.setAmount(value);
        return this;
    }

    /** Head of a player by name; ignored when null or not a head. */
    public ItemBuilder skullOwner(String name) {
        if (name == null || name.isBlank()) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) skull.setPlayerProfile(Bukkit.createProfile(name));
        });
    }

    public ItemBuilder skullOwner(Player player) {
        if (player == null) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) skull.setOwningPlayer(player);
        });
    }

    /** Applies a free edit to the meta. */
    public ItemBuilder meta(Consumer<ItemMeta> edit) {
        if (meta != null) edit.accept(meta);
        return this;
    }

    public ItemBuilder enchant(Enchantment enchantment, int level) {
        return meta(m -> m.addEnchant(enchantment, level, true));
    }

    public ItemBuilder unbreakable(boolean unbreakable) {
        return meta(m -> m.setUnbreakable(unbreakable));
    }

    /** Custom model data; 0 leaves it unset. */
    public ItemBuilder modelData(int data) {
        return data == 0 ? this : meta(m -> m.setCustomModelData(data));
    }

    /** Item model key such as "my_pack:awakened_blade"; null leaves it unset. */
    public ItemBuilder itemModel(String key) {
        if (key == null || key.isBlank()) return this;
        NamespacedKey model = NamespacedKey.fromString(key.trim());
        return model == null ? this : meta(m -> m.setItemModel(model));
    }

    /** Base64 skin texture for heads; null or blank leaves it unset. */
    public ItemBuilder skullTexture(String texture) {
        if (texture == null || texture.isBlank()) return this;
        return meta(m -> {
            if (!(m instanceof SkullMeta skull)) return;
            PlayerProfile profile = Bukkit.createProfile(UUID.nameUUIDFromBytes(texture.getBytes()), null);
            profile.setProperty(new ProfileProperty("textures", texture));
            skull.setPlayerProfile(profile);
        });
    }

    /** Leather armour colour as 0xRRGGBB; -1 leaves it unset. */
    public ItemBuilder color(int rgb) {
        if (rgb < 0) return this;
        return meta(m -> {
            if (m instanceof LeatherArmorMeta leather) leather.setColor(Color.fromRGB(rgb));
        });
    }

    /** Maximum stack size (1..99); 0 leaves it unset. */
    public ItemBuilder maxStack(int size) {
        return size <= 0 ? this : meta(m -> m.setMaxStackSize(Math.min(99, size)));
    }

    public ItemStack build() {
        if (meta != null) stack.setItemMeta(meta);
        return stack;
    }

    private static Component plain(Component text) {
        return text.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
