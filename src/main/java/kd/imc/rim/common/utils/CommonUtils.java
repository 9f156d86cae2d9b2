/*
 * Small helpers that read the first usable value among several JSON keys, split comma lists, give
 * the temp-file lifetime, build invoice labels and check whether a row's entity type defines a
 * property.
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用工具
 */
public class CommonUtils {

    /** 临时文件（及其下载记录）最长保留30天 */
    private static final int TEMP_FILE_MAX_DAYS = 30;

    /**
     * 依次取 keys 中第一个不为 null 的值，转为 clazz；都没有时返回 null
     */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, String... keys) {
        // Blank strings count as values here, so "" under the first key is returned.
        return getJsonValue(json, clazz, false, keys);
    }

    /**
     * 依次取 keys 中第一个有值的，转为 clazz；skipEmpty 为 true 时空白字符串也跳过。都没有时返回 null
     */
    public static <T> T getJsonValue(Map<String, Object> json, Class<T> clazz, boolean skipEmpty, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            Object value = json.get(key);
            // Example: keys ("a","b") with a null and b "x" give "x"; with skipEmpty true, a "  "
            // under a is skipped as well.
            if (value == null || skipEmpty && value instanceof String && StringUtils.isBlank((String) value)) {
                continue;
            }
            // Returns at the first usable key, and later keys are never read, even if the
            // conversion yields null.
            return TypeUtils.castToJavaBean(value, clazz);
        }
        return null;
    }

    /**
     * 拆分逗号分隔的多值，去掉首尾空白并跳过空项；null 返回空列表
     */
    public static List<String> getMultiValues(String values) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        // Example: " a, ,b " gives ["a","b"], and an empty string gives an empty list.
        for (String value : values.split(",")) {
            if (StringUtils.isNotBlank(value)) {
                result.add(value.trim());
            }
        }
        return result;
    }

    /**
     * 临时文件的最长有效期（秒）
     */
    public static int getTempFileMaxTimeout() {
        // 30 days is 2,592,000 seconds, which fits in an int.
        return (int) TimeUnit.DAYS.toSeconds(TEMP_FILE_MAX_DAYS);
    }

    /**
     * 提示用的发票标识：有代码时为 "代码_号码"，没有代码时只有号码
     */
    public static String getInvoiceCodeNoGroup(String invoiceCode, String invoiceNo) {
        String no = invoiceNo == null ? "" : invoiceNo;
        // Example: ("123","456") gives "123_456", (null,"456") gives "456", and a null number with
        // code "123" gives "123_".
        return StringUtils.isBlank(invoiceCode) ? no : invoiceCode + "_" + no;
    }

    /**
     * 数据行的类型是否有该属性
     */
    public static boolean dynamicObjectContainsProperty(DynamicObject row, String property) {
        // Checks the type's declared properties, not whether the row holds a value; a null row or
        // type gives false.
        return row != null && row.getDataEntityType() != null
                && row.getDataEntityType().getProperties().containsKey(property);
    }
}
