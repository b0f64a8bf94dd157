/*
 * Turns one season config file into an immutable season and answers queries about it. parse reads
 * the basic fields and the start and end times, then reads the tracks and drops any that the
 * license limits do not allow, making sure a free track exists. Next it builds the tier ladder
 * from an XP curve plus overrides, spreads rewards over the tiers from pattern and numeric keys,
 * and reads the endgame, join, completion and catch-up settings. Each value is gathered in a
 * Builder, whose fields the private constructor copies. The query methods report whether the
 * season runs at a given time and look up its tiers and tracks.
 */
package net.lorletix.battlepass.season;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.battlepass.BattlePassCore;
import net.lorletix.battlepass.core.config.ConfigFile;
import net.lorletix.battlepass.core.text.TimeUtil;
import net.lorletix.battlepass.core.util.ItemSpec;
import net.lorletix.battlepass.license.Limits;
import net.lorletix.battlepass.reward.Reward;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A season: a fixed ladder of tiers, the tracks that climb it and the rewards
 * waiting on each rung. Seasons are files and can be disabled or left to start
 * another by themselves when they end.
 */
public final class Season {

    private final String id;
    private final String fileId;
    private final String display;
    private final List<String> description;
    private final ItemSpec icon;
    private final boolean enabled;
    private final long startMillis;   // 0 = starts as soon as it is active
    private final long endMillis;     // 0 = never ends on its own
    private final boolean autoStart;
    private final String nextSeason;
    /**
     * Tier number n is stored at index n - 1, so the list size is the top tier.
     */
    private final List<Tier> tiers;
    /**
     * Keyed by the track's config key, in the order the file declares them.
     */
    private final Map<String, Track> tracks;
    /**
     * The first free track in file order, or the first track when none is free.
     */
    private final Track freeTrack;
    private final boolean infiniteEnabled;
    private final long infiniteXp;
    private final List<Reward> infiniteRewards;
    private final List<String> questPools;
    private final List<Reward> joinRewards;
    private final List<Reward> completionRewards;
    private final boolean catchUpEnabled;
    /**
     * This is 1.0 when the file has no catch-up section, and 2.0 when the section exists but
     * leaves the key out.
     */
    private final double catchUpMax;

    private Season(Builder b) {
        this.id = b.id;
        this.fileId = b.fileId;
        this.display = b.display;
        this.description = b.description;
        this.icon = b.icon;
        this.enabled = b.enabled;
        this.startMillis = b.startMillis;
        this.endMillis = b.endMillis;
        this.autoStart = b.autoStart;
        this.nextSeason = b.nextSeason;
        this.tiers = b.tiers;
        this.tracks = b.tracks;
        this.freeTrack = b.freeTrack;
        this.infiniteEnabled = b.infiniteEnabled;
        this.infiniteXp = b.infiniteXp;
        this.infiniteRewards = b.infiniteRewards;
        this.questPools = b.questPools;
        this.joinRewards = b.joinRewards;
        this.completionRewards = b.completionRewards;
        this.catchUpEnabled = b.catchUpEnabled;
        this.catchUpMax = b.catchUpMax;
    }

