/*
 * Fixes the date rules that tax periods rely on. A "yyyyMM" period parses to the first millisecond
 * of its month, and the month ends at its last millisecond. Month arithmetic clamps the day, and
 * parsing rejects trailing text or invalid months and passes null through. The helper at builds
 * exact instants with milliseconds, so equality compares full timestamps.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    /**
     * Parses with millisecond precision so that expectations such as 23:59:59.999 can be written
     * exactly.
     */
    private static Date at(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd HH:mm:ss.SSS");
    }

    @Test
    void taxPeriodRunsFromTheFirstToTheLastMomentOfItsMonth() {
        Date period = DateUtils.stringToDate("202402", "yyyyMM");
        assertEquals(at("2024-02-01 00:00:00.000"), period);
        assertEquals(at("2024-02-01 00:00:00.000"), DateUtils.getFirstDateOfMonth(at("2024-02-17 15:30:00.000")));
        // 2024 is a leap year, so February ends on the 29th at 23:59:59.999 rather than on the
        // 28th.
        assertEquals(at("2024-02-29 23:59:59.999"), DateUtils.getLastDateOfMonth(period));
        // An invoice of the period's last day may be selected, one of the next month may not.
        assertTrue(DateUtils.isDateBeforeEndOfMonth(at("2024-02-29 18:00:00.000"), period));
        assertFalse(DateUtils.isDateBeforeEndOfMonth(at("2024-03-01 00:00:00.000"), period));
        assertFalse(DateUtils.isDateBeforeEndOfMonth(null, period));
        assertEquals("202402", DateUtils.format(period, "yyyyMM"));
    }

    @Test
    void monthArithmeticKeepsTheDayWithinTheTargetMonth() {
        // January 31 plus one month has no 31st in February, so the day is clamped to the 29th.
        assertEquals(at("2024-02-29 00:00:00.000"), DateUtils.addMonth(at("2024-01-31 00:00:00.000"), 1));
        assertEquals(at("2023-08-01 00:00:00.000"), DateUtils.addMonth(at("2024-01-01 00:00:00.000"), -5));
        // The later date is passed first and the result is 30. The two instants are only 29 days
        // and 9 hours apart, so the time of day does not shorten the count.
        assertEquals(30, DateUtils.daysBetween(at("2024-03-31 08:00:00.000"), at("2024-03-01 23:00:00.000")));
    }

    @Test
    void parsingIsStrictAndNullSafe() {
        // The one-argument form recognises three shapes: date with time, dashed date and compact
        // date. Shapes without a time give midnight.
        assertEquals(at("2024-03-05 10:20:30.000"), DateUtils.stringToDate("2024-03-05 10:20:30"));
        assertEquals(at("2024-03-05 00:00:00.000"), DateUtils.stringToDate("2024-03-05"));
        assertEquals(at("2024-03-05 00:00:00.000"), DateUtils.stringToDate("20240305"));
        // The trailing "x" after a complete date makes the parse fail with null instead of being
        // ignored.
        assertNull(DateUtils.stringToDate("2024-03-05x", "yyyy-MM-dd"));
        // Month 13 is rejected instead of rolling into the next year, so parsing is not lenient.
        assertNull(DateUtils.stringToDate("202413", "yyyyMM"));
        assertNull(DateUtils.stringToDate(null, "yyyyMM"));
        assertNull(DateUtils.format(null));
        assertNull(DateUtils.getFirstDateOfMonth(null));
    }
}
