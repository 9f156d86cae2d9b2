/*
 * Checks the local deduction statistics of buyer tax number T1 for one period. invoice stores rows
 * with a type, purpose, select flag and period. createStatistics groups them by type, summing
 * count and tax, and getLocalDeductCount counts them. The two period spellings "2025-03" and
 * "202503" must agree.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;

class DeductStatisticsServiceTest {

    /**
     * Every invoice has amount 100 and effective tax 13, so a type's deductible tax is 13 times
     * its count.
     */
    private static void invoice(long type, String purpose, String flag, Date period) {
        DynamicObject invoiceType = BusinessDataServiceHelper.newDynamicObject("bd_invoice_type");
        invoiceType.set("id", type);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("invoice_type", invoiceType);
        invoice.set("buyer_tax_no", "T1");
        invoice.set("invoice_amount", new BigDecimal("100"));
        invoice.set("effective_tax_amount", new BigDecimal("13"));
        invoice.set("deduction_purpose", purpose);
        invoice.set("authenticate_flag", flag);
        invoice.set("tax_period", period);
        Store.save("rim_invoice", invoice);
    }

    @Test
    void localStatisticsCountTheDeductedInvoicesOfThePeriodInEitherPeriodFormat() {
        Store.clear();
        Date period = DateUtils.stringToDate("202503", "yyyyMM");
        // Of these six, the flag "1" and flag "2" invoices of type 4 and the type 27 invoice
        // count. Purpose "2", flag "0" and the next month's invoice are left out.
        invoice(4L, "1", "1", period);
        invoice(4L, "1", "2", period);
        invoice(27L, "1", "1", period);
        invoice(4L, "2", "1", period);
        invoice(4L, "1", "0", period);
        invoice(4L, "1", "1", DateUtils.addMonth(period, 1));
        JSONArray rows = DeductStatisticsService.createStatistics("2025-03", "T1");
        // There is one row for type 4 and one for type 27.
        assertEquals(2, rows.size());
        assertEquals("4", rows.getJSONObject(0).getString("invoiceType"));
        assertEquals(2, rows.getJSONObject(0).getIntValue("deductibleNum"));
        // Two counted type 4 invoices at 13 each give 26.
        assertEquals(0, new BigDecimal("26").compareTo(rows.getJSONObject(0).getBigDecimal("deductibleTax")));
        // The period without a dash must give exactly the same rows.
        assertEquals(rows, DeductStatisticsService.createStatistics("202503", "T1"));
        // The count takes the tax number first and the period second, the reverse of
        // createStatistics; 2 type 4 plus 1 type 27 gives 3.
        assertEquals(3, DeductStatisticsService.getLocalDeductCount("T1", "202503"));
    }
}
