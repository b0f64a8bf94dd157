/*
 * Loads shop categories and entries from shop.yml into insertion-ordered maps and sells entries to
 * players. A sale first checks conditions, stock, inventory room and balances, then charges coins,
 * money and tiers in that order. Stock lives in a purchases table: each sale bumps a row keyed by
 * the entry id and, for cycle-limited entries, a second row keyed by the id plus the current cycle
 * key, and soldOut and stockLeft read those rows back. Until load runs, the maps are empty and
 * every lookup fails; calling load again replaces their contents.
 */
package net.lorletix.battlepass.shop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Tier;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The Pass Shop. Entries are grouped into configurable categories, are priced
 * in Pass Coins, money or Pass Tiers, and support per-player / per-cycle stock limits.
 */
public final class ShopService {

    /**
     * One shop item; a price of zero or less means that form of payment is not charged, and a
     * stock limit of zero or less means no limit of that kind.
     */
    public record Entry(String id, String category, String display, List<String> description, ItemSpec icon,
                        Material fallbackIcon, long coinPrice, double moneyPrice, String currency,
                        int tierPrice, List<Reward> rewards, List<Condition> conditions,
                        int stockPerPlayer, int stockPerCycle, String cyclePeriod, boolean featured, int order) {

        /**
         * True only when none of the three prices is positive.
         */
        public boolean free() {
            return coinPrice <= 0 && moneyPrice <= 0 && tierPrice <= 0;
        }
    }

    public record Category(String id, String display, List<String> description, Material icon, int order) {}

    private final BattlePassCore core;
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, Category> categories = new LinkedHashMap<>();
    /**
     * Both settings keep their previous values when shop.yml is missing, since load returns before
     * setting them.
     */
    private boolean enabled = true;
    private String coinName = "Monete Pass";

    public ShopService(BattlePassCore core) {
        this.core = core;
    }

    public void load() {
        // The maps are cleared first, so a reload drops removed entries and categories, and a
        // missing shop.yml leaves the shop empty.
        entries.clear();
        categories.clear();
        ConfigFile config = core.configs().get("shop.yml");
        if (config == null) return;
        enabled = config.getBool("enabled", true);
        coinName = config.getString("currency-name", "Monete Pass");

        ConfigurationSection categorySection = config.section("categories");
        if (categorySection != null) {
            int order = 0;
            for (String id : categorySection.getKeys(false)) {
                ConfigurationSection section = categorySection.getConfigurationSection(id);
                if (section == null) continue;
                Material icon = Material.matchMaterial(section.getString("icon", "CHEST").toUpperCase(Locale.ROOT));
                // The order counter advances for every category with a valid section, whether or
                // not it sets order: with three categories where only the first sets order 10, the
                // others get 1 and 2.
                categories.put(id, new Category(id, section.getString("display", id), section.getStringList("description"),
                        icon == null ? Material.CHEST : icon, section.getInt("order", order++)));
            }
        }

        ConfigurationSection entrySection = config.section("entries");
        if (entrySection == null) return;
        int order = 0;
        for (String id : entrySection.getKeys(false)) {
            ConfigurationSection section = entrySection.getConfigurationSection(id);
            // Disabled entries are skipped before the order counter is used, so they take no
            // default order slot.
            if (section == null || !section.getBoolean("enabled", true)) continue;
            ConfigurationSection price = section.getConfigurationSection("price");
            // An unknown icon name falls back to PAPER; below, a missing category defaults to
            // general and a missing cycle to DAILY, upper-cased.
            Material icon = Material.matchMaterial(section.getString("icon", "PAPER").toUpperCase(Locale.ROOT));
            entries.put(id, new Entry(id,
                    section.getString("category", "general"),
                    section.getString("display", id), section.getStringList("description"),
                    ItemSpec.parseAny(core, section, "icon-item", "shop.yml -> " + id),
                    icon == null ? Material.PAPER : icon,
                    price == null ? 0 : price.getLong("coins", 0),
                    price == null ? 0 : price.getDouble("money", 0),
                    price == null ? null : price.getString("currency"),
                    price == null ? 0 : price.getInt("tiers", 0),
                    Reward.parseList(core, section.getList("rewards"), "shop.yml -> " + id),
                    Conditions.parse(core, section.getStringList("conditions"), "shop.yml -> " + id),
                    section.getInt("limit-per-player", 0), section.getInt("limit-per-cycle", 0),
                    section.getString("cycle", "DAILY").toUpperCase(Locale.ROOT),
                    section.getBoolean("featured", false), section.getInt("order", order++)));
        }
    }

