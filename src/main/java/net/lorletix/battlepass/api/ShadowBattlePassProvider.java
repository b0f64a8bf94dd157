/*
 * Implements the public API as a thin facade over BattlePassCore, forwarding each call to one of
 * its services (seasons, passes, quests, objectives, wallet, boosters, leaderboard, stats,
 * streaks, recap). It turns missing data into neutral answers such as 0, an empty string, an empty
 * list or null instead of failing. Queries that need an online player resolve the UUID through
 * Bukkit.getPlayer and short-circuit when it yields null. Null source or reason strings are
 * replaced with "api" before they are passed on.
 */
package net.lorletix.battlepass.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.leaderboard.LeaderboardService;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestProgress;
import net.lorletix.battlepass.season.Season;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ShadowBattlePassProvider implements ShadowBattlePassAPI {

    /**
     * Every method reads through this core, so the provider keeps no state of its own.
     */
    private final BattlePassCore core;

    public ShadowBattlePassProvider(BattlePassCore core) {
        this.core = core;
    }

    @Override public String id() { return "shadowbattlepass"; }

    @Override public int apiVersion() { return 1; }

    @Override public String version() { return core.version(); }

    @Override
    public String activeSeason() {
        // Null rather than an id when no season is active.
        return core.seasons().hasActive() ? core.seasons().activeId() : null;
    }

    @Override
    public String seasonDisplayName() {
        Season s = core.seasons().active();
        // The season's display text is parsed into a message and then flattened to plain text; an
        // empty string means no active season.
        return s == null ? "" : core.messages().plain(core.messages().parse(s.display()));
    }

    @Override
    public int maxTier() {
        Season s = core.seasons().active();
        return s == null ? 0 : s.maxTier();
    }

    @Override public long seasonMillisLeft() { return core.seasons().millisLeft(); }

    @Override public List<String> seasonIds() { return core.seasons().ids(); }

    @Override
    public int tier(UUID player) {
        PlayerPass pass = core.passes().of(player);
        // A UUID with no loaded pass reports tier 0, and xp below likewise reports 0.
        return pass == null ? 0 : pass.tier();
    }

    @Override
    public long xp(UUID player) {
        PlayerPass pass = core.passes().of(player);
        return pass == null ? 0L : pass.xp();
    }

    @Override
    public double seasonProgress(UUID player) {
        return core.passes().seasonProgress(core.passes().of(player));
    }

    @Override
    public boolean hasPremium(UUID player) {
        // Bukkit.getPlayer yields null for offline players, so the pass service receives a null
        // Player in that case.
        return core.passes().hasPremium(Bukkit.getPlayer(player), core.passes().of(player));
    }

    @Override public boolean hasTrack(UUID player, String trackId) {
        return core.passes().hasTrack(player, trackId);
    }

    @Override
    public int pendingRewards(UUID player) {
        Player online = Bukkit.getPlayer(player);
        // Offline players always report 0 pending rewards, because the count needs the online
        // Player.
        return online == null ? 0 : core.passes().pendingCount(online);
    }

    @Override
    public long awardXp(Player player, long amount, String source) {
        // A null source is recorded as "api"; the same substitution is used for raw XP, tiers,
        // coins and boosters.
        return core.passes().award(player, amount, source == null ? "api" : source);
    }

    @Override
    public void addXpRaw(UUID player, long amount, String source) {
        core.passes().addXp(player, amount, source == null ? "api" : source);
    }

    @Override
    public void addTiers(UUID player, int amount, String source) {
        core.passes().addTiers(player, amount, source == null ? "api" : source);
    }

    @Override
    public int unlockTrack(Player player, String trackId, boolean payRetroactive) {
        return core.passes().unlockTrack(player, trackId, payRetroactive);
    }

    @Override
    public List<String> activeQuests(UUID player) {
        Player online = Bukkit.getPlayer(player);
        if (online == null) {
            // Offline players get an immutable empty list; online players get a new, mutable list
            // holding only the quest ids.
            return List.of();
        }
        List<String> ids = new ArrayList<>();
        for (Quest quest : core.quests().active(online)) {
            ids.add(quest.id());
        }
        return ids;
    }

    @Override
    public boolean isQuestCompleted(UUID player, String questId) {
        return core.quests().isCompleted(player, questId);
    }

    @Override
    public double questProgress(UUID player, String questId) {
        Player online = Bukkit.getPlayer(player);
        Quest quest = core.quests().quest(questId);
        // Returns 0 when the player is offline or the quest id is unknown, so the progress lookup
        // is never called with null.
        if (online == null || quest == null) {
            return 0;
        }
        QuestProgress progress = core.quests().progressOf(online, quest);
        return progress == null ? 0 : progress.ratio(quest);
    }

    @Override
    public void fireCustom(Player player, String key, long amount) {
        if (player == null || key == null) {
            return;
        }
        // Amounts below 1 are raised to 1, so 0 or -5 still count as a single step of the custom
        // objective.
        core.objectives().custom(player, key, Math.max(1, amount));
    }

    @Override public long coins(UUID player) { return core.wallet().balance(player); }

    @Override
    public void addCoins(UUID player, long amount, String reason) {
        core.wallet().add(player, amount, reason == null ? "api" : reason);
    }

    @Override
    public boolean takeCoins(UUID player, long amount, String reason) {
        return core.wallet().take(player, amount, reason == null ? "api" : reason);
    }

    @Override
    public double xpMultiplier(Player player) {
        return core.boosters().multiplierFor(player);
    }

    @Override
    public void giveBooster(UUID player, double multiplier, long durationMillis, String source) {
        core.boosters().give(player, multiplier, durationMillis, source == null ? "api" : source);
    }

    @Override
    public void giveGlobalBooster(double multiplier, long durationMillis, String source) {
        core.boosters().giveGlobal(multiplier, durationMillis, source == null ? "api" : source);
    }

    @Override
    public List<String> topNames(String board, int limit) {
        // Refreshes first, so the names reflect whatever the stale check decides before reading
        // the board.
        core.leaderboard().refreshIfStale();
        List<String> names = new ArrayList<>();
        for (LeaderboardService.Row row : core.leaderboard().top(board, limit)) {
            names.add(row.name());
        }
        return names;
    }

    @Override public int rankOf(UUID player) { return core.leaderboard().exactPlace(player); }

    @Override public Map<String, Long> stats(UUID player) { return core.stats().all(player); }

    @Override public long stat(UUID player, String stat) { return core.stats().get(player, stat); }

    @Override public int loginStreak(UUID player) { return core.streaks().current(player, "login"); }

    @Override
    public String recapJson(UUID player, String seasonId) {
        // A null id selects the active season; an unknown id or no active season makes the result
        // null rather than an empty recap.
        Season season = seasonId == null ? core.seasons().active() : core.seasons().get(seasonId);
        return season == null ? null : core.recap().toJson(core.recap().build(player, season));
    }

    /**
     * Not part of the interface; callers must hold this concrete type, and Enum.values() returns a
     * new array on each call.
     */
    public ObjectiveType[] objectiveTypes() { return ObjectiveType.values(); }
}
