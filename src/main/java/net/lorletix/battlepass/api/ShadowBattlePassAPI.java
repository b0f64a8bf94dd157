/*
 * Declares the contract other plugins use to read and change battle pass state: the active season,
 * a player's tier, XP and tracks, quests, coins, XP boosters, leaderboards, stats and season
 * recaps. Most queries take a UUID, while calls that award XP, unlock tracks, fire custom
 * objectives or read a multiplier take an online Player.
 */
package net.lorletix.battlepass.api;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface ShadowBattlePassAPI {

    /**
     * Fixed plugin identifier; the provider returns "shadowbattlepass", and apiVersion returns 1
     * regardless of the plugin's own version string.
     */
    String id();

    int apiVersion();

    String version();

    String activeSeason();

    String seasonDisplayName();

    int maxTier();

    long seasonMillisLeft();

    List<String> seasonIds();

    int tier(UUID player);

    long xp(UUID player);

    double seasonProgress(UUID player);

    boolean hasPremium(UUID player);

    boolean hasTrack(UUID player, String trackId);

    int pendingRewards(UUID player);

    /**
     * Returns the long reported by the pass service's award call, while addXpRaw below returns
     * nothing.
     */
    long awardXp(Player player, long amount, String source);

    void addXpRaw(UUID player, long amount, String source);

    void addTiers(UUID player, int amount, String source);

    int unlockTrack(Player player, String trackId, boolean payRetroactive);

    List<String> activeQuests(UUID player);

    boolean isQuestCompleted(UUID player, String questId);

    double questProgress(UUID player, String questId);

    void fireCustom(Player player, String key, long amount);

    long coins(UUID player);

    void addCoins(UUID player, long amount, String reason);

    boolean takeCoins(UUID player, long amount, String reason);

    double xpMultiplier(Player player);

    void giveBooster(UUID player, double multiplier, long durationMillis, String source);

    void giveGlobalBooster(double multiplier, long durationMillis, String source);

    List<String> topNames(String board, int limit);

    int rankOf(UUID player);

    Map<String, Long> stats(UUID player);

    long stat(UUID player, String stat);

    int loginStreak(UUID player);

    /** JSON recap of a season (null season = active).*/
    String recapJson(UUID player, String seasonId);
}
