/*
 * Thin client that fetches the invoice cloud's global configuration through InvoiceCollectService.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;

/**
 * 发票云的客户端：发票云的全局配置
 */
public class AwsFpyService {

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    /**
     * 发票云的全局配置（如其移动端页面的地址 baseUrl）；调用失败时为空对象
     */
    public JSONObject getGlobalConfig() {
        JSONObject result = InvoiceCollectService.callCloud("/config", new JSONObject());
        // A failed call and a successful one without data both yield a new empty object, so
        // callers never get null.
        JSONObject config = ResultContant.isSuccess(result) ? result.getJSONObject("data") : null;
        return config == null ? new JSONObject() : config;
    }
}
