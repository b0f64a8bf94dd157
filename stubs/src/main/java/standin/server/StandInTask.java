// Stand-in server part: a task of the Folia-style schedulers (Paper's FoliaGlobalRegionScheduler tasks etc.).
package standin.server;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** One scheduled task on the server's tick clock: due tick, period (0 = once), and its state. */
public final class StandInTask implements ScheduledTask {

    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final long period;
    final boolean async;
    final Entity entity;
    final Runnable retired;
    final long seq;
    long due;
    private ExecutionState state = ExecutionState.IDLE;

    StandInTask(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, boolean async,
                Entity entity, Runnable retired, long seq) {
        this.plugin = plugin;
        this.body = body;
        this.due = due;
        this.period = period;
        this.async = async;
        this.entity = entity;
        this.retired = retired;
        this.seq = seq;
    }

    @Override
    public boolean isRepeatingTask() {
        return period > 0;
    }

    @Override
    public synchronized CancelledState cancel() {
        switch (state) {
            case IDLE:
                state = ExecutionState.CANCELLED;
                return CancelledState.CANCELLED_BY_CALLER;
            case RUNNING:
                if (!isRepeatingTask()) {
                    return CancelledState.RUNNING;
                }
                state = ExecutionState.CANCELLED_RUNNING;
                return CancelledState.NEXT_RUNS_CANCELLED;
            case FINISHED:
                return CancelledState.ALREADY_EXECUTED;
            case CANCELLED_RUNNING:
                return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
            default:
                return CancelledState.CANCELLED_ALREADY;
        }
    }

    @Override
    public synchronized ExecutionState getExecutionState() {
        return state;
    }

    /** IDLE -> RUNNING; false when it was cancelled meanwhile. */
    synchronized boolean start() {
        if (state != ExecutionState.IDLE) {
            return false;
        }
        state = ExecutionState.RUNNING;
        return true;
    }

    /** After a run: a repeating task goes back to IDLE (true = reschedule), else it is finished or cancelled. */
    synchronized boolean finish() {
        if (state == ExecutionState.CANCELLED_RUNNING) {
            state = ExecutionState.CANCELLED;
            return false;
        }
        if (isRepeatingTask()) {
            state = ExecutionState.IDLE;
            return true;
        }
        state = ExecutionState.FINISHED;
        return false;
    }

    synchronized void retire() {
        state = ExecutionState.CANCELLED;
    }
}
