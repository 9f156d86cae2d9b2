/*
 * Checks that verifySequenceNo warns about invoices of the same seller whose numbers follow each
 * other, and that a second run clears the warning once the neighbour is gone.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class VerifyServiceTest {

    @Test
    void consecutiveNumbersOfOneSellerGetALightWarningUntilTheNeighbourIsGone() {
        // a and b share seller S1 with numbers 11 and 12. c is 13 but belongs to S2, so it is no
        // neighbour of b.
        JSONObject invoices = JSON.parseObject("{a:{invoiceNo:'00000011',salerTaxNo:'S1',errorLevel:'3'},"
                + "b:{invoiceNo:'00000012',salerTaxNo:'S1',errorLevel:'1',verifyResult:[{config:'1',msg:'m'}]},"
                + "c:{invoiceNo:'00000013',salerTaxNo:'S2',errorLevel:'3'}}");
        VerifyService.verifySequenceNo(new HashMap<>(), invoices);
        // a drops from level "3" to "2" and gets one verifyResult entry.
        assertEquals("2", invoices.getJSONObject("a").getString("errorLevel"));
        assertEquals("存在连号发票", invoices.getJSONObject("a").getJSONArray("verifyResult").getJSONObject(0).getString("msg"));
        // b keeps its stricter level "1", and the warning is added beside its existing entry, two
        // in all.
        assertEquals("1", invoices.getJSONObject("b").getString("errorLevel"));
        assertEquals(2, invoices.getJSONObject("b").getJSONArray("verifyResult").size());
        assertEquals("3", invoices.getJSONObject("c").getString("errorLevel"));
        invoices.remove("b");
        VerifyService.verifySequenceNo(new HashMap<>(), invoices);
        // Without b, a returns to "3" and its list is emptied.
        assertEquals("3", invoices.getJSONObject("a").getString("errorLevel"));
        assertEquals(0, invoices.getJSONObject("a").getJSONArray("verifyResult").size());
    }
}
