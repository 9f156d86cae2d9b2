/*
 * Copies the eventCode custom parameter of an open page into the parameters of a page it opens,
 * given either as a FormShowParameter or as a plain map, so the child carries the same code. A
 * page without a code adds nothing.
 */
package kd.imc.rim.common.license.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.form.FormShowParameter;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;

/**
 * 匿名用户（未登录、凭事件码 eventCode 从外部打开发票助手）：页面打开的子表单带上同一个事件码，子表单据此授权同一个匿名会话
 */
public class FpzsAnonymousUserService {

    public static final String EVENT_CODE = "eventCode";

    public static void addEventCode(FormShowParameter parameter, String pageId) {
        String eventCode = getEventCode(pageId);
        if (eventCode != null) {
            parameter.setCustomParam(EVENT_CODE, eventCode);
        }
    }

    public static void addEventCode(Map<String, Object> customParams, String pageId) {
        String eventCode = getEventCode(pageId);
        if (eventCode != null) {
            customParams.put(EVENT_CODE, eventCode);
        }
    }

    /**
     * 页面的事件码（页面缓存的自定义参数 eventCode），没有时为 null
     */
    private static String getEventCode(String pageId) {
        Object eventCode = FpzsMainService.getCustomParam(pageId).get(EVENT_CODE);
        // A blank code counts as absent, so a child never receives an empty eventCode.
        return eventCode == null || StringUtils.isBlank(eventCode.toString()) ? null : eventCode.toString();
    }
}
