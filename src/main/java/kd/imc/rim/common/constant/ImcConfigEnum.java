/*
 * Binds each configuration item to its group, key and default, and reads the current value through
 * ImcConfigUtil on every getConfigValue call without caching it.
 */
package kd.imc.rim.common.constant;

import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 发票云配置项：分组、键和未配置时的默认值
 */
public enum ImcConfigEnum {

    /** 税号验证开关，1 时批量抵扣不选账号、不检查登录 */
    TAX_NO_VERIFY_SWITCH("rim_config", "tax_no_verify_switch", "0");

    private final String type;
    private final String key;
    private final String defaultValue;

    ImcConfigEnum(String type, String key, String defaultValue) {
        this.type = type;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getConfigValue() {
        return ImcConfigUtil.getValue(type, key, defaultValue);
    }
}
