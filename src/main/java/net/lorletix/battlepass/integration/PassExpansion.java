package net.lorletix.battlepass.integration;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.challenge.ChallengeService;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.leaderboard.LeaderboardService;
import net.lorletix.battlepass.progress.PlayerPass;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.Quest;
import net.lorletix.battlepass.quest.QuestProgress;
import net.lorletix.battlepass.season.Season;
import net.lorletix.battlepass.team.TeamService;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for BattlePass: every piece of data in the pass is
 * exposed to scoreboards, tab lists, holograms, menus and action messages.
 *
 * <h2>General</h2>
 * <ul>
 *   <li>{@code shadowbattlepass_season} — name of the active season;</li>
 *   <li>{@code shadowbattlepass_season_id} — id of the active season;</li>
 *   <li>{@code shadowbattlepass_season_max_tier} — number of tiers of the active season;</li>
 *   <li>{@code shadowbattlepass_season_left} — time left, compact;</li>
 *   <li>{@code shadowbattlepass_season_left_seconds} — time left, raw seconds;</li>
 *   <li>{@code shadowbattlepass_season_active} — {@code yes}/{@code no};</li>
 *   <li>{@code shadowbattlepass_participants} — players with a progress;</li>
 *   <li>{@code shadowbattlepass_challenge_running} — {@code yes}/{@code no};</li>
 *   <li>{@code shadowbattlepass_challenge_progress} — raw progress of the challenge;</li>
 *   <li>{@code shadowbattlepass_challenge_percent} — percentage of the challenge;</li>
 *   <li>{@code shadowbattlepass_top_<N>_<name|value|xp|tier|uuid>} — leaderboard;</li>
 *   <li>{@code shadowbattlepass_top_<board>_<N>_<field>} — other boards.</li>
 * </ul>
 *
 * <h2>Player</h2>
 * <ul>
 *   <li>{@code shadowbattlepass_tier} — tier reached;</li>
 *   <li>{@code shadowbattlepass_tier_roman} — tier in Roman numerals;</li>
 *   <li>{@code shadowbattlepass_max_tier} — maximum tier of the active season;</li>
 *   <li>{@code shadowbattlepass_prestige} — prestige;</li>
 *   <li>{@code shadowbattlepass_xp} — formatted XP;</li>
 *   <li>{@code shadowbattlepass_xp_raw} — XP as a raw number;</li>
 *   <li>{@code shadowbattlepass_xp_into_tier} — XP accumulated towards the next level;</li>
 *   <li>{@code shadowbattlepass_xp_needed} — XP needed for the next level;</li>
 *   <li>{@code shadowbattlepass_progress} — progress towards the next tier, percentage;</li>
 *   <li>{@code shadowbattlepass_progress_bar} — progress towards the next tier, bar;</li>
 *   <li>{@code shadowbattlepass_season_progress} — progress towards the final tier, percentage;</li>
 *   <li>{@code shadowbattlepass_season_progress_bar} — progress towards the final tier, bar;</li>
 *   <li>{@code shadowbattlepass_premium} — {@code yes}/{@code no};</li>
 *   <li>{@code shadowbattlepass_tracks} — owned tracks, comma separated;</li>
 *   <li>{@code shadowbattlepass_pending} — rewards to claim;</li>
 *   <li>{@code shadowbattlepass_claimed} — claimed rewards;</li>
 *   <li>{@code shadowbattlepass_coins} — coin balance;</li>
 *   <li>{@code shadowbattlepass_coins_earned} — coins earned;</li>
 *   <li>{@code shadowbattlepass_streak} — current streak (login);</li>
 *   <li>{@code shadowbattlepass_streak_best} — record streak (login);</li>
 *   <li>{@code shadowbattlepass_booster} — XP booster description;</li>
 *   <li>{@code shadowbattlepass_booster_value} — XP multiplier of the player;</li>
 *   <li>{@code shadowbattlepass_rank} — exact place in the ranking;</li>
 *   <li>{@code shadowbattlepass_quests_done} / {@code _claimable} / {@code _total};</li>
 *   <li>{@code shadowbattlepass_mailbox} — pending items in the mailbox;</li>
 *   <li>{@code shadowbattlepass_team_tier} — tier of the player's team;</li>
 *   <li>{@code shadowbattlepass_stat_<id>} — statistics;</li>
 *   <li>{@code shadowbattlepass_quest_<N>_name|id|percent|bar|progress|xp|done} — Nth active quest.</li>
 * </ul>
 */
public final class PassExpansion extends PlaceholderExpansion {

    /**
     * Prefix of every placeholder, so renaming it breaks each %shadowbattlepass_...% already
     * written in scoreboards, menus and other configs.
     */
    public static final String IDENTIFIER = "shadowbattlepass";

    private final BattlePassCore core;

