/*
 * Checks the error level VerifyUtil gives each invoice against a company's buyer tax numbers and
 * names. Status "2" gives the lowest level, then a wrong tax number, then a wrong name, and a
 * fully matching invoice gets "3". It also checks that a list of field names changes the result
 * when checking by main id.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class VerifyUtilTest {

    /**
     * Only these four fields are set, as the levels below depend on nothing else.
     */
    private static void invoice(String serialNo, String status, String buyerTaxNo, String buyerName) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", serialNo);
        invoice.set("invoice_status", status);
        invoice.set("buyer_tax_no", buyerTaxNo);
        invoice.set("buyer_name", buyerName);
        Store.save("rim_invoice", invoice);
    }

    @Test
    void levelsFollowStatusThenBuyerTaxNoThenBuyerName() {
        Store.clear();
        invoice("void", "2", "T1", "甲公司");
        invoice("otherTaxNo", "0", "T9", "甲公司");
        invoice("otherName", "0", "T1", "乙公司");
        invoice("ok", "0", "T1", "甲公司");
        Map<String, Object> company = Map.of("buyer_tax_no", List.of("T1"), "buyer_name", List.of("甲公司"));
        // The null serial number yields no entry, since four levels come back for five inputs.
        JSONArray results = VerifyUtil.verifyBySerialNos(company, Arrays.asList("void", "otherTaxNo", "otherName", "ok", null), false);
        assertEquals("0,1,2,3", String.join(",", results.stream().map(r -> ((JSONObject) r).getString("errorLevel")).toList()));
        // Index 1 is taken as the second invoice saved, otherTaxNo.
        long otherTaxNo = Store.load("rim_invoice", null).get(1).getLong("id");
        // With "buyer_tax_no" in the list, this invoice, level "1" above, comes out at "3", so its
        // mismatched tax number no longer lowers the level.
        assertEquals("3", VerifyUtil.verifyByMainIds(company, List.of(otherTaxNo), List.of("buyer_tax_no"), false)
                .getJSONObject(0).getString("errorLevel"));
    }
}
