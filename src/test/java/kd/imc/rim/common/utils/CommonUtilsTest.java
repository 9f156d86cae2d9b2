/*
 * Pins down small CommonUtils helpers: reading a JSON field by trying several keys in order,
 * splitting a comma-separated list, and joining an invoice code and number into one key. Each
 * assertion feeds a fixed input and checks the exact output, so any change to these rules fails
 * here.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CommonUtilsTest {

    @Test
    void jsonValueIsTheFirstKeyWithAValue() {
        JSONObject json = new JSONObject();
        json.put("pdfUrl", "");
        json.put("pdfurl", "/a.pdf");
        json.put("id", 12L);
        // Without the flag the first key that is present wins, even when its value is empty, so
        // "pdfUrl" gives "" and "pdfurl" is never read.
        assertEquals("", CommonUtils.getJsonValue(json, String.class, "pdfUrl", "pdfurl"));
        // With true, empty values are skipped. "ofdUrl" is absent and "pdfUrl" is empty, so the
        // lookup falls through to "/a.pdf".
        assertEquals("/a.pdf", CommonUtils.getJsonValue(json, String.class, true, "ofdUrl", "pdfUrl", "pdfurl"));
        // The Long 12 comes back as the text "12", so the value is converted to the requested
        // type.
        assertEquals("12", CommonUtils.getJsonValue(json, String.class, "attach_id", "id"));
        assertNull(CommonUtils.getJsonValue(json, String.class, true, "localUrl"));
        assertNull(CommonUtils.getJsonValue(null, String.class, "id"));
    }

    @Test
    void multiValuesAreTrimmedAndEmptyPartsDropped() {
        assertEquals(Arrays.asList("S1", "invoice_type.id as invoice_type"),
                CommonUtils.getMultiValues(" S1,, invoice_type.id as invoice_type ,"));
        assertEquals(Collections.emptyList(), CommonUtils.getMultiValues(null));
        // A blank code leaves only the number. Otherwise the code and number are joined by an
        // underscore.
        assertEquals("12345678", CommonUtils.getInvoiceCodeNoGroup(" ", "12345678"));
        assertEquals("044001900111_12345678", CommonUtils.getInvoiceCodeNoGroup("044001900111", "12345678"));
    }
}
