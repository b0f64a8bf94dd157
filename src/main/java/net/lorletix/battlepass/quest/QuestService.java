package net.lorletix.battlepass.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.api.event.QuestCompleteEvent;
import net.lorletix.battlepass.condition.Conditions;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The quest engine.
 *
 * <p>Each player's state is loaded once and stays cached. Each player keeps
 * a map {@code objective type -> objectives that need it}: an action only
 * walks what concerns it (see {@link Holder}).</p>
 */
public final class QuestService {

    private final BattlePassCore core;

    /** Which objective of which quest follows an objective type. */
    private record Hook(String questId, int objectiveIndex) {
    }

    /** The quest state of ONE player. */
    private static final class Holder {
        /** pool -> current cycle key. */
        final Map<String, String> cycles = new ConcurrentHashMap<>();
        /** pool -> ids of the quests drawn this cycle. */
        final Map<String, List<String>> assigned = new ConcurrentHashMap<>();
        /** pool -> the pool's rerolls used this cycle (extra credits are spent apart). */
        final Map<String, Integer> rerollsUsed = new ConcurrentHashMap<>();
        /** quest@cycle -> progress. */
        final Map<String, QuestProgress> progress = new ConcurrentHashMap<>();
        /** Index type -> active objectives. Rebuilt when something comes in or goes out. */
        final EnumMap<ObjectiveType, List<Hook>> index = new EnumMap<>(ObjectiveType.class);
    }

    private final Map<String, QuestPool> pools = new LinkedHashMap<>();
    private final Map<String, Quest> byId = new ConcurrentHashMap<>();
    private final Map<UUID, Holder> players = new ConcurrentHashMap<>();

    /** Extra rerolls: uuid -> credits. */
    private final Map<UUID, Integer> extraRerolls = new ConcurrentHashMap<>();

    public QuestService(BattlePassCore core) {
        this.core = core;
    }

    // ===================================================================
    // ---------------------------- catalogue ---------------------------
    // ===================================================================

    public void load() {
        pools.clear();
        byId.clear();
        usedTypes.clear();
        for (ConfigFile f : core.configs().inFolder("quests")) {
            QuestPool pool = QuestPool.parse(core, f);
            if (pool == null) continue;
            // The first file read for a pool id wins; later files with the same id are skipped
            // entirely.
            if (pools.containsKey(pool.id())) {
                core.logger().warning("[quest] two files declare the pool id '" + pool.id()
                        + "'. Only " + pools.get(pool.id()).fileId() + " is used.");
                continue;
            }
            // The check counts only pools already accepted, so skipped pools do not use up the
            // limit.
            if (!core.licenses().limits().allowsAnotherPool(pools.size())) {
                core.logger().warning("[free] quest pool '" + pool.id()
                        + "' not loaded: the Free edition keeps "
                        + core.licenses().limits().maxPools()
                        + ". The file stays where it is, intact.");
                continue;
            }
            pools.put(pool.id(), pool);
            for (Quest q : pool.quests().values()) {
                // The first quest with an id keeps it in byId. A later one stays in its own pool's
                // list, but lookups by id return the first.
                if (byId.putIfAbsent(q.id(), q) != null) {
                    core.logger().warning("[quest] the quest id '" + q.id()
                            + "' appears in more than one pool. Ids must be unique.");
                }
                for (Objective o : q.objectives()) usedTypes.add(o.type());
            }
        }
        // Reloads whoever was already online
        flush();
        // Pending progress was written just before. Online players are then reloaded and drawn
        // again against the new catalogue.
        players.clear();
        for (Player online : Bukkit.getOnlinePlayers()) ensureAssigned(online);
    }

    private final EnumSet<ObjectiveType> usedTypes = EnumSet.noneOf(ObjectiveType.class);

    /** {@code true} if any loaded quest uses this objective type. */
    public boolean anyQuestUses(ObjectiveType type) {
        return type != null && usedTypes.contains(type);
    }

    public Collection<QuestPool> pools() {
        return pools.values();
    }

    /**
     * The pools THIS player sees now.
     *
     * <p>Combines the list the season declares with each pool's conditions,
     * sorted by {@code order}.</p>
     */
    public List<QuestPool> visiblePools(Player player) {
        List<QuestPool> out = new ArrayList<>();
        // An empty allowed list, meaning no active season or a season that lists no pools, lets
        // every pool through.
        List<String> allowed = core.seasons().active() == null
                ? List.of()
                : core.seasons().active().questPools();
        for (QuestPool pool : pools.values()) {
            if (!allowed.isEmpty() && !allowed.contains(pool.id())) continue;
            if (!Conditions.all(core, pool.conditions(), player, null)) {
                continue;
            }
            out.add(pool);
        }
        // List.sort is stable, so pools with equal order keep their load order.
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return out;
    }

