// Stand-in server part: Paper's Folia-style schedulers (global region, region, entity, async) on one tick clock.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/**
 * Every scheduler runs on the server's tick clock (one tick = 50 ms): run() tasks are due at once, delayed ones
 * after their ticks (async delays are rounded up to ticks). Global, region and entity tasks run on the server
 * thread; async tasks run on one "async" worker thread while the server thread waits, so the order stays fixed.
 * A task throwing is logged, as Paper logs it, and the clock goes on.
 */
public final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    private final StandInServer server;
    private final List<StandInTask> queue = new ArrayList<>();
    private final ExecutorService asyncThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "StandIn Async Scheduler");
        t.setDaemon(true);
        return t;
    });
    private long now;
    private long seq;
    private boolean settling;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    /** The current tick. */
    public synchronized long currentTick() {
        return now;
    }

    // ===== scheduling =====

    private synchronized StandInTask add(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                                         boolean async, Entity entity, Runnable retired) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin may not be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        StandInTask task = new StandInTask(plugin, body, now + delay, period, async, entity, retired, seq++);
        queue.add(task);
        return task;
    }

    private static long ticks(long amount, TimeUnit unit) {
        long millis = unit.toMillis(amount);
        return (millis + 49) / 50;
    }

    private static void positive(long value, String what) {
        if (value <= 0) {
            throw new IllegalArgumentException(what + " may not be <= 0");
        }
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task, 0, 0, false, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        positive(delayTicks, "Delay ticks");
        return add(plugin, task, delayTicks, 0, false, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                       long periodTicks) {
        positive(initialDelayTicks, "Initial delay ticks");
        positive(periodTicks, "Period ticks");
        return add(plugin, task, initialDelayTicks, periodTicks, false, null, null);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task, 0, 0, true, null, null);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        if (delay < 0) {
            throw new IllegalArgumentException("Delay may not be < 0");
        }
        return add(plugin, task, ticks(delay, unit), 0, true, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
                                       TimeUnit unit) {
        if (initialDelay < 0) {
            throw new IllegalArgumentException("Initial delay may not be < 0");
        }
        positive(period, "Period");
        // A period shorter than one tick still repeats only once per tick in this stub, where
        // Paper's async scheduler repeats on wall-clock time.
        return add(plugin, task, ticks(initialDelay, unit), Math.max(1, ticks(period, unit)), true, null, null);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // Global, region, async and entity tasks share one queue here, so cancelTasks from any of
        // these schedulers cancels all of a plugin's tasks, while in Paper each scheduler's
        // cancelTasks cancels only its own tasks.
        for (StandInTask task : new ArrayList<>(queue)) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
        queue.removeIf(t -> t.plugin == plugin);
    }

    synchronized void cancelAll() {
        for (StandInTask task : queue) {
            task.cancel();
        }
        queue.clear();
    }

    /** The scheduler of one entity: its tasks run only while the entity is valid, else the retired callback runs. */
    EntityScheduler forEntity(Entity entity) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return entity.isValid() ? add(plugin, task, 0, 0, false, entity, retired) : null;
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                            long delayTicks) {
                positive(delayTicks, "Delay ticks");
                return entity.isValid() ? add(plugin, task, delayTicks, 0, false, entity, retired) : null;
            }
        };
    }

    // ===== the clock =====

    private synchronized StandInTask nextDue() {
        StandInTask best = null;
        for (StandInTask task : queue) {
            if (task.due <= now && (best == null || task.due < best.due
                    || (task.due == best.due && task.seq < best.seq))) {
                best = task;
            }
        }
        if (best != null) {
            queue.remove(best);
        }
        return best;
    }

    /** The earliest due tick among queued tasks, or Long.MAX_VALUE. */
    synchronized long nextDueTick() {
        return queue.stream().map(t -> t.due).min(Comparator.naturalOrder()).orElse(Long.MAX_VALUE);
    }

    synchronized void advance(long ticks) {
        now += ticks;
    }

    /** Runs every task due now, including ones queued while running. */
    void settle() {
        synchronized (this) {
            if (settling) {
                return;
            }
            settling = true;
        }
        try {
            StandInTask task;
            while ((task = nextDue()) != null) {
                runOne(task);
            }
        } finally {
            synchronized (this) {
                settling = false;
            }
        }
    }

    private void runOne(StandInTask task) {
        if (task.entity != null && !task.entity.isValid()) {
            task.retire();
            if (task.retired != null) {
                guarded(task, task.retired);
            }
            return;
        }
        if (!task.start()) {
            return;
        }
        Runnable body = () -> task.body.accept(task);
        if (task.async) {
            try {
                asyncThread.submit(() -> guarded(task, body)).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                server.getLogger().log(Level.SEVERE, "Async task failed", e.getCause());
            }
        } else {
            guarded(task, body);
        }
        if (task.finish()) {
            synchronized (this) {
                task.due = now + task.period;
                queue.add(task);
            }
        }
    }

    private void guarded(StandInTask task, Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.WARNING, "Task #" + task.seq + " for " + task.plugin.getName()
                    + " generated an exception", t);
        }
    }

    /** Runs code on the async worker thread and waits for it (the server's own async work, e.g. chat events). */
    void onAsyncThread(Runnable body) {
        try {
            asyncThread.submit(body).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            server.getLogger().log(Level.SEVERE, "Async work failed", e.getCause());
        }
    }

    boolean isAsyncThread() {
        return Thread.currentThread().getName().equals("StandIn Async Scheduler");
    }

    void shutdown() {
        asyncThread.shutdownNow();
    }
}
