/*
 * Builds an immutable quest definition from a config section, so that a QuestProgress record can
 * be checked against its objectives. parse fills a private Builder, whose field defaults stand for
 * any key the section leaves out, and the private constructor then copies every builder field.
 * Objectives come from the "objectives" list, or from a lone "objective" value, and each entry is
 * read by readObjective. A quest with no valid objective yields null rather than an object.
 * Getters return the stored lists themselves, and allRewards adds the XP bonus as an extra reward
 * in front of the configured ones.
 */
package net.lorletix.battlepass.quest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The fixed definition of a quest: it belongs to a pool and has objectives ({@link Objective});
 * how far a player got is kept in {@link QuestProgress}.
 */
public final class Quest {

    /** The difficulty label. */
    public enum Difficulty { EASY, MEDIUM, HARD, EPIC }

    private final String id;
    private final String poolId;
    private final String display;
    private final List<String> description;
    private final ItemSpec icon;
    private final Material fallbackIcon;
    private final List<Objective> objectives;
    /** Completed when all objectives ({@code true}) or any one of them ({@code false}) is met. */
    private final boolean requireAll;
    /** XP bonus added to the rewards; none when 0. */
    private final long xp;
    private final List<Reward> rewards;
    private final List<Condition> conditions;
    /** Weight in the draw. */
    private final double weight;
    private final Difficulty difficulty;
    private final boolean hidden;
    private final boolean autoClaim;
    /** Time limit (milliseconds). */
    private final long timeLimitMillis;
    /** Ids of the quests required first. */
    private final List<String> requires;
    /** Ids of the quests this one unlocks. */
    private final List<String> unlocks;
    private final String chain;
    private final int chainStep;

    /**
     * The objectives field takes the builder's own ArrayList, so the list parse filled in is the
     * one the quest exposes.
     */
    private Quest(Builder b) {
        this.id = b.id;
        this.poolId = b.poolId;
        this.display = b.display;
        this.description = b.description;
        this.icon = b.icon;
        this.fallbackIcon = b.fallbackIcon;
        this.objectives = b.objectives;
        this.requireAll = b.requireAll;
        this.xp = b.xp;
        this.rewards = b.rewards;
        this.conditions = b.conditions;
        this.weight = b.weight;
        this.difficulty = b.difficulty;
        this.hidden = b.hidden;
        this.autoClaim = b.autoClaim;
        this.timeLimitMillis = b.timeLimitMillis;
        this.requires = b.requires;
        this.unlocks = b.unlocks;
        this.chain = b.chain;
        this.chainStep = b.chainStep;
    }

    /** Reads a quest section; null when it has no objective (an invalid quest). */
    public static Quest parse(BattlePassCore core, String id, String poolId, ConfigurationSection cs, String where) {
        // A missing section returns null, the same result as a section with no valid objective.
        if (cs == null) return null;
        Builder b = new Builder();
        b.id = id;
        b.poolId = poolId;
        // The name falls back from "display" to "name" and then to the quest id.
        b.display = cs.getString("display", cs.getString("name", id));
        b.description = cs.getStringList("description");
        b.icon = ItemSpec.parseAny(core, cs, "icon", where + " icon");
        // PAPER when icon-material is missing or invalid.
        String iconMat = cs.getString("icon-material");
        b.fallbackIcon = iconMat == null ? Material.PAPER : materialOr(iconMat, Material.PAPER);

        // "objectives" first; without it, the single "objective:" is read.
        List<?> rawObj = cs.getList("objectives");
        // Wrapping the single value in a one-element list lets one loop handle both shapes.
        if (rawObj == null && cs.contains("objective")) {
            rawObj = List.of(cs.get("objective"));
        }
        // idx grows only for entries that parse, so the indices stay contiguous from 0. For
        // example, with three entries where the second is invalid, the objectives get indices 0
        // and 1, which match QuestProgress counter slots.
        int idx = 0;
        if (rawObj != null) {
            for (Object o : rawObj) {
                Objective obj = readObjective(core, cs, o, idx, where);
                if (obj != null) { b.objectives.add(obj); idx++; }
            }
        }
        if (b.objectives.isEmpty()) {
            core.logger().warning("[quest] " + where + " has no objective and was skipped.");
            return null;
        }
        // Only the text "any", in any case, selects any-mode; every other value, including a typo
        // such as "some", keeps all-mode.
        b.requireAll = !"any".equalsIgnoreCase(cs.getString("mode", "all"));

        // A negative value is clamped to 0, which makes allRewards skip the bonus.
        b.xp = Math.max(0, cs.getLong("xp", 0));
        b.rewards = Reward.parseList(core, cs.getList("rewards"), where + " rewards");
        b.conditions = Conditions.parse(core, cs.getStringList("conditions"), where);
        // A negative weight is clamped to 0.0, while a missing key keeps 1.0.
        b.weight = Math.max(0.0, cs.getDouble("weight", 1.0));
        b.difficulty = difficultyOf(cs.getString("difficulty", "MEDIUM"));
        b.hidden = cs.getBoolean("hidden", false);
        // When the quest does not set auto-claim, the server-wide setting from core.settings()
        // decides.
        b.autoClaim = cs.getBoolean("auto-claim", core.settings().questAutoClaim());
        Duration limit = TimeUtil.parse(cs.getString("time-limit", "0"));
        // An unreadable duration gives null here and is stored as 0, the same value as the default
        // "0".
        b.timeLimitMillis = limit == null ? 0 : limit.toMillis();
        b.requires = cs.getStringList("requires");

        b.unlocks = cs.getStringList("unlocks");
        b.chain = cs.getString("chain");
        b.chainStep = cs.getInt("step", 0);
        return new Quest(b);
    }

