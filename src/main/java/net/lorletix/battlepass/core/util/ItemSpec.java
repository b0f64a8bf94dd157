package net.lorletix.battlepass.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.gui.ItemBuilder;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * A rich item description parsed from config.
 *
 * A spec can reference an item from any custom-item provider by id (so "mmoitems: AWAKENED_BLADE"
 * resolves through that provider), or describe a vanilla item from scratch, or do both: start from a
 * provider item and override the name, lore, or enchantments on top of it.
 *
 * Yaml shape:
 * <pre>
 * item:
 *   mmoitems: AWAKENED_BLADE # optional: a provider id as key, the provider's item id as value
 *   material: DIAMOND_SWORD  # or "type": base material when no provider is named
 *   amount: 1
 *   name: "Awakened Blade"
 *   lore: ["Forged before the tide"]
 *   enchants: {sharpness: 5, unbreaking: 3}
 *   flags: [HIDE_ATTRIBUTES]
 *   unbreakable: true
 *   glow: true
 *   model-data: 12007
 *   item-model: my_pack:awakened_blade
 *   texture: ""             # skull texture for heads
 *   owner: "<player>"       # skull owner, with <player> placeholder
 *   color: "#FF2244"        # leather armor colouring
 *   max-stack: 0
 * </pre>
 * The shorthand string form "provider:ITEM amount" (for example "mmoitems:AWAKENED_BLADE 1") or
 * "MATERIAL amount" is also accepted wherever a single string is tidier.
 */
public final class ItemSpec {
    /**
     * Null when the item comes from a provider and no material was given. build() then uses STONE
     * only if the provider can't resolve it.
     */
    private final Material material;
    private final String provider;
    private final String providerItem;
    private final int amount;
    private final String name;
    private final List<String> lore;
    private final Map<String, Integer> enchants;
    private final List<String> flags;
    private final boolean unbreakable;
    private final boolean glow;
    private final int modelData;
    private final String itemModel;
    private final String texture;
    private final String owner;
    /**
     * -1 means no colour was set. parseColor returns it for blank or unreadable input.
     */
    private final int color;
    private final int maxStack;
    private final String describe;

    private ItemSpec(Material material, String provider, String providerItem, int amount, String name, List<String> lore,
                     Map<String, Integer> enchants, List<String> flags, boolean unbreakable, boolean glow,
                     int modelData, String itemModel, String texture, String owner, int color, int maxStack,
                     String describe) {
        this.material = material;
        this.provider = provider;
        this.providerItem = providerItem;
        this.amount = amount;
        this.name = name;
        this.lore = lore;
        this.enchants = enchants;
        this.flags = flags;
        this.unbreakable = unbreakable;
        this.glow = glow;
        this.modelData = modelData;
        this.itemModel = itemModel;
        this.texture = texture;
        this.owner = owner;
        this.color = color;
        this.maxStack = maxStack;
        this.describe = describe;
    }

    /**
     * Parse a rich item from a config section. Returns null only when the section is null. An unknown
     * material falls back to STONE with a warning, so a definition never silently loses a reward.
     */
    public static ItemSpec parse(BattlePassCore core, ConfigurationSection s, String describe) {
        if (s == null) {
            return null;
        }
        // The provider is the first registered provider id that is set as a key in the section.
        String provider = null;
        String providerItem = null;
        // The first id in the order core.items().ids() returns wins. Later provider keys in the
        // same section are ignored.
        for (String key : core.items().ids()) {
            String value = s.getString(key);
            if (value != null && !value.isBlank()) {
                provider = key;
                providerItem = value.trim();
                break;
            }
        }
        Material material = null;
        // "material" takes precedence. "type" is read only when "material" is absent.
        String mat = s.getString("material", s.getString("type"));
        if (mat != null && !mat.isBlank()) {
            material = Material.matchMaterial(mat.trim());
            if (material == null) {
                core.logger().warning("[item] " + describe + ": unknown material '" + mat
                        + "'. Using STONE so the reward is still visible.");
                material = Material.STONE;
            }
        }
        // With neither a provider nor a material there would be nothing to build, so STONE is
        // used.
        if (material == null && provider == null) {
            material = Material.STONE;
        }
        Map<String, Integer> enchants = new LinkedHashMap<>();
        ConfigurationSection ench = s.getConfigurationSection("enchants");
        if (ench != null) {
            for (String key : ench.getKeys(false)) {
                // Levels below 1, and values that are missing or not numbers, become 1.
                enchants.put(key, Math.max(1, ench.getInt(key, 1)));
            }
        }
        return new ItemSpec(
                material,
                provider,
                providerItem,
                Math.max(1, s.getInt("amount", 1)),
                s.getString("name"),
                s.getStringList("lore"),
                enchants,
                s.getStringList("flags"),
                s.getBoolean("unbreakable", false),
                s.getBoolean("glow", false),
                s.getInt("model-data", 0),
                s.getString("item-model"),
                s.getString("texture"),
                s.getString("owner"),
                parseColor(s.getString("color")),
                s.getInt("max-stack", 0),
                describe);
    }

