package net.lorletix.battlepass.booster;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Active XP boosts.
 *
 * <p>Given boosters are rows in the database and are kept in an in-memory list
 * that {@link #reload()} rebuilds. Scheduled boosters are time windows read from
 * {@code boosters.yml} by {@link #load()} and checked against the clock every
 * time the multiplier is asked.
 *
 * <p>A player's multiplier is the strongest single contribution among their own
 * boosters, the global boosters, any scheduled window matching now, permission
 * nodes and the catch-up rate - or, with {@code stacking} on, all of them
 * multiplied together. The result is clipped to {@code max-multiplier}.
 */
public final class BoosterService {

    /** A booster that is currently handing out extra XP. */
    public record Booster(long id, UUID owner, double multiplier, String source, long startedAt, long expiresAt) {

        /** Owner null means everyone benefits. */
        public boolean global() {
            return owner == null;
        }

        /** A permanent booster has no expiry and never runs out. */
        public boolean live(long now) {
            return expiresAt <= 0 || expiresAt > now;
        }

        public long millisLeft(long now) {
            // This returns -1 for a permanent booster and 0 once expired, never a negative count
            // of time left.
            return expiresAt <= 0 ? -1 : Math.max(0, expiresAt - now);
        }
    }

    /** One time window from boosters.yml. */
    private record Window(String id, String display, double multiplier,
                          List<DayOfWeek> days, LocalTime from, LocalTime to, String permission) {

        boolean active(LocalDateTime now) {
            // An empty day list means every day. This also happens when every configured day
            // failed to parse.
            if (!days.isEmpty() && !days.contains(now.getDayOfWeek())) return false;

            LocalTime time = now.toLocalTime();
            if (from != null && to != null) {
                if (from.isBefore(to)) {
                    // Both ends are inclusive, so a 10:00-12:00 window still matches at 12:00
                    // exactly.
                    return !time.isBefore(from) && !time.isAfter(to);
                }
                // A window that crosses midnight, e.g. 22:00-02:00.
                return !time.isBefore(from) || !time.isAfter(to);
            }
            // If either bound is missing, only the day filter applies.
            return true;
        }
    }

    private static final String PERMISSION_PREFIX = "shadowbattlepass.booster.";

    private final BattlePassCore core;
    private final List<Booster> active = new ArrayList<>();
    private final Map<String, Window> windows = new LinkedHashMap<>();

    private boolean stack;
    private double cap = 5;

    public BoosterService(BattlePassCore core) {
        this.core = core;
    }

    // -- loading -----------------------------------------------------------------------

    public void load() {
        // Clearing first drops schedules removed from the file. If boosters.yml is absent, windows
        // stay empty, stacking and cap keep their earlier values, and the database is not reread.
        windows.clear();

        ConfigFile file = core.configs().get("boosters.yml");
        if (file == null) return;

        stack = file.getBool("stacking", false);
        cap = file.getDouble("max-multiplier", 5.0, 1.0, 100.0);

        ConfigurationSection schedule = file.section("schedules");
        if (schedule != null) {
            for (String id : schedule.getKeys(false)) {
                ConfigurationSection section = schedule.getConfigurationSection(id);
                // A schedule without an enabled key counts as enabled.
                if (section == null || !section.getBoolean("enabled", true)) continue;

                List<DayOfWeek> days = new ArrayList<>();
                for (String raw : section.getStringList("days")) {
                    DayOfWeek day = TimeUtil.dayOfWeek(raw, null);
                    if (day != null) days.add(day);
                    else core.logger().warning("[booster] " + id + ": '" + raw + "' is not a day.");
                }

                windows.put(id, new Window(id,
                        section.getString("display", id),
                        section.getDouble("multiplier", 1.5),
                        days,
                        TimeUtil.time(section.getString("from"), null),
                        TimeUtil.time(section.getString("to"), null),
                        section.getString("permission")));
            }
        }

        // Reloading the config also refreshes the stored boosters.
        reload();
    }

    /** Rebuild the in-memory registry from the database. */
    public void reload() {
        // The rows are collected outside the lock and swapped in under it. Readers see either the
        // old list or the new one, never a half-filled one, and they do not wait on the query.
        List<Booster> loaded = new ArrayList<>();
        long now = System.currentTimeMillis();

        core.database().query(
                "SELECT id, uuid, multiplier, source, started_at, expires_at FROM " + core.database().tBoosters +
                        " WHERE expires_at = 0 OR expires_at > ?",
                rows -> {
                    String owner = rows.getString(2);
                    loaded.add(new Booster(rows.getLong(1),
                            owner == null ? null : UUID.fromString(owner),
                            rows.getDouble(3), rows.getString(4),
                            rows.getLong(5), rows.getLong(6)));
                    // Rows are gathered into loaded, so the mapped value is unused.
                    return null;
                }, now);
        synchronized (active) {
            active.clear();
            active.addAll(loaded);
        }
    }

    // -- resolving ---------------------------------------------------------------------

    /**
     * The multiplier that applies to this player right now. Always at least 1 -
     * nothing in here is allowed to take XP away.
     */
    public double multiplierFor(Player player) {
        if (player == null) {
            return 1;
        }
        long now = System.currentTimeMillis();
        // Windows are matched in the configured zone, while boosters compare epoch millis.
        LocalDateTime local = LocalDateTime.now(core.settings().zone());

        // Both results are built in one pass. Permission 2 and a window of 1.5 give best 2 and
        // product 3, and the stacking flag picks which one is returned.
        double best = 1;      // best single contribution
        double product = 1;   // everything multiplied together

        // Permission nodes.
        double permission = permissionMultiplier(player);
        best = Math.max(best, permission);
        product *= permission;

        // Scheduled windows.
        for (Window window : windows.values()) {
            if (!window.active(local)) continue;
            if (window.permission() != null && !player.hasPermission(window.permission())) continue;

            best = Math.max(best, window.multiplier());
            product *= window.multiplier();
        }

        // Stored boosters, global and the player's own.
        synchronized (active) {
            for (Booster booster : active) {
                // Expired boosters stay in the list until sweep() runs, so each one is checked
                // here.
                if (!booster.live(now)) continue;

                if (!booster.global() && !player.getUniqueId().equals(booster.owner())) continue;

                best = Math.max(best, booster.multiplier());
                product *= booster.multiplier();
            }
        }

        // Catch-up rate.
        double catchUp = core.settings().catchUpMultiplier(player);
        best = Math.max(best, catchUp);
        product *= catchUp;

        double result = stack ? product : best;
        // The result is clipped to the range 1 to cap. With stacking, 2 x 1.5 x 2 = 6 becomes 5
        // under the default cap. A window below 1 can pull the product under 1, which still comes
        // out as 1.
        return Math.max(1, Math.min(cap, result));
    }

    /**
     * shadowbattlepass.booster.2 reads as a 2x booster; values above 10 are read
     * as percentages. Anything that does not parse is ignored.
     */
    private double permissionMultiplier(Player player) {
        double best = 1;
        for (PermissionAttachmentInfo permission : player.getEffectivePermissions()) {
            // Nodes set to false are skipped, so negating a node grants nothing.
            if (!permission.getValue()) continue;
            String node = permission.getPermission();
            if (!node.startsWith(PERMISSION_PREFIX)) continue;

            String raw = node.substring(PERMISSION_PREFIX.length());
            try {
                // A comma works as the decimal mark, so 1,5 reads as 1.5.
                double value = Double.parseDouble(raw.replace(',', '.'));
                // Nodes above 10 are percentages: 150 gives 1.5 and 15 gives 0.15, which loses to
                // the floor of 1 and grants nothing. Exactly 10 stays a 10x booster.
                if (value > 10) value = value / 100D; // 150 -> 1.5
                best = Math.max(best, value);
            } catch (NumberFormatException ignored) {
                // Not a number; grants nothing.
            }
        }
        return best;
    }

    // -- buying and running ------------------------------------------------------------

    public Booster give(UUID owner, double multiplier, long durationMillis, String source) {
        long now = System.currentTimeMillis();
        // Zero or a negative duration is stored as 0, which live() treats as permanent.
        long expires = durationMillis <= 0 ? 0 : now + durationMillis;

        // The row is inserted first so the in-memory booster carries the database id.
        long id = core.database().insert(
                "INSERT INTO " + core.database().tBoosters +
                        " (uuid, multiplier, source, started_at, expires_at) VALUES (?,?,?,?,?)",
                owner == null ? null : owner.toString(), multiplier, source, now, expires);

        Booster booster = new Booster(id, owner, multiplier, source, now, expires);
        synchronized (active) {
            active.add(booster);
        }

        core.sync().publish("booster", String.valueOf(id));

        if (owner != null) {
            Player player = Bukkit.getPlayer(owner);
            if (player != null) {
                core.notifications().boosterStarted(player, booster);
            }
        }
        return booster;
    }

    public Booster giveGlobal(double multiplier, long durationMillis, String source) {
        Booster booster = give(null, multiplier, durationMillis, source);
        core.messages().broadcast("booster.global-started",
                "multiplier", NumberUtil.multiplier(multiplier, Locale.getDefault()),
                "duration", TimeUtil.compact(Duration.ofMillis(durationMillis)));
        return booster;
    }

    /** Everything currently boosting this player. */
    public List<Booster> activeFor(Player player) {
        List<Booster> result = new ArrayList<>();
        if (player == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        synchronized (active) {
            for (Booster booster : active) {
                if (!booster.live(now)) continue;
                if (booster.global() || player.getUniqueId().equals(booster.owner())) result.add(booster);
            }
        }
        return result;
    }

    public List<String> activeWindows() {
        List<String> result = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now(core.settings().zone());
        for (Window window : windows.values()) {
            if (window.active(now)) result.add(window.display());
        }
        return result;
    }

    /** Cancel one player's boosters, or the global ones if owner is null. */
    public int cancelAll(UUID owner) {
        int removed;
        synchronized (active) {
            int before = active.size();
            // A null owner removes only the global boosters, not everyone's. Expired ones are
            // counted in the result too.
            active.removeIf(booster -> owner == null ? booster.global() : owner.equals(booster.owner()));
            removed = before - active.size();
        }
        if (owner == null) {
            core.database().update("DELETE FROM " + core.database().tBoosters + " WHERE uuid IS NULL");
        } else {
            core.database().update("DELETE FROM " + core.database().tBoosters + " WHERE uuid = ?", owner.toString());
        }
        return removed;
    }

    /** Drop expired boosters from memory and the database, and tell those affected. */
    public void sweep() {
        long now = System.currentTimeMillis();
        List<Booster> expired = new ArrayList<>();
        synchronized (active) {
            for (Booster booster : active) {
                if (!booster.live(now)) expired.add(booster);
            }
            active.removeAll(expired);
        }
        // No database write happens unless something expired in memory.
        if (expired.isEmpty()) return;

        // This deletes by time rather than by id, so every expired row goes, including rows never
        // loaded here. Rows with expires_at 0 are permanent and kept.
        core.database().update(
                "DELETE FROM " + core.database().tBoosters + " WHERE expires_at > 0 AND expires_at <= ?", now);

        for (Booster booster : expired) {
            if (booster.global()) {
                core.messages().broadcast("booster.global-ended");
            } else {
                Player player = Bukkit.getPlayer(booster.owner());
                if (player != null) core.messages().send(player, "booster.ended");
            }
        }
    }

    public boolean stacking() { return stack; }
    public double cap() { return cap; }

    public int count() {
        synchronized (active) {
            return active.size();
        }
    }

    /** A short multiplier string; empty when nothing is boosting. */
    public String describe(Player player) {
        double multiplier = multiplierFor(player);
        // multiplierFor never returns below 1, so this is empty exactly when the result is 1.
        if (multiplier <= 1) return "";
        return NumberUtil.multiplier(multiplier, core.messages().locale(player));
    }

    public String status() {
        // Locale.ROOT keeps a decimal point regardless of the server locale.
        return count() + " running, " + windows.size() + " scheduled, "
                + (stack ? "stacking" : "best wins") + ", cap " + String.format(Locale.ROOT, "%.1f", cap);
    }
}