    public QuestPool pool(String id) {
        return pools.get(id);
    }

    public Quest quest(String id) {
        // ConcurrentHashMap throws on a null key, hence the explicit null check.
        return id == null ? null : byId.get(id);
    }

    public int questCount() {
        return byId.size();
    }

    // ===================================================================
    // ------------------------------ state -----------------------------
    // ===================================================================

    private Holder holder(UUID uuid) {
        // The database read runs inside computeIfAbsent, once per player until the holder is
        // removed.
        return players.computeIfAbsent(uuid, u -> {
            Holder h = new Holder();
            loadFromDatabase(u, h);
            return h;
        });
    }

    /**
     * Reads the stored state: the pools' draws and the progress in the active season.
     */
    private void loadFromDatabase(UUID uuid, Holder h) {
        core.database().query("SELECT pool, cycle, quests, rerolls FROM " + core.database().tPools
                        + " WHERE uuid = ?",
                rs -> {
                    String pool = rs.getString(1);
                    h.cycles.put(pool, rs.getString(2));
                    h.assigned.put(pool, splitIds(rs.getString(3)));
                    h.rerollsUsed.put(pool, rs.getInt(4));
                    return null;
                }, uuid.toString());

        core.database().query("SELECT quest, cycle, progress, state, assigned_at, done_at FROM "
                        + core.database().tQuests + " WHERE uuid = ? AND season = ?",
                rs -> {
                    String questId = rs.getString(1);
                    Quest quest = byId.get(questId);
                    // Rows whose quest is not in the catalogue, including pool completion markers,
                    // still load, with a single counter.
                    int objectives = quest == null ? 1 : quest.objectives().size();
                    QuestProgress qp = new QuestProgress(questId, rs.getString(2), objectives);
                    qp.decode(rs.getString(3));
                    qp.state(rs.getInt(4));
                    qp.assignedAt(rs.getLong(5));
                    qp.doneAt(rs.getLong(6));
                    qp.clean();
                    h.progress.put(key(questId, qp.cycle()), qp);
                    return null;
                }, uuid.toString(), core.seasons().activeId());
    }

    private static List<String> splitIds(String s) {
        List<String> out = new ArrayList<>();
        // Example: " a, ,b" gives [a, b]. A null or blank value gives an empty, modifiable list.
        if (s == null || s.isBlank()) return out;
        for (String part : s.split(",")) {
            String v = part.trim();
            if (!v.isEmpty()) out.add(v);
        }
        return out;
    }

    /**
     * A null cycle gives the key "id@null" through string concatenation. A pool with no draw yet
     * therefore produces a lookup key instead of an exception.
     */
    private static String key(String questId, String cycle) {
        return questId + "@" + cycle;
    }

    // ===================================================================
    // ------------------------ drawing the quests ----------------------
    // ===================================================================

    /**
     * Sets up the player's quests for the pools that draw by themselves.
     *
     * <p>Most of the time it is a cache lookup: the real work only happens
     * when a cycle turns or when a pool has started to count for this
     * player.</p>
     */
    public void ensureAssigned(Player player) {
        if (player == null || !core.seasons().hasActive()) return;
        UUID uuid = player.getUniqueId();
        Holder h = holder(uuid);
        boolean changed = false;
        for (QuestPool pool : visiblePools(player)) {
            if (!pool.autoAssign()) continue;
            String cycle = cycleOf(pool);
            String current = h.cycles.get(pool.id());
            // An empty list counts as not drawn, so a pool that had nothing eligible is tried
            // again on every call.
            if (!cycle.equals(current) || !h.assigned.containsKey(pool.id())
                    || h.assigned.get(pool.id()).isEmpty()) {
                assign(player, pool, cycle, h, current != null);
                changed = true;
            }
        }
        // The index is also built when nothing changed but it is still empty. This covers a holder
        // just loaded whose draws are already current.
        if (changed) rebuildIndex(uuid, h);
        else if (h.index.isEmpty()) rebuildIndex(uuid, h);
    }

    /** The pool's cycle key for the current time. */
    public String cycleOf(QuestPool pool) {
        return TimeUtil.cycleKey(pool.period(), core.settings().zone(),
                core.settings().resetTime(), core.settings().weekStart());
    }

    public long cycleEnd(QuestPool pool) {
        return TimeUtil.cycleEndMillis(pool.period(), core.settings().zone(),
                core.settings().resetTime(), core.settings().weekStart());
    }

