package net.lorletix.battlepass.challenge;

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
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.NumberUtil;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.quest.Objective;
import net.lorletix.battlepass.quest.ObjectiveType;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * {@link ChallengeService} runs the shared challenges: players contribute
 * progress towards a common goal, and a challenge ends when its time runs out
 * or the goal is reached. Contributors can earn Battle Pass XP, and on a win
 * the participant, top-place and everyone rewards are handed out. Each cycle
 * of a challenge is stored as its own database row.
 */
public final class ChallengeService {

    /**
     * These codes are written to and read from the state column, so changing their values breaks
     * rows that are already stored.
     */
    private static final int RUNNING = 0;
    private static final int WON = 1;
    private static final int LOST = 2;

    /**
     * {@link Challenge} is a challenge definition as stated in
     * {@code challenges.yml}.
     */
    public record Challenge(
        String id,
        String display,
        List<String> description,
        Material icon,
        ObjectiveType type,
        Objective objective,
        long goal,
        long durationMillis,
        String period,
        List<DayOfWeek> days,
        LocalTime at,
        boolean autoStart,
        long minContribution,
        List<Reward> participantRewards,
        Map<Integer, List<Reward>> topRewards,
        List<Reward> everyoneRewards,
        long xpPerContribution
    ) {
    }

    /**
     * {@link Live} holds a running challenge's progress, kept in memory and
     * written to the database on flush.
     */
    public static final class Live {

        /**
         * Identifies the database row together with cycle, and is also the key under which the
         * instance sits in the service's live map.
         */
        final String id;
        final String cycle;
        /**
         * Capped at goal in memory, while pending keeps the uncapped sum since the last flush. For
         * example, with goal 100, progress 95 and a contribution of 10, progress becomes 100 and
         * pending grows by 10.
         */
        volatile long progress;
        volatile long pending;
        final long goal;
        final long startedAt;
        final long endsAt;
        volatile int state;
        final Map<UUID, Long> contributions = new ConcurrentHashMap<>();

        Live(final String id, final String cycle, final long progress, final long goal, final long startedAt,
            final long endsAt, final int state) {
            this.id = id;
            this.cycle = cycle;
            this.progress = progress;
            this.goal = goal;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.state = state;
        }

        /**
         * {@code id} returns the live challenge's id.
         *
         * @return the id
         */
        public String id() {
            return this.id;
        }

        /**
         * {@code progress} returns the current progress.
         *
         * @return the progress
         */
        public long progress() {
            return this.progress;
        }

        /**
         * {@code goal} returns the shared goal.
         *
         * @return the goal
         */
        public long goal() {
            return this.goal;
        }

        /**
         * {@code endsAt} returns the end timestamp in ms, {@code 0} if there
         * is no time limit.
         *
         * @return the timestamp
         */
        public long endsAt() {
            return this.endsAt;
        }

        /**
         * {@code ratio} returns the progress ratio.
         *
         * @return the ratio
         */
        public double ratio() {
            return NumberUtil.ratio(this.progress, this.goal);
        }

        /**
         * {@code running} reports whether the challenge is still in progress.
         *
         * @return {@code true} if ongoing
         */
        public boolean running() {
            // An endsAt of 0 or less means there is no time limit. A state that has passed endsAt
            // counts as not running even before tick marks it lost.
            return this.state == RUNNING && (this.endsAt <= 0L || this.endsAt > System.currentTimeMillis());
        }

        /**
         * {@code contribution} resolves how much a player contributed.
         *
         * @param player the player
         * @return the contribution
         */
        public long contribution(final UUID player) {
            final Long value = this.contributions.get(player);
            return value == null ? 0L : value;
        }

        /**
         * Buffers the increment of each player, written together with the
         * progress on flush.
         */
        final Map<UUID, Long> pendingContributions = new ConcurrentHashMap<>();
    }

    private final BattlePassCore core;
    private final Map<String, Challenge> challenges = new LinkedHashMap<>();
    private final Map<String, Live> live = new ConcurrentHashMap<>();
    private boolean enabled = true;

