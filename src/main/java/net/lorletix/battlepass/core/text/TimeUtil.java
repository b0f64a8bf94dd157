package net.lorletix.battlepass.core.text;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

/**
 * Parsing and formatting of time: the file formats ("1d12h", "90m", "30s"), the
 * reset cycles (daily, weekly at a specific time...), the dates of events and the
 * short display versions ("2d 5h", "45s").
 */
public final class TimeUtil {

    private TimeUtil() {}

    // ===== Duration parsing =====

    /**
     * Parses a duration such as "1d12h30m", "90m", "2h", "30s", "500ms" or plain
     * seconds ("120"). Units: w, d, h, m, s, ms; null if invalid.
     */
    public static Duration parse(final String input) {
        if (input == null) return null;
        final String value = input.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (value.isEmpty()) return null;

        // Nothing but digits: plain seconds.
        if (value.chars().allMatch(Character::isDigit)) {
            return Duration.ofSeconds(Long.parseLong(value));
        }

        long totalMillis = 0;
        long number = 0;
        boolean hasDigits = false;

        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (Character.isDigit(c)) {
                // Digits build up until a unit letter: "90m" reads 90 before the 'm'.
                number = number * 10 + (c - '0');
                hasDigits = true;
                continue;
            }
            // A unit letter with no number before it makes the input invalid: "m5" and "1hh" give
            // null.
            if (!hasDigits) return null;

            // "ms" before 'm' to avoid reading it as minutes.
            final long unit;
            // "500ms" becomes 500 × 1 ms. The 's' is consumed so it is not read again as seconds.
            if (c == 'm' && i + 1 < value.length() && value.charAt(i + 1) == 's') {
                unit = 1L;
                i++;
            } else {
                unit = switch (c) {
                    case 'w' -> 7 * 24 * 3_600_000L;
                    case 'd' -> 24 * 3_600_000L;
                    case 'h' -> 3_600_000L;
                    case 'm' -> 60_000L;
                    case 's' -> 1_000L;
                    default -> -1L;
                };
            }
            if (unit < 0) return null;
            // Units add up: "1d12h30m" = 86_400_000 + 43_200_000 + 1_800_000 = 131_400_000 ms.
            totalMillis += number * unit;
            number = 0;
            hasDigits = false;
        }