    private void assign(Player player, QuestPool pool, String cycle, Holder h, boolean announce) {
        boolean again = cycle.equals(h.cycles.get(pool.id())); // again in the same cycle: a chain step
        // Left out of the draw: hidden quests the chain has not released yet,
        // those with pending requires and those that fail their conditions.
        List<Quest> eligible = new ArrayList<>();
        for (Quest q : pool.quests().values()) {
            if (q.hidden() && !unlockedByChain(player.getUniqueId(), q)) continue;
            if (!meetsRequirements(player.getUniqueId(), q)) continue;
            if (!Conditions.all(core, q.conditions(), player, null)) {
                continue;
            }
            eligible.add(q);
        }

        List<String> chosen = new ArrayList<>();
        // all: every eligible one; otherwise up to size.
        int want = pool.all() ? eligible.size() : Math.min(pool.size(), eligible.size());

        int kept = 0;
        if (pool.sequential()) {
            // Follows the file's order, skipping those already completed; those completed this cycle
            // and not yet claimed stay in the list, outside the count
            for (Quest q : eligible) {
                QuestProgress done = h.progress.get(key(q.id(), cycle));
                // Sequential example: want is 2 and the file order is A (completed, unclaimed), B,
                // C, D. The list becomes A, B, C. A sits outside the count (kept is 1), so B and C
                // fill the two places. A quest that isCompleted reports as done, in this or any
                // stored cycle, is skipped.
                if (done != null && done.completed() && !done.claimed()) { chosen.add(q.id()); kept++; }
                else if (chosen.size() - kept < want && !isCompleted(player.getUniqueId(), q.id())) chosen.add(q.id());
            }
        } else if (pool.all()) {
            for (Quest q : eligible) chosen.add(q.id());
        } else {
            // The quests already given this cycle stay; the draw only fills the free places
            for (Quest q : eligible) if (again && h.progress.containsKey(key(q.id(), cycle))) { chosen.add(q.id()); kept++; }
            eligible.removeIf(q -> chosen.contains(q.id()));
            // When kept exceeds want, want - kept is negative and drawWeighted adds nothing.
            chosen.addAll(drawWeighted(eligible, want - kept, player.getUniqueId(), cycle, pool.id()));
        }

        h.cycles.put(pool.id(), cycle);
        h.assigned.put(pool.id(), chosen);
        // Rerolls used carry over only within the same cycle; a new cycle starts at 0.
        int rerolls = again ? h.rerollsUsed.getOrDefault(pool.id(), 0) : 0;
        h.rerollsUsed.put(pool.id(), rerolls);

        int fresh = 0;
        for (String qid : chosen) {
            Quest q = byId.get(qid);
            if (q == null) continue;
            // This is counted before computeIfAbsent, so only quests without progress under this
            // cycle count as fresh. Existing progress, such as progress loaded from the table, is
            // kept as it is.
            if (!h.progress.containsKey(key(qid, cycle))) fresh++;
            h.progress.computeIfAbsent(key(qid, cycle), k -> {
                QuestProgress qp = new QuestProgress(qid, cycle, q.objectives().size());
                qp.touch();
                return qp;
            });
        }
        savePool(player.getUniqueId(), pool.id(), cycle, chosen, rerolls);

        // announce is false on a pool's first draw, when no earlier cycle exists. Only cycle turns
        // and chain redraws send the message.
        if (announce && fresh > 0 && core.settings().announceQuestReset()) {
            core.messages().send(player, "quest.new-cycle",
                    "pool", core.messages().plain(core.messages().parse(pool.display())),
                    "count", String.valueOf(fresh));
        }
    }

    /**
     * Weighted draw WITHOUT repetition.
     *
     * <p>The seed comes from player + cycle + pool: in the same cycle the player gets the
     * same list after logging in again.</p>
     */
    private List<String> drawWeighted(List<Quest> eligible, int want, UUID uuid, String cycle, String poolId) {
        List<Quest> pool = new ArrayList<>(eligible);
        List<String> out = new ArrayList<>();
        // The seed only mixes hash codes, so the same player, cycle and pool give the same random
        // sequence. The resulting list repeats only while the eligible quests and their order stay
        // the same.
        long seed = (long) uuid.hashCode() * 31L
                + (long) cycle.hashCode() * 17L
                + poolId.hashCode();
        Random rnd = new Random(seed);
        while (out.size() < want && !pool.isEmpty()) {
            double total = 0;
            for (Quest q : pool) total += Math.max(0, q.weight());
            if (total <= 0) {
                // All weigh zero: fall back to a uniform draw instead of getting stuck.
                out.add(pool.remove(rnd.nextInt(pool.size())).id());
                continue;
            }
            // Example: weights 3 and 1 give a total of 4. A pick of 2.5 ends on the first quest
            // (2.5 - 3 <= 0), and a pick of 3.5 ends on the second. Weights below zero count as
            // zero.
            double pick = rnd.nextDouble() * total;
            for (int i = 0; i < pool.size(); i++) {
                pick -= Math.max(0, pool.get(i).weight());
                if (pick <= 0) {
                    out.add(pool.remove(i).id());
                    break;
                }
            }
        }
        return out;
    }

