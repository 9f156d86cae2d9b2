/*
 * Keeps the invoice-receiving page's state in the page cache: an ordered map from row key to
 * invoice payload, and a map from code_number to sale-list page URLs. A map of serial number to
 * upload sequence is kept separately in the shared cache. cacheInvoiceList merges verified
 * invoices, display-only invoices and sale-list pages into that state. updateInvoiceGrid reads the
 * data map, keeps one invoice type and sends it to the custom_invoice control sorted by upload
 * sequence. Both page maps are stored as JSON text, so every change reads, modifies and rewrites
 * them whole.
 */
package kd.imc.rim.common.invoice.collector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票签收页面的数据：页面缓存中按 key（序列号，销货清单页为 attach_附件id）保存的发票报文、销货清单（发票代码_号码 → 清单页地址），
 * 以及发票签收顺序（序列号 → 上传序号）
 */
public class InvoiceCollectPluginService {

    /** 销货清单卡片的发票类型，与附件类型“销货清单”相同 */
    public static Long typeofsalerlist = AttachConstant.ATTACH_LIST_CATEGORY_ID;

    private static final String DATA_CACHE = "invoice_data_cache";

    private static final String SALE_LIST_CACHE = "sale_list_cache";

    private static final String SEQ_CACHE = "collect_invoice_seq_cache";

    /**
     * 24 * 3600 = 86400, the timeout passed with every write of the sequence map.
     */
    private static final int SEQ_TIMEOUT = 24 * 3600;

    /**
     * 页面的发票数据（按保存顺序），没有时为空对象
     */
    public static JSONObject getInvoiceDataCache(String pageId) {
        String data = new PageCache(pageId).get(DATA_CACHE);
        // OrderedField keeps the key order, so rows keep their insertion order. An empty ordered
        // object is returned when nothing is cached, never null.
        return StringUtils.isBlank(data) ? new JSONObject(true) : JSON.parseObject(data, Feature.OrderedField);
    }

    public static void setInvoiceDataCache(String pageId, String json) {
        new PageCache(pageId).put(DATA_CACHE, json);
    }

    public static Map<String, List<String>> getCacheSaleList(String pageId) {
        String data = new PageCache(pageId).get(SALE_LIST_CACHE);
        // Unlike the data getter, this returns null when nothing is cached, so callers must check
        // before use.
        return StringUtils.isBlank(data) ? null : JSON.parseObject(data, new TypeReference<LinkedHashMap<String, List<String>>>() {});
    }

    /**
     * 保存页面的销货清单，null 时清除
     */
    public static void setCacheSaleList(String pageId, Map<String, List<String>> saleList) {
        // Null clears the entry, which is how cacheInvoiceList avoids storing an empty map.
        new PageCache(pageId).put(SALE_LIST_CACHE, saleList == null ? null : JSON.toJSONString(saleList));
    }

