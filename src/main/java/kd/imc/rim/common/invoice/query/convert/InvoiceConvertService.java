/*
 * Display conversions for invoice data; the Object overload masks any value through its String
 * form.
 */
package kd.imc.rim.common.invoice.query.convert;

import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票数据的显示转换
 */
public class InvoiceConvertService {

    /**
     * 敏感信息脱敏：保留前后各四分之一，中间以 * 代替，如 "13812345678" 为 "13*******78"；空值不变
     */
    public static String encrypt(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // Integer division: length 8 keeps 2 characters at each end ("ab****gh"), while lengths 1
        // to 3 keep none and become all stars.
        int keep = value.length() / 4;
        return value.substring(0, keep) + StringUtils.repeat('*', value.length() - 2 * keep) + value.substring(value.length() - keep);
    }

    /**
     * 任意值按其文本脱敏；null 为 null
     */
    public static Object encrypt(Object value) {
        return value == null ? null : encrypt(String.valueOf(value));
    }
}
