// Stand-in for the Paper API interface io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the Folia-style schedulers. */
public interface ScheduledTask {

    boolean isRepeatingTask();

    CancelledState cancel();

    ExecutionState getExecutionState();

    default boolean isCancelled() {
        ExecutionState state = getExecutionState();
        return state == ExecutionState.CANCELLED || state == ExecutionState.CANCELLED_RUNNING;
    }

    /** What cancel() found. */
    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED,
        NEXT_RUNS_CANCELLED_ALREADY
    }

    /** Where the task is in its life. */
    enum ExecutionState {
        IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING
    }
}
