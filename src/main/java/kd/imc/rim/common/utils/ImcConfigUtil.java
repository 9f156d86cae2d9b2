/*
 * Reads one value from the imc_config table by group and key, and treats a missing row and a blank
 * value the same way.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票云配置：配置表 imc_config 中按分组(type)和键(key)保存的值
 */
public class ImcConfigUtil {

    static final String ENTITY = "imc_config";

    /**
     * 读取配置值，未配置或值为空时返回默认值
     */
    public static String getValue(String type, String key, String defaultValue) {
        // Only the value column is queried, and both filters must match.
        DynamicObject config = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter[]{new QFilter("type", "=", type), new QFilter("key", "=", key)});
        String value = config == null ? null : config.getString("value");
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
}