    /** Builds a season from its file, or null when the file has no season. */
    public static Season parse(BattlePassCore core, ConfigFile file) {
        ConfigurationSection root = file.section("season");
        if (root == null) {
            core.logger().warning("[season] " + file.id()
                    + " has no 'season:' block and was skipped.");
            return null;
        }
        String origin = file.id();
        Builder b = new Builder();
        b.fileId = file.id();
        // Without an explicit id, the file name minus its folder and .yml is used, so
        // "seasons/summer.yml" becomes "summer".
        b.id = root.getString("id", stripExtension(file.id()));
        b.display = root.getString("display", b.id);
        b.description = root.getStringList("description");
        b.icon = ItemSpec.parseAny(core, root, "icon", origin + " icon");
        b.enabled = root.getBoolean("enabled", true);

        LocalDateTime start = TimeUtil.parseDate(root.getString("start"));
        LocalDateTime end = TimeUtil.parseDate(root.getString("end"));
        // Dates are read in the zone from the settings. A date that parses to null leaves 0, which
        // means no start or no end.
        b.startMillis = start == null ? 0 : TimeUtil.toMillis(start, core.settings().zone());
        b.endMillis = end == null ? 0 : TimeUtil.toMillis(end, core.settings().zone());
        // A duration is used only when there is no end date. It counts from the start date if one
        // is set; otherwise, for the season stored as active, from the time it was started;
        // otherwise from now. For example, a start of 1,000,000 ms and a duration of one hour
        // gives an end of 4,600,000 ms.
        if (b.endMillis <= 0 && root.contains("duration")) {
            Duration length = TimeUtil.parse(root.getString("duration"));
            if (length != null) {
                long base = b.startMillis > 0 ? b.startMillis
                        : b.id.equals(core.meta().get(SeasonService.META_ACTIVE)) ? core.seasons().startedAt()
                        : System.currentTimeMillis();
                b.endMillis = base + length.toMillis();
            }
        }
        b.autoStart = root.getBoolean("auto-start-next", false);
        b.nextSeason = root.getString("next");

        // Tracks. The first free one becomes the free track.
        ConfigurationSection trackSection = root.getConfigurationSection("tracks");
        // order only counts entries that are real sections, so it records each parsed track's
        // position.
        int order = 0;
        if (trackSection != null) {
            for (String key : trackSection.getKeys(false)) {
                ConfigurationSection section = trackSection.getConfigurationSection(key);
                if (section == null) {
                    continue;
                }
                Track track = Track.parse(core, key, section, order++, origin + " track " + key);
                b.tracks.put(key, track);
                if (track.free() && b.freeTrack == null) {
                    b.freeTrack = track;
                }
            }
        }

        // The license may cap how many tracks are kept.
        List<String> trimmed = new ArrayList<>();
        Limits limits = core.licenses().limits();
        // The license check receives each track's zero-based index in declaration order, and every
        // index it refuses is dropped. The dropped keys go on to parseRewards, so their reward
        // blocks are skipped without warning.
        List<String> declared = new ArrayList<>(b.tracks.keySet());
        for (int i = 0; i < declared.size(); i++) {
            if (!limits.allowsAnotherTrack(i)) {
                trimmed.add(declared.get(i));
            }
        }
        if (!trimmed.isEmpty()) {
            core.logger().warning("[free] " + origin + ": the Free edition keeps "
                    + limits.maxTracks() + " track. Ignored: " + String.join(", ", trimmed)
                    + ". Premium keeps them all.");
            for (String key : trimmed) {
                b.tracks.remove(key);
            }
        }

        // Trimming can empty the map, so this also covers a file whose only tracks were dropped.
        if (b.tracks.isEmpty()) {
            // No track at all: assume a free one.
            Track fallback = Track.fallbackFree();
            b.tracks.put(fallback.id(), fallback);
            b.freeTrack = fallback;
            core.logger().warning("[season] " + origin
                    + " defines no track: a free one was assumed.");
        }
        // The map holds at least one track by this point, so next() always finds one.
        if (b.freeTrack == null) {
            // No free track: the first one stands in.
            b.freeTrack = b.tracks.values().iterator().next();
        }

        // Tiers.
        ConfigurationSection tiersSection = root.getConfigurationSection("tiers");
        // The tier count defaults to 100 and is kept between 1 and 5000. For example, 0 becomes 1
        // and 9000 becomes 5000.
        int requested = tiersSection == null ? 100 : tiersSection.getInt("count", 100);
        int count = Math.max(1, Math.min(5000, requested));

        // The Free edition caps the ladder. The season starts with what it has.
        int freeCap = core.licenses().limits().cappedTiers(count);
        // After this lowering, the curve, the rewards and the ladder are all sized by the reduced
        // count.
        if (freeCap < count) {
            core.logger().warning("[free] " + origin + ": " + count
                    + " tiers, the Free edition keeps " + freeCap + ". The season starts anyway,"
                    + " shorter. Progress past the cap stays saved and comes back with Premium.");
            count = freeCap;
        }

        long[] steps = curve(core, tiersSection, count, origin);

        Map<Integer, Map<String, List<Reward>>> rewards =
                parseRewards(core, root.getConfigurationSection("rewards"), count,
                        b.tracks.keySet(), trimmed, origin);

        Map<Integer, ItemSpec> tierIcons = parseTierIcons(core, tiersSection, origin);
        List<Integer> milestones = tiersSection == null ? List.of()
                : tiersSection.getIntegerList("milestones");
        // accumulated is the XP needed to reach the end of each tier. With steps of 1000 and 1500,
        // tier 1 holds 1000 and tier 2 holds 2500.
        long accumulated = 0;
        for (int number = 1; number <= count; number++) {
            long xp = steps[number - 1];
            accumulated = Math.min(accumulated, Long.MAX_VALUE - xp) + xp; // a steep curve stops at the largest long
            // A tier with no rewards gets its own empty map.
            Map<String, List<Reward>> tierRewards =
                    rewards.getOrDefault(number, new LinkedHashMap<>());
            // A tier is a milestone when it is listed explicitly, or when its number divides
            // evenly by milestone-every (default 10). A value of 0 or less turns off the periodic
            // milestones, and without a tiers section there are no milestones at all.
            boolean milestone = milestones.contains(number)
                    || tiersSection != null
                            && tiersSection.getInt("milestone-every", 10) > 0
                            && number % Math.max(1, tiersSection.getInt("milestone-every", 10)) == 0;
            b.tiers.add(new Tier(number, xp, accumulated, tierRewards,
                    tierIcons.get(number), null, milestone));
        }

        // Endgame.
        ConfigurationSection infinite = root.getConfigurationSection("infinite");
        b.infiniteEnabled = infinite != null && infinite.getBoolean("enabled", false);
        // Infinite XP defaults to the last tier's step and is at least 1. It is filled in whenever
        // the section exists, even if the section is disabled.
        b.infiniteXp = infinite == null ? 0
                : Math.max(1, infinite.getLong("xp", steps[count - 1]));
        b.infiniteRewards = infinite == null ? List.of()
                : Reward.parseList(core, infinite.getList("rewards"), origin + " infinite");

        b.questPools = root.getStringList("quest-pools");
        b.joinRewards = Reward.parseList(core, root.getList("join-rewards"), origin + " join");
        b.completionRewards = Reward.parseList(core,
                root.getList("completion-rewards"), origin + " completion");

        ConfigurationSection catchUp = root.getConfigurationSection("catch-up");
        b.catchUpEnabled = catchUp != null && catchUp.getBoolean("enabled", false);
        b.catchUpMax = catchUp == null ? 1.0 : catchUp.getDouble("max-multiplier", 2.0);

        return new Season(b);
    }

