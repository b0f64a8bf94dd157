/*
 * Holds one player's progress in one season: XP, tier and prestige, the set of owned tracks, and
 * reward claims keyed by track and tier. Setters clamp XP, tier and prestige at zero. Changes to
 * XP, tier, prestige, tracks and claims raise the dirty flag until clean() lowers it, but the two
 * timestamp setters leave it alone. The track set can be written to and rebuilt from
 * comma-separated text.
 */
package net.lorletix.battlepass.progress;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class PlayerPass {

    private final UUID uuid;
    private final String seasonId;
    private long xp;
    private int tier;
    /** How many times this player has prestiged. */
    private int prestige;
    private long unlockedAt;
    private long joinedAt;
    /**
     * Both sets keep insertion order and lock each single call, but iterating them needs a lock on
     * the set itself, as claimedCount and tracksAsText take.
     */
    private final Set<String> tracks = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Reward claims, stored as {@code track#tier}. */
    private final Set<String> claims = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Volatile so a flag set on one thread is seen by another that saves or checks loading.
     */
    private volatile boolean dirty;
    private volatile boolean loaded;

    public PlayerPass(UUID uuid, String seasonId) {
        this.uuid = uuid;
        this.seasonId = seasonId;
    }

    public UUID uuid() { return uuid; }
    public String seasonId() { return seasonId; }

    public long xp() { return xp; }
    /**
     * Negative input is stored as zero and still marks dirty, e.g. xp(-5) stores 0.
     */
    public void xp(long xp) { this.xp = Math.max(0, xp); dirty = true; }
    /**
     * A negative amount subtracts but floors at zero: with 10 XP, addXp(-25) leaves 0.
     */
    public void addXp(long amount) { xp(this.xp + amount); }

    public int tier() { return tier; }
    public void tier(int tier) { this.tier = Math.max(0, tier); dirty = true; }

    public int prestige() { return prestige; }
    public void prestige(int prestige) { this.prestige = Math.max(0, prestige); dirty = true; }

    public Set<String> tracks() { return tracks; }
    public boolean owns(String trackId) { return trackId != null && tracks.contains(trackId); }

    public void unlock(String trackId) {
        if (trackId == null || trackId.isBlank()) return;
        // The time is stamped only when the track is new, so unlocking an owned track changes
        // nothing.
        if (tracks.add(trackId)) {
            unlockedAt = System.currentTimeMillis();
            dirty = true;
        }
    }

    public void lock(String trackId) {
        if (trackId != null && tracks.remove(trackId)) dirty = true;
    }

    public long unlockedAt() { return unlockedAt; }
    public void unlockedAt(long unlockedAt) { this.unlockedAt = unlockedAt; }

    public long joinedAt() { return joinedAt; }
    public void joinedAt(long joinedAt) { this.joinedAt = joinedAt; }

    /**
     * For example, track "premium" at tier 5 becomes "premium#5".
     */
    private static String key(String track, int tier) { return track + "#" + tier; }

    public boolean claimed(String track, int tier) {
        return claims.contains(key(track, tier));
    }

    /**
     * Returns false for a repeat claim and leaves dirty unchanged.
     */
    public boolean markClaimed(String track, int tier) {
        boolean added = claims.add(key(track, tier));
        if (added) dirty = true;
        return added;
    }

    public void unmarkClaimed(String track, int tier) {
        if (claims.remove(key(track, tier))) dirty = true;
    }

    public Set<String> claims() { return claims; }

    /** Clears every claim. */
    public void clearClaims() { claims.clear(); dirty = true; }

    public int claimedCount() { return claims.size(); }

    public int claimedCount(String track) {
        // The '#' in the prefix stops "premium" from also counting "premium_plus#3".
        String prefix = track + "#";
        int n = 0;
        synchronized (claims) {
            for (String c : claims) if (c.startsWith(prefix)) n++;
        }
        return n;
    }

    public boolean dirty() { return dirty; }
    public void clean() { this.dirty = false; }
    public void touch() { this.dirty = true; }

    public boolean loaded() { return loaded; }
    public void loaded(boolean loaded) { this.loaded = loaded; }

    /** The track set as comma-separated text. */
    public String tracksAsText() {
        synchronized (tracks) { return String.join(",", tracks); }
    }

    public void tracksFromText(String csv) {
        // Clears first, so null or blank input leaves no tracks. Blank parts are dropped, so "a,
        // b,,c" yields a, b, c.
        tracks.clear();
        if (csv == null || csv.isBlank()) return;
        for (String part : csv.split(",")) {
            String s = part.trim();
            if (!s.isEmpty()) tracks.add(s);
        }
    }
}