    private boolean meetsRequirements(UUID uuid, Quest quest) {
        for (String req : quest.requires()) if (!isCompleted(uuid, req)) return false;
        return true;
    }

    /**
     * Quests with {@code requires} can only be drawn once ALL the earlier ones
     * are done. This is what "appear in a chain" means: the unlock-on-chain gate.
     */
    private boolean unlockedByChain(UUID uuid, Quest quest) {
        // Without requires the chain never releases a quest. A hidden quest with no requires is
        // therefore never drawn and never offered in a reroll.
        if (quest.requires().isEmpty()) return false;
        return meetsRequirements(uuid, quest);
    }

    // ===================================================================
    // ------------------------------ index -----------------------------
    // ===================================================================

    private void rebuildIndex(UUID uuid, Holder h) {
        h.index.clear();
        for (var entry : h.assigned.entrySet()) {
            String cycle = h.cycles.get(entry.getKey());
            for (String qid : entry.getValue()) {
                Quest q = byId.get(qid);
                if (q == null) continue;
                QuestProgress qp = h.progress.get(key(qid, cycle));
                if (qp == null || !qp.active()) continue;
                for (Objective o : q.objectives()) {
                    h.index.computeIfAbsent(o.type(), k -> new ArrayList<>())
                            .add(new Hook(qid, o.index()));
                }
            }
        }
    }

    // ===================================================================
    // ---------------------------- progress ----------------------------
    // ===================================================================

    /**
     * Advances the player's quest objectives whose type is {@code type}.
     *
     * <p>{@code matcher} applies the objective's filters (material, entity…).</p>
     *
     * @param amount  how much to add (or the absolute value, for value-based objectives)
     * @param matcher the objective's filter, or {@code null} to filter nothing
     */
    public void progress(Player player, ObjectiveType type, long amount,
                         Predicate<Objective> matcher) {
        if (player == null || amount == 0) return;
        if (!core.seasons().hasActive()) return;

        // players.get is used rather than holder(), so an action never loads a player from the
        // database. A player with no cached state is ignored.
        Holder h = players.get(player.getUniqueId());
        if (h == null) return;

        List<Hook> hooks = h.index.get(type);
        if (hooks == null || hooks.isEmpty()) return;

        // Completions are collected and handled after the loop. onCompleted re-enters progress and
        // the index is rebuilt, so the walk over hooks ends first.
        List<Quest> justCompleted = null;

        for (Hook hook : hooks) {
            Quest quest = byId.get(hook.questId());
            if (quest == null) continue;
            String cycle = h.cycles.get(quest.poolId());
            QuestProgress qp = h.progress.get(key(quest.id(), cycle));
            if (qp == null || !qp.active()) continue;

            Objective objective = quest.objective(hook.objectiveIndex());
            if (objective == null) continue;
            // Objectives already at their goal are left alone, so further actions send no
            // notifications.
            if (qp.counter(objective.index()) >= objective.goal()) continue;

            // Quest run out by the clock before the next action
            if (expired(quest, qp)) { qp.state(QuestProgress.ACTIVE); continue; }

            // The caller's filter; without it, any objective of the type counts
            if (matcher != null && !matcher.test(objective)) continue;

            long before = qp.counter(objective.index());
            long now;
            if (objective.type().absolute()) {
                // Absolute objectives keep the highest value seen. A report of 5 followed by 3
                // leaves the counter at 5, and now == before then skips the notification.
                qp.set(objective.index(), Math.max(before, amount));
                now = qp.counter(objective.index());
            } else {
                now = qp.add(objective.index(), amount);
            }
            if (now == before) continue;

            // The shown value is capped at the goal, because additive counters can go past it.
            core.notifications().questProgress(player, quest, objective, Math.min(now, objective.goal()));

            if (qp.satisfies(quest)) {
                qp.state(QuestProgress.COMPLETED);
                if (justCompleted == null) justCompleted = new ArrayList<>(2);
                justCompleted.add(quest);
            }
        }

        if (justCompleted != null) {
            for (Quest q : justCompleted) onCompleted(player, q);
            // If any completed, the list of live objectives changed
            rebuildIndex(player.getUniqueId(), h);
        }
    }