    // ---------------------------------------------------------------------
    // Parsing.
    // ---------------------------------------------------------------------

    /** True when no tier cap applies or the tier lies within it. */
    private static boolean beyondFreeCap(BattlePassCore core, int tier) {
        // The method returns true when the cap is negative (no cap) or the tier is within the cap.
        // Callers warn only in that case, so an out-of-range tier above the cap stays silent: with
        // a cap of 30, tier 50 gives false and no warning.
        int cap = core.licenses().limits().maxTiers();
        return cap < 0 || tier <= cap;
    }

    /**
     * Builds the XP step for each tier. LINEAR, and any unknown type, gives base + increment * (i
     * - 1). FLAT and CONSTANT give base for every tier. EXPONENTIAL gives base * multiplier^(i -
     * 1), rounded, so base 1000 with multiplier 1.5 gives 2250 at tier 3. A positive max caps each
     * step, and every step is at least 1.
     */
    private static long[] curve(BattlePassCore core, ConfigurationSection tiersSection,
            int count, String origin) {
        long[] steps = new long[count];
        ConfigurationSection curve =
                tiersSection == null ? null : tiersSection.getConfigurationSection("curve");
        // The type is uppercased, so "exponential" in the file selects the exponential case.
        String type = curve == null ? "LINEAR" : curve.getString("type", "LINEAR").toUpperCase(Locale.ROOT);
        long base = curve == null ? 1000 : curve.getLong("base", 1000);
        long increment = curve == null ? 0 : curve.getLong("increment", 0);
        double multiplier = curve == null ? 1 : curve.getDouble("multiplier", 1);
        long ceiling = curve == null ? 0 : curve.getLong("max", 0);
        for (int i = 1; i <= count; i++) {
            long xp;
            switch (type) {
                case "FLAT":
                case "CONSTANT":
                    xp = base;
                    break;
                case "EXPONENTIAL":
                    // A multiplier of zero or less is treated as 1, which makes the curve flat at
                    // base.
                    xp = Math.round(base * Math.pow(multiplier <= 0 ? 1 : multiplier, i - 1));
                    break;
                default:
                    xp = base + increment * (i - 1);
                    break;
            }
            if (ceiling > 0) {
                xp = Math.min(xp, ceiling);
            }
            steps[i - 1] = Math.max(1, xp);
        }
        ConfigurationSection overrides =
                tiersSection == null ? null : tiersSection.getConfigurationSection("overrides");
        // Overrides replace curve steps after the ceiling has been applied, so an override can go
        // above max. It is still raised to at least 1.
        if (overrides != null) {
            for (String key : overrides.getKeys(false)) {
                try {
                    int tier = Integer.parseInt(key.trim());
                    if (tier < 1 || tier > count) {
                        if (beyondFreeCap(core, tier)) {
                            core.logger().warning("[season] " + origin + ": tier override " + key
                                    + " is outside 1.." + count + " and was ignored.");
                        }
                        continue;
                    }
                    steps[tier - 1] = Math.max(1, overrides.getLong(key));
                } catch (NumberFormatException ex) {
                    core.logger().warning("[season] " + origin + ": tier override '" + key
                            + "' is not a tier number.");
                }
            }
        }
        return steps;
    }