    public ChallengeService(final BattlePassCore core) {
        this.core = core;
    }

    /**
     * {@code load} reads the challenges defined in {@code challenges.yml}.
     */
    public void load() {
        // Only the definitions are cleared here. If the file or its challenges section is missing,
        // the method returns before reloadLive, so the live challenges and the previous enabled
        // flag stay as they were.
        this.challenges.clear();

        final ConfigFile file = this.core.configs().get("challenges.yml");
        if (file == null) {
            return;
        }

        this.enabled = file.getBool("enabled", true);
        final ConfigurationSection root = file.section("challenges");
        if (root == null) {
            return;
        }

        for (final String id : root.getKeys(false)) {
            final ConfigurationSection section = root.getConfigurationSection(id);
            if (section == null || !section.getBoolean("enabled", true)) {
                continue;
            }
            final Challenge challenge = this.parse(id, section, "challenges.yml -> " + id);
            if (challenge != null) {
                this.challenges.put(id, challenge);
            }
        }

        this.reloadLive();
    }

    private Challenge parse(final String id, final ConfigurationSection section, final String describe) {
        final Objective objective = Objective.parse(this.core, section.getConfigurationSection("objective"), 0, describe);
        if (objective == null) {
            this.core.logger().warning("[challenge] " + describe + " has no valid objective.");
            return null;
        }

        // An unparsable duration falls back below to 7,200,000 ms, which matches the "2h" default.
        final Duration duration = TimeUtil.parse(section.getString("duration", "2h"));

        final List<DayOfWeek> days = new ArrayList<>();
        for (final String raw : section.getStringList("days")) {
            // Day names that cannot be read are dropped. An empty list means the challenge is due
            // on every day.
            final DayOfWeek day = TimeUtil.dayOfWeek(raw, null);
            if (day != null) {
                days.add(day);
            }
        }

        final Map<Integer, List<Reward>> topRewards = new LinkedHashMap<>();
        final ConfigurationSection rewards = section.getConfigurationSection("rewards");
        if (rewards != null) {
            final ConfigurationSection top = rewards.getConfigurationSection("top");
            if (top != null) {
                for (final String place : top.getKeys(false)) {
                    try {
                        // Keys are ranking places such as "1" or " 3 ". Keys that are not integers
                        // are logged and skipped, and the other places are still read.
                        topRewards.put(Integer.parseInt(place.trim()),
                            Reward.parseList(this.core, top.getList(place), describe + " top " + place));
                    } catch (final NumberFormatException exception) {
                        this.core.logger().warning("[challenge] " + describe + ": '" + place + "' is not a place in the ranking.");
                    }
                }
            }
        }

        final Material icon = Material.matchMaterial(section.getString("icon", "BEACON").toUpperCase(Locale.ROOT));
        // The goal is raised to at least 1, so a goal of 0 or below cannot make every challenge
        // count as won at once. The min-contribution is 1 when a rewards section exists and 0 when
        // it does not.
        return new Challenge(id, section.getString("display", id), section.getStringList("description"),
            icon == null ? Material.BEACON : icon, objective.type(), objective,
            Math.max(1L, section.getLong("goal", 1000L)), duration == null ? 7_200_000L : duration.toMillis(),
            section.getString("period", "WEEKLY").toUpperCase(Locale.ROOT),
            days, TimeUtil.time(section.getString("at"), null), section.getBoolean("auto-start", true),
            Math.max(0L, rewards == null ? 0L : rewards.getLong("min-contribution", 1L)),
            rewards == null ? List.of() : Reward.parseList(this.core, rewards.getList("participant"), describe + " participant"),
            topRewards,
            rewards == null ? List.of() : Reward.parseList(this.core, rewards.getList("everyone"), describe + " everyone"),
            Math.max(0L, section.getLong("xp-per-contribution", 0L)));
    }

