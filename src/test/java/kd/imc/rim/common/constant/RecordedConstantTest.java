/*
 * Checks that RecordedConstant.dealInvoiceSuccess writes tax_recorded_status only to the invoices
 * listed in its param, and that the value written depends on dktype.
 */
package kd.imc.rim.common.constant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class RecordedConstantTest {

    @Test
    void recordingSuccessUpdatesOnlyTheBatch() {
        Store.clear();
        DynamicObject first = DeductFixture.save("rim_invoice", "serial_no", "S1");
        DynamicObject second = DeductFixture.save("rim_invoice", "serial_no", "S2");
        JSONObject invoice = new JSONObject();
        invoice.put("id", first.getPkValue());
        // With dktype "4", this per-invoice value is what ends up in tax_recorded_status.
        invoice.put("nextEntryMarkStatus", "03");
        JSONObject param = new JSONObject();
        param.put("dktype", "4");
        param.put("invoices", new JSONArray());
        param.getJSONArray("invoices").add(invoice);

        new RecordedConstant().dealInvoiceSuccess(param, "recorded_commit");
        assertEquals("03", Store.byId("rim_invoice", first.getPkValue()).getString("tax_recorded_status"));
        // The unlisted invoice keeps an empty status, so the update reaches only the listed ids.
        assertEquals("", Store.byId("rim_invoice", second.getPkValue()).getString("tax_recorded_status"));

        // With dktype "5", the same invoice gets "11" rather than its nextEntryMarkStatus "03".
        param.put("dktype", "5");
        new RecordedConstant().dealInvoiceSuccess(param, "recorded_commit");
        assertEquals("11", Store.byId("rim_invoice", first.getPkValue()).getString("tax_recorded_status"));
    }
}
