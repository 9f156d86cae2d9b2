/*
 * Checks how imc_config rows, keyed by type and key, are read with fallbacks. Missing rows give
 * null or the caller's default, and blank values count as missing. Page sizes that are not
 * positive numbers fall back to the default given.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class RimConfigUtilsTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * Saves one imc_config row with the given type, key and value, and no organisation.
     */
    static void config(String type, String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("type", type);
        config.set("key", key);
        config.set("value", value);
        Store.save("imc_config", config);
    }

    @Test
    void missingOrBlankConfigGivesTheCallersDefault() {
        config("rim_config", "verify_save", "0");
        config("rim_config", "export_total", " ");
        config("rim_fpzs", "his_handle_size", "abc");
        // The one-argument form finds the key stored under rim_config. The same key under
        // rim_deduction is absent, so that lookup gives null.
        assertEquals("0", RimConfigUtils.getConfig("verify_save"));
        assertNull(RimConfigUtils.getConfig("rim_deduction", "verify_save"));
        // A value of a single space is treated as unset, so the default "0" is returned.
        assertEquals("0", ImcConfigUtil.getValue("rim_config", "export_total", "0"));
        assertEquals("500", ImcConfigUtil.getValue("rim_fpzs", "max_upload_num", "500"));
        // "abc" is not a number, so the default 100 is used. Below, "0" also gives 100, while a
        // positive "20" is taken as is.
        assertEquals(100, RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "his_handle_size"));
        config("rim_fpzs", "page_size", "0");
        assertEquals(100, RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "page_size"));
        config("rim_fpzs", "max_size", "20");
        assertEquals(20, RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "max_size"));
    }
}