    /** Outcome of a purchase attempt. */
    public enum Result { OK, DISABLED, UNKNOWN, LOCKED, SOLD_OUT, CANNOT_AFFORD, NO_SPACE, NO_SEASON }

    /**
     * All checks run before any charge, so LOCKED, SOLD_OUT or NO_SPACE leave balances untouched;
     * inventory room is checked only when the mailbox setting is off.
     */
    public Result buy(Player player, String entryId) {
        if (!enabled) return Result.DISABLED;
        Entry entry = entries.get(entryId);
        if (entry == null || player == null) return Result.UNKNOWN;
        if (!core.seasons().hasActive()) return Result.NO_SEASON;
        if (!Conditions.all(core, entry.conditions(), player, player.getLocation())) return Result.LOCKED;
        if (soldOut(player, entry)) return Result.SOLD_OUT;
        if (!core.settings().mailboxEnabled() && !core.rewards().fits(player, entry.rewards())) return Result.NO_SPACE;

        UUID uuid = player.getUniqueId();
        // Every payment kind is checked before any is taken, so a player short on one kind is
        // rejected with nothing charged.
        if (entry.coinPrice() > 0 && !core.wallet().has(uuid, entry.coinPrice())) return Result.CANNOT_AFFORD;
        if (entry.moneyPrice() > 0 && !core.economy().has(uuid, entry.moneyPrice(), entry.currency())) return Result.CANNOT_AFFORD;
        if (entry.tierPrice() > 0) {
            PlayerPass pass = core.passes().of(uuid);
            if (pass == null || pass.tier() < entry.tierPrice()) return Result.CANNOT_AFFORD;
        }

        // Coins are taken before money; if the money withdrawal then fails, the coins are added
        // back with a refund reason and the purchase is rejected.
        if (entry.coinPrice() > 0 && !core.wallet().take(uuid, entry.coinPrice(), "shop:" + entryId)) return Result.CANNOT_AFFORD;
        if (entry.moneyPrice() > 0 && !core.economy().withdraw(uuid, entry.moneyPrice(), entry.currency(), "shop:" + entryId)) {
            if (entry.coinPrice() > 0) core.wallet().add(uuid, entry.coinPrice(), "shop-refund");
            return Result.CANNOT_AFFORD;
        }
        // Paying in tiers lowers the pass tier and sets XP to the new tier's xpTotal, or to 0 when
        // the active season has no such tier; for example, tier 12 with tierPrice 5 leaves tier 7
        // with tier 7's xpTotal.
        if (entry.tierPrice() > 0) {
            PlayerPass pass = core.passes().of(uuid);
            pass.tier(pass.tier() - entry.tierPrice());
            Tier left = core.seasons().active().tier(pass.tier());
            core.passes().setXp(uuid, left == null ? 0 : left.xpTotal(), "shop:" + entryId);
        }

        // The purchase is recorded before rewards are granted, and the history entry logs only the
        // coin price, whatever else was charged.
        recordPurchase(uuid, entry);
        core.rewards().grant(player, entry.rewards(), "shop:" + entryId);
        core.history().record(uuid, "SHOP", entryId, entry.coinPrice());
        core.stats().add(uuid, "shop_purchases", 1L);
        return Result.OK;
    }

    private boolean soldOut(Player player, Entry entry) {
        // With no limits set, no database query is made.
        if (entry.stockPerPlayer() <= 0 && entry.stockPerCycle() <= 0) return false;
        UUID uuid = player.getUniqueId();
        if (entry.stockPerPlayer() > 0) {
            // The per-player count sums rows whose entry is the bare id across every season, so it
            // includes purchases from past seasons; cycle rows are stored under id@cycle and never
            // match this query.
            long bought = core.database().count("SELECT COALESCE(SUM(bought),0) FROM " + core.database().tPurchases
                    + " WHERE uuid = ? AND entry = ?", uuid.toString(), entry.id());
            if (bought >= entry.stockPerPlayer()) return true;
        }
        if (entry.stockPerCycle() > 0) {
            // The cycle key is derived from the period, zone, reset time and week start, so when
            // the period rolls over a new key starts a fresh count; this count is also limited to
            // the active season.
            String cycle = TimeUtil.cycleKey(entry.cyclePeriod(), core.settings().zone(),
                    core.settings().resetTime(), core.settings().weekStart());
            long bought = core.database().count("SELECT COALESCE(SUM(bought),0) FROM " + core.database().tPurchases
                    + " WHERE uuid = ? AND entry = ? AND season = ?", uuid.toString(), entry.id() + "@" + cycle,
                    core.seasons().activeId());
            if (bought >= entry.stockPerCycle()) return true;
        }
        return false;
    }

