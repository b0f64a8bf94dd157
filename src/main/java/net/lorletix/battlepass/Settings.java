/*
 * Settings turns config.yml into typed values that the rest of the plugin reads through getters.
 * Every field starts with a built-in default, so the getters return usable values even before load
 * runs or when it is handed a null config. load overwrites each field in turn and clears the world
 * sets, XP-source map and streak-reward map before refilling them, so a reload never keeps stale
 * entries. A few getters combine stored values rather than returning them: worldAllowed, xpFor,
 * streakRewards, permissionGrantTimedCommand and catchUpMultiplier. catchUpMultiplier also reads
 * live season and player-pass state through core each time it is called.
 */
package net.lorletix.battlepass;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.lorletix.battlepass.condition.Condition;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.reward.Reward;
import net.lorletix.battlepass.season.Season;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Typed view of config.yml. Values are read once in {@link #load(ConfigFile)} as primitives or
 * pre-parsed structures; unknown keys in the xp-source and streak-reward sections are reported to the config file.
 */
public final class Settings {

    /**
     * Passed to Conditions.parse and Reward.parseList during load, and used by catchUpMultiplier
     * to reach the active season and player passes.
     */
    private final BattlePassCore core;

    // time
    private ZoneId zone = ZoneId.systemDefault();
    /**
     * load passes MIDNIGHT to TimeUtil.time as its fallback argument, alongside the "00:00"
     * default string.
     */
    private LocalTime resetTime = LocalTime.MIDNIGHT;
    private DayOfWeek weekStart = DayOfWeek.MONDAY;

    // worlds
    private final Set<String> worldWhitelist = new HashSet<>();
    /**
     * Both sets hold lowercased names; when the whitelist has any entry, worldAllowed ignores this
     * blacklist entirely.
     */
    private final Set<String> worldBlacklist = new HashSet<>();

    // earning
    private List<Condition> earnConditions = List.of();
    /**
     * Starts at 0, and load floors negative config values to 0, so this is never negative.
     */
    private long dailyXpCap;
    /**
     * Insertion-ordered, so xpSources() iterates in config order; only positive values are stored,
     * so a type missing here and a type configured as 0 both read as 0 through xpFor.
     */
    private final Map<ObjectiveType, Long> xpSources = new LinkedHashMap<>();

    // anti-abuse
    private boolean antiAfk = true;
    /**
     * 300,000 ms is five minutes.
     */
    private long afkMillis = 300_000L;
    private int rateLimitPerSecond = 64;
    private boolean antiFarmSpawners = true;
    private boolean antiFarmPlacedBlocks = true;
    private int placedBlocksPerChunk = 4096;

    // claiming
    private boolean autoClaim;
    private boolean autoClaimOnEnd = true;
    private boolean questAutoClaim;
    private boolean allowTierDrop;
    private boolean mailboxEnabled = true;

    // notifications
    private boolean notifyXp = true;
    private long actionBarIntervalMillis = 1_000L;
    private boolean bossBarEnabled = true;
    /**
     * load raises any configured value below 10 up to 10.
     */
    private long bossBarTicks = 60L;
    private int barLength = 20;
    private String barFull = "█";
    private String barEmpty = "░";
    private boolean notifyTierTitle = true;
    private int notifyTierBroadcast = 10;
    /**
     * Kept as raw text (a sound key followed by two numbers); nothing in this class parses it.
     */
    private String tierUpSound = "entity.player.levelup 0.7 1.2";
    private String questDoneSound = "entity.experience_orb.pickup 0.8 1.4";
    private boolean notifyQuestProgress = true;
    private int questProgressSteps = 4;
    private boolean notifyQuestTitle = true;
    private boolean announceTrackUnlock = true;
    private boolean announceSeasonStart = true;
    private boolean announceQuestReset = true;
    private boolean joinSummary = true;
    private boolean challengeBarEnabled = true;
    private String challengeBarFormat = "<gradient:#B388FF:#7C4DFF><challenge></gradient> <white><progress>/<goal> <gray>(<time>)";

    // streaks
    private boolean streaksEnabled = true;
    private int streakGraceDays = 1;
    /**
     * Sorted by day number so streakRewards can use floorEntry to find the nearest configured day
     * at or below a given one.
     */
    private final TreeMap<Integer, List<Reward>> streakRewards = new TreeMap<>();

    // team
    private boolean teamEnabled;
    /**
     * load passes the range 0.0 to 1.0 along with this default.
     */
    private double teamShare = 0.25D;
    private String teamTrack = "free";

    // gifting
    private boolean giftEnabled = true;
    private double giftMarkup;
    private boolean giftAnnounce = true;

    // sync
    private String syncMode = "AUTO";
    private boolean syncPrimary = true;
    private String syncServerId = "auto";
    /**
     * load raises poll-interval to at least 1,000 ms and keep-messages to at least 60,000 ms.
     */
    private long syncPollMillis = 3_000L;
    private long syncKeepMillis = 3_600_000L;

    // suite handoff
    private boolean suiteEnabled = true;
    /**
     * Null rather than blank whenever the config value is missing or whitespace, via emptyToNull;
     * the same holds for the three command fields below.
     */
    private String permissionGrantCommand;
    private String permissionGrantTimedCommand;
    private String permissionRevokeCommand;
    private String crateGiveCommand;

    // catch-up
    private boolean catchUpEnabled;
    /**
     * Used by catchUpMultiplier only when the active season does not enable its own catch-up
     * ceiling.
     */
    private double catchUpMax = 2.0D;
    /**
     * Tiers a player must trail the expected pace by before any bonus applies; three times this is
     * where the bonus reaches its ceiling.
     */
    private int catchUpBehindTiers = 10;

    // storage
    private long flushIntervalMillis = 30_000L;

    // gui
    private long inputTimeoutMillis = 60_000L;
    private int leaderboardSize = 100;
    private int hologramSize = 10;
    private long leaderboardRefreshMillis = 120_000L;

    // housekeeping
    private int historyKeepDays = 60;
    private int mailboxKeepDays = 30;
    private int questKeepDays = 30;
    private int guiRefreshTicks = 20;

    /**
     * Only stores core; every field keeps its default until load is called.
     */
    public Settings(BattlePassCore core) {
        this.core = core;
    }

    /** Read the whole config; every key has a default. */
    public void load(ConfigFile config) {
        // A null config leaves every field as it was, whether defaults or the values from a
        // previous load.
        if (config == null) {
            return;
        }

        zone = TimeUtil.zone(config.getString("time.zone", "system"));
        resetTime = TimeUtil.time(config.getString("time.daily-reset", "00:00"), LocalTime.MIDNIGHT);
        weekStart = TimeUtil.dayOfWeek(config.getString("time.week-starts", "MONDAY"), DayOfWeek.MONDAY);

        // Cleared first so a reload drops worlds removed from the lists instead of merging old and
        // new.
        worldWhitelist.clear();
        worldBlacklist.clear();
        for (String world : config.getStringList("worlds.only-in")) {
            // Lowercased with Locale.ROOT so matching in worldAllowed ignores case and does not
            // depend on the server's default locale.
            worldWhitelist.add(world.toLowerCase(Locale.ROOT));
        }
        for (String world : config.getStringList("worlds.never-in")) {
            worldBlacklist.add(world.toLowerCase(Locale.ROOT));
        }

        // The label string identifies where the condition strings came from.
        earnConditions = Conditions.parse(core, config.getStringList("earning.conditions"), "config.yml earning.conditions");
        // Negative caps become 0, for example -50 becomes 0.
        dailyXpCap = Math.max(0L, config.getLong("earning.daily-xp-cap", 0L));

        xpSources.clear();
        ConfigurationSection sources = config.section("earning.xp-sources");
        if (sources != null) {
            for (String key : sources.getKeys(false)) {
                // Unknown objective names are reported to the config file and skipped instead of
                // failing the whole load.
                ObjectiveType type = ObjectiveType.of(key);
                if (type == null) {
                    config.report("earning.xp-sources." + key, key, "a known objective type");
                    continue;
                }
                long value = sources.getLong(key, 0L);
                // A value of 0 or less is dropped silently, with no report.
                if (value > 0L) {
                    xpSources.put(type, value);
                }
            }
        }

        // The keys are read in the order below, though no later key depends on an earlier one.
        antiAfk = config.getBool("anti-abuse.ignore-afk", true);
        afkMillis = config.getMillis("anti-abuse.afk-after", 300_000L);
        rateLimitPerSecond = config.getInt("anti-abuse.max-events-per-second", 64, 0, 10_000);
        antiFarmSpawners = config.getBool("anti-abuse.ignore-spawner-mobs", true);
        antiFarmPlacedBlocks = config.getBool("anti-abuse.ignore-placed-blocks", true);
        // The bounds 64 to 65,536 are handed to getInt with the default.
        placedBlocksPerChunk = config.getInt("anti-abuse.placed-blocks-per-chunk", 4096, 64, 65_536);

        autoClaim = config.getBool("claiming.auto-claim-tiers", false);
        autoClaimOnEnd = config.getBool("claiming.auto-claim-on-season-end", true);
        questAutoClaim = config.getBool("claiming.auto-claim-quests", false);
        allowTierDrop = config.getBool("claiming.allow-tier-drop", false);
        mailboxEnabled = config.getBool("claiming.mailbox", true);

        notifyXp = config.getBool("notifications.xp.enabled", true);
        actionBarIntervalMillis = config.getMillis("notifications.xp.every", 1_000L);
        bossBarEnabled = config.getBool("notifications.boss-bar.enabled", true);
        // Floors the tick count at 10, so a configured 4 becomes 10.
        bossBarTicks = Math.max(10L, config.getLong("notifications.boss-bar.ticks", 60L));
        barLength = config.getInt("notifications.bar.length", 20, 5, 60);
        barFull = config.getString("notifications.bar.full", "█");
        barEmpty = config.getString("notifications.bar.empty", "░");
        notifyTierTitle = config.getBool("notifications.tier.title", true);
        notifyTierBroadcast = config.getInt("notifications.tier.broadcast-every", 10, 0, 1_000);
        // The current field is the fallback, so if this key is absent on a reload the value from
        // the previous load stays instead of the built-in string; questDoneSound and
        // challengeBarFormat work the same way.
        tierUpSound = config.getString("notifications.tier.sound", tierUpSound);
        questDoneSound = config.getString("notifications.quest.sound", questDoneSound);
        notifyQuestProgress = config.getBool("notifications.quest.progress", true);
        questProgressSteps = config.getInt("notifications.quest.progress-steps", 4, 0, 20);
        notifyQuestTitle = config.getBool("notifications.quest.title", true);
        announceTrackUnlock = config.getBool("notifications.announce.track-unlock", true);
        announceSeasonStart = config.getBool("notifications.announce.season-start", true);
        announceQuestReset = config.getBool("notifications.announce.quest-reset", true);
        joinSummary = config.getBool("notifications.join-summary", true);
        challengeBarEnabled = config.getBool("notifications.challenge-bar.enabled", true);
        challengeBarFormat = config.getString("notifications.challenge-bar.format", challengeBarFormat);

        streaksEnabled = config.getBool("streaks.enabled", true);
        streakGraceDays = config.getInt("streaks.grace-days", 1, 0, 30);
        // Cleared before refilling so removed days do not survive a reload.
        streakRewards.clear();
        ConfigurationSection streaks = config.section("streaks.rewards");
        if (streaks != null) {
            for (String key : streaks.getKeys(false)) {
                try {
                    // Keys are trimmed first, so "7" and " 7 " both map to day 7, and whichever
                    // comes later replaces the earlier entry.
                    int day = Integer.parseInt(key.trim());
                    streakRewards.put(day, Reward.parseList(core, streaks.getList(key),
                            "config.yml streaks.rewards." + key));
                } catch (NumberFormatException e) {
                    // A key that is not an integer is reported and skipped; the remaining days
                    // still load.
                    config.report("streaks.rewards." + key, key, "a day number");
                }
            }
        }

        teamEnabled = config.getBool("team.enabled", false);
        // The share is bounded to 0.0 to 1.0, and the gift markup below to 0.0 to 5.0.
        teamShare = config.getDouble("team.share", 0.25D, 0.0D, 1.0D);
        teamTrack = config.getString("team.track", "free");

        giftEnabled = config.getBool("gifting.enabled", true);
        giftMarkup = config.getDouble("gifting.markup", 0.0D, 0.0D, 5.0D);
        giftAnnounce = config.getBool("gifting.announce", true);

        // Uppercased so "auto" and "AUTO" produce the same mode string.
        syncMode = config.getString("storage.sync.mode", "AUTO").toUpperCase(Locale.ROOT);
        syncPrimary = config.getBool("storage.sync.primary", true);
        syncServerId = config.getString("storage.sync.server-id", "auto");
        syncPollMillis = Math.max(1_000L, config.getMillis("storage.sync.poll-interval", 3_000L));
        syncKeepMillis = Math.max(60_000L, config.getMillis("storage.sync.keep-messages", 3_600_000L));

        suiteEnabled = config.getBool("integrations.suite", true);
        // Blank strings become null, so callers can test for an unset command with a plain null
        // check.
        permissionGrantCommand = emptyToNull(config.getString("integrations.permissions.grant-command", ""));
        permissionGrantTimedCommand = emptyToNull(config.getString("integrations.permissions.grant-timed-command", ""));
        permissionRevokeCommand = emptyToNull(config.getString("integrations.permissions.revoke-command", ""));
        crateGiveCommand = emptyToNull(config.getString("integrations.crates.give-command", ""));

        catchUpEnabled = config.getBool("catch-up.enabled", false);
        // The multiplier is bounded to 1.0 to 10.0, so the global ceiling is at least 1.0.
        catchUpMax = config.getDouble("catch-up.max-multiplier", 2.0D, 1.0D, 10.0D);
        catchUpBehindTiers = config.getInt("catch-up.behind-tiers", 10, 1, 1_000);

        // Flushes are never scheduled more often than every 5,000 ms; a configured 1,000 becomes
        // 5,000.
        flushIntervalMillis = Math.max(5_000L, config.getMillis("storage.flush-interval", 30_000L));

        inputTimeoutMillis = config.getMillis("gui.input-timeout", 60_000L);
        leaderboardSize = config.getInt("leaderboard.size", 100, 10, 1_000);
        hologramSize = config.getInt("leaderboard.hologram-size", 10, 1, 15);
        // The leaderboard refresh is floored at 30,000 ms the same way.
        leaderboardRefreshMillis = Math.max(30_000L, config.getMillis("leaderboard.refresh", 120_000L));

        historyKeepDays = config.getInt("housekeeping.history-days", 60, 0, 3_650);
        // History may go down to 0 days, but mailbox and quest retention start at 1.
        mailboxKeepDays = config.getInt("housekeeping.mailbox-days", 30, 1, 3_650);
        questKeepDays = config.getInt("housekeeping.quest-days", 30, 1, 3_650);

        guiRefreshTicks = config.getInt("gui.refresh-ticks", 20, 5, 200);
    }

    /**
     * Returns null for a null, empty or whitespace-only value, and the value unchanged otherwise.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public ZoneId zone() {
        return zone;
    }

    public LocalTime resetTime() {
        return resetTime;
    }

    public DayOfWeek weekStart() {
        return weekStart;
    }

    public boolean worldAllowed(String world) {
        // A null world is treated as the empty name, so it passes only when no whitelist is set
        // and the blacklist holds no empty entry.
        String name = world == null ? "" : world.toLowerCase(Locale.ROOT);
        // Any whitelist entry switches to allow-only mode; for example, with only-in [Lobby] and
        // never-in [lobby], "LOBBY" is allowed because the blacklist is never consulted.
        if (!worldWhitelist.isEmpty()) {
            return worldWhitelist.contains(name);
        }
        return !worldBlacklist.contains(name);
    }

    public List<Condition> earnConditions() {
        return earnConditions;
    }

    public long dailyXpCap() {
        return dailyXpCap;
    }

    public long xpFor(ObjectiveType type) {
        // A missing type gives 0 rather than null, because load never stores non-positive values.
        Long value = xpSources.get(type);
        return value == null ? 0L : value;
    }

    /**
     * Returns the live map, which load clears and refills on the next reload.
     */
    public Map<ObjectiveType, Long> xpSources() {
        return xpSources;
    }

    public boolean antiAfk() {
        return antiAfk;
    }

    public long afkMillis() {
        return afkMillis;
    }

    public int rateLimitPerSecond() {
        return rateLimitPerSecond;
    }

    public boolean antiFarmSpawners() {
        return antiFarmSpawners;
    }

    public boolean antiFarmPlacedBlocks() {
        return antiFarmPlacedBlocks;
    }

    public int placedBlocksPerChunk() {
        return placedBlocksPerChunk;
    }

    public boolean autoClaim() {
        return autoClaim;
    }

    public boolean autoClaimOnEnd() {
        return autoClaimOnEnd;
    }

    public boolean questAutoClaim() {
        return questAutoClaim;
    }

    public boolean allowTierDrop() {
        return allowTierDrop;
    }

    public boolean mailboxEnabled() {
        return mailboxEnabled;
    }

    public boolean notifyXp() {
        return notifyXp;
    }

    public long actionBarIntervalMillis() {
        return actionBarIntervalMillis;
    }

    public boolean bossBarEnabled() {
        return bossBarEnabled;
    }

    public long bossBarTicks() {
        return bossBarTicks;
    }

    public int barLength() {
        return barLength;
    }

    public String barFull() {
        return barFull;
    }

    public String barEmpty() {
        return barEmpty;
    }

    public boolean notifyTierTitle() {
        return notifyTierTitle;
    }

    public int notifyTierBroadcast() {
        return notifyTierBroadcast;
    }

    public String tierUpSound() {
        return tierUpSound;
    }

    public String questDoneSound() {
        return questDoneSound;
    }

    public boolean notifyQuestProgress() {
        return notifyQuestProgress;
    }

    public int questProgressSteps() {
        return questProgressSteps;
    }

    public boolean notifyQuestTitle() {
        return notifyQuestTitle;
    }

    public boolean announceTrackUnlock() {
        return announceTrackUnlock;
    }

    public boolean announceSeasonStart() {
        return announceSeasonStart;
    }

    public boolean announceQuestReset() {
        return announceQuestReset;
    }

    public boolean joinSummary() {
        return joinSummary;
    }

    public boolean challengeBarEnabled() {
        return challengeBarEnabled;
    }

    public String challengeBarFormat() {
        return challengeBarFormat;
    }

    public boolean streaksEnabled() {
        return streaksEnabled;
    }

    public int streakGraceDays() {
        return streakGraceDays;
    }

    /** Rewards configured exactly at a streak day, or the highest configured day at or below it. */
    public List<Reward> streakRewards(int day) {
        // With rewards at days 3, 7 and 14: day 7 returns day 7's list, day 10 falls back to day
        // 7's, day 30 gets day 14's, and day 2 gets an empty list.
        List<Reward> exact = streakRewards.get(day);
        if (exact != null) {
            return exact;
        }
        Map.Entry<Integer, List<Reward>> below = streakRewards.floorEntry(day);
        return below == null ? List.of() : below.getValue();
    }

    public List<Integer> streakDays() {
        // Returns a new list in ascending day order, so callers can change it without touching the
        // map.
        return new ArrayList<>(streakRewards.keySet());
    }

    public boolean teamEnabled() {
        return teamEnabled;
    }

    public double teamShare() {
        return teamShare;
    }

    public String teamTrack() {
        return teamTrack;
    }

    public boolean giftEnabled() {
        return giftEnabled;
    }

    public double giftMarkup() {
        return giftMarkup;
    }

    public boolean giftAnnounce() {
        return giftAnnounce;
    }

    public String syncMode() {
        return syncMode;
    }

    public boolean syncPrimary() {
        return syncPrimary;
    }

    public String syncServerId() {
        return syncServerId;
    }

    public long syncPollMillis() {
        return syncPollMillis;
    }

    public long syncKeepMillis() {
        return syncKeepMillis;
    }

    public boolean suiteEnabled() {
        return suiteEnabled;
    }

    public String permissionGrantCommand() {
        return permissionGrantCommand;
    }

    public String permissionGrantTimedCommand() {
        // Falls back to the plain grant command when no timed command is set, and is null only
        // when neither is configured.
        return permissionGrantTimedCommand == null ? permissionGrantCommand : permissionGrantTimedCommand;
    }

    public String permissionRevokeCommand() {
        return permissionRevokeCommand;
    }

    public String crateGiveCommand() {
        return crateGiveCommand;
    }

    /** 1.0 normally; ramps toward the configured maximum as a player falls behind the expected pace. */
    public double catchUpMultiplier(Player player) {
        // Each guard below returns the neutral 1.0, so XP is never scaled when catch-up is off or
        // any input is missing.
        if (!catchUpEnabled || player == null) {
            return 1.0D;
        }
        Season season = core.seasons().active();
        if (season == null) {
            return 1.0D;
        }
        // A ratio at or below zero yields 1.0 before any pace is computed.
        double elapsed = core.seasons().elapsedRatio();
        if (elapsed <= 0.0D) {
            return 1.0D;
        }
        PlayerPass pass = core.passes().of(player.getUniqueId());
        if (pass == null) {
            return 1.0D;
        }
        // Expected tier is the floor of maxTier times the elapsed ratio; for example, 100 tiers at
        // a ratio of 0.4 gives 40, and a player on tier 25 is 15 behind.
        int expected = (int) Math.floor(season.maxTier() * elapsed);
        int behind = expected - pass.tier();
        // Below the threshold there is no bonus, so the multiplier jumps at the threshold itself;
        // with a threshold of 10 and a ceiling of 2.0, being exactly 10 behind gives 1 + 1.0 ×
        // (10/30), about 1.33.
        if (behind < catchUpBehindTiers) {
            return 1.0D;
        }
        // The ramp grows linearly and caps at 1.0 once a player is three thresholds behind;
        // continuing the example, 15 behind with a threshold of 10 gives 15/30 = 0.5.
        double ramp = Math.min(1.0D, behind / (double) (catchUpBehindTiers * 3));
        double ceiling = season.catchUpEnabled() ? season.catchUpMax() : catchUpMax;
        // With a ceiling of 2.0 and a ramp of 0.5, the result is 1.0 + 1.0 × 0.5 = 1.5.
        return 1.0D + (ceiling - 1.0D) * ramp;
    }

    public boolean catchUpEnabled() {
        return catchUpEnabled;
    }

    public long flushIntervalMillis() {
        return flushIntervalMillis;
    }

    public long inputTimeoutMillis() {
        return inputTimeoutMillis;
    }

    public int leaderboardSize() {
        return leaderboardSize;
    }

    public int hologramSize() {
        return hologramSize;
    }

    public long leaderboardRefreshMillis() {
        return leaderboardRefreshMillis;
    }

    public int historyKeepDays() {
        return historyKeepDays;
    }

    public int mailboxKeepDays() {
        return mailboxKeepDays;
    }

    public int questKeepDays() {
        return questKeepDays;
    }

    public int guiRefreshTicks() {
        return guiRefreshTicks;
    }
}
