// Stand-in for the Paper API interface org.bukkit.inventory.meta.ItemMeta (with Paper's Adventure members).
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;

/** The data of an item beyond its type and amount. getItemMeta hands out a copy; setItemMeta applies it. */
public interface ItemMeta extends PersistentDataHolder, Cloneable {

    boolean hasDisplayName();

    /** The custom name, or null. */
    Component displayName();

    void displayName(Component displayName);

    /** The lore lines, or null when there are none. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    Map<Enchantment, Integer> getEnchants();

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasCustomModelData();

    /** Check hasCustomModelData first: throws IllegalStateException without one, as Bukkit does. */
    int getCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey model);

    boolean hasMaxStackSize();

    /** Check hasMaxStackSize first: throws IllegalStateException without one. */
    int getMaxStackSize();

    void setMaxStackSize(Integer max);

    void setEnchantmentGlintOverride(Boolean override);
}
