/*
 * Converts loosely typed amounts to BigDecimal with 0 as the fallback. It renders them as plain or
 * thousands-grouped text, always rounding HALF_UP.
 */
package kd.imc.rim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额工具：转换、格式化（四舍五入）
 */
public class BigDecimalUtil {

    /** 金额展示格式：千分位、两位小数 */
    private static final String AMOUNT_FORMAT = "###,##0.00";

    /**
     * 转为 BigDecimal，保留文本的小数位（"150.500" 为3位）。
     * 基础资料取其主键；null、空串、非数字（如 "null"）返回 0，不抛异常
     */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof DynamicObject) {
            // A DynamicObject is replaced by its primary key, which then goes through the same
            // checks as any other value.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            // Returned as the same instance with its scale unchanged.
            return (BigDecimal) value;
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return BigDecimal.ZERO;
        }
        try {
            // Trimmed first, so " 12.30 " gives 12.30 with scale 2.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 两位小数、不带千分位的金额文本（如 "150.50"），可再次被 transDecimal 解析；null 返回空串
     */
    public static String format(BigDecimal value) {
        // Example: 150.505 gives "150.51" and 1234.5 gives "1234.50"; toPlainString avoids
        // exponent notation for very large or very small values.
        return value == null ? "" : value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 按格式（DecimalFormat 模式，如 "###,##0.00"）输出，四舍五入；null 返回空串
     */
    public static String format(BigDecimal value, String pattern) {
        if (value == null) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        // DecimalFormat rounds HALF_EVEN by default, so HALF_UP is set to match format(value); for
        // example, 0.125 with "0.00" gives "0.13".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }

    /**
     * 展示用金额：千分位、两位小数，如 "1,339.00"
     */
    public static String decimalFormat(BigDecimal value) {
        return format(value, AMOUNT_FORMAT);
    }
}
