package net.lorletix.battlepass.core.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Locale-aware number formatting for points, prices and quantities and playful
 * parsing for the amounts typed by players.
 */
public final class NumberUtil {

    /**
     * The key is the locale tag plus the decimal count, e.g. "en#2". Instances are shared between
     * threads, so callers lock them.
     */
    private static final Map<String, DecimalFormat> CACHE = new ConcurrentHashMap<>();
    private static final String[] SUFFIXES = {"", "K", "M", "B", "T", "Q"};

    private NumberUtil() {}

    // ===== Formatting =====

    /** Whole number with the grouping separator of the locale (1.234.567). */
    public static String format(final long value, final Locale locale) {
        return format(BigDecimal.valueOf(value), 0, locale);
    }

    /**
     * Decimal number with the locale separators: comma for decimals and dot for
     * thousands in it_IT, the opposite in en_US.
     */
    public static String format(final double value, final int decimals, final Locale locale) {
        // BigDecimal.valueOf uses the shortest decimal form of the double, so 0.1 formats as 0.1.
        return format(BigDecimal.valueOf(value), decimals, locale);
    }

    /** Exact version for big values; null counts as zero. */
    public static String format(final BigDecimal value, final int decimals, final Locale locale) {
        final BigDecimal safe = value == null ? BigDecimal.ZERO : value;
        final DecimalFormat decimalFormat = format(decimals, locale);
        // DecimalFormat is not thread-safe, and the cached instance is shared.
        synchronized (decimalFormat) {
            return decimalFormat.format(safe);
        }
    }

    /**
     * Compact version for leaderboards and status: 1.3M, 950K, 2.4B.
     *
     * @param threshold value from which abbreviating (0 or less = never)
     */
    public static String compact(final long value, final Locale locale, final long threshold) {
        final long absolute = Math.abs(value);
        if (threshold <= 0 || absolute < threshold) {
            return format(value, locale);
        }

        // Worked example: 1_250_000 -> 1250 -> 1.25 at step 2, which gives "1.25M". 950_000 stops
        // at 950, step 1, giving "950.0K".
        double scaled = absolute;
        int step = 0;
        // Scaling stops at "Q", so larger values keep a bigger number before the last suffix.
        while (scaled >= 1000 && step < SUFFIXES.length - 1) {
            scaled /= 1000;
            step++;
        }

        // Two decimals below 10 and one from 10 up: "1.25M" but "12.5M".
        final int decimals = scaled < 10 ? 2 : 1;
        final String text = format(BigDecimal.valueOf(scaled), decimals, locale) + SUFFIXES[step];
        // The sign was dropped for scaling and is added back here.
        return value < 0 ? "-" + text : text;
    }

