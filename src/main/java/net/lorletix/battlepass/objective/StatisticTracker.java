package net.lorletix.battlepass.objective;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.quest.ObjectiveType;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Movement, jumps and play time, read from the vanilla statistics rather than from every move event.
 *
 * <p>{@link #prime} takes a baseline when the player joins; {@link #tick} (every five seconds) reports what grew
 * since: distances in blocks (the statistics count centimetres), jumps one by one, play time in minutes (the
 * statistic counts ticks). What does not make a whole block or minute yet is carried to the next tick.</p>
 */
public final class StatisticTracker {

    /** Statistiche lette, e il tipo a cui ciascuna va (volo e elytra finiscono entrambi in DISTANCE_FLY). */
    private static final Statistic[] STATS = {
            Statistic.WALK_ONE_CM, Statistic.SPRINT_ONE_CM, Statistic.SWIM_ONE_CM, Statistic.FLY_ONE_CM,
            Statistic.AVIATE_ONE_CM, Statistic.BOAT_ONE_CM, Statistic.MINECART_ONE_CM, Statistic.HORSE_ONE_CM,
            Statistic.JUMP, Statistic.PLAY_ONE_MINUTE};
    private static final ObjectiveType[] TYPES = {
            ObjectiveType.DISTANCE_WALK, ObjectiveType.DISTANCE_SPRINT, ObjectiveType.DISTANCE_SWIM,
            ObjectiveType.DISTANCE_FLY, ObjectiveType.DISTANCE_FLY, ObjectiveType.DISTANCE_BOAT,
            ObjectiveType.DISTANCE_MINECART, ObjectiveType.DISTANCE_HORSE, ObjectiveType.JUMP, ObjectiveType.PLAYTIME};
    /** Quanto della statistica fa un'unità del tipo: 100 cm = 1 blocco, 1200 tick = 1 minuto. */
    private static final long[] UNIT = {100, 100, 100, 100, 100, 100, 100, 100, 1, 1200};

    private final BattlePassCore core;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public StatisticTracker(BattlePassCore core) {
        this.core = core;
    }

    /** Takes the baseline of the player's statistics (on join). */
    public void prime(Player player) {
        State state = new State();
        for (int i = 0; i < STATS.length; i++) state.last[i] = player.getStatistic(STATS[i]);
        states.put(player.getUniqueId(), state);
    }

    /** Reports every online player's growth since the last tick, each on its own thread. */
    public void tick() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!states.containsKey(player.getUniqueId())) continue;
            core.scheduler().entity(player, () -> sample(player));
        }
    }

    /** Drops the player's baseline and remainders (on quit). */
    public void forget(UUID uuid) {
        states.remove(uuid);
    }

    private void sample(Player player) {
        State state = states.get(player.getUniqueId());
        if (state == null || !player.isOnline()) return;
        long[] units = new long[ObjectiveType.values().length];
        for (int i = 0; i < STATS.length; i++) {
            long now = player.getStatistic(STATS[i]);
            long delta = now - state.last[i];
            state.last[i] = now;
            // A statistic that went down was reset: the new value is the baseline.
            if (delta <= 0) continue;
            int type = TYPES[i].ordinal();
            long total = state.carry[type] + delta;
            units[type] += total / UNIT[i];
            state.carry[type] = total % UNIT[i];
        }
        for (ObjectiveType type : ObjectiveType.values()) {
            long amount = units[type.ordinal()];
            if (amount > 0) core.objectives().fire(player, type, amount);
        }
    }

    /** Ultimi valori letti e resti non ancora riportati (per tipo). */
    private static final class State {
        final long[] last = new long[STATS.length];
        final long[] carry = new long[ObjectiveType.values().length];
    }
}
