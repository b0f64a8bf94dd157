/*
 * Buffers player history rows (type, detail and amount, stamped with the active season and the
 * time) in an in-memory queue. It writes them to the history table in batches whenever flush is
 * called. Reads and purges go straight to the table, so rows still in the queue are not visible to
 * of until they have been flushed.
 */
package net.lorletix.battlepass.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.lorletix.battlepass.BattlePassCore;

public final class HistoryService {

    private final BattlePassCore core;

    public record Entry(long id, UUID player, String season, long at, String type, String detail, long amount) {}

    /**
     * Each row is an Object[] in the exact order of the INSERT columns in flush: uuid text,
     * season, timestamp, type, detail, amount.
     */
    private final ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<>();
    private volatile boolean enabled = true;

    public HistoryService(BattlePassCore core) {
        this.core = core;
    }

    public void enabled(boolean value) {
        this.enabled = value;
    }

    public void record(UUID player, String type, String detail, long amount) {
        if (!enabled || player == null) return;
        queue.add(new Object[]{
                player.toString(), core.seasons().activeId(), System.currentTimeMillis(),
                type, detail == null ? null : (detail.length() > 160 ? detail.substring(0, 160) : detail),
                amount});
        // Bounds memory: once the queue holds more than 20000 rows, the oldest one is dropped, so
        // history is lost if flush falls far behind.
        if (queue.size() > 20000) queue.poll();
    }

    public void flush() {
        if (queue.isEmpty()) return;
        List<Object[]> batch = new ArrayList<>(Math.min(queue.size(), 2000));
        // At most 2000 rows are written per call; with 4500 queued, three calls write 2000, 2000
        // and 500.
        for (int i = 0; i < 2000; i++) {
            Object[] row = queue.poll();
            if (row == null) break;
            batch.add(row);
        }
        if (!batch.isEmpty()) {
            core.database().batch("INSERT INTO " + core.database().tHistory
                    + " (uuid, season, ts, type, detail, amount) VALUES (?,?,?,?,?,?)", batch);
        }
    }

    public List<Entry> of(UUID player, int limit) {
        List<Entry> result = new ArrayList<>();
        if (player == null) return result;
        core.database().query("SELECT id, season, ts, type, detail, amount FROM " + core.database().tHistory
                        + " WHERE uuid = ? ORDER BY id DESC LIMIT ?",
                rows -> {
                    result.add(new Entry(rows.getLong(1), player, rows.getString(2), rows.getLong(3),
                            rows.getString(4), rows.getString(5), rows.getLong(6)));
                    return null;
                }, player.toString(), Math.max(1, Math.min(500, limit)));
        return result;
    }

    public int purge(long olderThanMillis) {
        return core.database().update("DELETE FROM " + core.database().tHistory + " WHERE ts < ?",
                System.currentTimeMillis() - olderThanMillis);
    }

    public int queued() {
        return queue.size();
    }
}
