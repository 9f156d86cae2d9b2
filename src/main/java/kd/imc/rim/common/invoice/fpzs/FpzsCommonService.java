/*
 * Helpers shared by the invoice-assistant services. getResource prefers a non-blank bussinSysCode
 * and otherwise returns resource, which may itself be null.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票助手的公共方法
 */
public class FpzsCommonService {

    /**
     * 来源标识：有业务系统号 bussinSysCode 时取它，否则取 resource
     */
    public static String getResource(JSONObject param) {
        String bussinSysCode = param.getString("bussinSysCode");
        return StringUtils.isNotBlank(bussinSysCode) ? bussinSysCode : param.getString("resource");
    }
}
