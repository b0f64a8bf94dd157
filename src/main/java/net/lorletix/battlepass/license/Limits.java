package net.lorletix.battlepass.license;

/**
 * What an edition allows: the Premium features and the caps. A negative cap means no cap.
 *
 * <p>Free: every feature off, 1 track, 30 tiers, 3 quest pools, 50 online players (shown only: nothing
 * enforces the player cap). Premium: every feature on, no caps.</p>
 */
public record Limits(boolean mysql, boolean vouchers, boolean presentation, boolean market, boolean network,
                     boolean customContent, boolean templates,
                     int maxTracks, int maxTiers, int maxPools, int maxOnlinePlayers) {

    public static final Limits FREE = new Limits(false, false, false, false, false, false, false, 1, 30, 3, 50);
    public static final Limits PREMIUM = new Limits(true, true, true, true, true, true, true, -1, -1, -1, -1);

    /** Whether the track at this 0-based position among the declared ones is kept. */
    public boolean allowsAnotherTrack(int index) {
        return maxTracks < 0 || index < maxTracks;
    }

    /** Whether one more pool may be loaded when {@code alreadyLoaded} are. */
    public boolean allowsAnotherPool(int alreadyLoaded) {
        return maxPools < 0 || alreadyLoaded < maxPools;
    }

    /** The tier count the edition keeps out of {@code count}. */
    public int cappedTiers(int count) {
        return maxTiers < 0 ? count : Math.min(count, maxTiers);
    }

    /** A cap for display: the number, or "unlimited" when negative. */
    public static String describe(int value) {
        return value < 0 ? "unlimited" : String.valueOf(value);
    }
}