    private void reloadLive() {
        // Writes the pending progress before the map is cleared, so in-memory increments survive a
        // reload.
        this.flush();
        this.live.clear();
        this.core.database().query("SELECT challenge, cycle, progress, goal, started_at, ends_at, state FROM "
                + this.core.database().tChallenges + " WHERE state = " + RUNNING,
            rows -> {
                final Live state = new Live(rows.getString(1), rows.getString(2), rows.getLong(3),
                    rows.getLong(4), rows.getLong(5), rows.getLong(6), rows.getInt(7));
                // Only RUNNING rows are loaded. If several running cycles exist for one challenge,
                // the last row read replaces the earlier ones.
                this.live.put(state.id, state);
                return null;
            });

        for (final Live state : this.live.values()) {
            this.core.database().query("SELECT uuid, amount FROM " + this.core.database().tContrib
                    + " WHERE challenge = ? AND cycle = ?",
                rows -> {
                    try {
                        // Rows whose uuid cannot be parsed are skipped rather than aborting the
                        // whole load.
                        state.contributions.put(UUID.fromString(rows.getString(1)), rows.getLong(2));
                    } catch (final IllegalArgumentException ignored) {
                    }
                    return null;
                }, state.id, state.cycle);
        }
    }

    /**
     * {@code tick} advances the challenges: auto-starts the scheduled ones and
     * terminates the ended ones.
     */
    public void tick() {
        if (!this.enabled) {
            return;
        }

        /*
         * Only the primary server of the network opens and closes challenges;
         * the others just read the stored progress.
         */
        if (!this.core.sync().primary()) {
            this.refresh();
            return;
        }

        final long now = System.currentTimeMillis();

        // Challenges whose time ran out end as lost.
        for (final Live state : new ArrayList<>(this.live.values())) {
            if (state.state == RUNNING && state.endsAt > 0L && state.endsAt <= now) {
                this.finish(state, false);
            }
        }

        final LocalDateTime moment = LocalDateTime.now(this.core.settings().zone());

        for (final Challenge challenge : this.challenges.values()) {
            // A challenge that is already live is never started a second time, even when it is due
            // again.
            if (!challenge.autoStart() || this.live.containsKey(challenge.id())
                || !this.due(challenge, moment)) {
                continue;
            }
            this.start(challenge.id());
        }
    }

    private boolean due(final Challenge challenge, final LocalDateTime now) {
        if (!challenge.days().isEmpty() && !challenge.days().contains(now.getDayOfWeek())) {
            return false;
        }

        final LocalTime at = challenge.at();
        if (at == null) {
            return false;
        }
        // Matches the hour and minute exactly, so tick has to run at least once a minute or the
        // slot is missed. Because several ticks can fall within the same minute, the cycle check
        // below is what stops a second start.
        if (now.toLocalTime().getHour() != at.getHour() || now.toLocalTime().getMinute() != at.getMinute()) {
            return false;
        }

        final String cycle = TimeUtil.cycleKey(challenge.period(), this.core.settings().zone(),
            this.core.settings().resetTime(), this.core.settings().weekStart());
        // A cycle that already has a row, whatever its state, is not auto-started again.
        return this.core.database().count("SELECT COUNT(*) FROM " + this.core.database().tChallenges
            + " WHERE challenge = ? AND cycle = ?", challenge.id(), cycle) == 0L;
    }

