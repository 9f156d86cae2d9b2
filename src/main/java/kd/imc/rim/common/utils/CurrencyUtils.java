/*
 * Looks up a currency's amount precision and builds DecimalFormat patterns with that many
 * decimals. It also changes a form field's displayed scale at runtime.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 币别工具：金额精度与对应的显示格式
 */
public class CurrencyUtils {

    /** 本位币（人民币）的币别id，没有币别的发票类型按它处理 */
    public static final Long FpzsMainService_100_id = 1L;

    /** 币别未知时的金额精度 */
    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * 币别（bd_currency）的金额精度；id 为空或币别不存在时为2
     */
    public static Integer getAmtPrecision(Long currencyId) {
        if (currencyId == null) {
            return DEFAULT_AMT_PRECISION;
        }
        // One query per call with no caching; a missing currency row falls back to 2.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                new QFilter[] {new QFilter("id", "=", currencyId)});
        return currency == null ? DEFAULT_AMT_PRECISION : currency.getInt("amtprecision");
    }

    /**
     * 不带千分位的格式，如精度3为 "0.000"，精度0为 "0"；结果可再被解析为数字
     */
    public static String getFormatByPrecision(int precision) {
        // Example: precision 2 gives "0.00", which BigDecimalUtil.format(value, pattern) turns
        // into text that parses back as a number.
        return "0" + decimals(precision);
    }

    /**
     * 带千分位的格式，如精度3为 "###,##0.000"
     */
    public static String getDeliFormatByPrecision(int precision) {
        return "###,##0" + decimals(precision);
    }

    private static String decimals(int precision) {
        // Zero or negative precision yields no decimal part, so the patterns become "0" and
        // "###,##0".
        return precision > 0 ? "." + StringUtils.repeat('0', precision) : "";
    }

    /**
     * 运行时修改表单上金额字段显示的小数位数
     */
    public static void modifyScaleDynamically(AbstractFormPlugin plugin, String fieldKey, int scale) {
        Map<String, Object> metadata = new HashMap<>(2);
        // The new scale goes under the sc key of the control metadata sent to the view.
        metadata.put("sc", scale);
        plugin.getView().updateControlMetadata(fieldKey, metadata);
    }
}
