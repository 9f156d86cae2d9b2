/*
 * Runs one file through recognition and invoice collection on a worker thread and reports the
 * outcome through cache entries. run installs the submitting request context and calls recognize,
 * which sends the file to the cloud recognition service. recognize turns each page into a
 * collected invoice, a saved sale-list attachment or a failure entry. Results are cached per file
 * URL and, for the fpzs source, merged into the page's invoice, repeat and failure caches under a
 * lock on FpzsMainService. Status and cause maps are cached per page and updated through
 * class-synchronized methods.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 单个文件（扫描仪、逐个上传）的识别查验任务：识别文件，查验保存其中的发票，结果按文件缓存，状态按页面缓存：
 * 页面的状态表为 文件地址 → waiting | success | fail，失败原因表为 文件地址 → 原因
 */
public class RecognitionCheckTask implements Runnable {

    private static final String STATUS = "recognition_status_";

    private static final String CAUSE = "recognition_cause_";

    private static final String RESULT = "recognition_result_";

    /**
     * Expiry used for every status, cause, result and page cache write in this class.
     */
    private static final int TIMEOUT = 3600;

    private final RequestContext context;

    private final String pageId;

    private final String url;

    private final String name;

    private final JSONObject businessParam;

    private final Map<String, Object> customParam;

    public RecognitionCheckTask(RequestContext context, String pageId, String url, String name, JSONObject businessParam,
            Map<String, Object> customParam) {
        this.context = context;
        this.pageId = pageId;
        this.url = url;
        this.name = name;
        this.businessParam = businessParam;
        this.customParam = customParam;
    }

    /**
     * 识别文件；一张发票也没有采集到时为失败
     */
    @Override
    public void run() {
        // The worker thread needs the submitter's context before any service call; saveSaleList,
        // for one, reads the user id from it.
        RequestContext.set(context);
        String cause = null;
        try {
            JSONArray invoices = new JSONArray();
            for (JSONArray page : recognize(url, name, businessParam, customParam)) {
                for (int i = 0; i < page.size(); i++) {
                    // Pages marked isFalse are not collected, and only the description of the last
                    // such page is kept.
                    if (page.getJSONObject(i).get("isFalse") == null) {
                        invoices.add(page.getJSONObject(i));
                    } else {
                        cause = page.getJSONObject(i).getString("description");
                    }
                }
            }
            if (!invoices.isEmpty()) {
                saveCacheFileResult(url, invoices);
                if ("fpzs".equals(businessParam.getString("source"))) {
                    cacheFpzsResult(pageId, customParam, invoices);
                }
                // Any collected entry makes the file a success even if other pages failed; pages
                // ok, failed, ok end as success with two cached entries.
                cause = null;
            }
        } catch (RuntimeException e) {
            // The message defaults to an empty string, so cause is non-null and the file is marked
            // failed; setStatus then stores the default failure text.
            cause = StringUtils.defaultString(e.getMessage());
        }
        // Called outside the try so the status is written whether recognition succeeded or threw.
        setStatus(pageId, url, cause == null ? "success" : "fail", cause);
    }

    /**
     * 发票助手页面（来源 fpzs）：入库的发票放入页面（已在页面的记下发票号码，页面据此提示重复上传），销货清单页作为附件放入，
     * 未能入库（查验未通过）的记入页面的导入失败列表（页面id + failResult）
     */
    private static void cacheFpzsResult(String pageId, Map<String, Object> customParam, JSONArray results) {
        JSONArray invoices = new JSONArray();
        List<Long> attachIds = new ArrayList<>();
        StringBuilder repeatNos = new StringBuilder();
        // Locks the whole read-modify-write of the page's invoice, repeat and failure caches so
        // concurrent tasks do not overwrite each other's additions.
        synchronized (FpzsMainService.class) {
            JSONObject cached = FpzsMainService.getInvoiceDataCache(pageId);
            // Starts from the failures already cached for the page, so new ones are appended
            // rather than replacing them.
            JSONArray failed = JSON.parseArray(StringUtils.defaultIfBlank(CacheHelper.get(pageId + "failResult"), "[]"));
            for (int i = 0; i < results.size(); i++) {
                JSONObject item = results.getJSONObject(i);
                // Order matters: an attachId marks a sale-list page, and among the rest a missing
                // mainId is treated as a failure.
                if (item.get("attachId") != null) {
                    attachIds.add(item.getLong("attachId"));
                } else if (item.get("mainId") == null) {
                    failed.add(item);
                } else {
                    invoices.add(item);
                    // A serial number already in the page cache counts as a repeat, and its
                    // invoice number is added with a trailing semicolon, such as "001;".
                    repeatNos.append(cached.containsKey(item.getString("serialNo")) ? item.getString("invoiceNo") + ";" : "");
                }
            }
            FpzsMainService.cacheInvoiceList(pageId, customParam, invoices,
                    attachIds.isEmpty() ? null : AbstractFpzsPluginService.newInstance().getFpzsAttachList(attachIds, null));
            if (repeatNos.length() > 0) {
                CacheHelper.put(pageId + "scannerProcessRepeat", "true", TIMEOUT);
                CacheHelper.put(pageId + "scannerProcessRepeatNos",
                        StringUtils.defaultString(CacheHelper.get(pageId + "scannerProcessRepeatNos")) + repeatNos, TIMEOUT);
            }
            // The failure list is written only when non-empty; otherwise the earlier cached list
            // stays untouched.
            if (!failed.isEmpty()) {
                CacheHelper.put(pageId + "failResult", failed.toJSONString(), TIMEOUT);
            }
        }
    }

