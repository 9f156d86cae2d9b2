/*
 * Masks the tail of a JSON string field in place.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票数据的校验与脱敏
 */
public class InvoiceCheckUtils {

    /**
     * 把 json 中 key 的值（证件号码）后 length 位替换为 *，不足 length 位时全部替换；空值不变
     */
    public static void encodeIDNumber(JSONObject json, String key, int length) {
        String value = json.getString(key);
        if (StringUtils.isBlank(value)) {
            return;
        }
        // Example: "ABCDEFGH" with length 3 keeps 5 characters and gives "ABCDE***"; "AB" with
        // length 4 gives "**".
        int keep = Math.max(0, value.length() - length);
        json.put(key, value.substring(0, keep) + StringUtils.repeat('*', value.length() - keep));
    }
}