    /** Reads every rewards block into tier -> track -> rewards. */
    private static Map<Integer, Map<String, List<Reward>>> parseRewards(BattlePassCore core,
            ConfigurationSection rewardsSection, int count, Collection<String> knownTracks,
            Collection<String> droppedTracks, String origin) {
        Map<Integer, Map<String, List<Reward>>> out = new LinkedHashMap<>();
        if (rewardsSection == null) {
            return out;
        }
        // Patterns first, exact tier numbers last so they win.
        List<String> patterns = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (String key : rewardsSection.getKeys(false)) {
            // Only keys made entirely of digits count as exact tiers. Keys such as "10-20", "*5"
            // or "default" count as patterns.
            if (key.chars().allMatch(Character::isDigit)) {
                numbers.add(key);
            } else {
                patterns.add(key);
            }
        }
        List<String> ordered = new ArrayList<>(patterns);
        ordered.addAll(numbers);

        for (String key : ordered) {
            ConfigurationSection block = rewardsSection.getConfigurationSection(key);
            if (block == null) {
                continue;
            }
            Map<String, List<Reward>> byTrack = new LinkedHashMap<>();
            for (String trackId : block.getKeys(false)) {
                // Track names that are not in the season are skipped. The warning is left out for
                // tracks the license dropped.
                if (!knownTracks.contains(trackId)) {
                    if (!droppedTracks.contains(trackId)) {
                        core.logger().warning("[season] " + origin + ": rewards." + key + "."
                                + trackId + " names a track that does not exist. Known tracks: "
                                + String.join(", ", knownTracks));
                    }
                    continue;
                }
                byTrack.put(trackId, Reward.parseList(core, block.getList(trackId),
                        origin + " rewards." + key + "." + trackId));
            }
            // A block with no usable track is skipped before its key is expanded, so a bad key in
            // such a block logs nothing.
            if (byTrack.isEmpty()) {
                continue;
            }
            for (int tier : expand(key, count, core, origin)) {
                Map<String, List<Reward>> target =
                        out.computeIfAbsent(tier, unused -> new LinkedHashMap<>());
                // putAll replaces rewards track by track. If "default" gives premium [A] and "5"
                // gives premium [B], tier 5 ends up with premium [B] while the other tracks keep
                // their default rewards.
                target.putAll(byTrack);
            }
        }
        return out;
    }

