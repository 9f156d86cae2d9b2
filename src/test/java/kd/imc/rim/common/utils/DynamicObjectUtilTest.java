/*
 * Checks that a query row becomes a map keyed by the names in the select list, aliases included.
 * It also checks that a record's id is read as a long, with 0 for null.
 */
package kd.imc.rim.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

class DynamicObjectUtilTest {

    @Test
    void queryRowsBecomeMapsByTheirSelectedNames() {
        Store.clear();
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "CNY");
        currency.set("amtprecision", 2);
        Store.save("bd_currency", currency);

        // "number as code" exposes the field under its alias. The map therefore holds exactly id,
        // code and amtprecision, three entries.
        DynamicObject row = QueryServiceHelper.queryOne("bd_currency", "id, number as code, amtprecision", null);
        Map<String, Object> map = DynamicObjectUtil.dynamicObjectToMap(row);
        assertEquals(currency.getPkValue(), map.get("id"));
        assertEquals("CNY", map.get("code"));
        assertEquals(3, map.size());
        assertEquals(currency.getPkValue(), DynamicObjectUtil.getDynamicObjectLongValue(currency));
        // A null object yields 0L instead of throwing.
        assertEquals(0L, DynamicObjectUtil.getDynamicObjectLongValue(null));
    }
}