    /**
     * Reads one objective: a section, a map (turned into a temporary section) or a plain line.
     */
    private static Objective readObjective(BattlePassCore core, ConfigurationSection cs, Object o, int index, String where) {
        // A nested section is passed straight to the section parser.
        if (o instanceof ConfigurationSection s) {
            return Objective.parse(core, s, index, where + " objective " + index);
        }
        // A raw map is copied into a throwaway YamlConfiguration section with String.valueOf keys,
        // so the same section parser can read it; the entry order is kept by the LinkedHashMap.
        if (o instanceof Map<?, ?> m) {
            YamlConfiguration temp = new YamlConfiguration();
            Map<String, Object> vals = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) vals.put(String.valueOf(e.getKey()), e.getValue());
            return Objective.parse(core, temp.createSection("objective", vals), index, where + " objective " + index);
        }
        // Any other value, such as a string or a number, is turned into text and parsed as a
        // one-line objective.
        return Objective.parse(core, String.valueOf(o), index, where + " objective " + index);
    }

    private static Material materialOr(String name, Material def) {
        // The name is trimmed and upper-cased before lookup, so " diamond " matches DIAMOND; an
        // unknown name returns def.
        Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return m != null ? m : def;
    }

    private static Difficulty difficultyOf(String s) {
        // valueOf throws for an unknown label, and the catch turns that into MEDIUM; for example,
        // "hard " resolves to HARD, but "insane" resolves to MEDIUM.
        try { return Difficulty.valueOf(s.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception e) { return Difficulty.MEDIUM; }
    }

    public String id() { return id; }
    public String poolId() { return poolId; }
    public String display() { return display; }
    public List<String> description() { return description; }
    public ItemSpec icon() { return icon; }
    public Material fallbackIcon() { return fallbackIcon; }
    public List<Objective> objectives() { return objectives; }
    public Objective objective(int index) {
        // An index outside the list returns null instead of throwing.
        return index >= 0 && index < objectives.size() ? objectives.get(index) : null;
    }
    public boolean requireAll() { return requireAll; }
    public long xp() { return xp; }
    public List<Reward> rewards() { return rewards; }
    public List<Condition> conditions() { return conditions; }
    public double weight() { return weight; }
    public Difficulty difficulty() { return difficulty; }
    public boolean hidden() { return hidden; }
    public boolean autoClaim() { return autoClaim; }
    public long timeLimitMillis() { return timeLimitMillis; }
    public List<String> requires() { return requires; }
    public List<String> unlocks() { return unlocks; }
    public String chain() { return chain; }
    public int chainStep() { return chainStep; }

    /** The XP bonus and the rewards together. */
    public List<Reward> allRewards(BattlePassCore core) {
        // With no bonus, the stored rewards list itself is returned; otherwise a new list is
        // built.
        if (xp <= 0) return rewards;
        var out = new ArrayList<Reward>(rewards.size() + 1);
        // The bonus is turned into a reward by parsing a text line. For example, xp 250 on quest
        // "mine" parses "xp: 250" with the label "mine xp". If that parse returns null, the result
        // holds only the configured rewards.
        var xpReward = Reward.parse(core, "xp: " + xp, id + " xp");
        if (xpReward != null) out.add(xpReward);
        out.addAll(rewards);
        return out;
    }

    /**
     * Holds the defaults used for any key a section leaves out: PAPER icon, all-mode, weight 1.0,
     * MEDIUM difficulty and empty lists.
     */
    private static final class Builder {
        String id;
        String poolId;
        String display;
        List<String> description = List.of();
        ItemSpec icon;
        Material fallbackIcon = Material.PAPER;
        /**
         * This list is final and starts empty; parse adds objectives to it in place and checks it
         * for emptiness.
         */
        final List<Objective> objectives = new ArrayList<>();
        boolean requireAll = true;
        long xp;
        List<Reward> rewards = List.of();
        List<Condition> conditions = List.of();
        double weight = 1.0;
        Difficulty difficulty = Difficulty.MEDIUM;
        boolean hidden;
        boolean autoClaim;
        long timeLimitMillis;
        List<String> requires = List.of();
        List<String> unlocks = List.of();
        String chain;
        int chainStep;
    }
}
