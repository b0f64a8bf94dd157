package net.lorletix.battlepass.progress;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;

/**
 * Per-player currency balance with all-time earned and spent totals. Spends
 * never exceed the balance and set balances are clamped at zero.
 */
public final class WalletService {

    private final BattlePassCore core;

    /** uuid -> [balance, earnedAllTime, spentAllTime] */
    private final Map<UUID, long[]> cache = new ConcurrentHashMap<>();
    /**
     * Used as a concurrent set of players with unwritten changes.
     */
    private final Map<UUID, Boolean> dirty = new ConcurrentHashMap<>();

    public WalletService(BattlePassCore core) {
        this.core = core;
    }

    private long[] row(UUID uuid) {
        return cache.computeIfAbsent(uuid, u -> {
            long[] v = core.database().first(
                    "SELECT amount, earned, spent FROM " + core.database().tWallet + " WHERE uuid = ?",
                    rs -> new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3)}, uuid.toString());
            // A player with no row reads as zeros; no row exists until the first write.
            return v == null ? new long[]{0, 0, 0} : v;
        });
    }

    public long balance(UUID uuid) {
        return uuid == null ? 0 : row(uuid)[0];
    }

    public long earned(UUID uuid) {
        return uuid == null ? 0 : row(uuid)[1];
    }

    public long spent(UUID uuid) {
        return uuid == null ? 0 : row(uuid)[2];
    }

    /** Adds currency; non-positive amounts and null players are ignored. */
    public void add(UUID uuid, long amount, String source) {
        if (uuid == null || amount <= 0) return;
        long[] v = row(uuid);
        // Earned grows with the balance; only set changes the balance alone.
        v[0] += amount;
        v[1] += amount;
        dirty.put(uuid, Boolean.TRUE);
        core.history().record(uuid, "COINS", source, amount);
    }

    /**
     * Spends currency.
     *
     * @return {@code false} only when the balance did not cover the cost
     */
    public boolean take(UUID uuid, long amount, String reason) {
        // A non-positive amount succeeds without changing anything or recording history.
        if (uuid == null || amount <= 0) return true;
        long[] v = row(uuid);
        // Spending never takes the balance below zero; on failure nothing changes.
        if (v[0] < amount) return false;
        v[0] -= amount;
        v[2] += amount;
        dirty.put(uuid, Boolean.TRUE);
        core.history().record(uuid, "COINS_SPENT", reason, amount);
        return true;
    }

    public boolean has(UUID uuid, long amount) {
        // A null player has balance 0, so any amount of 0 or less returns true.
        return balance(uuid) >= amount;
    }

    /** Sets the balance, clamped at zero. */
    public void set(UUID uuid, long amount) {
        if (uuid == null) return;
        // Earned and spent stay unchanged, and no history entry is recorded.
        row(uuid)[0] = Math.max(0, amount);
        dirty.put(uuid, Boolean.TRUE);
    }

    public void flush() {
        if (dirty.isEmpty()) return;
        for (UUID uuid : dirty.keySet()) {
            // The mark is removed before writing, so a change made during the write marks the
            // player again and is written on the next flush.
            dirty.remove(uuid);
            long[] v = cache.get(uuid);
            // The player was detached after being marked; detach owns that write.
            if (v == null) continue;
            write(uuid, v);
        }
    }

    private void write(UUID uuid, long[] v) {
        int touched = core.database().update(
                "UPDATE " + core.database().tWallet + " SET amount = ?, earned = ?, spent = ? WHERE uuid = ?",
                v[0], v[1], v[2], uuid.toString());
        if (touched <= 0) {
            core.database().update(
                    "INSERT INTO " + core.database().tWallet + " (uuid, amount, earned, spent) VALUES (?,?,?,?)",
                    uuid.toString(), v[0], v[1], v[2]);
        }
    }

    /** Drops a player from the cache and returns a pending write; {@code null} when nothing changed. */
    public Runnable detach(UUID uuid) {
        if (uuid == null) return null;
        long[] v = cache.remove(uuid);
        // Both conditions must hold: the player was cached and had unwritten changes. The dirty
        // mark is consumed either way.
        if (v == null || dirty.remove(uuid) == null) return null;
        return () -> write(uuid, v);
    }

    public void unload(UUID uuid) {
        Runnable r = detach(uuid);
        if (r != null) r.run();
    }

    public int cached() { return cache.size(); }
}