    /**
     * {@code start} starts a challenge cycle now.
     *
     * @param id challenge's id
     * @return {@code true} if started
     */
    public boolean start(final String id) {
        final Challenge challenge = this.challenges.get(id);
        if (challenge == null || this.live.containsKey(id)) {
            return false;
        }

        final String cycle = TimeUtil.cycleKey(challenge.period(), this.core.settings().zone(),
            this.core.settings().resetTime(), this.core.settings().weekStart());
        final long now = System.currentTimeMillis();
        // A duration of 0 or less means no time limit: the challenge never ends by the clock.
        final long ends = challenge.durationMillis() <= 0L ? 0L : now + challenge.durationMillis();

        // Reuses the cycle's existing row when there is one and resets its progress to 0. The
        // INSERT only runs when no row matched.
        final int updated = this.core.database().update("UPDATE " + this.core.database().tChallenges
                + " SET progress = ?, goal = ?, started_at = ?, ends_at = ?, state = ? WHERE challenge = ? AND cycle = ?",
            0L, challenge.goal(), now, ends, RUNNING, id, cycle);
        if (updated <= 0) {
            this.core.database().update("INSERT INTO " + this.core.database().tChallenges
                    + " (challenge, cycle, progress, goal, started_at, ends_at, state) VALUES (?,?,?,?,?,?,?)",
                id, cycle, 0L, challenge.goal(), now, ends, RUNNING);
        }

        final Live state = new Live(id, cycle, 0L, challenge.goal(), now, ends, RUNNING);
        this.live.put(id, state);

        // Tells the other servers of the network about the new challenge.
        this.core.sync().publish("challenge", id);

        this.core.messages().broadcast("challenge.started", "challenge",
            this.core.messages().plain(this.core.messages().parse(challenge.display())),
            "goal", NumberUtil.format(challenge.goal(), Locale.getDefault()),
            "duration", TimeUtil.compact(Duration.ofMillis(challenge.durationMillis())));
        this.core.notifications().challengeBar(state, challenge);
        return true;
    }

    /**
     * {@code contribute} feeds the running challenges with a contribution.
     *
     * @param player contributor
     * @param type the objective
     * @param amount contributed quantity
     * @param matcher additional filter, it can be {@code null}
     */
    public void contribute(final Player player, final ObjectiveType type, final long amount,
        final Predicate<Objective> matcher) {
        if (!this.enabled || player == null || amount <= 0L || this.live.isEmpty()) {
            return;
        }

        for (final Live state : this.live.values()) {
            if (!state.running()) {
                continue;
            }
            final Challenge challenge = this.challenges.get(state.id);
            if (challenge == null || challenge.type() != type) {
                continue;
            }
            if (matcher != null && !matcher.test(challenge.objective())) {
                continue;
            }

            final long before = state.progress;
            // Progress is capped at the goal, but contributions and pending grow by the full
            // amount.
            state.progress = Math.min(state.goal, before + amount);
            state.pending += amount;
            state.contributions.merge(player.getUniqueId(), amount, Long::sum);
            state.pendingContributions.merge(player.getUniqueId(), amount, Long::sum);

            if (challenge.xpPerContribution() > 0L) {
                // XP scales with the amount. For example, 5 XP per contribution and an amount of 3
                // awards 15 XP.
                this.core.passes().award(player, challenge.xpPerContribution() * amount, "challenge:" + challenge.id());
            }

            // Contributing to a challenge also progresses CHALLENGE_HELP quests.
            this.core.quests().progress(player, ObjectiveType.CHALLENGE_HELP, amount,
                objective -> objective.matchesName(this.core, player, player.getLocation(), challenge.id()));

            // Milestones use the capped progress. A single large contribution can pass several
            // thresholds and announce each of them.
            this.announceMilestones(challenge, before, state.progress);

            // When the goal is reached, finish removes the entry from live during this iteration.
            // ConcurrentHashMap iterators tolerate that removal.
            if (state.progress >= state.goal) {
                this.finish(state, true);
            }
        }
    }

    private void announceMilestones(final Challenge challenge, final long before, final long now) {
        final long goal = challenge.goal();
        for (final int percent : new int[]{25, 50, 75}) {
            // Integer division is used here. With goal 1000 the thresholds are 250, 500 and 750,
            // and with goal 3 they are 0, 1 and 2.
            final long at = goal * percent / 100L;
            if (before < at && now >= at) {
                this.core.messages().broadcast("challenge.milestone", "challenge",
                    this.core.messages().plain(this.core.messages().parse(challenge.display())),
                    "percent", String.valueOf(percent));
            }
        }
    }

