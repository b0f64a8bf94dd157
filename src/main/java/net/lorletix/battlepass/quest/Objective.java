/*
 * Builds an immutable quest objective, either from a YAML section or from a whitespace-separated
 * line, by filling a private Builder and copying it into final fields. Target, world, biome,
 * region and enchantment lists are stored as trimmed lowercase sets, and anti-farm flags fall back
 * to the core settings. Each matchesX method first applies its own target or item test. It then
 * defers to matchesCommon, which checks height, world, biome and region against a location and
 * finally evaluates the configured conditions. Parsing returns null for a null section, a blank
 * line or an unknown type, so callers must handle a missing objective.
 */
package net.lorletix.battlepass.quest;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.text.NumberUtil;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * One independently-ticking measure inside a quest. Every objective can narrow
 * what it counts with the same set of dials: what you did it to (target), where
 * (worlds, biomes, regions, height, custom conditions), what was involved
 * (item name, lore, model data, enchantment), and how much (goal). It also
 * carries anti-farm flags (no spawner mobs, no placed blocks).
 *
 * <p>Objectives are parsed either from a YAML section or from a compact
 * one-line string.</p>
 */
public final class Objective {

    private final int index;
    private final ObjectiveType type;
    /** Required amount before this objective counts as complete. */
    private final long goal;
    /** Material names / entity types / item names — meaning depends on the type's filter. Lowercase. */
    private final Set<String> names;
    /**
     * Worlds, biomes and regions hold lowercase entries, and an empty set places no restriction on
     * that dial.
     */
    private final Set<String> worlds;
    private final Set<String> biomes;
    private final Set<String> regions;
    /**
     * When non-null, these are matched case-insensitively as substrings of the item's plain-text
     * display name and joined lore.
     */
    private final String itemName;
    private final String itemLore;
    /**
     * Null means model data is not checked; otherwise the item must carry exactly this value.
     */
    private final Integer modelData;
    /**
     * Lowercase enchantment keys without namespace, such as "sharpness"; the item needs only one
     * of them.
     */
    private final Set<String> enchants;
    /**
     * Only exposed through naturalOnly(); none of the matching methods here consult it.
     */
    private final boolean naturalOnly;
    private final boolean noSpawnerMobs;
    private final boolean noPlacedBlocks;
    /** Only the silk-touch form of this block counts. */
    private final boolean requireSilkTouch;
    /** Entity objectives: only count monsters. */
    private final boolean requireHostile;
    /**
     * Inclusive height bounds, defaulting to the infinities so that an unset bound never rejects.
     */
    private final double minY;
    private final double maxY;
    /**
     * Every condition must pass; an empty list passes.
     */
    private final List<Condition> conditions;
    /** Optional display text; {@code null} if none was configured. */
    private final String description;

    /**
     * The sets and the list are taken from the builder by reference rather than copied.
     */
    private Objective(Builder b) {
        this.index = b.index;
        this.type = b.type;
        this.goal = b.goal;
        this.names = b.names;
        this.worlds = b.worlds;
        this.biomes = b.biomes;
        this.regions = b.regions;
        this.itemName = b.itemName;
        this.itemLore = b.itemLore;
        this.modelData = b.modelData;
        this.enchants = b.enchants;
        this.naturalOnly = b.naturalOnly;
        this.noSpawnerMobs = b.noSpawnerMobs;
        this.noPlacedBlocks = b.noPlacedBlocks;
        this.requireSilkTouch = b.requireSilkTouch;
        this.requireHostile = b.requireHostile;
        this.minY = b.minY;
        this.maxY = b.maxY;
        this.conditions = b.conditions;
        this.description = b.description;
    }

