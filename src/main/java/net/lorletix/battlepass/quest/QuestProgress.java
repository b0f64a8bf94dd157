package net.lorletix.battlepass.quest;

import java.util.Arrays;

/**
 * Bir görevin ilerleme kaydı: hedef başına sayaçlar, durum ve zaman damgaları.
 */
public final class QuestProgress {

    public static final int ACTIVE = 0;
    public static final int COMPLETED = 1;
    public static final int CLAIMED = 2;

    private final String questId;
    /** Kaydın ait olduğu dönem. */
    private final String cycle;
    /** Hedef başına sayaç — çok hedefli bir görevde her hedef ayrı sayaç taşır. */
    private final long[] counters;
    private int state;
    private long assignedAt;
    private long doneAt;
    private boolean dirty;

    public QuestProgress(String questId, String cycle, int objectives) {
        this.questId = questId;
        this.cycle = cycle;
        this.counters = new long[Math.max(1, objectives)];
        this.assignedAt = System.currentTimeMillis();
    }

    public String questId() { return questId; }
    public String cycle() { return cycle; }

    /** Bir hedefin ({@code index}) sayacını döndürür. */
    public long counter(int index) {
        return index >= 0 && index < counters.length ? counters[index] : 0;
    }

    /** Bir hedef sayacını verilen miktar kadar artırır (0'ın altına düşmez); sonucu döndürür. */
    public long add(int index, long amount) {
        if (index < 0 || index >= counters.length) return 0;
        counters[index] = Math.max(0, counters[index] + amount);
        dirty = true;
        return counters[index];
    }

    /** Bir hedef sayacını doğrudan belirler (değişmemişse işlem yapmaz). */
    public void set(int index, long value) {
        if (index < 0 || index >= counters.length) return;
        if (counters[index] == value) return;
        counters[index] = Math.max(0, value);
        dirty = true;
    }

    /** Hedef sayısı. */
    public int size() { return counters.length; }

    public int state() { return state; }

    public void state(int state) {
        if (this.state == state) return;
        this.state = state;
        if (state == COMPLETED) doneAt = System.currentTimeMillis();
        dirty = true;
    }

    public boolean active() { return state == ACTIVE; }
    public boolean completed() { return state >= COMPLETED; }
    public boolean claimed() { return state == CLAIMED; }

    public long assignedAt() { return assignedAt; }
    public void assignedAt(long at) { this.assignedAt = at; }
    /** Görevin tamamlandığı an; tamamlanmadıysa 0. */
    public long doneAt() { return doneAt; }
    public void doneAt(long at) { this.doneAt = at; }

    public boolean dirty() { return dirty; }
    public void clean() { dirty = false; }
    public void touch() { this.dirty = true; }

    /** Sayaçları virgülle ayrılmış metne kodlar. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counters.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(counters[i]);
        }
        return sb.toString();
    }

    /** Kodlanmış metni geri yükler; okunamayan değerler atlanır. */
    public void decode(String s) {
        if (s == null || s.isBlank()) return;
        String[] parts = s.split(",");
        for (int i = 0; i < counters.length && i < parts.length; i++) {
            try {
                counters[i] = Long.parseLong(parts[i].trim());
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Sayaçlar görevin hedeflerini karşılıyor mu? {@code mode: all} bir hedef eksikse
     * false döner; {@code any} herhangi biri karşılanınca true.
     */
    public boolean satisfies(Quest quest) {
        if (quest == null) return false;
        boolean any = false;
        for (Objective o : quest.objectives()) {
            boolean met = counter(o.index()) >= o.goal();
            if (quest.requireAll() && !met) return false;   // all: tek eksik bile yetmez
            if (met) any = true;
        }
        // any: en az biri karşılanmalı.
        return quest.requireAll() || any;
    }

    /**
     * Görev tamamlanmasına ne kadar yakın — 0.0–1.0 çubuğu için. {@code all} için hedef
     * oranlarının ortalaması, {@code any} için en yüksek hedef oranı.
     */
    public double ratio(Quest quest) {
        if (quest == null || quest.objectives().isEmpty()) return 0.0;
        double sum = 0;
        for (Objective o : quest.objectives()) {
            sum += Math.min(1.0, (double) counter(o.index()) / Math.max(1, o.goal()));
        }
        if (!quest.requireAll()) {
            // any: en yakın hedef belirler.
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
