package net.lorletix.battlepass.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Single entry point for scheduling work.
 *
 * <p>Folia splits the server into regions, each running in parallel on its own
 * thread. This class always goes through the regionized schedulers (global
 * region, region, entity and async), which are available both on Paper and on
 * Folia; {@link #isFolia()} tells whether the server actually runs Folia.</p>
 *
 * <p>Global, region and async tasks are tracked so {@link #cancelAll()} can stop
 * them on shutdown; entity tasks are not tracked. Note: there is no "main thread"
 * concept on Folia — never do world work from the async scheduler.</p>
 */
public final class Scheduler {

    private final Plugin plugin;
    /**
     * Concurrent set: tasks are added from whichever thread calls this class, and cancelAll
     * iterates it while more may still arrive.
     */
    private final Set<ScheduledTask> tracked = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final boolean folia;

    public Scheduler(final Plugin plugin) {
        this.plugin = plugin;
        this.folia = detectFolia();
    }

    private static boolean detectFolia() {
        try {
            // This class exists only on Folia. It decides isFolia() alone; the same regionized
            // schedulers are used either way.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (final ClassNotFoundException ignored) {
            return false;
        }
    }

    public boolean isFolia() {
        return folia;
    }

    // ===== Global region =====

    public void global(final Runnable task) {
        track(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
    }

    public void globalLater(final Runnable task, final long delayTicks) {
        // A delay of zero or less runs the task on the next global tick through run(), not
        // runDelayed().
        if (delayTicks <= 0) {
            global(task);
            return;
        }
        track(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), delayTicks));
    }

    public ScheduledTask globalTimer(final Runnable task, final long delayTicks, final long periodTicks) {
        // Delay and period below 1 are raised to 1 tick, so a requested delay of 0 still waits one
        // tick.
        final ScheduledTask t = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, tt -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        track(t);
        return t;
    }

    // ===== Async (no world access) =====

    public void async(final Runnable task) {
        track(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
    }

    public void asyncLater(final Runnable task, final long delayMillis) {
        if (delayMillis <= 0) {
            async(task);
            return;
        }
        track(Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delayMillis, TimeUnit.MILLISECONDS));
    }

    public ScheduledTask asyncTimer(final Runnable task, final long delayMillis, final long periodMillis) {
        // Same clamping as globalTimer, in milliseconds: a period of 0 becomes 1 ms.
        final ScheduledTask t = Bukkit.getAsyncScheduler().runAtFixedRate(
                plugin, tt -> task.run(),
                Math.max(1, delayMillis), Math.max(1, periodMillis), TimeUnit.MILLISECONDS);
        track(t);
        return t;
    }

    // ===== Entity (region of the entity) =====

    public void entity(final Entity entity, final Runnable task) {
        // Without an entity, the task still runs, but on the global region instead of the entity's
        // region.
        if (entity == null) {
            global(task);
            return;
        }
        // Entity tasks are not tracked, so cancelAll() does not stop them. The null retired
        // callback means nothing runs if the entity is removed first.
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    public void entityLater(final Entity entity, final Runnable task, final long delayTicks) {
        if (entity == null) {
            globalLater(task, delayTicks);
            return;
        }
        if (delayTicks <= 0) {
            entity(entity, task);
            return;
        }
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delayTicks);
    }

    // ===== Region (by location) =====

    public void region(final Location location, final Runnable task) {
        // A location without a world cannot be mapped to a region, so the task falls back to the
        // global region.
        if (location == null || location.getWorld() == null) {
            global(task);
            return;
        }
        track(Bukkit.getRegionScheduler().run(plugin, location, t -> task.run()));
    }

    // ===== Cleanup =====

    private void track(final ScheduledTask task) {
        if (task == null) return;
        tracked.add(task);
        // Keep the set from growing too much: drop cancelled and finished tasks.
        if (tracked.size() > 256) {
            tracked.removeIf(t -> t.isCancelled() || t.getExecutionState() == ScheduledTask.ExecutionState.FINISHED);
        }
    }

    public void cancelAll() {
        for (final ScheduledTask task : tracked) {
            try {
                // Each cancel is guarded on its own, so one failure does not leave the remaining
                // tasks running.
                task.cancel();
            } catch (final Exception ignored) {
            }
        }
        tracked.clear();
    }

}
