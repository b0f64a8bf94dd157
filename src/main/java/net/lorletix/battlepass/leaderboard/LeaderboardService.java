package net.lorletix.battlepass.leaderboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.storage.Database;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.progress.StreakService;

/**
 * Classifiche della stagione attiva (xp, quests, streak, coins).
 *
 * <p>refresh() legge le tabelle e sostituisce in un colpo solo la fotografia in memoria delle
 * prime {@code leaderboard.size} righe di ogni classifica: gira sul timer asincrono, mentre menu,
 * comandi e placeholder leggono la fotografia da qualunque thread.</p>
 */
public final class LeaderboardService {

    /** One place on a board: value is the board's number (xp, quests done, best streak, coins earned). */
    public record Row(UUID player, String name, int place, long value, int tier) {}

    private static final List<String> BOARDS = List.of("xp", "quests", "streak", "coins");

    /** The whole picture, swapped at once. */
    private record Snapshot(Map<String, List<Row>> boards, long participants) {}

    private final BattlePassCore core;
    private final AtomicBoolean stale = new AtomicBoolean();
    private volatile Snapshot snapshot = new Snapshot(Map.of(), 0);

    public LeaderboardService(BattlePassCore core) {
        this.core = core;
    }

    /** The board ids; their names are lang {@code leaderboard.board.<id>}. */
    public List<String> boards() {
        return BOARDS;
    }

    /** Rebuilds every board for the active season. */
    public void refresh() {
        stale.set(false);
        Map<String, List<Row>> boards = new LinkedHashMap<>();
        long participants = 0;
        if (core.seasons().hasActive()) {
            String season = core.seasons().activeId();
            int size = core.settings().leaderboardSize();
            for (String board : BOARDS) boards.put(board, load(board, season, size));
            participants = core.database().count("SELECT COUNT(*) FROM " + core.database().tPass
                    + " WHERE season = ?", season);
        }
        snapshot = new Snapshot(boards, participants);
    }

    /** Something moved: the next {@link #refreshIfStale()} rebuilds. */
    public void markStale() {
        stale.set(true);
    }

    /** Rebuilds only after {@link #markStale()}; the passes in memory are written first so the boards see them. */
    public void refreshIfStale() {
        if (!stale.get()) return;
        core.passes().flush();
        refresh();
    }

    /** The first {@code limit} rows of a board; empty for an unknown board. */
    public List<Row> top(String board, int limit) {
        List<Row> rows = snapshot.boards().getOrDefault(board, List.of());
        return rows.subList(0, Math.max(0, Math.min(limit, rows.size())));
    }

    /** The row at a 1-based place, or null when the board is shorter. */
    public Row at(String board, int place) {
        List<Row> rows = snapshot.boards().getOrDefault(board, List.of());
        return place < 1 || place > rows.size() ? null : rows.get(place - 1);
    }

    /** Exact place on the xp board, counted in the table, so also beyond the cached top; 0 without an active season. */
    public int exactPlace(UUID player) {
        if (player == null || !core.seasons().hasActive()) return 0;
        PlayerPass pass = core.passes().of(player);
        long xp = pass == null ? 0 : pass.xp();
        return 1 + (int) core.database().count("SELECT COUNT(*) FROM " + core.database().tPass
                + " WHERE season = ? AND xp > ? AND uuid <> ?", core.seasons().activeId(), xp, player.toString());
    }

    /** Players with a progress row in the active season, as of the last refresh. */
    public long participants() {
        return snapshot.participants();
    }

    private List<Row> load(String board, String season, int size) {
        Database db = core.database();
        String sql = switch (board) {
            case "xp" -> "SELECT p.uuid, n.name, p.xp, p.tier FROM " + db.tPass + " p"
                    + " LEFT JOIN " + db.tPlayers + " n ON n.uuid = p.uuid"
                    + " WHERE p.season = ? AND p.xp > 0 ORDER BY p.xp DESC, p.updated_at ASC, p.uuid ASC LIMIT ?";
            case "quests" -> "SELECT q.uuid, n.name, q.cnt, COALESCE(p.tier, 0) FROM"
                    + " (SELECT uuid, COUNT(*) AS cnt FROM " + db.tQuests + " WHERE season = ? AND state >= 1 GROUP BY uuid) q"
                    + " LEFT JOIN " + db.tPlayers + " n ON n.uuid = q.uuid"
                    + " LEFT JOIN " + db.tPass + " p ON p.uuid = q.uuid AND p.season = ?"
                    + " ORDER BY q.cnt DESC, q.uuid ASC LIMIT ?";
            case "streak" -> "SELECT s.uuid, n.name, s.best_days, COALESCE(p.tier, 0) FROM " + db.tStreaks + " s"
                    + " LEFT JOIN " + db.tPlayers + " n ON n.uuid = s.uuid"
                    + " LEFT JOIN " + db.tPass + " p ON p.uuid = s.uuid AND p.season = ?"
                    + " WHERE s.kind = ? AND s.best_days > 0 ORDER BY s.best_days DESC, s.uuid ASC LIMIT ?";
            default -> "SELECT w.uuid, n.name, w.earned, COALESCE(p.tier, 0) FROM " + db.tWallet + " w"
                    + " LEFT JOIN " + db.tPlayers + " n ON n.uuid = w.uuid"
                    + " LEFT JOIN " + db.tPass + " p ON p.uuid = w.uuid AND p.season = ?"
                    + " WHERE w.earned > 0 ORDER BY w.earned DESC, w.uuid ASC LIMIT ?";
        };
        Object[] params = switch (board) {
            case "xp" -> new Object[]{season, size};
            case "quests" -> new Object[]{season, season, size};
            case "streak" -> new Object[]{season, StreakService.LOGIN, size};
            default -> new Object[]{season, size};
        };
        List<Row> rows = new ArrayList<>();
        db.query(sql, rs -> {
            try {
                UUID uuid = UUID.fromString(rs.getString(1));
                String name = rs.getString(2);
                rows.add(new Row(uuid, name == null ? rs.getString(1).substring(0, 8) : name,
                        rows.size() + 1, rs.getLong(3), rs.getInt(4)));
            } catch (IllegalArgumentException ignored) {
                // riga con uuid illeggibile: saltata
            }
            return null;
        }, params);
        return List.copyOf(rows);
    }
}
