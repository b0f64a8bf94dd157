package net.lorletix.battlepass.progress;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.entity.Player;

/**
 * Per-player streaks keyed by kind, each with its current, best and total count.
 *
 * <p>The login streak ticks on a day key computed from the configured zone and
 * reset time.</p>
 */
public final class StreakService {

    /** The built-in daily login streak. */
    public static final String LOGIN = "login";

    private final BattlePassCore core;

    /**
     * count is the current run, best the longest run, lastKey the last counted day key, and total
     * every counted day.
     */
    public record State(int count, int best, String lastKey, int total) {}

    /** uuid -> kind -> state. */
    private final Map<UUID, Map<String, State>> cache = new ConcurrentHashMap<>();

    public StreakService(BattlePassCore core) {
        this.core = core;
    }

    private Map<String, State> of(UUID uuid) {
        return cache.computeIfAbsent(uuid, u -> {
            Map<String, State> map = new ConcurrentHashMap<>();
            core.database().query("SELECT kind, days, best_days, last_key, total_days FROM "
                            + core.database().tStreaks + " WHERE uuid = ?",
                    rs -> {
                        map.put(rs.getString(1), new State(rs.getInt(2), rs.getInt(3),
                                rs.getString(4), rs.getInt(5)));
                        return null;
                    }, uuid.toString());
            return map;
        });
    }

    /** Current run length of a streak. */
    public int current(UUID uuid, String kind) {
        if (uuid == null) return 0;
        State s = of(uuid).get(kind);
        return s == null ? 0 : s.count();
    }

    public int best(UUID uuid, String kind) {
        if (uuid == null) return 0;
        State s = of(uuid).get(kind);
        return s == null ? 0 : s.best();
    }

    public int total(UUID uuid, String kind) {
        if (uuid == null) return 0;
        State s = of(uuid).get(kind);
        return s == null ? 0 : s.total();
    }

    /**
     * Records today's login. Continues the streak when the last login was the
     * previous day, keeps it when the gap falls within the grace window, resets
     * it otherwise, and pays out any reward configured for the new length.
     *
     * @return the new streak length, or 0 when streaks are disabled or today was already counted
     */
    public int touchLogin(Player player) {
        if (player == null || !core.settings().streaksEnabled()) return 0;
        UUID uuid = player.getUniqueId();
        // withinGrace parses these keys with LocalDate.parse, so grace only applies to ISO date
        // keys; other keys fail to parse and reset instead.
        String today = TimeUtil.dayKey(core.settings().zone(), core.settings().resetTime());

        State prev = of(uuid).get(LOGIN);
        // Returns 0 here, the same value as when streaks are disabled.
        if (prev != null && today.equals(prev.lastKey())) return 0; // already counted today

        int next;
        if (prev == null) {
            next = 1;
        } else if (TimeUtil.consecutiveDays(prev.lastKey(), today)) {
            next = prev.count() + 1;
        } else if (withinGrace(prev.lastKey(), today)) {
            // Within grace the length is kept, not increased, but today is still recorded and
            // total still grows.
            next = prev.count();
        } else {
            next = 1;
        }

        int best = Math.max(next, prev == null ? 0 : prev.best());
        // Total counts every login day, including days that reset the run.
        int total = (prev == null ? 0 : prev.total()) + 1;
        State fresh = new State(next, best, today, total);
        // Cache and database are updated before the stats, objective and reward side effects.
        of(uuid).put(LOGIN, fresh);
        write(uuid, LOGIN, fresh);

        core.stats().add(uuid, "login_days", 1L);
        core.objectives().fire(player, ObjectiveType.LOGIN, 1L);
        payout(player, next);
        return next;
    }

    /** True when a missed day may be bridged by the configured grace window. */
    private boolean withinGrace(String last, String today) {
        int grace = core.settings().streakGraceDays();
        if (grace <= 0 || last == null) return false;
        try {
            LocalDate l = LocalDate.parse(last);
            LocalDate t = LocalDate.parse(today);
            long gap = ChronoUnit.DAYS.between(l, t);
            // gap > 1 leaves same-day and next-day logins to the checks above. With grace 2, a
            // last key on the 1st keeps the streak through the 4th (gap 3) and resets on the 5th
            // (gap 4). A negative gap resets.
            return gap > 1 && gap <= grace + 1;
        } catch (Exception ex) {
            return false;
        }
    }

    private void payout(Player player, int days) {
        List<Reward> rewards = core.settings().streakRewards(days);
        if (rewards.isEmpty()) {
            core.messages().send(player, "streak.day", "day", String.valueOf(days));
            return;
        }
        // The source tag carries the length, for example "streak:7".
        core.rewards().grant(player, rewards, "streak:" + days);
        core.messages().send(player, "streak.reward", "day", String.valueOf(days));
    }

    /** Overrides a streak length. */
    public void set(UUID uuid, String kind, int days) {
        if (uuid == null) return;
        State prev = of(uuid).get(kind);
        // The length clamps at zero and best is never lowered. lastKey and total are kept, so this
        // does not count as a login day.
        State fresh = new State(Math.max(0, days), Math.max(Math.max(0, days), prev == null ? 0 : prev.best()),
                prev == null ? null : prev.lastKey(), prev == null ? 0 : prev.total());
        of(uuid).put(kind, fresh);
        write(uuid, kind, fresh);
    }

    private void write(UUID uuid, String kind, State s) {
        int touched = core.database().update("UPDATE " + core.database().tStreaks
                        + " SET days = ?, best_days = ?, last_key = ?, total_days = ? WHERE uuid = ? AND kind = ?",
                s.count(), s.best(), s.lastKey(), s.total(), uuid.toString(), kind);
        if (touched <= 0) {
            core.database().update("INSERT INTO " + core.database().tStreaks
                            + " (uuid, kind, days, best_days, last_key, total_days) VALUES (?,?,?,?,?,?)",
                    uuid.toString(), kind, s.count(), s.best(), s.lastKey(), s.total());
        }
    }

    /**
     * Dropped without writing, since every change above has already been written.
     */
    public void unload(UUID uuid) { cache.remove(uuid); }
}
