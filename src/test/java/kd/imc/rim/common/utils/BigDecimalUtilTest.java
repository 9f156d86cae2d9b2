/*
 * Checks how BigDecimalUtil parses text to BigDecimal, turning empty or non-number input into zero
 * and keeping the written scale. It also checks formatting, which rounds half up to two decimals
 * with or without a pattern.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class BigDecimalUtilTest {

    @Test
    void anythingThatIsNoNumberBecomesZero() {
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.transDecimal(null));
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.transDecimal(""));
        // The literal text "null" is treated like null.
        assertEquals(BigDecimal.ZERO, BigDecimalUtil.transDecimal("null"));
        // The scale of the text is kept: the totals' field scale is taken from it.
        assertEquals(3, BigDecimalUtil.transDecimal("150.500").scale());
        // Surrounding spaces are trimmed before parsing.
        assertEquals(12L, BigDecimalUtil.transDecimal(" 12 ").longValue());
    }

    @Test
    void amountsAreRoundedHalfUp() {
        // 0.125 becomes 0.13 because rounding is half up; half-even would give 0.12.
        assertEquals("0.13", BigDecimalUtil.format(new BigDecimal("0.125")));
        assertEquals("1234.57", BigDecimalUtil.format(new BigDecimal("1234.565")));
        assertEquals("1,234,567.13", BigDecimalUtil.format(new BigDecimal("1234567.125"), "###,##0.00"));
        // decimalFormat always adds group separators and two decimals, so 339 becomes "339.00" and
        // 1339.005 becomes "1,339.01".
        assertEquals("339.00", BigDecimalUtil.decimalFormat(new BigDecimal("339")));
        assertEquals("1,339.01", BigDecimalUtil.decimalFormat(new BigDecimal("1339.005")));
        // null formats to an empty string rather than throwing.
        assertEquals("", BigDecimalUtil.format(null));
    }
}
