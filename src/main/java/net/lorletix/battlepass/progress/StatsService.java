/*
 * Keeps per-player stat counters for the active season in memory and loads each player's rows from
 * the stats table on first access. Each counter holds its current value and its last persisted
 * value. flush writes only the counters where the two differ, then aligns them. Each access checks
 * whether the active season has changed. On a change, it flushes under the old season, clears the
 * cache and adopts the new id. detach and unload remove one player and write that player's changed
 * counters.
 */
package net.lorletix.battlepass.progress;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.util.Ids;

/**
 * Season-scoped per-player statistics. Values are loaded into memory on first
 * access and written back to the database on flush or unload.
 */
public final class StatsService {

    /**
     * Supplies the active season id and the database that every method reads and writes.
     */
    private final BattlePassCore core;

    /** uuid -> stat -> [currentValue, lastPersistedValue] */
    private final Map<UUID, Map<String, long[]>> cache = new ConcurrentHashMap<>();
    /** The season the cached counters belong to. */
    private volatile String season;

    public StatsService(BattlePassCore core) {
        this.core = core;
    }

    private Map<String, long[]> of(UUID uuid) {
        // flush runs before season is reassigned, so pending counters are written under the season
        // they were counted in.
        String active = core.seasons().activeId();
        if (!active.equals(season)) {
            flush();
            cache.clear();
            season = active;
        }
        // Loads each player once; both slots take the stored amount, so loaded counters start
        // unchanged. A player with no rows gets an empty map.
        return cache.computeIfAbsent(uuid, u -> {
            Map<String, long[]> map = new ConcurrentHashMap<>();
            core.database().query(
                    "SELECT stat, amount FROM " + core.database().tStats + " WHERE uuid = ? AND season = ?",
                    rs -> { map.put(rs.getString(1), new long[]{rs.getLong(2), rs.getLong(2)}); return null; },
                    uuid.toString(), core.seasons().activeId());
            return map;
        });
    }

    public long get(UUID uuid, String stat) {
        if (uuid == null || stat == null) return 0;
        long[] v = of(uuid).get(stat.toLowerCase(Locale.ROOT));
        return v == null ? 0 : v[0];
    }

    public void add(UUID uuid, String stat, long delta) {
        if (uuid == null || stat == null || delta == 0) return;
        String id = Ids.stat(stat.toLowerCase(Locale.ROOT));
        // A new counter starts at [0, 0], so any nonzero delta makes it differ and the next flush
        // writes it.
        long[] v = of(uuid).computeIfAbsent(id, k -> new long[]{0, 0});
        v[0] += delta;
    }

    /** All stats for one player, for display. */
    public Map<String, Long> all(UUID uuid) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (uuid == null) return out;
        for (Map.Entry<String, long[]> e : of(uuid).entrySet()) out.put(e.getKey(), e.getValue()[0]);
        return out;
    }

    /** Writes every changed counter to the database. */
    public void flush() {
        // Read once so every write in this pass uses the same season id.
        String season = this.season;
        for (Map.Entry<UUID, Map<String, long[]>> owner : cache.entrySet()) {
            for (Map.Entry<String, long[]> entry : owner.getValue().entrySet()) {
                long[] v = entry.getValue();
                long value = v[0];
                // Unchanged counters are skipped. For example, [7, 7] is skipped, while [9, 7] is
                // written and becomes [9, 9].
                if (value == v[1]) continue;
                write(owner.getKey(), season, entry.getKey(), value);
                v[1] = value;
            }
        }
    }

    /** Upserts one counter. */
    private void write(UUID uuid, String season, String stat, long value) {
        // Tries an update first and inserts only when no row matched.
        int touched = core.database().update(
                "UPDATE " + core.database().tStats + " SET amount = ? WHERE uuid = ? AND season = ? AND stat = ?",
                value, uuid.toString(), season, stat);
        if (touched <= 0) {
            core.database().update(
                    "INSERT INTO " + core.database().tStats + " (uuid, season, stat, amount) VALUES (?,?,?,?)",
                    uuid.toString(), season, stat, value);
        }
    }

    /**
     * Drops a player's counters from the cache and returns a task that writes
     * the changed ones.
     *
     * @return the write task, or {@code null} when nothing changed
     */
    public Runnable detach(UUID uuid) {
        if (uuid == null) return null;
        Map<String, long[]> owned = cache.remove(uuid);
        if (owned == null || owned.isEmpty()) return null;
        // Captured now, so the task writes under this season even if it runs after a season
        // change.
        String season = this.season;
        Map<String, Long> pending = new LinkedHashMap<>();
        for (Map.Entry<String, long[]> e : owned.entrySet()) {
            long[] v = e.getValue();
            // Values are copied into pending, so the task does not depend on the removed arrays.
            if (v[0] != v[1]) pending.put(e.getKey(), v[0]);
        }
        if (pending.isEmpty()) return null;
        return () -> {
            for (Map.Entry<String, Long> e : pending.entrySet()) write(uuid, season, e.getKey(), e.getValue());
        };
    }

    public void unload(UUID uuid) {
        Runnable flush = detach(uuid);
        if (flush != null) flush.run();
    }

    /** Server-wide total for a stat in the active season. */
    public long serverTotal(String stat) {
        // COALESCE turns an empty sum into 0 when no player has the stat.
        return core.database().count(
                "SELECT COALESCE(SUM(amount),0) FROM " + core.database().tStats + " WHERE season = ? AND stat = ?",
                core.seasons().activeId(), stat);
    }

    public int cached() { return cache.size(); }
}