    /** Shorthand: "mmoitems:AWAKENED_BLADE 2" or "DIAMOND_SWORD 3". */
    public static ItemSpec parse(BattlePassCore core, String shorthand, String describe) {
        if (shorthand == null || shorthand.isBlank()) {
            return null;
        }
        // Tokens after the second are ignored. A non-number as the second token leaves the amount
        // at 1.
        String[] parts = shorthand.trim().split("\\s+");
        String id = parts[0];
        int amount = 1;
        if (parts.length > 1) {
            try {
                amount = Math.max(1, Integer.parseInt(parts[1]));
            } catch (NumberFormatException ignored) {
                // Keep the default amount; the id is still worth acting on.
            }
        }
        int colon = id.indexOf(':');
        // colon > 0 requires a non-empty prefix, so ":X" is treated as a material name.
        if (colon > 0) {
            String prefix = id.substring(0, colon).toLowerCase(Locale.ROOT);
            // Only the prefix is lower-cased for the lookup. The item id after the colon keeps its
            // case.
            if (core.items().ids().contains(prefix)) {
                return new ItemSpec(null, prefix, id.substring(colon + 1), amount, null, List.of(), Map.of(),
                        List.of(), false, false, 0, null, null, null, -1, 0, describe);
            }
        }
        // No provider namespace: treat the whole token as a vanilla material.
        Material material = Material.matchMaterial(id);
        // An unregistered prefix such as "foo:BAR" reaches this point with the whole token as the
        // material name.
        if (material == null) {
            core.logger().warning("[item] " + describe + ": unknown item '" + id + "'.");
            material = Material.STONE;
        }
        return new ItemSpec(material, null, null, amount, null, List.of(), Map.of(), List.of(), false, false, 0,
                null, null, null, -1, 0, describe);
    }

    /**
     * Parse from a generic config node: a section, a string shorthand, or a map. This lets rewards
     * reach for the rich form without every reward type having to know the difference.
     */
    public static ItemSpec parseAny(BattlePassCore core, ConfigurationSection parent, String key, String describe) {
        if (parent == null) {
            return null;
        }
        Object node = parent.get(key);
        if (node instanceof ConfigurationSection section) {
            return parse(core, section, describe);
        }
        if (node instanceof Map<?, ?> map) {
            // A plain map is wrapped in a temporary section under the parent, so the section
            // parser can read it.
            ConfigurationSection wrapped = parent.createSection(key + "__tmp", castMap(map));
            ItemSpec spec = parse(core, wrapped, describe);
            // The temporary section is removed only after parse has read it.
            parent.set(key + "__tmp", null);
            return spec;
        }
        if (node != null) {
            // Scalars such as a plain string go through the shorthand parser, using their string
            // form.
            return parse(core, String.valueOf(node), describe);
        }
        return null;
    }