        // Trailing number without unit: seconds.
        if (hasDigits) totalMillis += number * 1_000L;
        return Duration.ofMillis(totalMillis);
    }

    // ===== Dates =====

    /**
     * Date and time of an event: "2026-01-15", "2026-01-15 18:00" or the ISO form.
     * Null on unparseable input.
     */
    public static LocalDateTime parseDate(final String input) {
        if (input == null || input.isBlank()) return null;
        // 'T' and a space are treated alike. Length then picks the pattern: up to 10 characters is
        // a date at midnight, up to 16 adds minutes, and longer must have seconds.
        final String value = input.trim().replace('T', ' ');
        try {
            if (value.length() <= 10) {
                return LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
            }
            if (value.length() <= 16) {
                return LocalDateTime.parse(value.replace(' ', 'T'),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"));
            }
            return LocalDateTime.parse(value.replace(' ', 'T'),
                    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        } catch (final Exception ignored) {
            return null;
        }
    }

    /** Converts a local date-time into epoch millis for a given zone. */
    public static long toMillis(final LocalDateTime dateTime, final ZoneId zone) {
        // A null date gives 0, which date() shows as "-".
        if (dateTime == null) return 0L;
        final ZoneId effective = zone == null ? ZoneId.systemDefault() : zone;
        return dateTime.atZone(effective).toInstant().toEpochMilli();
    }

    // ===== Reset cycles =====

    /** Zone from the config: "system" or a valid IANA id, with a safe fallback. */
    public static ZoneId zone(final String value) {
        if (value == null || value.isBlank() || value.equalsIgnoreCase("system")) {
            return ZoneId.systemDefault();
        }
        try {
            // An unknown id falls back to the server zone instead of throwing.
            return ZoneId.of(value.trim());
        } catch (final Exception ignored) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Current day of the battle pass, seen in the given zone: it changes every
     * day at {@code dayResetTime}; before the reset time it is still the previous day.
     */
    public static String dayKey(final ZoneId zone, final LocalTime dayResetTime) {
        return cycleKey("DAILY", zone, dayResetTime, DayOfWeek.MONDAY);
    }

    /**
     * Stable identifier of the period the player is currently in.
     *
     * <p>It changes when the cycle changes: {@code DAILY} -> the date,
     * {@code WEEKLY} -> year + week, {@code MONTHLY} -> year + month,
     * {@code SEASON} -> the constant "season", anything else -> "once". Derived
     * from the reset time so "Jan 24, 02:30" still counts for Jan 23 when the day
     * ends at 04:00.</p>
     */
    public static String cycleKey(final String mode, final ZoneId zone, final LocalTime resetTime,
                                  final DayOfWeek weekStart) {
        final ZoneId effectiveZone = zone == null ? ZoneId.systemDefault() : zone;
        final LocalTime reset = resetTime == null ? LocalTime.MIDNIGHT : resetTime;

        LocalDateTime now = LocalDateTime.now(effectiveZone);
        // Before the reset time it is still the previous day: with a 04:00 reset, 02:30 counts for
        // yesterday.
        LocalDate day = now.toLocalTime().isBefore(reset)
                ? now.toLocalDate().minusDays(1)
                : now.toLocalDate();

        return switch (mode == null ? "" : mode.toUpperCase(Locale.ROOT)) {
            case "DAILY", "DAY" -> day.toString();
            case "WEEKLY", "WEEK" -> {
                // Week one needs at least 4 days, as in ISO weeks. The week-based year keeps
                // late-December days of week 1 under the following year.
                final WeekFields fields = WeekFields.of(weekStart == null ? DayOfWeek.MONDAY : weekStart, 4);
                // Two-digit weeks keep keys the same length, so they sort as strings.
                yield day.get(fields.weekBasedYear()) + "-W" + String.format("%02d", day.get(fields.weekOfWeekBasedYear()));
            }
            case "MONTHLY", "MONTH" -> String.format("%04d-%02d", day.getYear(), day.getMonthValue());
            case "SEASONAL", "SEASON" -> "season";
            // Null or unknown modes give a constant key, so the cycle never changes.
            default -> "once";
        };
    }

    /** When (epoch ms) the current cycle of the player ends, in the given zone; 0 if it has no end. */
    public static long cycleEndMillis(final String mode, final ZoneId zone, final LocalTime resetTime,
                                      final DayOfWeek weekStart) {
        final ZoneId effectiveZone = zone == null ? ZoneId.systemDefault() : zone;
        final LocalTime reset = resetTime == null ? LocalTime.MIDNIGHT : resetTime;
        final LocalDateTime now = LocalDateTime.now(effectiveZone);

        // This is the date of the next reset: today if the reset time has not come yet, otherwise
        // tomorrow.
        final LocalDate today = now.toLocalTime().isBefore(reset) ? now.toLocalDate() : now.toLocalDate().plusDays(1);

        final LocalDateTime end = switch (mode == null ? "" : mode.toUpperCase(Locale.ROOT)) {
            case "DAILY", "DAY" -> today.atTime(reset);
            case "WEEKLY", "WEEK" -> {
                final DayOfWeek start = weekStart == null ? DayOfWeek.MONDAY : weekStart;
                LocalDate date = today;
                while (date.getDayOfWeek() != start) date = date.plusDays(1);
                yield date.atTime(reset);
            }
            // The day before "today" is the current cycle day, as in cycleKey.
            case "MONTHLY", "MONTH" -> today.minusDays(1).withDayOfMonth(1).plusMonths(1).atTime(reset);
            default -> null; // SEASON and unknown modes have no end
        };

        // Zero means "no end", the same value toMillis gives for a null date.
        return end == null ? 0L : toMillis(end, effectiveZone);
    }

    /**
     * True when {@code current} is the day right after {@code previous} (ISO
     * dates): the player logged in the day before, to keep the streak.
     */
    public static boolean consecutiveDays(final String previous, final String current) {
        if (previous == null || current == null) return false;
        try {
            final LocalDate p = LocalDate.parse(previous);
            final LocalDate c = LocalDate.parse(current);
            // Unparseable dates give false, so a bad stored value breaks the streak instead of
            // throwing.
            return p.plusDays(1).equals(c);
        } catch (final Exception ignored) {
            return false;
        }
    }

    // ===== Formatting =====

    /**
     * Formats a duration for player messages, with the unit words taken from the
     * messages ("common.time.*") and the initial letter as fallback.
     *
     * <p>example: "2d 5h", "5h 12m", "45s". Uses at most the two largest units.</p>
     */
    public static String format(final Duration duration, final MessageService messages, final String locale) {
        // Null or negative durations are shown as zero seconds.
        Duration effective = duration == null || duration.isNegative() ? Duration.ZERO : duration;
        long seconds = effective.getSeconds();
        final long days = seconds / 86_400;
        seconds %= 86_400;
        final long hours = seconds / 3_600;
        seconds %= 3_600;
        final long minutes = seconds / 60;
        seconds %= 60;

        StringBuilder out = new StringBuilder();
        if (days > 0) append(out, days, word(messages, locale, "day"));
        // Hours disappear from 7 days up, and minutes from 1 day up: 8d 3h shows "8d", 1d 3h 20m
        // shows "1d 3h".
        if (hours > 0 && days < 7) append(out, hours, word(messages, locale, "hour"));
        if (minutes > 0 && days == 0) append(out, minutes, word(messages, locale, "minute"));
        // Seconds appear only when no larger unit was shown: 1h 0m 30s shows "1h".
        if (out.isEmpty()) append(out, Math.max(seconds, 0), word(messages, locale, "second"));
        return out.toString();
    }

    private static void append(final StringBuilder out, final long value, final String word) {
        if (!out.isEmpty()) out.append(' ');
        out.append(value).append(word);
    }

    private static String word(final MessageService messages, final String locale, final String id) {
        final String key = "common.time." + id;
        final String raw = messages == null ? null : messages.rawOrNull(locale, key);
        // Without a message, the unit's initial is used: "day" -> "d".
        return raw == null ? id.substring(0, 1) : raw; // initial as last resort
    }

    /** Short form for tight spaces (scoreboard, placeholders): "2d 5h", "45s". */
    public static String compact(final Duration duration) {
        if (duration == null || duration.isNegative()) return "0s";
        final long seconds = duration.getSeconds();
        // Always two units, zeros included: 3600 seconds -> "1h 0m".
        if (seconds >= 86_400) return seconds / 86_400 + "d " + (seconds % 86_400) / 3_600 + "h";
        if (seconds >= 3_600) return seconds / 3_600 + "h " + (seconds % 3_600) / 60 + "m";
        if (seconds >= 60) return seconds / 60 + "m " + (seconds % 60) + "s";
        return seconds + "s";
    }

    /** Duration from now to an absolute epoch millis, in compact form. */
    public static String until(final long epochMillis) {
        final long diff = epochMillis - System.currentTimeMillis();
        // Moments already past show "0s".
        return diff <= 0 ? "0s" : compact(Duration.ofMillis(diff));
    }

    /** Absolute date/time of a moment, e.g. "15/01/2026 18:00". */
    public static String date(final long epochMillis, final ZoneId zone, final Locale locale) {
        // Zero or negative, such as a cycle with no end, shows "-".
        if (epochMillis <= 0) return "-";
        final ZoneId effectiveZone = zone == null ? ZoneId.systemDefault() : zone;
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", locale == null ? Locale.ENGLISH : locale)
                .withZone(effectiveZone)
                .format(Instant.ofEpochMilli(epochMillis));
    }

    /** Day of the week from the config name, with a safe fallback. */
    public static DayOfWeek dayOfWeek(final String value, final DayOfWeek fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            // Enum names match in any case: "monday" works.
            return DayOfWeek.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (final Exception ignored) {
            return fallback;
        }
    }

    /** Time of day from "HH:mm", with a safe fallback. */
    public static LocalTime time(final String value, final LocalTime fallback) {
        if (value == null || value.isBlank()) return fallback;
        try {
            final String text = value.trim();
            // Only the first five characters count: "18:00:30" -> 18:00. Shorter text such as
            // "9:00" fails and gives the fallback.
            return LocalTime.parse(text.length() == 5 ? text : text.substring(0, 5));
        } catch (final Exception ignored) {
            return fallback;
        }
    }

}
