/*
 * Checks that system parameters are imc_config rows of type sys_param tied to an organisation.
 * SysParamUtil reads them per organisation id and treats a missing row as false or null.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

class SysParamUtilTest {

    /**
     * The org reference is a bare DynamicObject holding only its id, which is enough for the
     * per-organisation lookup.
     */
    private static void param(long orgId, String key, String value) {
        DynamicObject org = new DynamicObject();
        org.set("id", orgId);
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("imc_config");
        param.set("type", "sys_param");
        param.set("org", org);
        param.set("key", key);
        param.set("value", value);
        Store.save("imc_config", param);
    }

    @Test
    void paramsAreReadPerOrgAndMultiValuesAreMatchedWhole() {
        Store.clear();
        param(1L, "is_autosign", "true");
        param(1L, "autosign_config", ",11,2,");
        param(1L, "autosign_expstatus", "3");
        // The text "true" reads as true for organisation 1. Organisation 2 has no row and gives
        // false.
        assertTrue(SysParamUtil.getSysParamByOrgId(1L, "is_autosign"));
        assertFalse(SysParamUtil.getSysParamByOrgId(2L, "is_autosign"));
        // The value ",11,2," is matched entry by entry. "2" is a hit, while "1" is not, even
        // though it occurs inside "11".
        assertTrue(SysParamUtil.isHitValue(1L, "autosign_config", "2"));
        assertFalse(SysParamUtil.isHitValue(1L, "autosign_config", "1"));
        assertEquals("3", SysParamUtil.getParamValue(1L, "autosign_expstatus"));
        assertNull(SysParamUtil.getParamValue(2L, "autosign_expstatus"));
    }
}