    public void progress(Player player, ObjectiveType type, long amount) {
        progress(player, type, amount, objective ->
                objective.matches(core, player, player.getLocation()));
    }

    private boolean expired(Quest quest, QuestProgress qp) {
        // A limit of zero or less means no time limit.
        if (quest.timeLimitMillis() <= 0) return false;
        return System.currentTimeMillis() - qp.assignedAt() > quest.timeLimitMillis();
    }

    private void onCompleted(Player player, Quest quest) {
        UUID uuid = player.getUniqueId();
        core.stats().add(uuid, "quests_completed", 1L);
        core.history().record(uuid, "QUEST", quest.id(), quest.xp());

        Bukkit.getPluginManager().callEvent(
                new QuestCompleteEvent(player, quest.id(), quest.poolId()));
        core.notifications().questComplete(player, quest);

        // Quest as an objective: other quests may be waiting for this one to complete.
        // The index guards what fires: if no active quest waits for it,
        // the event costs nothing.
        progress(player, ObjectiveType.QUEST_COMPLETE, 1L,
                objective -> objective.matchesName(core, player, player.getLocation(), quest.id()));

        // Chains: the next one only appears now, so it has to enter the draw right away
        if (!quest.unlocks().isEmpty()) {
            // Only the pool's list is dropped, and the progress stays. ensureAssigned then sees no
            // list and draws again in the same cycle (again is true). A weighted pool keeps the
            // quests that already have progress, and newly released chain quests can enter.
            core.scheduler().entityLater(player, () -> {
                holder(uuid).assigned.remove(quest.poolId()); // forces a new draw of the pool (the progress stays)
                ensureAssigned(player);
            }, 20L);
        }

        if (quest.autoClaim()) {
            // The auto-claim uses the shorter delay, so it runs before the chain redraw scheduled
            // above.
            core.scheduler().entityLater(player, () -> claim(player, quest.id()), 10L);
        }

        // This runs on every completion, before any delayed auto-claim.
        checkPoolCompletion(player, quest.poolId());
    }

    private void checkPoolCompletion(Player player, String poolId) {
        QuestPool pool = pools.get(poolId);
        if (pool == null) return;
        if (pool.completionXp() <= 0 && pool.completionRewards().isEmpty()) return;

        Holder h = holder(player.getUniqueId());
        String cycle = h.cycles.get(poolId);
        List<String> assigned = h.assigned.getOrDefault(poolId, List.of());
        if (assigned.isEmpty()) return;
        // Every assigned quest must be completed; a quest with no progress blocks the bonus.
        for (String qid : assigned) {
            QuestProgress qp = h.progress.get(key(qid, cycle));
            if (qp == null || !qp.completed()) return;
        }
        // The marker is stored as an already-claimed progress row under an id that is not a quest.
        // It is saved and reloaded, so the bonus is granted once per cycle even across restarts.
        // Its id is never in byId, so loadFromDatabase gives it one counter.
        String marker = "__pool__" + poolId;
        if (h.progress.containsKey(key(marker, cycle))) return; // already announced this cycle

        QuestProgress done = new QuestProgress(marker, cycle, 1);
        done.state(QuestProgress.CLAIMED);
        h.progress.put(key(marker, cycle), done);
        saveProgress(player.getUniqueId(), done);

        if (pool.completionXp() > 0) {
            core.passes().addXp(player.getUniqueId(), pool.completionXp(), "pool-complete:" + poolId);
        }
        if (!pool.completionRewards().isEmpty()) {
            List<Reward> bonus = new ArrayList<>();
            for (String line : pool.completionRewards()) {
                Reward r = Reward.parse(core, line, pool.id() + " completion");
                if (r != null) bonus.add(r);
            }
            core.rewards().grant(player, bonus, "pool-complete:" + poolId);
        }
        core.messages().send(player, "quest.pool-complete",
                "pool", core.messages().plain(core.messages().parse(pool.display())));
    }

    // ===================================================================
    // ------------------------------- actions --------------------------
    // ===================================================================

    public enum ClaimResult { OK, UNKNOWN, NOT_DONE, ALREADY, NO_SPACE }

