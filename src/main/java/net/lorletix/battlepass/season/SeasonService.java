/*
 * Tracks which configured season is live and moves the server from one season to the next. load()
 * reads every season file and picks a live one. tick(), run only on the sync primary, ends an
 * expired season with end(), then hands over to a successor through start() or leaves no season
 * active. The remembered season id, its start time and the per-season "ended" markers are kept in
 * core.meta(), so the choice survives restarts. The forced flag records whether the live season
 * came from that remembered id or from an explicit start, rather than from the schedule.
 */
package net.lorletix.battlepass.season;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.api.event.SeasonEndEvent;
import net.lorletix.battlepass.api.event.SeasonStartEvent;
import net.lorletix.battlepass.core.config.ConfigFile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Owns "which season is live" and the moments that change it.
 */
public final class SeasonService {

    /**
     * Meta key holding the id of a season that was started by hand or carried over, which then
     * wins over the schedule in chooseActive().
     */
    static final String META_ACTIVE = "active_season";
    private static final String META_STARTED = "season_started_at";
    /**
     * Prefix only: the season id is appended, giving one "ended" marker per season that end()
     * checks and start() clears.
     */
    private static final String META_ENDED = "season_ended_";

    private final BattlePassCore core;
    /**
     * Keyed by season id in file load order, and that order decides which season wins in
     * chooseActive() and which one auto-start picks next in tick().
     */
    private final Map<String, Season> seasons = new LinkedHashMap<>();
    /**
     * Volatile because tick() and start() replace it while other threads may call the readers
     * below; readers copy it to a local before use so one call sees a single season.
     */
    private volatile Season active;
    private volatile boolean forced;

    public SeasonService(BattlePassCore core) {
        this.core = core;
    }

    /**
     * Rebuilds the map from scratch, so a season whose file was removed disappears on reload, and
     * then re-picks the active season.
     */
    public void load() {
        seasons.clear();
        for (ConfigFile file : core.configs().inFolder("seasons")) {
            Season season = Season.parse(core, file);
            if (season == null) {
                continue;
            }
            // When two files share an id, the one met first stays and the later one is ignored.
            if (seasons.containsKey(season.id())) {
                core.logger().warning("[season] two files declare the id '" + season.id()
                        + "'. Only " + seasons.get(season.id()).fileId() + " is used.");
                continue;
            }
            seasons.put(season.id(), season);
        }
        if (seasons.isEmpty()) {
            core.logger().warning("[season] no season file found in seasons/. "
                    + "The pass will show nothing until one exists.");
        }
        chooseActive();
    }

    /**
     * Picks in priority order: the remembered meta id if that season is still enabled and not
     * ended (forced), then the first season that is running now, then the first enabled season
     * that has not ended yet (one still upcoming), else none. Example: with A ended, B running and
     * C upcoming, and no remembered id, B is chosen.
     */
    private void chooseActive() {
        long now = System.currentTimeMillis();

        String remembered = core.meta().get(META_ACTIVE);
        if (remembered != null) {
            Season season = seasons.get(remembered);
            if (season != null && season.enabled() && !season.ended(now)) {
                active = season;
                forced = true;
                return;
            }
        }
        // From here on the choice comes from the schedule, so the flag is cleared even if a stale
        // remembered id was present.
        forced = false;

        for (Season season : seasons.values()) {
            if (season.running(now)) {
                active = season;
                return;
            }
        }
        for (Season season : seasons.values()) {
            if (season.enabled() && !season.ended(now)) {
                active = season;
                return;
            }
        }
        active = null;
    }

    public Season active() {
        return active;
    }

    public String activeId() {
        Season season = active;
        return season == null ? "none" : season.id();
    }

    public Season get(String id) {
        return id == null ? null : seasons.get(id);
    }

    public Collection<Season> all() {
        return seasons.values();
    }

    public List<String> ids() {
        return new ArrayList<>(seasons.keySet());
    }

    public boolean hasActive() {
        return active != null;
    }

    /**
     * Returns -1 when no season is active; otherwise the figure comes from the season itself,
     * measured against the current clock.
     */
    public long millisLeft() {
        Season season = active;
        return season == null ? -1 : season.millisLeft(System.currentTimeMillis());
    }