    public PassExpansion(BattlePassCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getAuthor() {
        return "Pass Team";
    }

    @Override
    public String getVersion() {
        return core.version();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    /**
     * Returning null tells PlaceholderAPI the key is unknown, so the raw placeholder stays
     * visible. Known keys with no data return "", "0", "1" or "-" instead.
     */
    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (params == null) {
            return null;
        }
        // Keys are matched lowercased, so _Tier and _tier resolve alike. Board ids, stat ids and
        // quest fields also arrive lowercased.
        String key = params.toLowerCase(Locale.ROOT);
        // Server-wide and leaderboard values use the JVM default locale. Only player placeholders
        // switch to the player's locale below.
        Locale locale = Locale.getDefault();
        Season season = core.seasons().active();

        // SERVER-WIDE placeholders: available even without a player
        switch (key) {
            case "season":
                return season == null ? "-"
                        : core.messages().plain(core.messages().parse(season.display()));
            case "season_id":
                return core.seasons().activeId();
            case "season_max_tier":
                return season == null ? "0" : String.valueOf(season.maxTier());
            case "season_left": {
                long left = core.seasons().millisLeft();
                return left < 0 ? "-" : TimeUtil.compact(Duration.ofMillis(left));
            }
            case "season_left_seconds": {
                long left = core.seasons().millisLeft();
                return left < 0 ? "-" : String.valueOf(left / 1000L);
            }
            case "season_active":
                return core.seasons().hasActive() ? yes() : no();
            case "participants":
                return String.valueOf(core.leaderboard().participants());
            case "challenge_running":
                return core.challenges().running().isEmpty() ? no() : yes();
            case "challenge_progress": {
                // Only the first running challenge is reported, even when several are running.
                List<ChallengeService.Live> running = core.challenges().running();
                return running.isEmpty() ? "0" : String.valueOf(running.get(0).progress());
            }
            case "challenge_percent": {
                List<ChallengeService.Live> running = core.challenges().running();
                // Truncated, not rounded: a ratio of 0.996 shows 99.
                return running.isEmpty() ? "0"
                        : String.valueOf((int) (running.get(0).ratio() * 100.0));
            }
            default:
                break;
        }

        // Checked before the null-player test, so leaderboard keys also resolve in contexts with
        // no player, such as holograms.
        if (key.startsWith("top_")) {
            return topPlaceholder(key, locale);
        }
        if (offline == null) {
            return "";
        }
        // Some values below need an online Player. For an offline player they fall back to "0",
        // "1" or "".
        Player player = offline.isOnline() ? offline.getPlayer() : null;
        // A player with no pass record gets "" for every player key, including stat_ and quest_.
        PlayerPass pass = core.passes().of(offline.getUniqueId());
        if (pass == null) {
            return "";
        }
        if (player != null) {
            locale = core.messages().locale(player);
        }

        switch (key) {
            case "tier":
                return String.valueOf(pass.tier());
            case "tier_roman":
                return NumberUtil.roman(pass.tier());
            case "max_tier":
                return season == null ? "0" : String.valueOf(season.maxTier());
            case "prestige":
                return String.valueOf(pass.prestige());
            case "xp":
                return NumberUtil.format(pass.xp(), locale);
            case "xp_raw":
                return String.valueOf(pass.xp());
            case "xp_into_tier":
                return NumberUtil.format(core.passes().xpIntoTier(pass), locale);
            case "xp_needed":
                return NumberUtil.format(core.passes().xpForNextTier(pass), locale);
            case "progress":
                return String.valueOf((int) (core.passes().tierProgress(pass) * 100.0));
            case "progress_bar":
                return NumberUtil.bar(core.passes().tierProgress(pass),
                        core.settings().barLength(), core.settings().barFull(),
                        core.settings().barEmpty());
            case "season_progress":
                return String.valueOf((int) (core.passes().seasonProgress(pass) * 100.0));
            case "season_progress_bar":
                return NumberUtil.bar(core.passes().seasonProgress(pass),
                        core.settings().barLength(), core.settings().barFull(),
                        core.settings().barEmpty());
            case "premium":
                // player is null for offline players and is passed through unchanged, together
                // with the stored pass.
                return core.passes().hasPremium(player, pass) ? yes() : no();
            case "tracks":
                return String.join(", ", pass.tracks());
            case "pending":
                return player == null ? "0" : String.valueOf(core.passes().pendingCount(player));
            case "claimed":
                return String.valueOf(pass.claimedCount());
            case "coins":
                return NumberUtil.format(core.wallet().balance(offline.getUniqueId()), locale);
            case "coins_earned":
                return NumberUtil.format(core.wallet().earned(offline.getUniqueId()), locale);
            case "streak":
                return String.valueOf(core.streaks().current(offline.getUniqueId(), "login"));
            case "streak_best":
                return String.valueOf(core.streaks().best(offline.getUniqueId(), "login"));
            case "booster":
                return player == null ? "" : core.boosters().describe(player);
            case "booster_value":
                // "1" is the neutral multiplier shown for offline players.
                return player == null ? "1"
                        : String.valueOf(core.boosters().multiplierFor(player));
            case "rank":
                return String.valueOf(core.leaderboard().exactPlace(offline.getUniqueId()));
            case "quests_done":
                return player == null ? "0" : String.valueOf(core.quests().completedCount(player));
            case "quests_claimable":
                return player == null ? "0"
                        : String.valueOf(core.quests().claimableCount(player));
            case "quests_total":
                return player == null ? "0" : String.valueOf(core.quests().active(player).size());
            case "mailbox":
                return String.valueOf(core.mailbox().pendingCount(offline.getUniqueId()));
            case "team_tier": {
                TeamService.TeamPass team = player == null ? null : core.team().passOf(player);
                return team == null ? "0" : String.valueOf(team.tier());
            }
            default:
                break;
        }

        if (key.startsWith("stat_")) {
            // Drops the 5-character "stat_" prefix, so stat_blocks_broken reads the stat
            // "blocks_broken".
            return NumberUtil.format(core.stats().get(offline.getUniqueId(), key.substring(5)),
                    locale);
        }
        // Quest keys need an online player. For an offline player they fall through to null.
        if (key.startsWith("quest_") && player != null) {
            return questPlaceholder(player, key, locale);
        }
        return null;
    }

    /** {@code top_<N>_<field>} and {@code top_<board>_<N>_<field>}. */
    private String topPlaceholder(String key, Locale locale) {
        // Splits on every underscore, so a board id that contains "_" gives too many parts and
        // returns null. Examples: "top_3_name" reads board xp, place 3, field name;
        // "top_kills_1_value" reads board kills, place 1.
        String[] parts = key.split("_");
        String board = "xp";
        int place;
        String field;
        try {
            if (parts.length == 4) {
                board = parts[1];
                place = Integer.parseInt(parts[2]);
                field = parts[3];
            } else if (parts.length == 3) {
                place = Integer.parseInt(parts[1]);
                field = parts[2];
            } else {
                return null;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        // Refreshes the cached boards when they are stale, before reading a row.
        core.leaderboard().refreshIfStale();
        LeaderboardService.Row row = core.leaderboard().at(board, place);
        if (row == null) {
            // An empty place shows the default-locale "common.none" text. If that message is null,
            // the placeholder stays unresolved.
            return core.messages().rawOrNull(core.messages().defaultLocale(), "common.none");
        }
        return switch (field) {
            case "name" -> row.name();
            // "xp" and "value" are aliases. On a board other than xp, both show that board's
            // value.
            case "xp", "value" -> NumberUtil.format(row.value(), locale);
            case "tier" -> String.valueOf(row.tier());
            case "uuid" -> row.player().toString();
            default -> null;
        };
    }

    /** {@code quest_<N>_<field>} for the N-th active quest. */
    private String questPlaceholder(Player player, String key, Locale locale) {
        // "quest_2_name" reads index 1, field "name". Parts after the third are ignored, so
        // "quest_2_name_x" also reads "name".
        String[] parts = key.split("_");
        if (parts.length < 3) {
            return null;
        }
        int index;
        try {
            // Places are 1-based in the placeholder and 0-based in the list.
            index = Integer.parseInt(parts[1]) - 1;
        } catch (NumberFormatException ex) {
            return null;
        }
        List<Quest> quests = core.quests().active(player);
        if (index < 0 || index >= quests.size()) {
            // An index outside the active list gives "" rather than null, so an empty quest slot
            // shows blank instead of the raw key.
            return "";
        }
        Quest quest = quests.get(index);
        QuestProgress progress = core.quests().progressOf(player, quest);
        return switch (parts[2]) {
            case "name" -> core.messages().plain(core.messages().parse(quest.display()));
            case "id" -> quest.id();
            case "xp" -> NumberUtil.format(quest.xp(), locale);
            case "percent" -> progress == null ? "0"
                    : String.valueOf((int) (progress.ratio(quest) * 100.0));
            case "bar" -> NumberUtil.bar(progress == null ? 0.0 : progress.ratio(quest),
                    core.settings().barLength(), core.settings().barFull(),
                    core.settings().barEmpty());
            case "progress" -> {
                // Shows only the first objective. Its counter is capped at the goal, so a counter
                // of 12 against a goal of 10 shows "10/10".
                if (progress == null || quest.objectives().isEmpty()) {
                    yield "0/0";
                }
                Objective first = quest.objectives().get(0);
                yield NumberUtil.format(Math.min(progress.counter(0), first.goal()), locale) + "/"
                        + NumberUtil.format(first.goal(), locale);
            }
            case "done" -> progress != null && progress.completed() ? yes() : no();
            default -> null;
        };
    }

    /**
     * The words come from the default locale, not the player's. The literals are used only when
     * the message is null.
     */
    private String yes() {
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(), "common.yes-word");
        return raw == null ? "yes" : raw;
    }

    private String no() {
        String raw = core.messages().rawOrNull(core.messages().defaultLocale(), "common.no-word");
        return raw == null ? "no" : raw;
    }
}