    public ClaimResult claim(Player player, String questId) {
        if (player == null) return ClaimResult.UNKNOWN;
        Quest quest = byId.get(questId);
        if (quest == null) return ClaimResult.UNKNOWN;
        Holder h = holder(player.getUniqueId());
        String cycle = h.cycles.get(quest.poolId());
        QuestProgress qp = h.progress.get(key(questId, cycle));
        if (qp == null) return ClaimResult.UNKNOWN;
        if (!qp.completed()) return ClaimResult.NOT_DONE;
        if (qp.claimed()) return ClaimResult.ALREADY;

        // With the mailbox enabled, the inventory space check is skipped.
        if (!core.settings().mailboxEnabled() && !core.rewards().fits(player, quest.rewards())) {
            return ClaimResult.NO_SPACE;
        }

        // The state is set and saved before anything is granted, so a repeated call returns
        // ALREADY instead of paying twice.
        qp.state(QuestProgress.CLAIMED);
        saveProgress(player.getUniqueId(), qp);

        if (quest.xp() > 0) {
            core.passes().award(player, quest.xp(), "quest:" + questId);
        }
        if (!quest.rewards().isEmpty()) {
            core.rewards().grant(player, quest.rewards(), "quest:" + questId);
        }
        core.notifications().questClaimed(player, quest);
        return ClaimResult.OK;
    }

    public int claimAll(Player player) {
        if (player == null) return 0;
        int n = 0;
        for (Quest q : active(player)) {
            if (claim(player, q.id()) == ClaimResult.OK) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------------

    public enum RerollResult { OK, NO_REROLLS, CANNOT_AFFORD, UNKNOWN, ALREADY_DONE, NOTHING_ELSE }

    /**
     * Swaps a quest for another of the same pool.
     *
     * <p>The one coming in is drawn among those not in the list, not locked
     * by requires and passing their conditions. The progress of the others is
     * left alone.</p>
     */
    public RerollResult reroll(Player player, String questId) {
        Quest quest = byId.get(questId);
        if (quest == null) return RerollResult.UNKNOWN;
        QuestPool pool = pools.get(quest.poolId());
        if (pool == null) return RerollResult.UNKNOWN;

        UUID uuid = player.getUniqueId();
        Holder h = holder(uuid);
        String cycle = h.cycles.get(pool.id());
        // Only quests in the player's current list can be rerolled.
        if (!h.assigned.getOrDefault(pool.id(), List.of()).contains(questId)) return RerollResult.UNKNOWN;
        QuestProgress qp = h.progress.get(key(questId, cycle));
        if (qp != null && qp.completed()) return RerollResult.ALREADY_DONE;

        int used = h.rerollsUsed.getOrDefault(pool.id(), 0);
        // free includes the extra credits, so the quota check covers both kinds.
        int free = pool.rerolls() + extraRerolls.getOrDefault(uuid, 0);
        if (used >= free) return RerollResult.NO_REROLLS;
        // Pool rerolls are used first and counted in rerollsUsed. Once they run out, spent stays
        // equal to used and one extra credit is taken instead. Example: the pool gives 2 and the
        // player holds 1 extra. Used 0 becomes 1, used 1 becomes 2, and at used 2 the count stays
        // at 2 while the extra credit drops from 1 to 0.
        int spent = used < pool.rerolls() ? used + 1 : used; // past the pool's own, an extra credit is spent

        List<String> current = new ArrayList<>(h.assigned.getOrDefault(pool.id(), List.of()));
        List<Quest> candidates = new ArrayList<>();
        for (Quest q : pool.quests().values()) {
            if (current.contains(q.id())) continue;
            if (q.hidden() && !unlockedByChain(uuid, q)) continue;
            if (!meetsRequirements(uuid, q)) continue;
            if (!Conditions.all(core, q.conditions(), player, null)) {
                continue;
            }
            candidates.add(q);
        }
        if (candidates.isEmpty()) return RerollResult.NOTHING_ELSE;

        // The money balance is checked before any coins are taken, so a player short of money
        // keeps the coins. All charges come after a candidate is found, so NOTHING_ELSE never
        // costs anything.
        if (pool.rerollMoneyCost() > 0 && !core.economy().has(uuid, pool.rerollMoneyCost(), null)) return RerollResult.CANNOT_AFFORD;
        if (pool.rerollCoinCost() > 0 && !core.wallet().take(uuid, pool.rerollCoinCost(), "reroll")) {
            return RerollResult.CANNOT_AFFORD;
        }
        if (pool.rerollMoneyCost() > 0 && !core.economy().withdraw(uuid, pool.rerollMoneyCost(), null, "reroll")) {
            return RerollResult.CANNOT_AFFORD;
        }

        // Unlike the initial draw, the replacement is picked uniformly and without a seed. Weights
        // are ignored, and logging in again does not repeat the pick.
        Quest replacement = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));

        // The old one leaves and the new one goes to the end of the list
        current.remove(questId);
        current.add(replacement.id());
        h.assigned.put(pool.id(), current);
        h.rerollsUsed.put(pool.id(), spent);
        if (spent == used) extraRerolls.merge(uuid, -1, Integer::sum);

        // The old quest's counters are removed from memory and from the table. If it is rerolled
        // in again later, it starts from zero.
        h.progress.remove(key(questId, cycle));
        core.database().update("DELETE FROM " + core.database().tQuests
                + " WHERE uuid = ? AND quest = ? AND cycle = ?", uuid.toString(), questId, cycle);
        QuestProgress fresh = new QuestProgress(replacement.id(), cycle, replacement.objectives().size());
        fresh.touch();
        h.progress.put(key(replacement.id(), cycle), fresh);

        savePool(uuid, pool.id(), cycle, current, spent);
        saveProgress(uuid, fresh);
        rebuildIndex(uuid, h);

        // "left" is the quota before this reroll minus the one just used. With free 3 and used 2
        // it shows 0, which matches rerollsLeft afterwards.
        core.messages().send(player, "quest.rerolled",
                "old", core.messages().plain(core.messages().parse(quest.display())),
                "new", core.messages().plain(core.messages().parse(replacement.display())),
                "left", String.valueOf(free - used - 1));
        return RerollResult.OK;
    }