    private void recordPurchase(UUID uuid, Entry entry) {
        // The plain id row is bumped on every sale and feeds the per-player count; the cycle row
        // is written only when a cycle limit exists.
        bump(uuid, entry.id(), core.seasons().activeId());
        if (entry.stockPerCycle() > 0) {
            String cycle = TimeUtil.cycleKey(entry.cyclePeriod(), core.settings().zone(),
                    core.settings().resetTime(), core.settings().weekStart());
            bump(uuid, entry.id() + "@" + cycle, core.seasons().activeId());
        }
    }

    private void bump(UUID uuid, String key, String season) {
        // Increments an existing row first and inserts one with bought 1 only when no row matched,
        // so the first purchase of a key creates its row.
        int updated = core.database().update("UPDATE " + core.database().tPurchases
                + " SET bought = bought + 1, last_at = ? WHERE uuid = ? AND season = ? AND entry = ?",
                System.currentTimeMillis(), uuid.toString(), season, key);
        if (updated <= 0) {
            core.database().update("INSERT INTO " + core.database().tPurchases
                    + " (uuid, season, entry, bought, last_at) VALUES (?,?,?,?,?)",
                    uuid.toString(), season, key, 1, System.currentTimeMillis());
        }
    }

    /** Remaining stock (-1 = unlimited). */
    public int stockLeft(Player player, Entry entry) {
        // Returns the smaller of what each limit leaves, floored at 0; for example, per-player 3
        // with 1 bought and per-cycle 2 with 2 bought gives min(2, 0) = 0.
        if (entry.stockPerPlayer() <= 0 && entry.stockPerCycle() <= 0) return -1;
        UUID uuid = player.getUniqueId();
        int left = Integer.MAX_VALUE;
        if (entry.stockPerPlayer() > 0) {
            long bought = core.database().count("SELECT COALESCE(SUM(bought),0) FROM " + core.database().tPurchases
                    + " WHERE uuid = ? AND entry = ?", uuid.toString(), entry.id());
            left = Math.min(left, (int) (entry.stockPerPlayer() - bought));
        }
        if (entry.stockPerCycle() > 0) {
            String cycle = TimeUtil.cycleKey(entry.cyclePeriod(), core.settings().zone(),
                    core.settings().resetTime(), core.settings().weekStart());
            long bought = core.database().count("SELECT COALESCE(SUM(bought),0) FROM " + core.database().tPurchases
                    + " WHERE uuid = ? AND entry = ? AND season = ?", uuid.toString(), entry.id() + "@" + cycle,
                    core.seasons().activeId());
            left = Math.min(left, (int) (entry.stockPerCycle() - bought));
        }
        return Math.max(0, left);
    }

    public boolean enabled() { return enabled; }
    public String coinName() { return coinName; }
    public Entry entry(String id) { return entries.get(id); }

    /**
     * Each listing call returns a new list sorted by order; entries with equal order keep file
     * order, because the sort is stable and the map keeps insertion order.
     */
    public List<Entry> all() {
        List<Entry> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return list;
    }

    public List<Entry> inCategory(String category) {
        List<Entry> list = new ArrayList<>();
        for (Entry entry : entries.values()) {
            // The category match ignores case, unlike category(id), which looks up the exact key.
            if (entry.category().equalsIgnoreCase(category)) list.add(entry);
        }
        list.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return list;
    }

    public List<Category> categories() {
        List<Category> list = new ArrayList<>(categories.values());
        list.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return list;
    }

    public Category category(String id) {
        return categories.get(id);
    }

    public int size() {
        return entries.size();
    }
}
