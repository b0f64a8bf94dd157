package net.lorletix.battlepass.objective;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.Settings;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Where every gameplay report ends up: the trackers, the suite bridges, the pollers and the API call it.
 *
 * <p>A report first passes the gates of {@code config.yml} (worlds, anti-AFK, events per second), then goes to
 * the player's quests and to the running community challenges with the objective matcher that fits it, and pays
 * the flat XP of {@code earning.xp-sources} for its type (once per report, whatever its amount).</p>
 */
public final class ObjectiveBus {

    private final BattlePassCore core;
    /** Ultima attività (ms) per giocatore, alimentata da {@link PlayerTracker}. */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    /** Finestra del limite: secondo corrente e report contati in esso. */
    private final Map<UUID, long[]> rate = new ConcurrentHashMap<>();

    public ObjectiveBus(BattlePassCore core) {
        this.core = core;
    }

    /** A report whose objectives filter on nothing but the place (worlds, biomes, regions, conditions...). */
    public void fire(Player player, ObjectiveType type, long amount) {
        fire(player, type, amount, o -> o.matches(core, player, player.getLocation()));
    }

    /** A report with the caller's own matcher; {@code null} lets every objective of the type count. */
    public void fire(Player player, ObjectiveType type, long amount, Predicate<Objective> matcher) {
        report(player, type, amount, player == null ? null : player.getLocation(), matcher, false);
    }

    /** A report about a name (currency, region, token, biome, world, command...), matched against the targets. */
    public void named(Player player, ObjectiveType type, long amount, String name, Location at) {
        report(player, type, amount, at, o -> o.matchesName(core, player, at, name), false);
    }

    /** A report about an item (may be {@code null}), matched by material, name, lore, model data and enchants. */
    public void item(Player player, ObjectiveType type, long amount, ItemStack item, Location at) {
        report(player, type, amount, at, o -> o.matchesItem(core, player, at, item), false);
    }

    /** The CUSTOM type of the public API: {@code key} is matched like a name. */
    public void custom(Player player, String key, long amount) {
        named(player, ObjectiveType.CUSTOM, amount, key, player.getLocation());
    }

    /** Records that the player did something (moved, looked around, wrote); the anti-AFK gate reads it. */
    public void active(UUID uuid) {
        lastActive.put(uuid, System.currentTimeMillis());
    }

    /** Whether the player counts as AFK: no activity for {@code anti-abuse.afk-after}. Unknown players are not AFK. */
    private boolean afk(UUID uuid) {
        Long last = lastActive.get(uuid);
        return last != null && System.currentTimeMillis() - last > core.settings().afkMillis();
    }

    /** Drops the player's AFK clock and rate window (on quit). */
    public void forget(UUID uuid) {
        lastActive.remove(uuid);
        rate.remove(uuid);
    }

    /**
     * The trackers' entry: {@code farmed} marks a report the anti-abuse settings keep from paying XP (a placed block
     * broken again, a spawner mob); it still reaches the objectives whose own dial lets it count.
     */
    void report(Player player, ObjectiveType type, long amount, Location at, Predicate<Objective> matcher,
                boolean farmed) {
        if (player == null || type == null || amount <= 0) return;
        if (!allowed(player, at)) return;
        core.quests().progress(player, type, amount, matcher);
        core.challenges().contribute(player, type, amount, matcher);
        long xp = farmed ? 0L : core.settings().xpFor(type);
        if (xp > 0) core.passes().award(player, xp, "objective:" + type.key());
    }

    /** The gates: world filter, anti-AFK, events per second (0 = no limit). */
    private boolean allowed(Player player, Location at) {
        Settings settings = core.settings();
        Location where = at != null ? at : player.getLocation();
        String world = where == null || where.getWorld() == null ? null : where.getWorld().getName();
        if (!settings.worldAllowed(world)) return false;

        UUID uuid = player.getUniqueId();
        if (settings.antiAfk() && afk(uuid)) return false;

        int limit = settings.rateLimitPerSecond();
        if (limit <= 0) return true;
        long second = System.currentTimeMillis() / 1000L;
        long[] window = rate.computeIfAbsent(uuid, u -> new long[2]);
        synchronized (window) {
            if (window[0] != second) {
                window[0] = second;
                window[1] = 0;
            }
            return ++window[1] <= limit;
        }
    }
}
