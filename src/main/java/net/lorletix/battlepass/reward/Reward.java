/*
 * Turns raw reward config entries into immutable Reward values and answers questions about them. A
 * raw entry can be a prefixed string line, a YAML section, or a plain map. parse dispatches on the
 * entry's runtime type: maps are copied into a fresh section so they share parseSection with real
 * sections, and anything else is stringified and handed to parseLine. parseSection calls parseList
 * for nested options, so a reward can hold a tree of child rewards, and needsSpace walks that
 * tree. Entries that cannot be parsed come back as null and are dropped from lists, usually after
 * a logged warning.
 */
package net.lorletix.battlepass.reward;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.ItemSpec;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One reward definition. A reward is a single line in a string form, or a subsection in the general form.
 *
 * In the section form any reward can carry conditions, a display name, an icon and a weight, and may hold
 * child rewards in an options (or rewards) list.
 */
public final class Reward {

    /**
     * Only the section form can set an id; every reward built from a string line has a null id.
     */
    private final String id;
    private final RewardType type;
    private final ItemSpec item;
    /**
     * Kept as a double so fractional values survive; amountLong truncates it when a whole count is
     * needed.
     */
    private final double amount;
    private final String text;
    private final List<String> lines;
    private final long durationMillis;
    private final double weight;
    /**
     * The section form clamps this to at least 1, and the string form always uses 1.
     */
    private final int picks;
    private final List<Reward> children;
    private final List<Condition> conditions;
    private final String display;
    private final Material icon;
    private final boolean silent;
    /**
     * Label used in warnings, built up by parseList and parseSection, for example "tier 5 #2 >
     * options #1".
     */
    private final String describe;

    /**
     * Null lines, children and conditions are replaced with empty lists, so those getters never
     * return null; item, text, display and icon may still be null.
     */
    private Reward(String id, RewardType type, ItemSpec item, double amount, String text, List<String> lines,
            long durationMillis, double weight, int picks, List<Reward> children, List<Condition> conditions,
            String display, Material icon, boolean silent, String describe) {
        this.id = id;
        this.type = type;
        this.item = item;
        this.amount = amount;
        this.text = text;
        this.lines = lines == null ? List.of() : lines;
        this.durationMillis = durationMillis;
        this.weight = weight;
        this.picks = picks;
        this.children = children == null ? List.of() : children;
        this.conditions = conditions == null ? List.of() : conditions;
        this.display = display;
        this.icon = icon;
        this.silent = silent;
        this.describe = describe;
    }

    // ---- parsing ----------------------------------------------------------------------------

    /** Parses one reward (string line, section or map). Returns null if it cannot be parsed. */
    public static Reward parse(BattlePassCore core, Object raw, String describe) {
        // A null entry is dropped without any warning.
        if (raw == null) {
            return null;
        }
        if (raw instanceof ConfigurationSection section) {
            return parseSection(core, section, describe);
        }
        if (raw instanceof Map<?, ?> map) {
            // A section read from a list can come back as a plain map; route it through the section form.
            YamlConfiguration holder = new YamlConfiguration();
            // asStringMap stringifies the keys first, because createSection takes String keys; the
            // holder configuration is discarded once the section is parsed.
            ConfigurationSection created = holder.createSection("reward", asStringMap(map));
            return parseSection(core, created, describe);
        }
        // Any other value, such as a bare number, is parsed as its string form.
        return parseLine(core, String.valueOf(raw), describe);
    }

    /** Parses each entry of a reward list, skipping entries that could not be parsed. */
    public static List<Reward> parseList(BattlePassCore core, List<?> raw, String describe) {
        List<Reward> out = new ArrayList<>();
        if (raw == null) {
            return out;
        }
        // The index is 1-based and advances before parsing, so a dropped entry still uses up its
        // number and each label matches the entry's list position.
        int index = 0;
        for (Object entry : raw) {
            index++;
            Reward reward = parse(core, entry, describe + " #" + index);
            if (reward != null) {
                out.add(reward);
            }
        }
        return out;
    }

    /**
     * LinkedHashMap keeps the entry order; if two keys stringify alike, for example Integer 1 and
     * "1", the later value overwrites the earlier.
     */
    private static Map<String, Object> asStringMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    // ---- section form -----------------------------------------------------------------------

