/*
 * Thin layer over ImcConfigUtil that returns null for unset keys and parses batch sizes.
 */
package kd.imc.rim.common.utils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 收票管理配置：不指定分组时读取 rim_config 分组
 */
public class RimConfigUtils {

    private static final String RIM_CONFIG = "rim_config";

    /**
     * 收票管理的配置值，未配置时返回null
     */
    public static String getConfig(String key) {
        return getConfig(RIM_CONFIG, key);
    }

    /**
     * 指定分组的配置值，未配置时返回null
     */
    public static String getConfig(String type, String key) {
        return ImcConfigUtil.getValue(type, key, null);
    }

    /**
     * 每页(每批)处理条数，未配置或不是正整数时返回默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String type, String key) {
        // NumberUtils.toInt gives the default for null or non-numeric text, and the check below
        // also rejects 0 and negative values: " 200 " gives 200, while "0" or "abc" gives
        // defaultValue.
        int size = NumberUtils.toInt(StringUtils.trim(getConfig(type, key)), defaultValue);
        return size > 0 ? size : defaultValue;
    }
}
