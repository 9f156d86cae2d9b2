/*
 * Copies a fixed set of common page parameters from one map to another. Null values are skipped,
 * keys the target already has are never overwritten, and a null map on either side does nothing.
 */
package kd.imc.rim.common.h5;

import java.util.Map;

/**
 * 移动端（H5）页面的公共参数：打开下级页面时传下去，下级页面才能带着同一来源、收票用户、首页和单据采集
 */
public class H5PluginService {

    private static final String[] COMMON_KEYS = {"resource", "rim_user", "orgId", "indexPageId", "showAttach", "billId",
        "billNo", "billType", "entityId", "viewPage", "sourceSys"};

    /**
     * 把 source 中的公共参数放入 target（target 已有的不覆盖）
     */
    public static void setCommonParam(Map<String, Object> target, Map<String, Object> source) {
        if (target == null || source == null) {
            return;
        }
        for (String key : COMMON_KEYS) {
            if (source.get(key) != null) {
                target.putIfAbsent(key, source.get(key));
            }
        }
    }
}
