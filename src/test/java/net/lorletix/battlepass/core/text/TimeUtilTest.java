package net.lorletix.battlepass.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void parsesDurations() {
        assertEquals(Duration.ofHours(36).plusMinutes(30), TimeUtil.parse("1d12h30m"));
        assertEquals(Duration.ofMillis(500), TimeUtil.parse("500ms"));
        // A bare number is seconds, and so is a bare number after other units.
        assertEquals(Duration.ofSeconds(120), TimeUtil.parse("120"));
        assertEquals(Duration.ofMinutes(2).plusSeconds(5), TimeUtil.parse("2m5"));
        // A unit without a number, or an unknown unit such as y, gives null.
        assertNull(TimeUtil.parse("h"));
        assertNull(TimeUtil.parse("3y"));
    }

    @Test
    void parsesDatesAndFallbacks() {
        assertEquals(LocalDateTime.of(2026, 1, 15, 18, 0), TimeUtil.parseDate("2026-01-15 18:00"));
        // A date without a time means midnight.
        assertEquals(LocalDateTime.of(2026, 1, 15, 0, 0), TimeUtil.parseDate("2026-01-15"));
        assertNull(TimeUtil.parseDate("15/01/2026"));
        assertEquals(LocalTime.NOON, TimeUtil.time("nope", LocalTime.NOON));
        // An unknown zone falls back to the system default.
        assertEquals(ZoneId.systemDefault(), TimeUtil.zone("Not/AZone"));
    }

    @Test
    void streakDaysAndCycles() {
        // Consecutive across the month end: 2026 is not a leap year, so 28 February is followed by
        // 1 March.
        assertTrue(TimeUtil.consecutiveDays("2026-02-28", "2026-03-01"));
        assertFalse(TimeUtil.consecutiveDays("2026-03-01", "2026-03-03"));
        assertEquals("season", TimeUtil.cycleKey("SEASON", null, null, null));
        // The SEASON type gives a lower-case key; an unknown type counts as once.
        assertEquals("once", TimeUtil.cycleKey("custom", null, null, null));
        assertEquals(0L, TimeUtil.cycleEndMillis("SEASON", null, null, null));
        // 53 hours is 2 days and 5 hours.
        assertEquals("2d 5h", TimeUtil.compact(Duration.ofHours(53)));
    }
}
