/*
 * Passes form data back to the calling system of the invoice assistant in two ways.
 * pushDataToCustom posts JSON to an address read from the rim_fpzs configuration group, and
 * openCloseCallBackUrl opens a callback address in the page. Both read addresses through
 * RimConfigUtils and stop quietly when none is set. The push never throws a network failure, so
 * the form carries on whether or not delivery worked.
 */
package kd.imc.rim.common.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 发票助手交给调用方系统的数据：自定义推送（POST 到配置的地址）和提交后打开的回调地址。地址配置在 rim_fpzs 分组，键为推送或回调的标识
 */
public class OpenCloseCallBackUrlUtils {

    private static final Log LOGGER = LogFactory.getLog(OpenCloseCallBackUrlUtils.class);

    private static final String FPZS_CONFIG = "rim_fpzs";

    /**
     * 把数据 POST 给调用方：{linkKey, data}；未配置地址时不推送
     */
    public static void pushDataToCustom(AbstractFormPlugin plugin, String callbackKey, String linkKey, String json) {
        String url = RimConfigUtils.getConfig(FPZS_CONFIG, callbackKey);
        if (StringUtils.isBlank(url)) {
            LOGGER.info("发票助手自定义推送未配置地址:{}", callbackKey);
            return;
        }
        // Passing true makes the object ordered, so linkKey is written before data.
        JSONObject body = new JSONObject(true);
        body.put("linkKey", linkKey);
        // Parsing json embeds it as structured JSON rather than an escaped string; invalid json
        // throws here, before any request is sent.
        body.put("data", JSON.parse(json));
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8)).build();
            // The call blocks for up to 30 seconds, and the response status and body are ignored.
            HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag so callers higher up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
            LOGGER.error("发票助手自定义推送失败:" + url, e);
        }
    }

    /**
     * 在页面打开回调地址：参数 closedCallBackUrl，没有时为配置的地址；地址带上 linkKey
     */
    public static void openCloseCallBackUrl(AbstractFormPlugin plugin, String callbackKey, Map<String, Object> customParam) {
        // customParam must not be null. A non-blank closedCallBackUrl takes priority over the
        // configured address.
        Object url = customParam.get("closedCallBackUrl");
        String callBackUrl = url == null || StringUtils.isBlank(url.toString()) ? RimConfigUtils.getConfig(FPZS_CONFIG, callbackKey)
                : url.toString();
        if (StringUtils.isBlank(callBackUrl)) {
            return;
        }
        Object linkKey = customParam.get("linkKey");
        if (linkKey != null) {
            // Example: an address ending in ?a=1 becomes ?a=1&linkKey= followed by the UTF-8
            // encoded key.
            callBackUrl += (callBackUrl.contains("?") ? "&" : "?") + "linkKey="
                    + URLEncoder.encode(linkKey.toString(), StandardCharsets.UTF_8);
        }
        plugin.getView().openUrl(callBackUrl);
    }
}
