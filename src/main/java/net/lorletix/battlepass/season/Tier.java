/*
 * Holds one level of a season's ladder: its position, the XP it costs and the running XP total up
 * to it, the rewards each track pays on it, and how it is shown. The reward lookups treat a
 * missing track the same as a track with no rewards.
 */
package net.lorletix.battlepass.season;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.reward.Reward;

/** One row of the ladder. */
public final class Tier {

    private final int index;
    private final long xpStep;
    private final long xpTotal;
    private final Map<String, List<Reward>> rewards;
    private final ItemSpec icon;
    private final String display;
    private final boolean milestone;

    Tier(int index, long xpStep, long xpTotal, Map<String, List<Reward>> rewards,
         ItemSpec icon, String display, boolean milestone) {
        this.index = index;
        this.xpStep = xpStep;
        this.xpTotal = xpTotal;
        // A null map becomes an empty one, so the lookups below never have to check for null.
        this.rewards = rewards == null ? new LinkedHashMap<>() : rewards;
        this.icon = icon;
        this.display = display;
        this.milestone = milestone;
    }

    public int index() { return index; }

    public long xpStep() { return xpStep; }

    public long xpTotal() { return xpTotal; }

    /**
     * An unknown track gives an empty immutable list, never null.
     */
    public List<Reward> rewards(String track) {
        List<Reward> found = rewards.get(track);
        return found == null ? List.of() : found;
    }

    /**
     * Returns the held map itself rather than a copy, so changes made through it are seen by every
     * caller.
     */
    public Map<String, List<Reward>> allRewards() { return rewards; }

    public boolean hasRewards(String track) {
        return !rewards(track).isEmpty();
    }

    /** True if at least one track pays on this tier. */
    public boolean hasAnyReward() {
        for (List<Reward> list : rewards.values()) {
            if (!list.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public ItemSpec icon() { return icon; }

    public String display() { return display; }

    public boolean milestone() { return milestone; }
}