    private static Map<String, Object> castMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    private static int parseColor(String text) {
        if (text == null || text.isBlank()) {
            return -1;
        }
        // "#FF2244" becomes 0xFF2244 = 16720452. Values too large for an int, such as "FFFFFFFF",
        // throw and give -1.
        String t = text.trim().replace("#", "");
        try {
            return Integer.parseInt(t, 16);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Build a live ItemStack from this spec, applying every override the spec declared. The base
     * comes from the provider when one is named and is resolvable, otherwise from the vanilla
     * material. Placeholders in the name and lore are resolved against the given placeholders.
     */
    public ItemStack build(BattlePassCore core, Player player, Object... placeholders) {
        ItemStack base = null;
        if (provider != null) {
            // A provider that can't resolve the id returns null here, and the material fallback
            // below applies.
            base = core.items().resolve(provider, providerItem, describe);
        }
        if (base == null) {
            base = new ItemStack(material == null ? Material.STONE : material);
        }
        // Cloning means the amount and meta changes below apply to a separate copy, not to the
        // stack that resolve returned.
        base = base.clone();
        // The amount is clamped to [1, 4 x max stack]. A 64-stack item allows up to 256, and a
        // tool stacking to 1 allows 4.
        base.setAmount(Math.max(1, Math.min(base.getMaxStackSize() * 4, amount)));

        ItemBuilder b = ItemBuilder.copy(base);
        if (name != null && !name.isBlank()) {
            b.name(core.messages().parse(name, placeholders));
        }
        if (lore != null && !lore.isEmpty()) {
            List<Component> resolved = new ArrayList<>(lore.size());
            for (String l : lore) {
                resolved.add(core.messages().parse(l, placeholders));
            }
            b.lore(resolved);
        }
        // Unknown enchantment names are logged and skipped on every build; the rest of the item is
        // still built.
        for (Map.Entry<String, Integer> e : enchants.entrySet()) {
            Enchantment ench = enchantment(e.getKey());
            if (ench == null) {
                core.logger().warning("[item] " + describe + ": unknown enchantment '" + e.getKey() + "'.");
                continue;
            }
            b.enchant(ench, e.getValue());
        }
        if (flags != null) {
            for (String f : flags) {
                try {
                    // Flag names are trimmed and upper-cased, so "hide_attributes" matches
                    // HIDE_ATTRIBUTES.
                    ItemFlag flag = ItemFlag.valueOf(f.trim().toUpperCase(Locale.ROOT));
                    b.meta(m -> m.addItemFlags(flag));
                } catch (IllegalArgumentException err) {
                    core.logger().warning("[item] " + describe + ": unknown flag '" + f + "'.");
                }
            }
        }
        b.unbreakable(unbreakable)
                .glow(glow)
                .modelData(modelData)
                .itemModel(itemModel)
                .skullTexture(texture)
                .color(color)
                .maxStack(maxStack);
        if (owner != null && !owner.isBlank()) {
            // "<player>" and "%player%" become the viewer's name. With no player, the owner
            // resolves to null.
            String resolvedOwner = (owner.equals("<player>") || owner.equals("%player%"))
                    ? (player == null ? null : player.getName()) : owner;
            // When the owner is the viewer, the Player itself is passed instead of the name
            // string.
            if (player != null && resolvedOwner != null && resolvedOwner.equalsIgnoreCase(player.getName())) {
                b.skullOwner(player);
            } else {
                b.skullOwner(resolvedOwner);
            }
        }
        return b.build();
    }

    private static Enchantment enchantment(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        // "Fire Aspect" normalises to "fire_aspect" before the lookup.
        String k = key.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Names without a namespace are looked up under "minecraft:".
        NamespacedKey nk = NamespacedKey.fromString(k.contains(":") ? k : "minecraft:" + k);
        if (nk != null) {
            try {
                Enchantment direct = Registry.ENCHANTMENT.get(nk);
                if (direct != null) {
                    return direct;
                }
            } catch (Exception ignored) {
                // Fall through to a keyed scan.
            }
        }
        try {
            // The fallback scan compares only the key path, case-insensitively.
            for (Enchantment e : Registry.ENCHANTMENT) {
                if (e.getKey().getKey().equalsIgnoreCase(k)) {
                    return e;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public int amount() {
        return amount;
    }

    public Material material() {
        return material;
    }

    public String provider() {
        return provider;
    }

    public String describe() {
        return describe;
    }

    /** A short human label, for status diagnostics and logs. */
    public String summary() {
        // "mmoitems:AWAKENED_BLADE" stays as given. DIAMOND_SWORD with amount 3 gives "3x diamond
        // sword".
        String base = provider != null ? provider + ":" + providerItem : (material == null ? "?" : material.name().toLowerCase(Locale.ROOT).replace('_', ' '));
        return amount > 1 ? amount + "x " + base : base;
    }
}
