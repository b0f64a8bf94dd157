/*
 * Keeps one PlayerPass per player for the active season in a concurrent cache. The pass is loaded
 * from the pass and claims tables on first use, and dirty passes are written back with an update
 * that falls back to an insert. XP enters through award, which applies earn conditions, the
 * booster multiplier, a cancellable event and the daily cap before calling addXp. addXp and setXp
 * then run recalculate, which raises tiers one at a time and fires per-tier effects and prestige
 * rewards. Every claim goes through claim, which marks and persists the claim before granting
 * rewards, and the bulk claim methods loop over it.
 */
package net.lorletix.battlepass.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.api.event.BattlePassClaimEvent;
import net.lorletix.battlepass.api.event.BattlePassTierUpEvent;
import net.lorletix.battlepass.api.event.BattlePassXpEvent;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.season.Tier;
import net.lorletix.battlepass.season.Track;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PassService {

    private final BattlePassCore core;
    /**
     * Keyed by player; an entry can hold a pass for an older season until of() replaces it.
     */
    private final Map<UUID, PlayerPass> cache = new ConcurrentHashMap<>();

    public PassService(BattlePassCore core) {
        this.core = core;
    }

    /**
     * Returns the cached pass only when its season matches the active one. A stale-season pass
     * that is dirty is written first, under its own season, so its progress is kept before load
     * replaces the entry.
     */
    public PlayerPass of(UUID player) {
        if (player == null) return null;
        PlayerPass cached = cache.get(player);
        String season = core.seasons().activeId();
        if (cached != null && cached.seasonId().equals(season)) return cached;
        if (cached != null && cached.dirty()) write(cached);
        return load(player, season);
    }

    private PlayerPass load(UUID player, String season) {
        // With no stored row, the pass keeps the values its constructor gave, so a new player
        // starts from that default.
        PlayerPass pass = new PlayerPass(player, season);
        core.database().query("SELECT xp, tier, prestige, tracks, unlocked_at, joined_at FROM "
                        + core.database().tPass + " WHERE uuid = ? AND season = ?",
                rows -> {
                    pass.xp(rows.getLong("xp"));
                    pass.tier(rows.getInt("tier"));
                    pass.prestige(rows.getInt("prestige"));
                    pass.tracksFromText(rows.getString("tracks"));
                    pass.unlockedAt(rows.getLong("unlocked_at"));
                    pass.joinedAt(rows.getLong("joined_at"));
                    return null;
                }, player.toString(), season);

        core.database().query("SELECT track, tier FROM " + core.database().tClaims
                        + " WHERE uuid = ? AND season = ?",
                rows -> {
                    pass.markClaimed(rows.getString(1), rows.getInt(2));
                    return null;
                }, player.toString(), season);
        // Marks the pass clean after filling it from the database, so only later changes make
        // write run.
        pass.clean();
        pass.loaded(true);
        // another thread may have cached this season's pass meanwhile: that one stays, with its changes
        return cache.compute(player, (id, other) -> other != null && other.seasonId().equals(season) ? other : pass);
    }

    public void preload(UUID player) {
        // Loads the pass off the calling thread; any failure is reported instead of thrown.
        core.scheduler().async(() -> {
            try {
                of(player);
            } catch (Exception ex) {
                core.errors().report(ex, "pass preload");
            }
        });
    }

    /**
     * Removes the pass from the cache and returns a task that writes it if it has unsaved changes,
     * or null otherwise. The caller chooses the thread that runs the task, while unload runs it at
     * once.
     */
    public Runnable detach(UUID player) {
        PlayerPass pass = cache.remove(player);
        if (pass != null && pass.dirty()) return () -> write(pass);
        return null;
    }

    public void unload(UUID player) {
        Runnable pending = detach(player);
        if (pending != null) pending.run();
    }

    public void reloadAll() {
        // Flushes before clearing, or unsaved changes in the cache would be lost; online players
        // are then loaded again.
        flush();
        cache.clear();
        for (Player player : Bukkit.getOnlinePlayers()) of(player.getUniqueId());
    }

    public int cached() {
        return cache.size();
    }

    public void flush() {
        for (PlayerPass pass : cache.values()) {
            if (pass.dirty()) write(pass);
        }
    }

    /**
     * Does the same work as flush, on the calling thread.
     */
    public void flushBlocking() {
        flush();
    }

    private void write(PlayerPass pass) {
        pass.clean();
        long now = System.currentTimeMillis();
        int updated = core.database().update("UPDATE " + core.database().tPass
                        + " SET xp = ?, tier = ?, prestige = ?, tracks = ?, unlocked_at = ?, joined_at = ?, updated_at = ?"
                        + " WHERE uuid = ? AND season = ?",
                pass.xp(), pass.tier(), pass.prestige(), pass.tracksAsText(), pass.unlockedAt(),
                pass.joinedAt(), now, pass.uuid().toString(), pass.seasonId());
        // No row for this player and season was updated, so one is inserted instead.
        if (updated <= 0) {
            core.database().update("INSERT INTO " + core.database().tPass
                            + " (uuid, season, xp, tier, prestige, tracks, unlocked_at, joined_at, updated_at)"
                            + " VALUES (?,?,?,?,?,?,?,?,?)",
                    pass.uuid().toString(), pass.seasonId(), pass.xp(), pass.tier(), pass.prestige(),
                    pass.tracksAsText(), pass.unlockedAt(), pass.joinedAt(), now);
        }
    }

    /**
     * Returns the XP actually added. It returns 0 when the player is null, base is not positive,
     * no season is active, earn conditions fail, the event is cancelled or left at 0 or less, or
     * the daily cap is used up.
     */
    public long award(Player player, long base, String source) {
        if (player == null || base <= 0) return 0;
        if (!core.seasons().hasActive()) return 0;
        if (!Conditions.all(core, core.settings().earnConditions(), player, player.getLocation())) return 0;
        double multiplier = core.boosters().multiplierFor(player);
        // Rounded, and never below 1: base 10 at 1.25 gives 13, and base 1 at 0.3 gives 1.
        long amount = Math.max(1L, Math.round(base * multiplier));

        BattlePassXpEvent event = new BattlePassXpEvent(player, base, amount, source);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return 0;
        // Listeners can change the amount, so the event's value replaces the multiplied one.
        amount = event.amount();
        if (amount <= 0) return 0;

        long capped = applyDailyCap(player.getUniqueId(), amount);
        if (capped <= 0) return 0;

        addXp(player.getUniqueId(), capped, source);
        core.notifications().xpGained(player, capped, multiplier, source);
        // The team share and the notification use the capped amount, not the multiplied one.
        core.team().share(player, capped);
        return capped;
    }

    /**
     * A cap of 0 or less turns the cap off. Usage is kept in a per-day stat named from the
     * configured zone and reset time. With cap 1000, 900 used and 250 asked, 100 is allowed and
     * recorded, and later calls that day return 0.
     */
    private long applyDailyCap(UUID player, long amount) {
        long cap = core.settings().dailyXpCap();
        if (cap <= 0) return amount;
        String today = TimeUtil.dayKey(core.settings().zone(), core.settings().resetTime());
        String stat = "xp_day_" + today;
        long already = core.stats().get(player, stat);
        if (already >= cap) return 0;
        long allowed = Math.min(amount, cap - already);
        core.stats().add(player, stat, allowed);
        return allowed;
    }

    public void addXp(UUID player, long amount, String source) {
        // Negative amounts pass through and lower XP, but xp_earned only grows, because it adds
        // max(0, amount).
        if (player == null || amount == 0) return;
        PlayerPass pass = of(player);
        if (pass == null) return;
        pass.addXp(amount);
        core.stats().add(player, "xp_earned", Math.max(0, amount));
        core.history().record(player, "XP", source, amount);
        Player online = Bukkit.getPlayer(player);
        // The player may be offline here; recalculate then gets null and skips the online-only
        // effects.
        recalculate(online, pass);
    }

    public void setXp(UUID player, long amount, String source) {
        PlayerPass pass = of(player);
        if (pass == null) return;
        pass.xp(amount);
        core.history().record(player, "XP_SET", source, amount);
        recalculate(Bukkit.getPlayer(player), pass);
    }

    public void addTiers(UUID player, int tiers, String source) {
        if (tiers <= 0) return;
        Season season = core.seasons().active();
        PlayerPass pass = of(player);
        if (season == null || pass == null) return;
        // The target is clamped to the last tier, and XP is raised to that tier's cumulative
        // total; if the pass already has that much, it is only recalculated. From tier 3, adding 5
        // tiers with 6 tiers in the season targets tier 6.
        int target = Math.min(season.maxTier(), pass.tier() + tiers);
        Tier tier = season.tier(target);
        long needed = tier == null ? 0 : tier.xpTotal();
        if (needed > pass.xp()) addXp(player, needed - pass.xp(), source);
        else recalculate(Bukkit.getPlayer(player), pass);
    }

    private void recalculate(Player player, PlayerPass pass) {
        Season season = core.seasons().active();
        if (season == null) return;
        int target = tierFor(season, pass.xp());
        boolean levelled = false;
        // Steps one tier at a time so each crossed tier gets its own effects: moving from tier 2
        // to tier 5 runs onTierReached for 3, 4 and 5.
        while (pass.tier() < target) {
            pass.tier(pass.tier() + 1);
            levelled = true;
            onTierReached(player, pass, season, pass.tier());
        }
        // Lowering the tier is opt-in and fires nothing; it also does not mark the leaderboard
        // stale.
        if (pass.tier() > target && core.settings().allowTierDrop()) {
            pass.tier(target);
        }
        if (season.infiniteEnabled() && pass.tier() >= season.maxTier()) {
            // Prestige counts whole infinite steps past the season total. With total 10000, step
            // 500 and xp 11200, extra is 1200 and reached is 2, so prestige climbs to 2 with one
            // onPrestige per step; prestige is never lowered here.
            long extra = pass.xp() - season.totalXp();
            if (extra > 0 && season.infiniteXp() > 0) {
                int reached = (int) (extra / season.infiniteXp());
                while (pass.prestige() < reached) {
                    pass.prestige(pass.prestige() + 1);
                    onPrestige(player, pass, season);
                    levelled = true;
                }
            }
        }
        if (levelled) core.leaderboard().markStale();
    }

    /**
     * Returns how many tiers have a cumulative xpTotal at or below xp, with tier n at index n-1.
     * The search relies on xpTotal not decreasing along the list, and returns 0 when even the
     * first tier is out of reach.
     */
    public int tierFor(Season season, long xp) {
        if (season == null) return 0;
        List<Tier> tiers = season.tiers();
        // binary search for the highest tier whose cumulative xp is reached
        int low = 0;
        int high = tiers.size();
        while (low < high) {
            // Rounding middle up keeps the loop moving when low is one below high. With totals
            // 100, 300 and 600 and xp 350, middle 2 passes (300), middle 3 fails (600), and the
            // result is 2.
            int middle = (low + high + 1) >>> 1;
            if (middle >= 1 && middle <= tiers.size() && tiers.get(middle - 1).xpTotal() <= xp) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    /**
     * Stats, history and the event run even when the player is offline; notifications, objectives,
     * auto-claim and completion rewards need an online player.
     */
    private void onTierReached(Player player, PlayerPass pass, Season season, int tier) {
        core.stats().add(pass.uuid(), "tiers_reached", 1);
        core.history().record(pass.uuid(), "TIER", season.id(), tier);
        Bukkit.getPluginManager().callEvent(new BattlePassTierUpEvent(pass.uuid(), season.id(), tier));
        if (player != null) {
            core.notifications().tierUp(player, season, tier);
            core.objectives().fire(player, ObjectiveType.TIER_REACH, tier);
            if (core.settings().autoClaim()) {
                // Claiming is deferred through the scheduler rather than run inside the XP update.
                core.scheduler().entityLater(player, () -> claimTier(player, tier, true), 5L);
            }
            // Completion uses the reserved track "__completion__" at tier 0, which is marked and
            // persisted before granting so it pays once per season.
            if (tier >= season.maxTier() && !season.completionRewards().isEmpty()
                    && !pass.claimed("__completion__", 0)) {
                pass.markClaimed("__completion__", 0);
                persistClaim(pass, "__completion__", 0, null);
                core.rewards().grant(player, season.completionRewards(), "season-complete");
                core.notifications().seasonComplete(player, season);
            }
        }
    }

    /**
     * Online players get rewards tagged with the prestige number; offline players get them through
     * grantOffline.
     */
    private void onPrestige(Player player, PlayerPass pass, Season season) {
        core.history().record(pass.uuid(), "PRESTIGE", season.id(), pass.prestige());
        if (player != null) {
            core.rewards().grant(player, season.infiniteRewards(), "infinite:" + pass.prestige());
            core.notifications().prestige(player, pass.prestige());
        } else {
            core.rewards().grantOffline(pass.uuid(), season.infiniteRewards(), "infinite");
        }
    }

    public long xpIntoTier(PlayerPass pass) {
        Season season = core.seasons().active();
        if (season == null || pass == null) return 0;
        Tier current = season.tier(pass.tier());
        // The floor is the current tier's cumulative total, or 0 when season.tier returns null.
        long floor = current == null ? 0 : current.xpTotal();
        return Math.max(0, pass.xp() - floor);
    }

    public long xpForNextTier(PlayerPass pass) {
        Season season = core.seasons().active();
        if (season == null || pass == null) return 0;
        Tier next = season.tier(pass.tier() + 1);
        // Past the last tier, the step is the infinite XP if that is enabled, else 0.
        if (next != null) return next.xpStep();
        return season.infiniteEnabled() ? season.infiniteXp() : 0;
    }

    public double tierProgress(PlayerPass pass) {
        long step = xpForNextTier(pass);
        // A step of 0 or less, including when there is no season or no pass, reads as full
        // progress.
        if (step <= 0) return 1.0;
        if (pass.tier() >= core.seasons().active().maxTier()) {
            long extra = pass.xp() - core.seasons().active().totalXp();
            // At or past the last tier, progress is measured within the current prestige cycle:
            // extra 1200 with step 500 gives 200/500 = 0.4.
            long into = extra <= 0 ? 0 : (extra % step);
            return (double) into / step;
        }
        return Math.min(1.0, (double) xpIntoTier(pass) / step);
    }

    public double seasonProgress(PlayerPass pass) {
        Season season = core.seasons().active();
        if (season == null || pass == null || season.totalXp() <= 0) return 0;
        // Capped at 1, so XP past the season total still reads as complete.
        return Math.min(1.0, pass.xp() / (double) season.totalXp());
    }

    /**
     * Access is granted, in order, by a free track, an owned track, then the track's permission
     * for an online player.
     */
    public boolean hasTrack(Player player, PlayerPass pass, String trackId) {
        Season season = core.seasons().active();
        if (season == null) return false;
        Track track = season.track(trackId);
        if (track == null) return false;
        if (track.free()) return true;
        if (pass != null && pass.owns(trackId)) return true;
        return track.permission() != null && player != null && player.hasPermission(track.permission());
    }

    public boolean hasTrack(UUID player, String trackId) {
        return hasTrack(Bukkit.getPlayer(player), of(player), trackId);
    }

    public boolean hasPremium(Player player, PlayerPass pass) {
        Season season = core.seasons().active();
        if (season == null) return false;
        for (Track track : season.orderedTracks()) {
            // True when any non-free track is accessible by any of the three routes.
            if (!track.free() && hasTrack(player, pass, track.id())) return true;
        }
        return false;
    }

    public int unlockTrack(Player player, String trackId, boolean payRetroactive) {
        Season season = core.seasons().active();
        if (season == null || player == null) return 0;
        Track track = season.track(trackId);
        if (track == null) return 0;
        PlayerPass pass = of(player.getUniqueId());
        // The pass is written at once rather than left for flush. With payRetroactive and a
        // retroactive track, every reached tier on it is claimed and the count is returned.
        pass.unlock(trackId);
        write(pass);
        core.history().record(player.getUniqueId(), "TRACK", trackId, 1);
        core.notifications().trackUnlocked(player, track);
        if (payRetroactive && track.retroactive()) {
            return claimTrack(player, trackId, true);
        }
        return 0;
    }

    public void lockTrack(UUID player, String trackId) {
        PlayerPass pass = of(player);
        if (pass == null) return;
        pass.lock(trackId);
        write(pass);
    }

    public enum ClaimResult {
        OK, NO_SEASON, UNKNOWN_TRACK, LOCKED, TOO_HIGH, ALREADY, NOTHING, NO_SPACE
    }

    /**
     * Checks run in order, so a locked track reports LOCKED even for an unreached tier; NO_SPACE
     * is only checked when the mailbox is off.
     */
    public ClaimResult claim(Player player, String trackId, int tier) {
        Season season = core.seasons().active();
        if (season == null || player == null) return ClaimResult.NO_SEASON;
        Track track = season.track(trackId);
        if (track == null) return ClaimResult.UNKNOWN_TRACK;
        PlayerPass pass = of(player.getUniqueId());
        if (!hasTrack(player, pass, trackId)) return ClaimResult.LOCKED;
        if (tier > pass.tier()) return ClaimResult.TOO_HIGH;
        if (pass.claimed(trackId, tier)) return ClaimResult.ALREADY;
        Tier level = season.tier(tier);
        if (level == null) return ClaimResult.TOO_HIGH;
        List<Reward> rewards = level.rewards(trackId);
        if (rewards.isEmpty()) return ClaimResult.NOTHING;
        if (!core.settings().mailboxEnabled() && !core.rewards().fits(player, rewards)) {
            return ClaimResult.NO_SPACE;
        }
        // markClaimed returning false covers another claim landing between the claimed check and
        // this line; the claim is persisted before the event and the grant.
        if (!pass.markClaimed(trackId, tier)) return ClaimResult.ALREADY;
        persistClaim(pass, trackId, tier, null);
        BattlePassClaimEvent event = new BattlePassClaimEvent(player, season.id(), trackId, tier);
        Bukkit.getPluginManager().callEvent(event);
        core.rewards().grant(player, rewards, "tier:" + trackId + ":" + tier);
        core.stats().add(player.getUniqueId(), "rewards_claimed", 1);
        core.notifications().claimed(player, track, tier);
        return ClaimResult.OK;
    }

    /**
     * Tries the tier on every track and counts the OK results; other results are skipped.
     */
    public int claimTier(Player player, int tier, boolean silent) {
        Season season = core.seasons().active();
        if (season == null || player == null) return 0;
        int claimed = 0;
        for (Track track : season.orderedTracks()) {
            if (claim(player, track.id(), tier) == ClaimResult.OK) claimed++;
        }
        return claimed;
    }

    public int claimTrack(Player player, String trackId, boolean silent) {
        Season season = core.seasons().active();
        if (season == null || player == null) return 0;
        PlayerPass pass = of(player.getUniqueId());
        int claimed = 0;
        // Covers tiers 1 up to the player's tier, never past the season's last tier.
        for (int tier = 1; tier <= Math.min(pass.tier(), season.maxTier()); tier++) {
            if (claim(player, trackId, tier) == ClaimResult.OK) claimed++;
        }
        if (claimed > 0 && !silent) {
            core.messages().send(player, "pass.claimed-many", "count", String.valueOf(claimed));
        }
        return claimed;
    }

    public int claimAll(Player player, boolean silent) {
        Season season = core.seasons().active();
        if (season == null || player == null) return 0;
        int claimed = 0;
        for (Track track : season.orderedTracks()) {
            // Each track is claimed silently so the player gets one summary message.
            claimed += claimTrack(player, track.id(), true);
        }
        if (!silent) {
            if (claimed > 0) {
                core.messages().send(player, "pass.claimed-many", "count", String.valueOf(claimed));
            } else {
                core.messages().send(player, "pass.nothing-to-claim");
            }
        }
        return claimed;
    }

    /**
     * Counts unclaimed reward tiers on accessible tracks over the same range claimTrack uses;
     * inventory space is not considered.
     */
    public int pendingCount(Player player) {
        Season season = core.seasons().active();
        if (season == null || player == null) return 0;
        PlayerPass pass = of(player.getUniqueId());
        int pending = 0;
        for (Track track : season.orderedTracks()) {
            if (!hasTrack(player, pass, track.id())) continue;
            for (int tier = 1; tier <= Math.min(pass.tier(), season.maxTier()); tier++) {
                Tier level = season.tier(tier);
                if (level != null && level.hasRewards(track.id()) && !pass.claimed(track.id(), tier)) pending++;
            }
        }
        return pending;
    }

    private void persistClaim(PlayerPass pass, String track, int tier, String choice) {
        // Writes one row per claimed track and tier; the choice column is always null from this
        // class.
        core.database().update("INSERT INTO " + core.database().tClaims
                        + " (uuid, season, track, tier, choice, claimed_at) VALUES (?,?,?,?,?,?)",
                pass.uuid().toString(), pass.seasonId(), track, tier, choice, System.currentTimeMillis());
    }

    /**
     * Deletes this season's pass and claim rows, then drops the cached pass without writing it, so
     * unsaved changes do not recreate the row; the next of() loads from nothing.
     */
    public void reset(UUID player) {
        String season = core.seasons().activeId();
        core.database().update("DELETE FROM " + core.database().tPass + " WHERE uuid = ? AND season = ?",
                player.toString(), season);
        core.database().update("DELETE FROM " + core.database().tClaims + " WHERE uuid = ? AND season = ?",
                player.toString(), season);
        cache.remove(player);
        core.leaderboard().markStale();
    }

    public PlayerPass offline(UUID player) {
        // Unlike of(), a cached pass is returned without checking its season; a freshly loaded
        // pass is also put in the cache.
        PlayerPass cached = cache.get(player);
        if (cached != null) return cached;
        return load(player, core.seasons().activeId());
    }

    public List<UUID> participants() {
        List<UUID> result = new ArrayList<>();
        core.database().query("SELECT uuid FROM " + core.database().tPass + " WHERE season = ?",
                rows -> {
                    try {
                        // Rows whose uuid text is not a valid UUID are skipped.
                        result.add(UUID.fromString(rows.getString(1)));
                    } catch (IllegalArgumentException ignored) {
                    }
                    return null;
                }, core.seasons().activeId());
        return result;
    }
}