    /** Formatter cached per locale and decimal count. */
    private static DecimalFormat format(final int decimals, final Locale locale) {
        // A null locale formats with English separators.
        final Locale effective = locale == null ? Locale.ENGLISH : locale;
        final String key = effective.toLanguageTag() + "#" + decimals;
        return CACHE.computeIfAbsent(key, ignored -> {
            final StringBuilder pattern = new StringBuilder("#,##0");
            if (decimals > 0) {
                pattern.append('.').append("0".repeat(decimals));
            }
            final DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(effective));
            // HALF_UP, not DecimalFormat's default HALF_EVEN: 2.345 with two decimals gives 2.35.
            format.setRoundingMode(RoundingMode.HALF_UP);
            return format;
        });
    }

    // ===== Parsing =====

    /**
     * Parses an amount typed by the player.
     *
     * <p>Understands a plain number ("1500", "1.5" or "1,5"), suffixes ("1.5k",
     * "2m", "3b", "1t", "1q"), percentages of the available amount ("50%") and
     * "all"/"tutto"/"*" and "half"/"meta". Returns null when it is not an
     * amount.</p>
     *
     * @param input     what the player typed
     * @param available the amount the "all", "half" and percentage words refer to
     */
    public static Long parseAmount(final String input, final Long available) {
        if (input == null) return null;
        // Lowercased, with spaces and underscores removed, so "1 500", "1_500" and "1.5K" are all
        // read.
        final String value = input.trim().toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
        if (value.isEmpty()) return null;

        if (value.equals("all") || value.equals("tutto") || value.equals("*")) {
            // Returned as is, so a null available gives null.
            return available;
        }
        if (value.equals("half") || value.equals("meta")) {
            // Integer division rounds down: half of 7 is 3.
            return available == null ? null : available / 2;
        }
        // Percentages need a known amount. Without one, "50%" falls through to number parsing and
        // gives null.
        if (value.endsWith("%") && available != null) {
            try {
                final double percent = Double.parseDouble(value.substring(0, value.length() - 1).replace(",", "."));
                // The cast truncates toward zero: 50% of 7 is 3. A comma works as the decimal
                // point: "12,5%".
                return (long) (available * percent / 100.0);
            } catch (final NumberFormatException e) {
                return null;
            }
        }

        // Multiplier suffixes (K = 1000, M = 1e6 ...).
        double multiplier = 1;
        final char last = value.charAt(value.length() - 1);
        // Here 'm' means million, not minutes.
        final int tier = switch (last) {
            case 'k' -> 1;
            case 'm' -> 2;
            case 'b' -> 3;
            case 't' -> 4;
            case 'q' -> 5;
            default -> 0;
        };
        String number = value;
        if (tier > 0) {
            number = value.substring(0, value.length() - 1);
            multiplier = Math.pow(1000, tier);
        }

        try {
            // A comma is read as a decimal point, and the cast truncates: "1,5k" -> 1500,
            // "1.2345k" -> 1234.
            return (long) (Double.parseDouble(number.replace(",", ".")) * multiplier);
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    // ===== Display helpers =====

    /** Percentage as shown to players, with a plus sign when positive: "+12.5%" / "-8.0%". */
    public static String percent(final double value, final int decimals) {
        // toPlainString always uses a dot. Zero gets no sign ("0.0%"), and negatives keep their
        // own minus.
        final BigDecimal scaled = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
        final String text = scaled.toPlainString();
        return (value > 0 ? "+" : "") + text + "%";
    }

    /** Multiplier as shown to players: "x1.50" / "x2". */
    public static String multiplier(final double value, final Locale locale) {
        // Whole values show no decimals: 2.0 -> "x2", 1.5 -> "x1.50".
        return "x" + format(BigDecimal.valueOf(value), value == Math.floor(value) ? 0 : 2, locale);
    }

    /** Progress bar of {@code length} cells filled by {@code ratio} (0.0 -> 1.0). */
    public static String bar(final double ratio, final int length, final String filled, final String empty) {
        // The ratio is clamped to [0,1] and then rounded: 0.45 of 10 cells is 4.5, which gives 5
        // filled cells.
        final int done = (int) Math.round(Math.max(0, Math.min(1, ratio)) * length);
        final StringBuilder bar = new StringBuilder(length);
        bar.append(String.valueOf(filled).repeat(done));
        bar.append(String.valueOf(empty).repeat(Math.max(0, length - done)));
        return bar.toString();
    }

    /** Progress ratio clamped to [0,1], safe against a zero goal. */
    public static double ratio(final long current, final long goal) {
        // A zero or negative goal counts as complete.
        if (goal <= 0) return 1;
        return Math.max(0, Math.min(1, (double) current / (double) goal));
    }

    /** Money rounded to two decimals. */
    public static double money(final double value) {
        // Rounds from the shortest decimal form: 2.675 -> 2.68.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Clamps a value between minimum and maximum. */
    public static int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clamp(final long value, final long min, final long max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Converts an integer to a Roman numeral ("I", "II", "IX", "XL") for
     * display.
     *
     * <p>Values outside 1-3999 are returned as plain digits.</p>
     */
    public static String roman(final int value) {
        // Roman numerals have no zero or negatives, and this table stops at 3999.
        if (value <= 0 || value > 3999) return String.valueOf(value);

        // Greedy from the largest value. The paired entries produce subtractive forms: 1994 ->
        // "MCMXCIV".
        final int[] numbers = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        final String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        final StringBuilder out = new StringBuilder();
        int left = value;
        for (int i = 0; i < numbers.length; i++) {
            while (left >= numbers[i]) {
                out.append(letters[i]);
                left -= numbers[i];
            }
        }
        return out.toString();
    }

}
