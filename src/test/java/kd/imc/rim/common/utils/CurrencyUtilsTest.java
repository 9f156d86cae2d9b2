/*
 * Checks that CurrencyUtils reads the amount precision from the bd_currency record with the given
 * id, falling back to 2. It also checks that the format patterns it builds round amounts to that
 * precision. Records are written into the Store stub, so the test clears it first and no rows from
 * other tests leak in.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class CurrencyUtilsTest {

    @Test
    void precisionComesFromTheCurrencyRecordAndDefaultsToTwo() {
        Store.clear();
        DynamicObject jpy = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        jpy.set("number", "JPY");
        jpy.set("amtprecision", 0);
        DynamicObject kwd = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        kwd.set("number", "KWD");
        kwd.set("amtprecision", 3);
        // Primary keys are assigned on save, which is why getPkValue is read only after this line.
        Store.save("bd_currency", jpy, kwd);

        assertEquals(0, CurrencyUtils.getAmtPrecision((Long) jpy.getPkValue()));
        assertEquals(3, CurrencyUtils.getAmtPrecision((Long) kwd.getPkValue()));
        // An id with no record and a null id both give the default precision of 2.
        assertEquals(2, CurrencyUtils.getAmtPrecision(-1L));
        assertEquals(2, CurrencyUtils.getAmtPrecision(null));
    }

    @Test
    void formatsFollowThePrecision() {
        BigDecimal amount = new BigDecimal("1234.5");
        // Without grouping the text can be parsed again; it keeps the precision as its scale.
        String cached = DynamicObjectUtil.fieldToString(amount, CurrencyUtils.getFormatByPrecision(3));
        assertEquals("1234.500", cached);
        assertEquals(3, BigDecimalUtil.transDecimal(cached).scale());
        // Precision 0 rounds 1234.5 up to 1235 and the grouping pattern adds the thousands
        // separator, giving "1,235". Precision 3 pads to "1,234.500".
        assertEquals("1,235", BigDecimalUtil.format(amount, CurrencyUtils.getDeliFormatByPrecision(0)));
        assertEquals("1,234.500", BigDecimalUtil.format(amount, CurrencyUtils.getDeliFormatByPrecision(3)));
    }
}
