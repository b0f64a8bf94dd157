package net.lorletix.battlepass.quest;

import java.util.Arrays;

/**
 * A quest's progress record: a counter per objective, the state and the timestamps.
 */
public final class QuestProgress {

    /**
     * The states are ordered: completed() uses >= COMPLETED, so a CLAIMED quest also counts as
     * completed.
     */
    public static final int ACTIVE = 0;
    public static final int COMPLETED = 1;
    public static final int CLAIMED = 2;

    private final String questId;
    /** The cycle the record belongs to. */
    private final String cycle;
    /** A counter per objective: in a quest with several objectives each one has its own. */
    private final long[] counters;
    private int state;
    private long assignedAt;
    private long doneAt;
    private boolean dirty;

    public QuestProgress(String questId, String cycle, int objectives) {
        this.questId = questId;
        this.cycle = cycle;
        // At least one slot is kept even for 0 objectives, so index 0 is always valid.
        this.counters = new long[Math.max(1, objectives)];
        this.assignedAt = System.currentTimeMillis();
    }

    public String questId() { return questId; }
    public String cycle() { return cycle; }

    /** The counter of objective {@code index}. */
    public long counter(int index) {
        return index >= 0 && index < counters.length ? counters[index] : 0;
    }

    /** Adds the amount to an objective's counter (never below 0); returns the result. */
    public long add(int index, long amount) {
        if (index < 0 || index >= counters.length) return 0;
        // The result is clamped at 0, for example 2 + (-5) gives 0. The record is marked dirty
        // even if the value did not change.
        counters[index] = Math.max(0, counters[index] + amount);
        dirty = true;
        return counters[index];
    }

    /** Sets an objective's counter directly (does nothing if it is unchanged). */
    public void set(int index, long value) {
        if (index < 0 || index >= counters.length) return;
        // The check runs before clamping, so set(i, -3) on a counter of 0 still stores 0 and marks
        // dirty.
        if (counters[index] == value) return;
        counters[index] = Math.max(0, value);
        dirty = true;
    }

    /** The number of objectives. */
    public int size() { return counters.length; }

    public int state() { return state; }

    public void state(int state) {
        if (this.state == state) return;
        this.state = state;
        // doneAt is stamped only on entering COMPLETED; moving on to CLAIMED keeps that time.
        if (state == COMPLETED) doneAt = System.currentTimeMillis();
        dirty = true;
    }

    public boolean active() { return state == ACTIVE; }
    public boolean completed() { return state >= COMPLETED; }
    public boolean claimed() { return state == CLAIMED; }

    public long assignedAt() { return assignedAt; }
    /**
     * These setters and decode do not mark the record dirty, so restoring saved values alone does
     * not trigger a save.
     */
    public void assignedAt(long at) { this.assignedAt = at; }
    /** When the quest was completed; 0 if it is not. */
    public long doneAt() { return doneAt; }
    public void doneAt(long at) { this.doneAt = at; }

    public boolean dirty() { return dirty; }
    public void clean() { dirty = false; }
    public void touch() { this.dirty = true; }

    /** The counters as comma-separated text. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counters.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(counters[i]);
        }
        return sb.toString();
    }

    /** Restores the encoded text; values that cannot be read are skipped. */
    public void decode(String s) {
        if (s == null || s.isBlank()) return;
        String[] parts = s.split(",");
        // Extra parts are ignored, and missing or bad parts leave the current value. For example,
        // "3,x,7" sets slots 0 and 2 only.
        for (int i = 0; i < counters.length && i < parts.length; i++) {
            try {
                counters[i] = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Whether the counters meet the quest's objectives: with {@code mode: all} one objective
     * short makes it false; with {@code any} one objective met makes it true.
     */
    public boolean satisfies(Quest quest) {
        if (quest == null) return false;
        boolean any = false;
        for (Objective o : quest.objectives()) {
            // The counter is looked up by the objective's own index, not by its position in the
            // list.
            boolean met = counter(o.index()) >= o.goal();
            if (quest.requireAll() && !met) return false;   // all: a single one short is enough to fail
            if (met) any = true;
        }
        // any: at least one must be met.
        return quest.requireAll() || any;
    }

    /**
     * How close the quest is to completion, for a 0.0–1.0 bar: for {@code all} the average
     * of the objectives' ratios, for {@code any} the highest one.
     */
    public double ratio(Quest quest) {
        // With 5/10 and 10/10, all-mode gives 0.75 and any-mode gives 1.0.
        if (quest == null || quest.objectives().isEmpty()) return 0.0;
        double sum = 0;
        for (Objective o : quest.objectives()) {
            // A goal below 1 is treated as 1 to avoid dividing by zero. Each ratio is capped at
            // 1.0, so overshoot on one objective cannot hide another that falls short.
            sum += Math.min(1.0, (double) counter(o.index()) / Math.max(1, o.goal()));
        }
        if (!quest.requireAll()) {
            // any: the closest objective decides.
            double best = 0;
            for (Objective o : quest.objectives()) {
                best = Math.max(best, Math.min(1.0, (double) counter(o.index()) / Math.max(1, o.goal())));
            }
            return best;
        }
        return sum / quest.objectives().size();
    }

    @Override
    public String toString() {
        return questId + "@" + cycle + " " + Arrays.toString(counters) + " state=" + state;
    }
}