    /**
     * When the active season was started through {@link #start(String, Player)}; otherwise its
     * configured start, or {@code 0} when there is none or the stored value is unreadable.
     */
    public long startedAt() {
        String value = core.meta().get(META_STARTED);
        // The stored start time counts only while a remembered active id also exists; once that id
        // is cleared, the active season's configured start is used instead.
        if (value == null || core.meta().get(META_ACTIVE) == null) {
            return active == null ? 0 : active.startMillis();
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Fraction of the season gone, in [0, 1]. 0 for "open ended" seasons. */
    public double elapsedRatio() {
        Season season = active;
        if (season == null || season.endMillis() <= 0) {
            return 0;
        }
        // A configured start wins; a season with only a duration falls back to the moment it was
        // started by hand.
        long start = season.startMillis() > 0 ? season.startMillis() : startedAt();
        if (start <= 0) {
            return 0;
        }
        // Example: start at 1,000, end at 5,000 and now at 2,000 gives total 4,000 and ratio 0.25.
        // A season whose end is not after its start reports 1 (fully gone).
        long total = season.endMillis() - start;
        if (total <= 0) {
            return 1;
        }
        return Math.max(0, Math.min(1, (double) (System.currentTimeMillis() - start) / total));
    }

    // -----------------------------------------------------------------------
    // The transition
    // -----------------------------------------------------------------------

    /** Does nothing unless this server is the sync primary. */
    public void tick() {
        if (!core.sync().primary()) {
            return;
        }

        Season season = active;
        long now = System.currentTimeMillis();

        // With nothing live, for example when a scheduled start has just been reached, the
        // schedule is checked again and the new season is announced.
        if (season == null) {
            chooseActive();
            if (active != null) {
                announceStart(active);
            }
            return;
        }

        if (!season.ended(now)) {
            return;
        }
        // end() is idempotent, so reaching this line again for a season already marked as ended
        // has no side effects.
        end(season);

        Season next = null;
        // An explicit next-season id is tried first. If it names an unknown season, this falls
        // through to the auto-start search when that is enabled.
        if (season.nextSeason() != null) {
            next = seasons.get(season.nextSeason());
        }
        if (next == null && season.autoStart()) {
            boolean seen = false;
            // Auto-start takes the first enabled, unended season that comes after the ending one
            // in map order. Seasons listed before it are never picked.
            for (Season candidate : seasons.values()) {
                if (candidate == season) {
                    seen = true;
                    continue;
                }
                if (seen && candidate.enabled() && !candidate.ended(now)) {
                    next = candidate;
                    break;
                }
            }
        }

        if (next != null) {
            start(next.id(), null);
        } else {
            // Clearing the remembered id keeps chooseActive() from bringing back the season that
            // just ended after a restart.
            active = null;
            core.meta().set(META_ACTIVE, null);
        }
    }

    /** Idempotent: a second call for the same season is a no-op. */
    public void end(Season season) {
        if (season == null) {
            return;
        }
        // The marker is written before any broadcast, claim or recap runs, so repeated ticks or a
        // second caller do the work only once.
        if (core.meta().get(META_ENDED + season.id()) != null) {
            return;
        }
        core.meta().set(META_ENDED + season.id(), String.valueOf(System.currentTimeMillis()));

        core.sync().publish("season", season.id());
        Bukkit.getPluginManager().callEvent(new SeasonEndEvent(season.id()));

        core.messages().broadcast("season.ended", "season",
                core.messages().plain(core.messages().parse(season.display())));

        // Optional automatic claiming of everything owed, done for players online at this moment
        // only.
        if (core.settings().autoClaimOnEnd()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                core.passes().claimAll(player, true);
            }
        }

        // Each online player gets the season recap through the per-entity scheduler, with a delay
        // value of 40.
        for (Player player : Bukkit.getOnlinePlayers()) {
            core.scheduler().entityLater(player, () -> core.recap().show(player, season), 40L);
        }

        core.logger().info("Season '" + season.id() + "' has ended.");
    }

    /**
     * Returns false only for an unknown id. Otherwise it makes the season active and forced,
     * records its id and start time, and clears its "ended" marker so a later end() can fire for
     * it again.
     */
    public boolean start(String id, Player by) {
        Season season = seasons.get(id);
        if (season == null) {
            return false;
        }
        // Pending pass and stat data is flushed before the active season changes.
        core.passes().flush();
        core.stats().flush();
        active = season;
        forced = true;
        core.meta().set(META_ACTIVE, season.id());
        core.meta().set(META_STARTED, String.valueOf(System.currentTimeMillis()));
        core.meta().set(META_ENDED + season.id(), null);
        // Read again: a season with only a duration counts it from this start.
        season = Season.parse(core, core.configs().get(season.fileId()));
        // The re-parsed season replaces the map entry and the active reference, so later readers
        // see the timing computed from the new start.
        seasons.put(id, season);
        active = season;

        // Quests and the leaderboard are refreshed after the new season is in place, because they
        // depend on which season is active.
        core.quests().onSeasonChanged();
        core.leaderboard().refresh();

        announceStart(season);

        core.sync().publish("season", season.id());
        Bukkit.getPluginManager().callEvent(new SeasonStartEvent(season.id()));
        core.logger().info("Season '" + season.id() + "' started"
                + (by == null ? "." : " by " + by.getName() + "."));
        return true;
    }

    /**
     * Shared by start() and by tick() when the schedule itself brings a season live; the settings
     * switch silences both.
     */
    private void announceStart(Season season) {
        if (!core.settings().announceSeasonStart()) {
            return;
        }
        core.messages().broadcast("season.started", "season",
                core.messages().plain(core.messages().parse(season.display())));
    }

    // -----------------------------------------------------------------------
    // Resets
    // -----------------------------------------------------------------------

    public int reset(String seasonId) {
        if (seasonId == null) {
            return 0;
        }
        core.sync().publish("season", seasonId);
        // Pending pass writes are flushed before the deletes rather than after, and passes are
        // reloaded afterwards so in-memory state matches the emptied tables.
        core.passes().flush();
        int rows = 0;
        rows += core.database().update("DELETE FROM " + core.database().tPass + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tClaims + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tQuests + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tStats + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tPurchases + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tTeams + " WHERE season = ?", seasonId);
        rows += core.database().update("DELETE FROM " + core.database().tTeamClaims + " WHERE season = ?", seasonId);
        core.passes().reloadAll();
        core.leaderboard().refresh();
        return rows;
    }

    public boolean forced() {
        return forced;
    }

    /**
     * Forgets the remembered season and re-picks the active one from the schedule alone. This
     * clears only the stored id, not the stored start time, which startedAt() then ignores.
     */
    public void clearForced() {
        forced = false;
        core.meta().set(META_ACTIVE, null);
        chooseActive();
    }
}
