package net.lorletix.battlepass.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class NumberUtilTest {

    @Test
    void parsesTypedAmounts() {
        assertEquals(1500L, NumberUtil.parseAmount("1.5k", null));
        // A comma decimal, a space and an upper-case suffix are all accepted.
        assertEquals(1500L, NumberUtil.parseAmount("1,5 K", null));
        assertEquals(2_000_000L, NumberUtil.parseAmount("2m", null));
        // With a maximum of 80, tutto gives all of it and meta half; half is not accepted as a
        // word.
        assertEquals(80L, NumberUtil.parseAmount("tutto", 80L));
        assertEquals(40L, NumberUtil.parseAmount("meta", 80L));
        // 25% of 80 is 20.
        assertEquals(20L, NumberUtil.parseAmount("25%", 80L));
        assertNull(NumberUtil.parseAmount("half", null));
        // Text that is not a number is null even when a maximum is given.
        assertNull(NumberUtil.parseAmount("abc", 10L));
        assertNull(NumberUtil.parseAmount("  ", 10L));
    }

    @Test
    void formatsPerLocaleAndCompacts() {
        assertEquals("1.234.567", NumberUtil.format(1_234_567L, Locale.ITALY));
        assertEquals("1,234,567", NumberUtil.format(1_234_567L, Locale.US));
        assertEquals("999", NumberUtil.compact(999, Locale.US, 1000));
        assertEquals("1.30M", NumberUtil.compact(1_300_000, Locale.US, 1000));
        // Negatives are compacted too: -950,000 is -950.0K.
        assertEquals("-950.0K", NumberUtil.compact(-950_000, Locale.US, 1000));
        // A threshold of 0 turns compacting off and gives the full formatted number.
        assertEquals("1,300,000", NumberUtil.compact(1_300_000, Locale.US, 0));
    }

    @Test
    void displayHelpers() {
        assertEquals("XLIX", NumberUtil.roman(49));
        // Above the roman range, 4000 stays in digits.
        assertEquals("4000", NumberUtil.roman(4000));
        assertEquals("+12.5%", NumberUtil.percent(12.5, 1));
        assertEquals("x2", NumberUtil.multiplier(2.0, Locale.US));
        assertEquals("x1.50", NumberUtil.multiplier(1.5, Locale.US));
        assertEquals("##--", NumberUtil.bar(0.5, 4, "#", "-"));
        // A zero denominator gives a full ratio of 1.0.
        assertEquals(1.0, NumberUtil.ratio(5, 0));
    }
}