    public int rerollsLeft(Player player, QuestPool pool) {
        if (player == null || pool == null) return 0;
        Holder h = holder(player.getUniqueId());
        int used = h.rerollsUsed.getOrDefault(pool.id(), 0);
        return Math.max(0, pool.rerolls() + extraRerolls.getOrDefault(player.getUniqueId(), 0) - used);
    }

    /** Gives the player extra rerolls. */
    public void grantRerolls(UUID uuid, int amount) {
        if (uuid == null || amount <= 0) return;
        extraRerolls.merge(uuid, amount, Integer::sum);
    }

    // ===================================================================
    // ------------------------------- queries --------------------------
    // ===================================================================

    /** The player's active quests, in pool order. Empty if the player is null. */
    public List<Quest> active(Player player) {
        List<Quest> out = new ArrayList<>();
        if (player == null) return out;
        Holder h = holder(player.getUniqueId());
        for (QuestPool pool : visiblePools(player)) {
            for (String qid : h.assigned.getOrDefault(pool.id(), List.of())) {
                Quest q = byId.get(qid);
                if (q != null) out.add(q);
            }
        }
        return out;
    }

    public List<Quest> active(Player player, String poolId) {
        List<Quest> out = new ArrayList<>();
        if (player == null) return out;
        Holder h = holder(player.getUniqueId());
        for (String qid : h.assigned.getOrDefault(poolId, List.of())) {
            Quest q = byId.get(qid);
            if (q != null) out.add(q);
        }
        return out;
    }

    public QuestProgress progressOf(Player player, Quest quest) {
        if (player == null || quest == null) return null;
        Holder h = holder(player.getUniqueId());
        String cycle = h.cycles.get(quest.poolId());
        return h.progress.get(key(quest.id(), cycle));
    }

    public boolean isCompleted(UUID uuid, String questId) {
        if (uuid == null || questId == null) return false;
        // First looks at the pool's current cycle
        Quest quest = byId.get(questId);
        if (quest == null) return false;
        Holder h = holder(uuid);
        String cycle = h.cycles.get(quest.poolId());
        QuestProgress qp = h.progress.get(key(questId, cycle));
        if (qp != null && qp.completed()) return true;
        // Otherwise, asks the stored history
        return core.database().count("SELECT COUNT(*) FROM " + core.database().tQuests
                + " WHERE uuid = ? AND quest = ? AND state >= 1", uuid.toString(), questId) > 0;
    }

    public int completedCount(Player player) {
        int n = 0;
        for (Quest q : active(player)) {
            QuestProgress qp = progressOf(player, q);
            if (qp != null && qp.completed()) n++;
        }
        return n;
    }

    public int claimableCount(Player player) {
        int n = 0;
        for (Quest q : active(player)) {
            QuestProgress qp = progressOf(player, q);
            if (qp != null && qp.completed() && !qp.claimed()) n++;
        }
        return n;
    }

    // ===================================================================
    // ---------------------------- persistence -------------------------
    // ===================================================================

