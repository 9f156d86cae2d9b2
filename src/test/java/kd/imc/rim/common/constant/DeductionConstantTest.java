/*
 * Exercises DeductionConstant against the in-memory Store. It covers the channel of a tax number
 * read from imc_config, the cached tax period and whether it needs refreshing, and an org's output
 * tax for the current period. Clearing Store before each test keeps saved rows from leaking
 * between them.
 */
package kd.imc.rim.common.constant;

import static kd.imc.rim.formplugin.deduction.DeductFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;

class DeductionConstantTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    @Test
    void channelAndPeriodOfATaxNo() {
        // A rim_deduct_channel config row keyed by the tax number is what both getters below read.
        save("imc_config", "type", "rim_deduct_channel", "key", "91110000MA01", "value", "5");
        assertEquals("5", DeductionConstant.getDkType("91110000MA01"));
        assertEquals("5", DeductionConstant.getRecordedDkType("91110000MA01"));
        // A blank tax number yields an empty string, not null.
        assertEquals("", DeductionConstant.getDkType(""));

        // With nothing cached, updateSkssq reports true.
        DeductionConstant.cacheSkssq("91110000MA01", null);
        assertTrue(DeductionConstant.updateSkssq("91110000MA01"));
        // From the cached "202405;202404", getSkssq returns the part before ";", and updateSkssq
        // then reports false.
        DeductionConstant.cacheSkssq("91110000MA01", "202405;202404");
        assertEquals("202405", DeductionConstant.getSkssq("91110000MA01"));
        assertFalse(DeductionConstant.updateSkssq("91110000MA01"));
    }

    @Test
    void outputTaxOfTheOrgInThePeriodMonth() {
        save("rim_current_tax_add", "org", 7L, "tax_period", DateUtils.stringToDate("2024-05-01"),
                "sale_tax_amount", new BigDecimal("13000"), "sale_amount", new BigDecimal("100000"));
        // The row saved for 2024-05-01 is found from 2024-05-20, so the lookup goes by the
        // period's month.
        Map<String, BigDecimal> amounts = DeductionConstant.getCurrentTaxAmount(7L, DateUtils.stringToDate("2024-05-20"));
        assertEquals(new BigDecimal("13000"), amounts.get("sale_tax_amount"));
        // surplus_tax_amount was never saved yet comes back as zero; compareTo makes its scale
        // irrelevant.
        assertEquals(0, BigDecimal.ZERO.compareTo(amounts.get("surplus_tax_amount")));
        // A June date finds no row and gives an empty map, not null.
        assertTrue(DeductionConstant.getCurrentTaxAmount(7L, DateUtils.stringToDate("2024-06-01")).isEmpty());
    }
}
