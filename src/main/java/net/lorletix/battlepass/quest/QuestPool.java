package net.lorletix.battlepass.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.config.ConfigFile;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A quest pool: read from one file, it can hold many quest definitions, of which
 * {@link #handoutSize()} are handed out (all of them when {@link #all()}).
 */
public final class QuestPool {

    private final String id;
    private final String display;
    private final List<String> description;
    /** The period name (upper case); DAILY by default. */
    private final String period;
    /** How many quests are handed out; 0 when {@link #all}. */
    private final int size;
    /** True when {@code size} is missing or "all". */
    private final boolean all;
    private final Material icon;
    private final int order;
    /** How many rerolls a player has. */
    private final int rerolls;
    /** What a reroll costs. */
    private final long rerollCoinCost;
    private final double rerollMoneyCost;
    private final boolean autoAssign;
    private final boolean sequential;
    private final List<Condition> conditions;
    /** The rewards given when the pool is completed. */
    private final List<String> completionRewards;
    private final long completionXp;

    /** Id -> quest, in the order of the file, which {@link #questList()} keeps. */
    private final Map<String, Quest> quests = new LinkedHashMap<>();
    /** The id of the file this pool comes from. */
    private final String fileId;

    private QuestPool(String id, String fileId, String display, List<String> description, String period,
                      int size, boolean all, Material icon, int order,
                      int rerolls, long rerollCoinCost, double rerollMoneyCost,
                      boolean autoAssign, boolean sequential,
                      List<Condition> conditions, List<String> completionRewards, long completionXp) {
        this.id = id;
        this.fileId = fileId;
        this.display = display;
        this.description = description;
        this.period = period;
        this.size = size;
        this.all = all;
        this.icon = icon;
        this.order = order;
        this.rerolls = rerolls;
        this.rerollCoinCost = rerollCoinCost;
        this.rerollMoneyCost = rerollMoneyCost;
        this.autoAssign = autoAssign;
        this.sequential = sequential;
        this.conditions = conditions;
        this.completionRewards = completionRewards;
        this.completionXp = completionXp;
    }

    /** Parses a pool file; invalid quests are skipped. */
    public static QuestPool parse(BattlePassCore core, ConfigFile cf) {
        ConfigurationSection pool = cf.section("pool");
        String where = cf.id();
        // Without pool.id, the id is the file name without folders or ".yml". For example,
        // "pools/daily.yml" becomes "daily".
        String id = pool == null ? stripExtension(cf.id()) : pool.getString("id", stripExtension(cf.id()));

        // Upper-cased so "daily" and "DAILY" compare equal.
        String period = pool == null ? "DAILY" : pool.getString("period", "DAILY").toUpperCase(Locale.ROOT);
        // With no size, or "all", the whole pool is handed out.
        Object sizeRaw = pool == null ? null : pool.get("size");
        // When pool is null, sizeRaw is null and all is true. So the getInt below only runs with a
        // pool section.
        boolean all = sizeRaw == null || "all".equalsIgnoreCase(String.valueOf(sizeRaw));
        // Sizes below 1 become 1, for example size: 0 hands out 1 quest.
        int size = all ? 0 : Math.max(1, pool.getInt("size", 3));

        ConfigurationSection rerolls = pool == null ? null : pool.getConfigurationSection("rerolls");
        QuestPool qp = new QuestPool(
                id,
                cf.id(),
                pool == null ? id : pool.getString("display", id),
                pool == null ? List.of() : pool.getStringList("description"),
                period,
                size, all,
                pool == null ? Material.BOOK : material(pool.getString("icon", "BOOK"), Material.BOOK),
                pool == null ? 0 : pool.getInt("order", 0),
                rerolls == null ? 0 : Math.max(0, rerolls.getInt("amount", 0)),
                rerolls == null ? 0 : rerolls.getLong("cost-coins", 0),
                rerolls == null ? 0 : rerolls.getDouble("cost-money", 0),
                pool == null || pool.getBoolean("auto-assign", true),
                pool != null && pool.getBoolean("sequential", false),
                Conditions.parse(core, pool == null ? List.of() : pool.getStringList("conditions"), where),
                pool == null ? List.of() : pool.getStringList("completion-rewards"),
                pool == null ? 0 : pool.getLong("completion-xp", 0)
        );

        ConfigurationSection block = cf.section("quests");
        // A file without a quests block still yields a pool, with no quests and a handoutSize of
        // 0.
        if (block == null) {
            core.logger().warning("[quest] " + where + " has no 'quests:' block.");
            return qp;
        }
        for (String key : block.getKeys(false)) {
            ConfigurationSection cs = block.getConfigurationSection(key);
            // Keys whose value is not a section are ignored.
            if (cs == null) continue;
            Quest q = Quest.parse(core, key, id, cs, where + " -> " + key);
            // The YAML key is the quest id and the map key. A quest that parse rejects is left
            // out.
            if (q != null) qp.quests.put(key, q);
        }
        return qp;
    }

    private static Material material(String name, Material def) {
        Material m = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        return m != null ? m : def;
    }

    private static String stripExtension(String fileId) {
        // Only the part after the last '/' is kept. A name without ".yml" is returned unchanged,
        // for example "a/b.yaml" becomes "b.yaml".
        int slash = fileId.contains("/") ? fileId.lastIndexOf('/') + 1 : 0;
        String base = fileId.substring(slash);
        return base.endsWith(".yml") ? base.substring(0, base.length() - 4) : base;
    }

    public String id() { return id; }
    /** The id of the file this pool comes from. */
    public String fileId() { return fileId; }
    public String display() { return display; }
    public List<String> description() { return description; }
    public String period() { return period; }
    public int size() { return size; }
    public boolean all() { return all; }
    public Material icon() { return icon; }
    public int order() { return order; }
    public int rerolls() { return rerolls; }
    public long rerollCoinCost() { return rerollCoinCost; }
    public double rerollMoneyCost() { return rerollMoneyCost; }
    public boolean autoAssign() { return autoAssign; }
    public boolean sequential() { return sequential; }
    public List<Condition> conditions() { return conditions; }
    public List<String> completionRewards() { return completionRewards; }
    public long completionXp() { return completionXp; }

    /**
     * This is the live map, and changes to it change the pool.
     */
    public Map<String, Quest> quests() { return quests; }
    public Quest quest(String id) { return quests.get(id); }
    /**
     * A new list each call, in file order; changing it does not touch the pool.
     */
    public List<Quest> questList() { return new ArrayList<>(quests.values()); }
    public int count() { return quests.size(); }

    /** How many quests of this pool are really handed out (all with {@code all}, otherwise the smaller number). */
    public int handoutSize() { return all ? quests.size() : Math.min(size, quests.size()); }
}