    private void savePool(UUID uuid, String pool, String cycle, List<String> quests, int rerolls) {
        String joined = String.join(",", quests);
        // Update first and insert only when no row matched, so each call writes exactly one row
        // per key.
        int n = core.database().update("UPDATE " + core.database().tPools
                        + " SET quests = ?, rerolls = ?, rolled_at = ? WHERE uuid = ? AND pool = ? AND cycle = ?",
                joined, rerolls, System.currentTimeMillis(), uuid.toString(), pool, cycle);
        if (n <= 0) {
            core.database().update("INSERT INTO " + core.database().tPools
                            + " (uuid, pool, cycle, quests, rerolls, rolled_at) VALUES (?,?,?,?,?,?)",
                    uuid.toString(), pool, cycle, joined, rerolls, System.currentTimeMillis());
        }
    }

    private void saveProgress(UUID uuid, QuestProgress qp) {
        // The progress is marked clean before writing, so flush and detach skip it afterwards.
        qp.clean();
        int n = core.database().update("UPDATE " + core.database().tQuests
                        + " SET progress = ?, state = ?, done_at = ? WHERE uuid = ? AND quest = ? AND cycle = ?",
                qp.encode(), qp.state(), qp.doneAt(), uuid.toString(), qp.questId(), qp.cycle());
        // The update path leaves season and assigned_at as they were first inserted.
        if (n <= 0) {
            core.database().update("INSERT INTO " + core.database().tQuests
                            + " (uuid, season, quest, cycle, progress, state, assigned_at, done_at)"
                            + " VALUES (?,?,?,?,?,?,?,?)",
                    uuid.toString(), core.seasons().activeId(), qp.questId(), qp.cycle(),
                    qp.encode(), qp.state(), qp.assignedAt(), qp.doneAt());
        }
    }

    public void flush() {
        for (var entry : players.entrySet()) {
            for (QuestProgress qp : entry.getValue().progress.values()) {
                if (qp.dirty()) saveProgress(entry.getKey(), qp);
            }
        }
    }

    /**
     * Takes the player's state out of memory and returns what is left to write.
     *
     * @return the pending work, for the caller to take to an async thread, or
     *         {@code null} if there is nothing to write
     */
    public Runnable detach(UUID uuid) {
        // The holder leaves the map at once, and the returned work holds only the dirty progress
        // captured here. Extra reroll credits live only in this in-memory map and are dropped with
        // the holder.
        Holder h = players.remove(uuid);
        extraRerolls.remove(uuid);
        if (h == null) return null;
        List<QuestProgress> dirty = new ArrayList<>();
        for (QuestProgress qp : h.progress.values()) if (qp.dirty()) dirty.add(qp);
        if (dirty.isEmpty()) return null;
        return () -> {
            for (QuestProgress qp : dirty) saveProgress(uuid, qp);
        };
    }

    public void unload(UUID uuid) {
        Runnable work = detach(uuid);
        if (work != null) work.run();
    }

    /** When the season turns: empties everything and draws again for those online. */
    public void onSeasonChanged() {
        flush();
        players.clear();
        for (Player p : Bukkit.getOnlinePlayers()) ensureAssigned(p);
    }

    /** Resets everything of one player: quests and draws. */
    public void reset(UUID uuid) {
        // There is no flush here. Cached progress is discarded with the holder, so nothing is
        // written back after the delete.
        core.database().update("DELETE FROM " + core.database().tQuests + " WHERE uuid = ?", uuid.toString());
        core.database().update("DELETE FROM " + core.database().tPools + " WHERE uuid = ?", uuid.toString());
        players.remove(uuid);
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) ensureAssigned(p);
    }

    /** Resets a pool's draw for everyone (the progress already made stays). */
    public void resetCycle(String poolId) {
        // Only draws are deleted and progress rows stay, so a quest drawn again in the current
        // cycle continues from its stored counters.
        core.database().update("DELETE FROM " + core.database().tPools + " WHERE pool = ?", poolId);
        // Pending progress is written before the cache is dropped.
        flush();
        players.clear();
        for (Player p : Bukkit.getOnlinePlayers()) ensureAssigned(p);
    }

    public int trackedPlayers() {
        return players.size();
    }

    /**
     * Deletes quests claimed more than {@code days} days ago, from ALL seasons.
     */
    public int purge(int days) {
        // days is widened to long before multiplying. For example, 30 days is 2,592,000,000 ms,
        // which is already past the int range.
        long before = System.currentTimeMillis() - days * 86_400_000L;
        // done_at > 0 keeps rows with no completion time out of the purge.
        return core.database().update("DELETE FROM " + core.database().tQuests
                + " WHERE state = 2 AND done_at > 0 AND done_at < ?", before);
    }
}