    /** Tiers a reward key stands for: a number, a range, a step, or the default. */
    private static List<Integer> expand(String key, int count, BattlePassCore core, String origin) {
        // Keys are tried in a fixed order: all tiers, then step, then range, then a single number,
        // and a warning is logged if none of them matches.
        List<Integer> out = new ArrayList<>();
        String value = key.trim();
        if (value.equalsIgnoreCase("default") || value.equals("*")) {
            for (int i = 1; i <= count; i++) {
                out.add(i);
            }
            return out;
        }
        if (value.startsWith("*")) {
            try {
                // For "*5" with 20 tiers, this gives 5, 10, 15 and 20. A step of zero or less
                // yields no tiers and no warning.
                int step = Integer.parseInt(value.substring(1).trim());
                if (step > 0) {
                    for (int i = step; i <= count; i += step) {
                        out.add(i);
                    }
                }
                return out;
            } catch (NumberFormatException ignored) {
                // Not a step. Fall through.
            }
        }
        if (value.contains("-")) {
            String[] parts = value.split("-", 2);
            try {
                int from = Integer.parseInt(parts[0].trim());
                int to = Integer.parseInt(parts[1].trim());
                // Reversed bounds are accepted and the range is clamped to the ladder. For
                // example, "30-10" with 20 tiers gives 10 through 20.
                for (int i = Math.max(1, Math.min(from, to)); i <= Math.min(count, Math.max(from, to)); i++) {
                    out.add(i);
                }
                return out;
            } catch (NumberFormatException ignored) {
                // Not a range. Fall through.
            }
        }
        try {
            int tier = Integer.parseInt(value);
            // A number outside the ladder yields no tiers. The warning is given only when
            // beyondFreeCap returns true for that number.
            if (tier >= 1 && tier <= count) {
                out.add(tier);
            } else if (beyondFreeCap(core, tier)) {
                core.logger().warning("[season] " + origin + ": rewards." + key
                        + " is outside 1.." + count + " and was ignored.");
            }
            return out;
        } catch (NumberFormatException ignored) {
            // Not a number.
        }
        core.logger().warning("[season] " + origin + ": cannot understand the reward key '" + key
                + "'. Use a tier number, a range like 1-10, *5 for every fifth tier, or 'default'.");
        return out;
    }

    private static Map<Integer, ItemSpec> parseTierIcons(BattlePassCore core,
            ConfigurationSection tiersSection, String origin) {
        Map<Integer, ItemSpec> out = new LinkedHashMap<>();
        ConfigurationSection icons =
                tiersSection == null ? null : tiersSection.getConfigurationSection("icons");
        if (icons == null) {
            return out;
        }
        for (String key : icons.getKeys(false)) {
            try {
                // Keys are trimmed and parsed as tier numbers but are not checked against the tier
                // count.
                out.put(Integer.parseInt(key.trim()),
                        ItemSpec.parseAny(core, icons, key, origin + " icon " + key));
            } catch (NumberFormatException ex) {
                core.logger().warning("[season] " + origin + ": tier icon key '" + key
                        + "' is not a tier number.");
            }
        }
        return out;
    }