    /** Parses a YAML objective section; {@code index} is its position in the quest. */
    public static Objective parse(BattlePassCore core, ConfigurationSection section, int index, String questRef) {
        // A null section yields null rather than an objective, as does an unrecognised type.
        if (section == null) return null;
        String rawType = section.getString("type");
        ObjectiveType type = ObjectiveType.of(rawType);
        if (type == null) {
            core.logger().warning("[quest] " + questRef + ": unknown objective type '" + rawType + "'.");
            return null;
        }

        Builder b = new Builder();
        b.index = index;
        b.type = type;
        // "amount" takes priority over "goal", and the result is clamped to at least 1; for
        // example, amount 0 or -5 becomes 1, and with neither key set the goal is 1.
        b.goal = Math.max(1L, section.getLong("amount", section.getLong("goal", 1L)));
        // The first of these keys present in the section supplies the whole list, so "target"
        // shadows "materials" if both are written.
        b.names = lowerSet(readList(section, "target", "targets", "material", "materials", "entity", "entities",
                "name", "names", "value"));
        b.worlds = lowerSet(readList(section, "world", "worlds"));
        b.biomes = lowerSet(readList(section, "biome", "biomes"));
        b.regions = lowerSet(readList(section, "region", "regions"));
        b.enchants = lowerSet(readList(section, "enchant", "enchants"));
        b.itemName = section.getString("item-name");
        b.itemLore = section.getString("item-lore");
        // The contains() check keeps an absent key distinct from an explicit 0, which would
        // otherwise both read as 0.
        b.modelData = section.contains("model-data") ? section.getInt("model-data") : null;
        b.naturalOnly = section.getBoolean("natural-only", false);
        // Without an explicit value, both anti-farm flags follow the global settings.
        b.noSpawnerMobs = section.getBoolean("no-spawner-mobs", core.settings().antiFarmSpawners());
        b.noPlacedBlocks = section.getBoolean("no-placed-blocks", core.settings().antiFarmPlacedBlocks());
        b.requireSilkTouch = section.getBoolean("silk-touch", false);
        b.requireHostile = section.getBoolean("hostile-only", false);
        b.minY = section.getDouble("min-y", Double.NEGATIVE_INFINITY);
        b.maxY = section.getDouble("max-y", Double.POSITIVE_INFINITY);
        b.conditions = Conditions.parse(core, section.getStringList("conditions"), questRef);
        b.description = section.getString("description");

        // A mistyped target would load silently and make the quest
        // impossible to finish, so warn about it.
        validate(core, b, questRef);
        return new Objective(b);
    }

    /**
     * Parses one compact line:
     * {@code <TYPE> <target,target> <goal>}, {@code <TYPE> <goal>},
     * {@code <TYPE> <target>} or just {@code <TYPE>}.
     */
    public static Objective parse(BattlePassCore core, String line, int index, String questRef) {
        if (line == null || line.isBlank()) return null;
        // Splits on runs of whitespace; for example, "BLOCK_BREAK stone,dirt 64" gives three
        // parts: the type, a comma list of targets and the goal.
        String[] parts = line.trim().split("\\s+");
        ObjectiveType type = ObjectiveType.of(parts[0]);
        if (type == null) {
            core.logger().warning("[quest] " + questRef + ": unknown objective type '" + parts[0] + "'.");
            return null;
        }
        Builder b = new Builder();
        b.index = index;
        b.type = type;
        // Parts beyond the third are ignored, and a goal that cannot be parsed falls back to 1.
        if (parts.length >= 3) {
            b.names = lowerSet(List.of(parts[1].split(",")));
            b.goal = Math.max(1L, parseLong(parts[2], 1L));
        } else if (parts.length == 2) {
            // Either a name-less goal ("PLAYTIME 60") or a single target.
            Long maybe = NumberUtil.parseAmount(parts[1], null);
            // The token counts as a goal only if it parses, has a digit and has no letters. "60"
            // gives goal 60, while "stone" or "1k" become target names with goal 1.
            if (maybe != null && parts[1].chars().anyMatch(Character::isDigit) && parts[1].chars().noneMatch(Character::isLetter)) {
                b.goal = Math.max(1L, maybe);
            } else {
                b.names = lowerSet(List.of(parts[1].split(",")));
                b.goal = 1L;
            }
        } else {
            // A bare type has no targets and a goal of 1.
            b.goal = 1L;
        }
        // The compact form has no flag syntax, so only the anti-farm flags are set, from settings,
        // and every other dial keeps the builder default.
        b.noSpawnerMobs = core.settings().antiFarmSpawners();
        b.noPlacedBlocks = core.settings().antiFarmPlacedBlocks();
        validate(core, b, questRef);
        return new Objective(b);
    }

