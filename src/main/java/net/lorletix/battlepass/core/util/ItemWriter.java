package net.lorletix.battlepass.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * The inverse of the item keys in {@link ItemSpec}: it reads a live ItemStack and produces the config
 * map that would describe it.
 *
 * When a provider identity is given, the item is written back as a single provider:item id rather than
 * its current visual. Otherwise it is described in full (material, amount, name, lore, enchants, flags,
 * unbreakable, model data, item model, leather colour).
 */
public final class ItemWriter {
    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private ItemWriter() {
    }

    /** Describe an item as a map ready to sit under an "item:" key in yaml. Empty for air/null. */
    public static Map<String, Object> describe(ItemStack item) {
        return describe(item, null);
    }

    /**
     * Describe with an origin hint. {@code origin} is either a plain "provider:id" string or null, in
     * which case the item is described in full.
     */
    public static Map<String, Object> describe(ItemStack item, String origin) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Air and null give an empty map, not a map holding only a material.
        if (item == null || item.getType() == Material.AIR) {
            return out;
        }

        // A recorded provider identity replaces the full description.
        if (origin != null && !origin.isBlank()) {
            int colon = origin.indexOf(':');
            if (colon > 0) {
                // "mmoitems:AWAKENED_BLADE" becomes {mmoitems: AWAKENED_BLADE}. That is the
                // provider-key form ItemSpec.parse looks for. An origin without a colon falls
                // through to the full description.
                out.put(origin.substring(0, colon), origin.substring(colon + 1));
                // An amount of 1 is left out, matching the parse default.
                if (item.getAmount() != 1) {
                    out.put("amount", item.getAmount());
                }
                return out;
            }
        }

        out.put("material", item.getType().name());
        if (item.getAmount() != 1) {
            out.put("amount", item.getAmount());
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return out;
        }
        if (meta.hasDisplayName()) {
            Component name = meta.displayName();
            if (name != null) {
                // Name and lore are written as MiniMessage strings, so formatting survives the
                // round trip through the messages parser.
                out.put("name", MINI.serialize(name));
            }
        }
        List<Component> lore = meta.lore();
        if (lore != null && !lore.isEmpty()) {
            List<String> lines = new ArrayList<>(lore.size());
            for (Component line : lore) {
                lines.add(MINI.serialize(line));
            }
            out.put("lore", lines);
        }
        if (!item.getEnchantments().isEmpty()) {
            Map<String, Object> enchants = new LinkedHashMap<>();
            for (Map.Entry<Enchantment, Integer> e : item.getEnchantments().entrySet()) {
                // Only the key path is written, for example "sharpness". ItemSpec resolves it back
                // under the "minecraft:" namespace.
                enchants.put(e.getKey().getKey().getKey(), e.getValue());
            }
            out.put("enchants", enchants);
        }
        if (!meta.getItemFlags().isEmpty()) {
            List<String> flags = new ArrayList<>();
            for (ItemFlag f : meta.getItemFlags()) {
                flags.add(f.name());
            }
            out.put("flags", flags);
        }
        if (meta.isUnbreakable()) {
            out.put("unbreakable", true);
        }
        try {
            if (meta.hasCustomModelData()) {
                out.put("model-data", meta.getCustomModelData());
            }
        } catch (Throwable ignored) {
            // Skipped where the API is unavailable.
        }
        // Same guard as for model data.
        try {
            if (meta.hasItemModel()) {
                out.put("item-model", String.valueOf(meta.getItemModel()));
            }
        } catch (Throwable ignored) {
        }
        if (meta instanceof LeatherArmorMeta leather) {
            // Written as six upper-case hex digits: 0xFF2244 gives "#FF2244", which parseColor
            // reads back.
            out.put("color", String.format("#%06X", leather.getColor().asRGB()));
        }
        return out;
    }

    /** Describe as a full reward map ({@code type: ITEM}, {@code item: {...}}) for registration. */
    public static Map<String, Object> asReward(ItemStack item) {
        return asReward(item, null);
    }

    public static Map<String, Object> asReward(ItemStack item, String origin) {
        Map<String, Object> reward = new LinkedHashMap<>();
        reward.put("type", "ITEM");
        reward.put("item", describe(item, origin));
        return reward;
    }

    /**
     * Describe as the most compact reward entry: an item with an origin becomes an
     * {@code item: provider:id} shorthand string, a plain item becomes a material/amount shorthand,
     * and anything fancier stays a map form. Returns the yaml-ready value, or null for air/null.
     */
    public static Object asRewardEntry(ItemStack item) {
        return asRewardEntry(item, null);
    }

    public static Object asRewardEntry(ItemStack item, String origin) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        if (origin != null && !origin.isBlank()) {
            // An amount of 1 is left out of the shorthand. "mmoitems:X" with 2 items gives "item:
            // mmoitems:X 2".
            return "item: " + origin + (item.getAmount() > 1 ? " " + item.getAmount() : "");
        }
        ItemMeta meta = item.getItemMeta();
        // describe() is reused here to detect model data, item model and colour, so a stack counts
        // as plain only if none of them would be written.
        boolean plain = meta == null
                || (!meta.hasDisplayName()
                && (meta.lore() == null || meta.lore().isEmpty())
                && item.getEnchantments().isEmpty()
                && !meta.isUnbreakable()
                && meta.getItemFlags().isEmpty()
                && Collections.disjoint(describe(item).keySet(), List.of("model-data", "item-model", "color")));
        if (plain) {
            String mat = item.getType().name();
            return "item: " + mat + (item.getAmount() > 1 ? " " + item.getAmount() : "");
        }
        // Anything that fails the plain test is written in full map form.
        return asReward(item);
    }
}