    private static String stripExtension(String fileId) {
        // Only the part after the last slash is kept, and a trailing ".yml" is removed.
        String name = fileId.contains("/") ? fileId.substring(fileId.lastIndexOf('/') + 1) : fileId;
        return name.endsWith(".yml") ? name.substring(0, name.length() - 4) : name;
    }

    // ---------------------------------------------------------------------
    // Query.
    // ---------------------------------------------------------------------

    public String id() {
        return id;
    }

    public String fileId() {
        return fileId;
    }

    public String display() {
        return display;
    }

    public List<String> description() {
        return description;
    }

    public ItemSpec icon() {
        return icon;
    }

    public boolean enabled() {
        return enabled;
    }

    public long startMillis() {
        return startMillis;
    }

    public long endMillis() {
        return endMillis;
    }

    public boolean autoStart() {
        return autoStart;
    }

    public String nextSeason() {
        return nextSeason;
    }

    /**
     * A disabled season never runs. The start and end bounds are inclusive, and a 0 start or end
     * means that side has no limit.
     */
    public boolean running(long now) {
        if (!enabled) {
            return false;
        }
        if (startMillis > 0 && now < startMillis) {
            return false;
        }
        return endMillis <= 0 || now <= endMillis;
    }

    /**
     * This looks only at the end time, so a disabled season can still count as ended.
     */
    public boolean ended(long now) {
        return endMillis > 0 && now > endMillis;
    }

    /**
     * The result is -1 when the season has no end, and 0 once the end has passed.
     */
    public long millisLeft(long now) {
        if (endMillis <= 0) {
            return -1;
        }
        return Math.max(0, endMillis - now);
    }

    public List<Tier> tiers() {
        return tiers;
    }

    public int maxTier() {
        return tiers.size();
    }

    /**
     * Tier numbers start at 1. Numbers outside 1..maxTier give null instead of throwing.
     */
    public Tier tier(int number) {
        if (number < 1 || number > tiers.size()) {
            return null;
        }
        return tiers.get(number - 1);
    }

    public Collection<Track> tracks() {
        return tracks.values();
    }

    public Track track(String id) {
        return tracks.get(id);
    }

    public Track freeTrack() {
        return freeTrack;
    }

    /**
     * Each call builds a new list sorted by each track's parse order.
     */
    public List<Track> orderedTracks() {
        List<Track> out = new ArrayList<>(tracks.values());
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return out;
    }

    public boolean infiniteEnabled() {
        return infiniteEnabled;
    }

    public long infiniteXp() {
        return infiniteXp;
    }

    public List<Reward> infiniteRewards() {
        return infiniteRewards;
    }

    public List<String> questPools() {
        return questPools;
    }

    public List<Reward> joinRewards() {
        return joinRewards;
    }

    public List<Reward> completionRewards() {
        return completionRewards;
    }

    public boolean catchUpEnabled() {
        return catchUpEnabled;
    }

    public double catchUpMax() {
        return catchUpMax;
    }

    /** Total XP to reach the last tier. */
    public long totalXp() {
        // This is the accumulated XP of the last tier, which is capped at Long.MAX_VALUE.
        return tiers.isEmpty() ? 0 : tiers.get(tiers.size() - 1).xpTotal();
    }

    /**
     * Holds each parsed value until the season is built. Its defaults are what a value ends up as
     * when parse does not set it.
     */
    private static final class Builder {
        String id;
        String fileId;
        String display;
        List<String> description = List.of();
        ItemSpec icon;
        boolean enabled = true;
        long startMillis;
        long endMillis;
        boolean autoStart;
        String nextSeason;
        final List<Tier> tiers = new ArrayList<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();
        Track freeTrack;
        boolean infiniteEnabled;
        long infiniteXp;
        List<Reward> infiniteRewards = List.of();
        List<String> questPools = List.of();
        List<Reward> joinRewards = List.of();
        List<Reward> completionRewards = List.of();
        boolean catchUpEnabled;
        double catchUpMax = 2.0;
    }
}
