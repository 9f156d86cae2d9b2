/*
 * Pairs error codes with message texts; getName localizes the message through ResManager under a
 * key made from the code, such as ErrorType_2001.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 错误类型：错误码（写入结果的 errcode）和提示（description）
 */
public enum ErrorType {

    PARAM_NULL("2001", "参数为空"),
    PARAM_ERROR("2002", "参数错误"),
    TAXNO_NULL("2003", "税号为空"),
    /** 已打开登录页面，等待用户登录 */
    NEED_LOGIN("3001", "需要登录电子税务局"),
    ALl_E_LOGIN_FAIL("3002", "电子税务局登录失败"),
    SMALL_SCALE_TAXPAYER_DEDUCT("3003", "小规模纳税人不支持抵扣勾选及抵扣统计"),
    SMALL_SCALE_TAXPAYER_DOWN("3004", "小规模纳税人不支持下载或更新已勾选发票");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ErrorType_" + code, "imc-rim-common");
    }
}
