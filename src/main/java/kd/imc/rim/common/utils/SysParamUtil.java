/*
 * Reads organization-level system parameters from the config entity ImcConfigUtil.ENTITY, filtered
 * by type sys_param, the key and the organization id. Every public method goes through getValue,
 * which runs one query per call with no caching. A missing row reads as null, and the switch check
 * then reports off.
 */
package kd.imc.rim.common.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织级系统参数：配置表 imc_config 中分组 sys_param、按组织保存的值
 */
public class SysParamUtil {

    private static final String SYS_PARAM = "sys_param";

    /**
     * 开关类参数：值为 1 或 true 时开启，未配置时关闭
     */
    public static boolean getSysParamByOrgId(Long orgId, String key) {
        String value = getValue(orgId, key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * 多选参数(逗号分隔)中是否选了 value
     */
    public static boolean isHitValue(Long orgId, String key, String value) {
        String values = getValue(orgId, key);
        // Each comma-separated entry is trimmed before comparing, so "a, b" still hits "b". The
        // wanted value itself is compared as given, case-sensitively.
        return values != null && Arrays.stream(values.split(",")).map(String::trim).anyMatch(v -> v.equals(value));
    }

    /**
     * 参数原值，未配置时返回null
     */
    public static Object getParamValue(Long orgId, String key) {
        return getValue(orgId, key);
    }

    private static String getValue(Long orgId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne(ImcConfigUtil.ENTITY, "value", new QFilter[]{
                new QFilter("type", "=", SYS_PARAM), new QFilter("key", "=", key), new QFilter("org.id", "=", orgId)});
        return param == null ? null : param.getString("value");
    }
}