    private static Reward parseSection(BattlePassCore core, ConfigurationSection s, String describe) {
        // A missing type defaults to ITEM; an unknown type makes enumOf return null, and the whole
        // entry is dropped.
        RewardType type = enumOf(s.getString("type", "ITEM"), describe, core);
        if (type == null) {
            return null;
        }
        ItemSpec item = null;
        // A nested "item" key is tried first, then item fields placed directly on the section; if
        // both fail, the ITEM reward is still built with a null item.
        if (type == RewardType.ITEM) {
            item = ItemSpec.parseAny(core, s, "item", describe);
            if (item == null) {
                // Allow the item fields directly on the section.
                item = ItemSpec.parse(core, s, describe);
            }
        }

        List<Reward> children = new ArrayList<>();
        // getList returns null when the key is missing or not a list, so "rewards" is only
        // consulted in those cases.
        List<?> optionsRaw = s.getList("options");
        if (optionsRaw == null) {
            optionsRaw = s.getList("rewards");
        }
        if (optionsRaw != null) {
            // Recursive: children go through parse, so they may be string lines or sections, and
            // their labels gain a "> options" suffix.
            children.addAll(parseList(core, optionsRaw, describe + " > options"));
        }

        // An absent or unparseable duration silently stays 0.
        long duration = 0L;
        String dur = s.getString("duration");
        if (dur != null) {
            Duration d = TimeUtil.parse(dur);
            if (d != null) {
                duration = d.toMillis();
            }
        }

        // Precedence: "commands" first, then "lines", then a single "command" string;
        // getStringList returns an empty list for missing keys, which lets the fallbacks run.
        List<String> lines = s.getStringList("commands");
        if (lines.isEmpty()) {
            lines = s.getStringList("lines");
        }
        if (lines.isEmpty() && s.isString("command")) {
            lines = List.of(s.getString("command"));
        }

        Material icon = null;
        String iconName = s.getString("icon");
        if (iconName != null) {
            // The name is upper-cased before matching; an unknown name leaves icon null, and
            // icon() then falls back to the type's icon.
            icon = Material.matchMaterial(iconName.trim().toUpperCase(Locale.ROOT));
        }

        // The defaults nest, so "value" beats "text", which beats "node"; text is null only when
        // all three are missing.
        String text = s.getString("value", s.getString("text", s.getString("node")));
        double amount = s.getDouble("amount", 1.0);
        double weight = s.getDouble("weight", 1.0);
        // A configured picks of 0 or below becomes 1.
        int picks = Math.max(1, s.getInt("picks", 1));

        List<Condition> conditions = Conditions.parse(core, s.getStringList("conditions"), describe);

        return new Reward(s.getString("id", null), type, item, amount, text, lines, duration, weight, picks,
                children, conditions, s.getString("display"), icon, s.getBoolean("silent", false), describe);
    }

    // ---- string form ------------------------------------------------------------------------

