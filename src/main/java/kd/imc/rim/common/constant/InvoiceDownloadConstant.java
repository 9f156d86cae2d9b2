/*
 * Reads positive-integer settings from the rim_config group by delegating to RimConfigUtils with
 * that group fixed.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票下载与列表展示的配置
 */
public class InvoiceDownloadConstant {

    /**
     * 收票管理配置 configKey 的正整数值（条数、天数、秒数等），未配置或不是正整数时为默认值
     */
    public static int getPageSizeFromConfig(int defaultValue, String configKey) {
        return RimConfigUtils.getPageSizeFromConfig(defaultValue, "rim_config", configKey);
    }
}