    /**
     * Only logs warnings; the objective is still built even when a target can never match.
     */
    private static void validate(BattlePassCore core, Builder b, String questRef) {
        if (b.names.isEmpty()) return;
        switch (b.type.filter()) {
            case MATERIAL -> {
                for (String name : b.names) {
                    // Any namespaced name such as "minecraft:stone" is warned about because of the
                    // ':' check, as is anything Material.matchMaterial cannot resolve from its
                    // uppercase form.
                    if (name.contains(":") || Material.matchMaterial(name.toUpperCase(Locale.ROOT)) == null) {
                        core.logger().warning("[quest] " + questRef + ": '" + name + "' is not a material, so "
                                + b.type + " will never count it.");
                    }
                }
            }
            case ENTITY -> {
                for (String name : b.names) {
                    try {
                        // Throws IllegalArgumentException for names that are not EntityType
                        // constants, such as "zombies".
                        EntityType.valueOf(name.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        core.logger().warning("[quest] " + questRef + ": '" + name + "' is not an entity type, so "
                                + b.type + " will never count it.");
                    }
                }
            }
            // NAME targets are free text and are not checked; a NONE type that was given targets
            // gets a warning.
            case NAME, NONE -> {
                if (b.type.filter() == ObjectiveType.Filter.NONE) {
                    core.logger().warning("[quest] " + questRef + ": " + b.type
                            + " ignores a target filter, and one was written anyway.");
                }
            }
        }
    }

    /**
     * Returns the value of the first present key with a non-null value. List entries are
     * stringified, and a scalar is split on commas, so "stone, dirt" becomes "stone" and " dirt",
     * which lowerSet trims. With no such key it returns an empty list.
     */
    private static List<String> readList(ConfigurationSection section, String... keys) {
        for (String key : keys) {
            if (section.contains(key)) {
                Object raw = section.get(key);
                if (raw instanceof List<?> list) return list.stream().map(String::valueOf).toList();
                if (raw != null) return List.of(String.valueOf(raw).split(","));
            }
        }
        return List.of();
    }

    /**
     * Trims, lowercases, drops blanks and deduplicates; for example, [" Stone", "stone", ""]
     * becomes {"stone"}. The result is a mutable HashSet.
     */
    private static Set<String> lowerSet(List<String> values) {
        Set<String> out = new HashSet<>();
        for (String v : values) {
            String t = v.trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Falls back to the given value whenever NumberUtil cannot parse the text.
     */
    private static long parseLong(String text, long fallback) {
        Long v = NumberUtil.parseAmount(text, null);
        return v == null ? fallback : v;
    }

    // ------------------------------------------------------------------
    // Matching
    // ------------------------------------------------------------------

    /** @return true if the context passes the height/world/biome/region/condition dials. */
    public boolean matches(BattlePassCore core, Player player, Location at) {
        // Applies only the shared location and condition checks, with no target filter.
        return matchesCommon(core, player, at);
    }

    /**
     * Whether {@code material} (a block, drop or item) satisfies this
     * objective's target filter. An empty target list accepts everything.
     */
    public boolean matchesMaterial(BattlePassCore core, Player player, Location at, Material material) {
        // A null material fails only when targets are configured. Otherwise the material name is
        // compared in lowercase, for example DIAMOND_ORE as "diamond_ore".
        if (!names.isEmpty() && (material == null || !names.contains(material.name().toLowerCase(Locale.ROOT)))) {
            return false;
        }
        return matchesCommon(core, player, at);
    }

    public boolean matchesEntity(BattlePassCore core, Player player, Entity entity) {
        if (entity == null) return false;
        // Compares the entity type's constant name in lowercase, for example ZOMBIE as "zombie".
        if (!names.isEmpty() && !names.contains(entity.getType().name().toLowerCase(Locale.ROOT))) return false;
        // hostile-only is enforced only here, by requiring a Monster instance.
        if (requireHostile && !(entity instanceof Monster)) return false;
        // Location checks use where the entity is, not where the player stands.
        return matchesCommon(core, player, entity.getLocation());
    }

    public boolean matchesName(BattlePassCore core, Player player, Location at, String text) {
        if (!names.isEmpty()) {
            if (text == null) return false;
            String lower = text.toLowerCase(Locale.ROOT);
            // An exact match is tried first, then substring matching. For example,
            // "mythic:skeleton_king" matches the target "skeleton_king", and a short target such
            // as "king" matches any text containing it.
            boolean any = names.contains(lower);
            if (!any) {
                for (String name : names) {
                    if (lower.endsWith(name) || lower.contains(name)) {
                        any = true;
                        break;
                    }
                }
            }
            if (!any) return false;
        }
        return matchesCommon(core, player, at);
    }

    /**
     * Variadic-match variant of {@link #matchesName} — returns true if ANY of
     * the candidate strings satisfies the target filter (exact matches are
     * tried first, then ends-with / contains).
     */
    public boolean matchesAnyName(BattlePassCore core, Player player, Location at, Collection<String> candidates) {
        // With no targets the candidates are ignored and only the shared checks decide.
        if (names.isEmpty()) return matchesCommon(core, player, at);
        if (candidates == null || candidates.isEmpty()) return false;
        // All candidates are tested for an exact match before any substring test. The substring
        // pass only decides the result when no exact match exists.
        for (String text : candidates) {
            if (text == null) continue;
            String lower = text.toLowerCase(Locale.ROOT);
            if (names.contains(lower)) return matchesCommon(core, player, at);
        }
        for (String text : candidates) {
            if (text == null) continue;
            String lower = text.toLowerCase(Locale.ROOT);
            for (String name : names) {
                if (lower.endsWith(name) || lower.contains(name)) return matchesCommon(core, player, at);
            }
        }
        return false;
    }

    public boolean matchesItem(BattlePassCore core, Player player, Location at, ItemStack item) {
        if (item == null) {
            // A null item counts only for an objective without targets, and the name, lore,
            // model-data and enchantment filters are then skipped.
            return names.isEmpty() && matchesCommon(core, player, at);
        }
        if (!names.isEmpty() && !names.contains(item.getType().name().toLowerCase(Locale.ROOT))) return false;
        if (itemName != null) {
            // The display name is flattened to plain text; an item without one is treated as "",
            // which fails any non-empty itemName.
            String display = item.getItemMeta() != null && item.getItemMeta().hasDisplayName()
                    ? core.messages().plain(item.getItemMeta().displayName()) : "";
            if (!display.toLowerCase(Locale.ROOT).contains(itemName.toLowerCase(Locale.ROOT))) return false;
        }
        if (itemLore != null) {
            String lore = "";
            if (item.getItemMeta() != null && item.getItemMeta().lore() != null) {
                // Lore lines are joined with newlines, so lines "Rare" and "Sword" become
                // "Rare\nSword\n". The configured fragment is then searched across the whole text.
                StringBuilder sb = new StringBuilder();
                for (Component line : item.getItemMeta().lore()) {
                    sb.append(core.messages().plain(line)).append('\n');
                }
                lore = sb.toString();
            }
            if (!lore.toLowerCase(Locale.ROOT).contains(itemLore.toLowerCase(Locale.ROOT))) return false;
        }
        if (modelData != null) {
            Integer actual = null;
            // Any failure while reading model data leaves actual null, which fails the filter
            // below.
            try {
                if (item.getItemMeta() != null && item.getItemMeta().hasCustomModelData()) {
                    actual = item.getItemMeta().getCustomModelData();
                }
            } catch (Throwable ignored) {
                // Treated as having no model data.
            }
            // Also false when actual is null, so items without model data never pass a configured
            // value.
            if (!modelData.equals(actual)) return false;
        }
        if (!enchants.isEmpty()) {
            boolean found = false;
            for (Enchantment enchant : item.getEnchantments().keySet()) {
                // Uses the key without its namespace, for example "sharpness" from
                // minecraft:sharpness.
                if (enchants.contains(enchant.getKey().getKey().toLowerCase(Locale.ROOT))) {
                    found = true;
                    break;
                }
            }
            if (!found) return false;
        }
        return matchesCommon(core, player, at);
    }

    private boolean matchesCommon(BattlePassCore core, Player player, Location at) {
        // Uses the given location, else the player's location. If neither exists, all location
        // dials are skipped and only the conditions decide.
        Location where = at != null ? at : (player == null ? null : player.getLocation());
        if (where != null) {
            // Both bounds are inclusive; with min-y 0 and max-y 64, y=64 passes and y=64.5 fails.
            if (where.getY() < minY || where.getY() > maxY) return false;
            if (!worlds.isEmpty()) {
                // A location without a world yields "". lowerSet never stores an empty string, so
                // such a location fails any world filter.
                String world = where.getWorld() == null ? "" : where.getWorld().getName();
                if (!worlds.contains(world.toLowerCase(Locale.ROOT))) return false;
            }
            if (!biomes.isEmpty()) {
                try {
                    // Compares the biome key's path, such as "plains", and any error while reading
                    // the biome rejects the match.
                    String biome = where.getBlock().getBiome().getKey().getKey();
                    if (!biomes.contains(biome.toLowerCase(Locale.ROOT))) return false;
                } catch (Throwable ignored) {
                    return false;
                }
            }
            if (!regions.isEmpty()) {
                boolean inRegion = false;
                // At least one region id reported at the location must appear in the configured
                // set.
                for (String region : core.regions().regionsAt(where)) {
                    if (regions.contains(region)) {
                        inRegion = true;
                        break;
                    }
                }
                if (!inRegion) return false;
            }
        }
        // Conditions may receive a null location when neither at nor player was given.
        return Conditions.all(core, conditions, player, where);
    }

    /** Whether mining only counts the silk-touch form of the block. */
    public boolean requireSilkTouch() {
        return requireSilkTouch;
    }

    /**
     * Stored from "natural-only" but not used by any matching method here.
     */
    public boolean naturalOnly() {
        return naturalOnly;
    }

    /** Whether mobs from spawners are ignored. */
    public boolean noSpawnerMobs() {
        return noSpawnerMobs;
    }

    /**
     * Defaults to the global placed-block anti-farm setting when not configured.
     */
    public boolean noPlacedBlocks() {
        return noPlacedBlocks;
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public int index() {
        return index;
    }

    public ObjectiveType type() {
        return type;
    }

    public long goal() {
        return goal;
    }

    /**
     * Returns the backing set itself, not a copy.
     */
    public Set<String> names() {
        return names;
    }

    public String description() {
        return description;
    }

    /** Comma-separated target list for placeholders; empty if no filter. */
    public String targetText() {
        // Underscores become spaces, so {"diamond_ore"} gives "diamond ore". Entries follow set
        // iteration order, which need not match the config order.
        if (names.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(name.replace('_', ' '));
        }
        return sb.toString();
    }

    /**
     * Defaults hold for any field a parse path leaves unset: immutable empty sets and list, goal
     * 1, and unbounded height.
     */
    private static final class Builder {
        int index;
        ObjectiveType type;
        long goal = 1;
        Set<String> names = Set.of();
        Set<String> worlds = Set.of();
        Set<String> biomes = Set.of();
        Set<String> regions = Set.of();
        Set<String> enchants = Set.of();
        String itemName;
        String itemLore;
        Integer modelData;
        boolean naturalOnly;
        boolean noSpawnerMobs;
        boolean noPlacedBlocks;
        boolean requireSilkTouch;
        boolean requireHostile;
        double minY = Double.NEGATIVE_INFINITY;
        double maxY = Double.POSITIVE_INFINITY;
        List<Condition> conditions = List.of();
        String description;
    }
}