    /**
     * 缓存发票签收顺序：序列号 → 上传序号（没有序列号或序号的跳过）
     */
    public static void cacheInvoiceSeqRelation(JSONArray invoices) {
        // The sequence map lives in the shared cache rather than the page cache, so a sequence
        // recorded here is visible beyond one page. New entries are merged in, and a later value
        // for the same serial number overwrites the earlier one.
        JSONObject seqs = JSON.parseObject(StringUtils.defaultIfBlank(CacheHelper.get(SEQ_CACHE), "{}"));
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (StringUtils.isNotBlank(invoice.getString("serialNo")) && invoice.get("uploadSeq") != null) {
                seqs.put(invoice.getString("serialNo"), invoice.get("uploadSeq"));
            }
        }
        CacheHelper.put(SEQ_CACHE, seqs.toJSONString(), SEQ_TIMEOUT);
    }

    /**
     * 把发票放入页面数据：invoiceIds、serialNos 指定的已保存发票经合规性校验（customParam）后按序列号放入，
     * showInvoices 原样放入；withSaleList 时一并放入发票的销货清单页（rim_attach）；append 为 false 时先清空页面数据
     */
    public static JSONObject cacheInvoiceList(String pageId, Map<String, Object> customParam, List<Long> invoiceIds,
            List<String> serialNos, JSONArray showInvoices, boolean withSaleList, boolean append) {
        // With append false, the method starts from a new ordered object and discards the earlier
        // page rows once it saves.
        JSONObject data = append ? getInvoiceDataCache(pageId) : new JSONObject(true);
        // Invoices verified by id come first, then those by serial number, then showInvoices. For
        // a duplicate serial number, the later put wins.
        JSONArray invoices = VerifyUtil.verifyByMainIds(customParam, invoiceIds, null, true);
        if (serialNos != null) {
            invoices.addAll(VerifyUtil.verifyBySerialNos(customParam, serialNos, true));
        }
        JSONObject seqs = JSON.parseObject(StringUtils.defaultIfBlank(CacheHelper.get(SEQ_CACHE), "{}"));
        Map<String, List<String>> saleList = getCacheSaleList(pageId);
        saleList = saleList == null ? new LinkedHashMap<>() : saleList;
        // Copied into one list so that both sources go through the same loop.
        List<JSONObject> all = new ArrayList<>(invoices.toJavaList(JSONObject.class));
        if (showInvoices != null) {
            all.addAll(showInvoices.toJavaList(JSONObject.class));
        }
        for (JSONObject invoice : all) {
            String serialNo = invoice.getString("serialNo");
            // The upload sequence is filled from the shared map only when the invoice has none.
            // Example: serial S1 with a cached 3 gets uploadSeq 3.
            if (invoice.get("uploadSeq") == null && serialNo != null) {
                invoice.put("uploadSeq", seqs.get(serialNo));
            }
            String attachUrl = invoice.getString("attach_url");
            // Row key: sale-list pages use attach_<attachId>, other invoices their serial number,
            // and invoices without one a random show_ key, so each stays a separate row.
            data.put(StringUtils.isNotBlank(attachUrl) ? "attach_" + invoice.getString("attachId")
                    : StringUtils.defaultIfBlank(serialNo, "show_" + UUID.randomUUID()), invoice);
            if (StringUtils.isNotBlank(attachUrl)) {
                addSaleList(saleList, invoice);
            } else if (withSaleList && serialNo != null) {
                // Sale-list pages are found by attach_no code_number in the sale-list category.
                // Each page inherits the invoice's uploadSeq, so the pages sort in their invoice's
                // upload order.
                String attachNo = invoice.getString("invoiceCode") + "_" + invoice.getString("invoiceNo");
                for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id,attach_url", new QFilter[] {
                        new QFilter("attach_no", "=", attachNo), new QFilter("attach_category", "=", typeofsalerlist)})) {
                    JSONObject page = saleListPage(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"),
                            attach.getString("attach_url"), attach.getLong("id"));
                    page.put("uploadSeq", invoice.get("uploadSeq"));
                    data.put("attach_" + attach.getLong("id"), page);
                    addSaleList(saleList, page);
                }
            }
        }
        // Both maps are written back only after the loop, and the returned data is the same object
        // that was cached.
        setInvoiceDataCache(pageId, data.toJSONString());
        setCacheSaleList(pageId, saleList.isEmpty() ? null : saleList);
        return data;
    }

    /**
     * 一页销货清单在页面数据中的报文
     */
    public static JSONObject saleListPage(String invoiceCode, String invoiceNo, String url, long attachId) {
        JSONObject page = new JSONObject(true);
        page.put("invoiceType", typeofsalerlist);
        page.put("invoiceCode", invoiceCode);
        page.put("invoiceNo", invoiceNo);
        page.put("attach_url", url);
        page.put("attachId", attachId);
        // Because this is not 1 and the page has no originalState, canEdit returns true for pages
        // built here.
        page.put("checkStatus", "4");
        return page;
    }

    private static void addSaleList(Map<String, List<String>> saleList, JSONObject page) {
        // The key is code_number, matching the attach_no used to query the pages. URLs stay unique
        // per key, in the order first seen.
        List<String> urls = saleList.computeIfAbsent(page.getString("invoiceCode") + "_" + page.getString("invoiceNo"),
                k -> new ArrayList<>());
        if (!urls.contains(page.getString("attach_url"))) {
            urls.add(page.getString("attach_url"));
        }
    }

    /**
     * 把一类发票（typeofsalerlist 时为销货清单页）按上传顺序发给页面的发票表格 custom_invoice：
     * {tableId: 页面id_customInvoice_类型, invoiceType, rows: [发票报文 + rowkey]}
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject data, Long invoiceType) {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // Every value is cast to JSONObject, which holds for data built by cacheInvoiceList.
            JSONObject invoice = (JSONObject) entry.getValue();
            boolean salePage = StringUtils.isNotBlank(invoice.getString("attach_url"));
            // The sale-list type selects only rows with attach_url. Any other type T selects rows
            // without attach_url whose invoiceType equals T, so a sale-list page never appears in
            // an invoice grid.
            if (typeofsalerlist.equals(invoiceType) ? salePage : !salePage && invoiceType.equals(invoice.getLong("invoiceType"))) {
                JSONObject row = new JSONObject(true);
                row.putAll(invoice);
                // rowkey is the row's key in the data map, e.g. a serial number or attach_<id>.
                row.put("rowkey", entry.getKey());
                rows.add(row);
            }
        }
        // List.sort is stable, so rows with equal upload sequences keep their data-map order.
        rows.sort(Comparator.comparing(row -> BigDecimalUtil.transDecimal(row.get("uploadSeq"))));
        JSONObject grid = new JSONObject(true);
        grid.put("tableId", plugin.getView().getPageId() + "_customInvoice_" + invoiceType);
        grid.put("invoiceType", invoiceType);
        grid.put("rows", rows);
        CustomControl control = plugin.getControl("custom_invoice");
        control.setData(grid);
    }

    /**
     * 发票能否在编辑页修改：查验通过（票面来自税局）或已签收的不能修改
     */
    public static boolean canEdit(JSONObject invoice) {
        // Both flags must differ from 1. Example: checkStatus 1 with originalState 0 is not
        // editable.
        return !"1".equals(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("originalState"));
    }
}