    /**
     * 识别文件并采集每页的发票，按页返回：发票报文；销货清单页（保存为附件 rim_attach）；
     * 识别失败的页 {isFalse, pageUrl, pageIndex, description}。整个文件无法识别时抛出业务异常
     */
    public static List<JSONArray> recognize(String url, String name, JSONObject businessParam, Map<String, Object> customParam) {
        JSONObject request = new JSONObject();
        request.put("fileName", name);
        request.put("file", Base64.getEncoder().encodeToString(FileUtils.getAttachmentByte(url)));
        JSONObject result = InvoiceCollectService.callCloud("/recognition", request);
        if (!ResultContant.isSuccess(result)) {
            throw new KDBizException(result.getString("description"));
        }
        InvoiceCollectService service = new InvoiceCollectService();
        List<JSONArray> pages = new ArrayList<>();
        // Each page gives a one-element array, and the key decides the page kind: invoice first,
        // then saleList, otherwise a failure entry.
        for (JSONObject page : result.getJSONArray("data").toJavaList(JSONObject.class)) {
            JSONArray invoices = new JSONArray();
            if (page.containsKey("invoice")) {
                invoices.add(service.collect(page.getJSONObject("invoice"), businessParam, customParam));
            } else if (page.containsKey("saleList")) {
                invoices.add(saveSaleList(page.getJSONObject("saleList"), url, name, businessParam));
            } else {
                JSONObject failed = new JSONObject();
                failed.put("isFalse", true);
                failed.put("pageUrl", url);
                failed.put("pageIndex", page.getString("pageIndex"));
                failed.put("description", page.getString("description"));
                invoices.add(failed);
            }
            pages.add(invoices);
        }
        return pages;
    }

    private static JSONObject saveSaleList(JSONObject fields, String url, String name, JSONObject businessParam) {
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        // The attachment number joins code and number with an underscore, so code A and number B
        // give A_B.
        attach.set("attach_no", fields.getString("invoiceCode") + "_" + fields.getString("invoiceNo"));
        attach.set("attach_category", InvoiceCollectPluginService.typeofsalerlist);
        attach.set("attach_url", url);
        attach.set("original_name", name);
        attach.set("user", RequestContext.get().getUserId());
        attach.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[] {attach});
        // The id is read after saving so the returned page refers to the stored attachment.
        JSONObject page = InvoiceCollectPluginService.saleListPage(fields.getString("invoiceCode"),
                fields.getString("invoiceNo"), url, attach.getLong("id"));
        // uploadIndex from the business parameters is copied so the page keeps its upload
        // position.
        page.put("uploadSeq", businessParam.get("uploadIndex"));
        return page;
    }

    /**
     * 设置文件的状态，失败时记下原因
     */
    public static synchronized void setStatus(String pageId, String url, String status, String cause) {
        // Read-modify-write of the page's whole status map, synchronized with queryCacheFile and
        // clearCacheFile on the class so parallel tasks in this JVM do not lose updates.
        JSONObject statuses = queryCacheFile(pageId);
        statuses.put(url, status);
        CacheHelper.put(STATUS + pageId, statuses.toJSONString(), TIMEOUT);
        // A success passes a null cause, so an earlier cause for the same URL stays in the cause
        // map.
        if (cause != null) {
            JSONObject causes = queryCacheCause(pageId);
            // A blank cause, such as an exception without a message, is replaced by the localized
            // default text.
            causes.put(url, StringUtils.defaultIfBlank(cause,
                    ResManager.loadKDString("识别失败", "RecognitionCheckTask_0", "imc-rim-common")));
            CacheHelper.put(CAUSE + pageId, causes.toJSONString(), TIMEOUT);
        }
    }

    /**
     * 页面本批文件的状态：文件地址 → waiting | success | fail，没有时为空对象
     */
    public static synchronized JSONObject queryCacheFile(String pageId) {
        return JSON.parseObject(StringUtils.defaultIfBlank(CacheHelper.get(STATUS + pageId), "{}"));
    }

    /**
     * 页面失败文件的原因：文件地址 → 原因，没有时为空对象
     */
    public static JSONObject queryCacheCause(String pageId) {
        return JSON.parseObject(StringUtils.defaultIfBlank(CacheHelper.get(CAUSE + pageId), "{}"));
    }

    /**
     * 结束页面本批文件：清除状态（失败原因留待列出重试）
     */
    public static synchronized void clearCacheFile(String pageId) {
        CacheHelper.remove(STATUS + pageId);
    }

    /**
     * 文件采集到的发票，没有时为空数组
     */
    public static JSONArray queryCacheFileResult(String url) {
        // Keyed by URL alone, so pages that use the same file URL share one result.
        return JSON.parseArray(StringUtils.defaultIfBlank(CacheHelper.get(RESULT + url), "[]"));
    }

    /**
     * 保存文件采集到的发票，null 时清除
     */
    public static void saveCacheFileResult(String url, JSONArray result) {
        if (result == null) {
            CacheHelper.remove(RESULT + url);
        } else {
            CacheHelper.put(RESULT + url, result.toJSONString(), TIMEOUT);
        }
    }
}