    private static Reward parseLine(BattlePassCore core, String raw, String describe) {
        String line = raw.trim();
        // Only the first colon splits the line, so "command: say a:b" gives kind "command" and
        // rest "say a:b"; a line with no colon makes the whole line the kind and leaves rest
        // empty.
        int colon = line.indexOf(':');
        String kind = (colon < 0 ? line : line.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
        String rest = colon < 0 ? "" : line.substring(colon + 1).trim();

        switch (kind) {
            case "item", "items" -> {
                ItemSpec spec = ItemSpec.parse(core, rest, describe);
                if (spec == null) {
                    core.logger().warning("[reward] " + describe + ": cannot understand '" + line + "'.");
                    return null;
                }
                return new Reward(null, RewardType.ITEM, spec, 1.0, null, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "money", "eco", "economy" -> {
                // Splitting an empty rest still yields one empty element, so p[0] always exists;
                // "money: 500 bank" gives amount 500 and text "bank".
                String[] p = rest.split("\\s+");
                return simple(RewardType.MONEY, number(p.length > 0 ? p[0] : "0"), p.length > 1 ? p[1] : null, describe);
            }
            case "coins", "passcoins", "pass-coins" -> {
                return simple(RewardType.COINS, number(rest), null, describe);
            }
            case "token", "tokens" -> {
                String[] p = rest.split("\\s+");
                // The first word is the text and the optional second word is the amount: "token:
                // gem 3" gives text "gem" and amount 3, and "token: gem" gives amount 1.
                return simple(RewardType.TOKEN, p.length > 1 ? number(p[1]) : 1, p.length > 0 ? p[0] : null, describe);
            }
            case "xp", "passxp", "pass-xp" -> {
                return simple(RewardType.XP, number(rest), null, describe);
            }
            case "vanilla-xp", "exp" -> {
                // "exp: 5 levels" strips "levels" and yields amount 5 with text "levels"; "exp:
                // 30" yields amount 30 with text "points".
                return simple(RewardType.VANILLA_XP, number(rest.replaceAll("levels?", "").trim()),
                        rest.contains("level") ? "levels" : "points", describe);
            }
            // The kind "levels" maps to TIER, not to vanilla experience levels, which need the
            // "exp" or "vanilla-xp" prefix.
            case "tier", "tiers", "levels" -> {
                return simple(RewardType.TIER, number(rest), null, describe);
            }
            case "reroll", "rerolls" -> {
                return simple(RewardType.REROLL, number(rest), null, describe);
            }
            case "command", "cmd", "console" -> {
                return new Reward(null, RewardType.COMMAND, null, 1.0, null, List.of(rest), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "permission", "perm" -> {
                // The first word becomes the text, and an optional second word is read by TimeUtil
                // as a duration; if it is missing or cannot be read, the duration is 0.
                String[] p = rest.split("\\s+");
                long dur = 0L;
                if (p.length > 1) {
                    Duration d = TimeUtil.parse(p[1]);
                    if (d != null) {
                        dur = d.toMillis();
                    }
                }
                return new Reward(null, RewardType.PERMISSION, null, 1.0, p[0], List.of(), dur, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "crate", "key", "crate-key" -> {
                String[] p = rest.split("\\s+");
                // "crate: vote 2" gives text "vote" and amount 2; without a second word the amount
                // is 1.
                return new Reward(null, RewardType.CRATE_KEY, null, p.length > 1 ? number(p[1]) : 1, p[0], List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "booster", "boost" -> {
                String[] p = rest.split("\\s+");
                long dur = 0L;
                if (p.length > 1) {
                    Duration d = TimeUtil.parse(p[1]);
                    if (d != null) {
                        dur = d.toMillis();
                    }
                }
                // An empty rest, as in "boost:", gives an amount of 1.5; a first word that number
                // cannot read gives 0.
                return new Reward(null, RewardType.BOOSTER, null, p[0].isEmpty() ? 1.5 : number(p[0]), null,
                        List.of(), dur, 1.0, 1, List.of(), List.of(), null, null, false, describe);
            }
            // The whole remainder, spaces included, is stored as the text.
            case "bundle", "preset", "pack" -> {
                return new Reward(null, RewardType.BUNDLE, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "message", "msg" -> {
                return new Reward(null, RewardType.MESSAGE, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "broadcast", "announce" -> {
                return new Reward(null, RewardType.BROADCAST, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "title" -> {
                return new Reward(null, RewardType.TITLE, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "sound" -> {
                return new Reward(null, RewardType.SOUND, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "firework" -> {
                return new Reward(null, RewardType.FIREWORK, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            case "effect", "potion" -> {
                return new Reward(null, RewardType.EFFECT, null, 1.0, rest, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
            // Reached for any unknown prefix, and also for a colon-free line such as "diamond 3",
            // whose whole text became the kind.
            default -> {
                // No known prefix: treat the whole line as an item string.
                ItemSpec spec = ItemSpec.parse(core, line, describe);
                if (spec == null) {
                    core.logger().warning("[reward] " + describe + ": cannot understand '" + line + "'.");
                    return null;
                }
                return new Reward(null, RewardType.ITEM, spec, 1.0, null, List.of(), 0L, 1.0, 1,
                        List.of(), List.of(), null, null, false, describe);
            }
        }
    }

    /**
     * Builds a reward that uses only type, amount and text; every other field takes the same
     * defaults the string form uses elsewhere.
     */
    private static Reward simple(RewardType type, double amount, String text, String describe) {
        return new Reward(null, type, null, amount, text, List.of(), 0L, 1.0, 1,
                List.of(), List.of(), null, null, false, describe);
    }

    /**
     * Blank or null input gives 0; a comma is read as a decimal point, so "1,5" gives 1.5.
     */
    private static double number(String raw) {
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Double.parseDouble(raw.trim().replace(",", "."));
        } catch (NumberFormatException exception) {
            // When Double.parseDouble fails, NumberUtil.parseAmount is tried with a null default,
            // and a null result becomes 0.
            Long amount = NumberUtil.parseAmount(raw, null);
            return amount == null ? 0 : amount;
        }
    }

    private static RewardType enumOf(String raw, String describe, BattlePassCore core) {
        try {
            // Hyphens become underscores, so "vanilla-xp" resolves to VANILLA_XP; any exception,
            // including an unknown name, is logged and turns into null.
            return RewardType.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (Exception exception) {
            core.logger().warning("[reward] " + describe + ": unknown reward type '" + raw + "'.");
            return null;
        }
    }

    // ---- getters ---------------------------------------------------------------------------------

    public String id() {
        return id;
    }

    public RewardType type() {
        return type;
    }

    public ItemSpec item() {
        return item;
    }

    public double amount() {
        return amount;
    }

    public long amountLong() {
        // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return (long) amount;
    }

    public String text() {
        return text;
    }

    public List<String> lines() {
        return lines;
    }

    public long durationMillis() {
        return durationMillis;
    }

    public double weight() {
        return weight;
    }

    public int picks() {
        return picks;
    }

    public List<Reward> children() {
        return children;
    }

    public List<Condition> conditions() {
        return conditions;
    }

    public String display() {
        return display;
    }

    public Material icon() {
        return icon != null ? icon : type.icon();
    }

    public boolean silent() {
        return silent;
    }

    public String describe() {
        return describe;
    }

    /** True if this reward's type or any child reward needs free inventory space. */
    public boolean needsSpace() {
        // Depth-first and short-circuiting: it returns true at the first reward in the tree whose
        // type needs space, and false only after checking every child.
        if (type.needsInventorySpace()) {
            return true;
        }
        for (Reward child : children) {
            if (child.needsSpace()) {
                return true;
            }
        }
        return false;
    }
}