    /** Ends a challenge and hands out the prizes. */
    private void finish(final Live state, final boolean won) {
        final Challenge challenge = this.challenges.get(state.id);
        // The state is set and the entry is removed from live before any database work. After that
        // running() is false, and contribute, tick and flush no longer act on this instance.
        state.state = won ? WON : LOST;
        this.live.remove(state.id);

        // Writes the pending progress together with the final state.
        final long delta = state.pending;
        state.pending = 0L;
        // The database caps the stored progress at the goal with LEAST, because pending may exceed
        // what remains.
        this.core.database().update("UPDATE " + this.core.database().tChallenges
            + " SET progress = LEAST(goal, progress + ?), state = ?"
            + " WHERE challenge = ? AND cycle = ?", delta, state.state, state.id, state.cycle);

        this.flushContributions(state);

        this.core.notifications().challengeEnded(state);

        // A definition removed by a reload still gets its row closed and its notification, but no
        // messages or rewards are sent.
        if (challenge == null) {
            return;
        }

        if (!won) {
            this.core.messages().broadcast("challenge.failed", "challenge",
                this.core.messages().plain(this.core.messages().parse(challenge.display())),
                "progress", NumberUtil.format(state.progress, Locale.getDefault()),
                "goal", NumberUtil.format(state.goal, Locale.getDefault()));
            return;
        }

        this.core.messages().broadcast("challenge.won", "challenge",
            this.core.messages().plain(this.core.messages().parse(challenge.display())));

        final List<Map.Entry<UUID, Long>> ranking = new ArrayList<>(state.contributions.entrySet());
        // Sorted by amount, highest first. Equal amounts keep whatever order the map iterates them
        // in.
        ranking.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));

        for (int index = 0; index < ranking.size(); index++) {
            final UUID uuid = ranking.get(index).getKey();
            final long amount = ranking.get(index).getValue();

            // Participant rewards depend only on the amount contributed. Top rewards are granted
            // separately, so one player can receive both.
            if (amount >= challenge.minContribution() && !challenge.participantRewards().isEmpty()) {
                this.core.rewards().grantOffline(uuid, challenge.participantRewards(), "challenge:" + challenge.id());
            }

            final List<Reward> topReward = this.rewardsForPlace(challenge, index + 1);
            if (!topReward.isEmpty()) {
                this.core.rewards().grantOffline(uuid, topReward, "challenge-top:" + challenge.id());
            }
        }

        if (!challenge.everyoneRewards().isEmpty()) {
            // Only players online at the moment of the win receive the everyone rewards.
            for (final Player online : Bukkit.getOnlinePlayers()) {
                this.core.rewards().grant(online, challenge.everyoneRewards(), "challenge:" + challenge.id());
            }
        }
    }

    /**
     * Picks the smallest bracket key that is at least the given place. With keys 1, 3 and 10,
     * place 2 gets the rewards for 3 and place 11 gets an empty list.
     */
    private List<Reward> rewardsForPlace(final Challenge challenge, final int place) {
        List<Reward> best = List.of();
        int bestBracket = Integer.MAX_VALUE;
        for (final Map.Entry<Integer, List<Reward>> entry : challenge.topRewards().entrySet()) {
            if (place <= entry.getKey() && entry.getKey() < bestBracket) {
                bestBracket = entry.getKey();
                best = entry.getValue();
            }
        }
        return best;
    }

    /**
     * {@code flushContributions} writes the pending contributions to the
     * database, one UPDATE per player with the summed increment, falling back
     * to an INSERT when the player has no row yet.
     *
     * @param state live challenge
     */
    private void flushContributions(final Live state) {
        if (state.pendingContributions.isEmpty()) {
            return;
        }
        for (final Map.Entry<UUID, Long> entry : state.pendingContributions.entrySet()) {
            final long delta = entry.getValue();
            // Entries of zero or less are skipped.
            if (delta <= 0L) {
                continue;
            }

            final String uuid = entry.getKey().toString();
            final int updated = this.core.database().update("UPDATE " + this.core.database().tContrib
                    + " SET amount = amount + ? WHERE challenge = ? AND cycle = ? AND uuid = ?",
                delta, state.id, state.cycle, uuid);

            if (updated <= 0) {
                // New rows start with paid set to 0.
                this.core.database().update("INSERT INTO " + this.core.database().tContrib
                    + " (challenge, cycle, uuid, amount, paid) VALUES (?,?,?,?,?)",
                    state.id, state.cycle, uuid, delta, 0);
            }
        }
        state.pendingContributions.clear();
    }

    /**
     * {@code flush} writes to the database the progress accumulated since the
     * last flush.
     */
    public void flush() {
        for (final Live state : this.live.values()) {
            final long delta = state.pending;
            // Pending is reset before the write, and increments that arrive meanwhile carry over
            // to the next flush.
            state.pending = 0L;
            if (delta > 0L) {
                this.core.database().update("UPDATE " + this.core.database().tChallenges
                        + " SET progress = LEAST(goal, progress + ?) WHERE challenge = ? AND cycle = ?",
                    delta, state.id, state.cycle);
            }

            this.flushContributions(state);

            /*
             * Realigns the progress from the database, because another server
             * of the network may have contributed.
             */
            final Long total = this.core.database().first("SELECT progress FROM " + this.core.database().tChallenges
                + " WHERE challenge = ? AND cycle = ?", rows -> rows.getLong(1), state.id, state.cycle);
            if (total != null) {
                state.progress = total;
                if (total >= state.goal && state.state == RUNNING) {
                    this.finish(state, true);
                }
            }
        }
    }

    /** Updates the local progress with the one stored in the database. */
    public void refresh() {
        for (final Live state : this.live.values()) {
            final Long total = this.core.database().first("SELECT progress FROM " + this.core.database().tChallenges
                + " WHERE challenge = ? AND cycle = ?", rows -> rows.getLong(1), state.id, state.cycle);
            // Progress is only ever raised here, never lowered, so local contributions that are
            // not yet flushed are not lost.
            if (total != null && total > state.progress) {
                state.progress = total;
            }
        }
    }

    public boolean enabled() {
        return this.enabled;
    }

    public Map<String, Challenge> all() {
        // This returns the live map itself, not a copy.
        return this.challenges;
    }

    public Challenge definition(final String id) {
        return this.challenges.get(id);
    }

    /** @return the running challenges */
    public List<Live> running() {
        // Expired entries that tick has not finished yet are left out.
        final List<Live> result = new ArrayList<>();
        for (final Live state : this.live.values()) {
            if (state.running()) {
                result.add(state);
            }
        }
        return result;
    }

    /**
     * @param id challenge's id
     * @return the live challenge
     */
    public Live liveOf(final String id) {
        return this.live.get(id);
    }

    /**
     * {@code stop} ends a live challenge now, as won if its goal is reached.
     *
     * @param id challenge's id
     * @return {@code true} if handled
     */
    public boolean stop(final String id) {
        final Live state = this.live.get(id);
        if (state == null) {
            return false;
        }
        // The challenge is won only if the goal is already reached. Otherwise it ends as lost.
        this.finish(state, state.progress >= state.goal);
        return true;
    }

    /**
     * {@code ranking} returns the top contributors of a live challenge.
     *
     * @param id challenge's id
     * @param limit maximum number of entries
     * @return the ranking ordered in descending order
     */
    public List<Map.Entry<UUID, Long>> ranking(final String id, final int limit) {
        final Live state = this.live.get(id);
        if (state == null) {
            return List.of();
        }
        final List<Map.Entry<UUID, Long>> ranking = new ArrayList<>(state.contributions.entrySet());
        ranking.sort((left, right) -> Long.compare(right.getValue(), left.getValue()));
        // A limit larger than the number of contributors returns all of them. The result is a view
        // of a fresh list.
        return ranking.subList(0, Math.min(limit, ranking.size()));
    }
}
