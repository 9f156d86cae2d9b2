/*
 * Builds command payloads for a page's custom control that drives the desktop scanner client and
 * the upload widget, and turns the events the client reports back into decisions for the calling
 * form. Every outbound command goes through send, which stamps the operation name and a
 * millisecond timestamp onto the caller's map before handing it to the control. Because of the
 * timestamp, two identical commands in a row still carry different data. The failure and finish
 * handlers return booleans that tell the caller whether files already scanned still need
 * processing. recognitionInvoice marks a file as waiting in the page status before it queues the
 * background task, so the status exists before the task can run.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 桌面扫描仪客户端（经页面上的自定义控件）和上传控件：初始化、开始扫描；客户端以自定义事件 scanner_success
 * {data: {url, name, uploadIndex}}、scanner_fail {errcode, description}、scanner_uploadFinish {count} 回报
 */
public class ScannerService {

    /** 客户端未安装（或未启动）的错误码 */
    public static final String CLIENT_MISSING = "1001";

    /**
     * Uses the current epoch milliseconds as text, so consecutive payloads of the same operation
     * never compare equal.
     */
    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    private static void send(CustomControl control, String operate, Map<String, Object> data) {
        // Writes into the caller's map and overwrites any existing "operate" or "time" entries, so
        // callers must not use those keys for their own data.
        data.put("operate", operate);
        data.put("time", now());
        control.setData(data);
    }

    public static void init(CustomControl control, String pageId) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("pageId", pageId);
        // Reads the user from the current request context, so init has to run on a thread that has
        // one.
        data.put("userId", RequestContext.get().getUserId());
        send(control, "init", data);
    }

    /**
     * 让客户端开始扫描，type 为扫描的内容（如 invoice）
     */
    public static void scanner(CustomControl control, String pageId, String type) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("pageId", pageId);
        data.put("type", type);
        send(control, "scan", data);
    }

    /**
     * 扫描失败：客户端未安装时询问是否下载（回调 downJsScanner）并返回 false；其它错误提示出来，
     * 已有文件在识别时返回 true（须处理已扫描的文件）
     */
    public static boolean scannerFail(AbstractFormPlugin plugin, String eventArgs) {
        // Only text that begins with "{" after trimming is parsed. Plain text such as a bare error
        // message, or null, gives an empty object, so errcode and description below are both null.
        JSONObject event = eventArgs != null && eventArgs.trim().startsWith("{") ? JSON.parseObject(eventArgs) : new JSONObject();
        if (CLIENT_MISSING.equals(event.getString("errcode"))) {
            plugin.getView().showConfirm(ResManager.loadKDString("未检测到扫描仪客户端，是否下载安装？", "ScannerService_0",
                    "imc-rim-common"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("downJsScanner", plugin));
            // When the client is missing, the cached files are not checked; the user is only asked
            // about the download.
            return false;
        }
        String description = event.getString("description");
        // Picks the message in this order: the description, then the raw text when it does not
        // start with "{", then the localized default. A null eventArgs falls through to the
        // default. Because this check does not trim, text with a leading space before "{" is
        // parsed above, and if it has no description it is shown raw here.
        plugin.getView().showErrorNotification(description != null ? description : eventArgs != null && !eventArgs.startsWith("{")
                ? eventArgs : ResManager.loadKDString("扫描失败", "ScannerService_1", "imc-rim-common"));
        // Returns true when the recognition cache of this page still holds at least one file, so
        // the caller should go on and process those files.
        return !RecognitionCheckTask.queryCacheFile(plugin.getView().getPageId()).isEmpty();
    }

    /**
     * 扫描结束：没有扫描到文件时返回 true（无须处理），正常结束返回 false
     */
    public static boolean uploadFinish(String eventArgs) {
        JSONObject event = JSON.parseObject(eventArgs);
        // A missing count reads as 0 through getIntValue, so {"count":0} and {} both return true,
        // while {"count":3} returns false. A parse result of null also counts as nothing scanned.
        return event == null || event.getIntValue("count") <= 0;
    }

    /**
     * 文件的扫描顺序
     */
    public static Object getUploadIndex(JSONObject data) {
        // Returns the raw value without converting it, so it may be a number, a string or null
        // depending on what the client sent.
        return data.get("uploadIndex");
    }

    /**
     * 后台识别一个文件（页面状态表中先记为 waiting），source 为来源页面（collect、fpzs）；
     * customParam 为合规性校验参数，null 时按当前组织的公司校验
     */
    public static void recognitionInvoice(String source, String pageId, String url, String name, JSONObject businessParam,
            Map<String, Object> customParam) {
        // Changes the caller's businessParam in place; the task below receives that same object.
        businessParam.put("source", source);
        // The status is written before the task is submitted, so anything that reads this page's
        // status sees the file as waiting even before the pool starts the task.
        RecognitionCheckTask.setStatus(pageId, url, "waiting", null);
        // The task captures the current RequestContext so that the pool thread works under the
        // caller's user and tenant.
        ThreadPools.executeOnce("RecognitionCheckPool",
                new RecognitionCheckTask(RequestContext.get(), pageId, url, name, businessParam, customParam));
    }

    /**
     * 下载扫描仪客户端（地址取配置 rim_config.scanner_client_url）
     */
    public static void downJsScanner(AbstractFormPlugin plugin) {
        // The third argument is the address used when rim_config has no scanner_client_url entry:
        // the domain context URL with the setup path appended.
        plugin.getView().openUrl(ImcConfigUtil.getValue("rim_config", "scanner_client_url",
                UrlService.getDomainContextUrl() + "/scanner/ScannerClientSetup.exe"));
    }

    /**
     * 推送消息（按连接标识缓存）
     */
    public static String getPushMsgFormCache(String linkKey) {
        return CacheHelper.get(linkKey);
    }

    /**
     * 初始化上传控件：是否多选、提示文字、上传类型
     */
    public static void initUpload(CustomControl control, boolean multiple, String title, String type) {
        // Only multiple, title and type are set here; operate and time are added by send.
        Map<String, Object> data = new HashMap<>(8);
        data.put("multiple", multiple);
        data.put("title", title);
        data.put("type", type);
        send(control, "initUpload", data);
    }

    public static void removeUpload(CustomControl control) {
        // Sends an empty map, so the control receives only operate and time.
        send(control, "removeUpload", new HashMap<>(2));
    }

    /**
     * 给发往页面控件的数据加上公共参数：类型、服务地址和用户
     */
    public static void addCustomParam(Map<String, Object> data, String type) {
        // Overwrites any existing type entry. domainUrl and userId come from the current service
        // and request context.
        data.put("type", type);
        data.put("domainUrl", UrlService.getDomainContextUrl());
        data.put("userId", RequestContext.get().getUserId());
    }
}
