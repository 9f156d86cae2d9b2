/*
 * Keeps the invoice-assistant page's working state between requests. Custom parameters, invoices
 * and attachments are stored in the page cache as JSON text, so every read parses a fresh copy and
 * every change must be written back with the matching set method. cacheInvoiceList and
 * cacheAttachList each read, merge and write under the class lock. Queued ids wait in the
 * rim_fpzs_list_cache table and are drained in id order. Serial numbers pushed to a bill are kept
 * in a shared cache for seven days. TABS drives both the config defaults and which collection
 * modes showOperateFpzs lists.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票助手（rim_fpzs）页面的数据：页面缓存中的自定义参数（fpzs_param_cache）、发票（序列号 → 发票报文，按采集顺序）和附件；
 * 按页面排队待分批加载的单据数据（rim_fpzs_list_cache），推送给单据的发票（按单据缓存）；各页签采集方式的配置与权限；
 * 发票表格的数据、发票能否导入和能否编辑
 */
public class FpzsMainService {

    public static final String PARAM_CACHE = "fpzs_param_cache";

    private static final String INVOICE_CACHE = "fpzs_invoice_cache";

    private static final String ATTACH_CACHE = "fpzs_attach_cache";

    private static final String LIST_CACHE = "rim_fpzs_list_cache";

    /**
     * Prefix of the shared-cache key; pushKey appends the bill id, entity and resource.
     */
    private static final String PUSH_CACHE = "rim_fpzs_push_invoice:";

    /**
     * Seven days in seconds: 7 * 24 * 3600 = 604800.
     */
    private static final int PUSH_TIMEOUT = 7 * 24 * 3600;

    /** 页签：操作表格、表格的操作字段、本地上传的操作键（附件页签没有），其后为表格中的采集方式 */
    private static final String[][] TABS = {
        {"tab_invoice", "operate_entry", "operate_type", "operate_upload", "operate_scanner", "operate_company",
            "operate_input", "operate_scan_gun"},
        {"tab_oversea", "operate_entry1", "operate_type1", "pc_oversea_file_upload", "operate_oversea_input"},
        {"tab_attach", "operate_entry_attach", "operate_type_attach", "", "operate_attach_upload", "operate_attach_list",
            "operate_attach_scanner"}};

    // ---------------- 自定义参数 ----------------

    /**
     * 页面的自定义参数：首次调用时取表单的自定义参数并缓存，之后返回缓存的参数
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin) {
        String pageId = plugin.getView().getPageId();
        // Once the page cache holds parameters, they are returned and the form's show parameters
        // are no longer read.
        if (StringUtils.isNotBlank(new PageCache(pageId).get(PARAM_CACHE))) {
            return new JSONObject(getCustomParam(pageId));
        }
        FormShowParameter parameter = plugin.getView().getFormShowParameter();
        Map<String, Object> params = parameter.getCustomParams();
        // Missing form parameters are cached as an empty object, so the next call takes the cached
        // branch.
        return cacheCustomParam(plugin, JSON.toJSONString(params == null ? new HashMap<>() : params));
    }

    /**
     * 缓存页面的自定义参数（JSON）
     */
    public static JSONObject cacheCustomParam(AbstractFormPlugin plugin, String json) {
        // Overwrites any earlier parameters. The result is parsed back from the cache, so it is an
        // ordered object independent of the cached text.
        new PageCache(plugin.getView().getPageId()).put(PARAM_CACHE, json);
        return new JSONObject(getCustomParam(plugin.getView().getPageId()));
    }

    /**
     * Returns the map it was given, not a parsed copy, so later edits to it are not cached until
     * this is called again.
     */
    public static Map<String, Object> cacheCustomParam(AbstractFormPlugin plugin, Map<String, Object> params) {
        cacheCustomParam(plugin, JSON.toJSONString(params));
        return params;
    }

    public static Map<String, Object> getCustomParam(AbstractFormPlugin plugin) {
        return getCustomParam(plugin.getView().getPageId());
    }

    /**
     * 页面缓存的自定义参数，每次为新的可修改副本；未缓存时为空
     */
    public static Map<String, Object> getCustomParam(String pageId) {
        String json = new PageCache(pageId).get(PARAM_CACHE);
        // OrderedField keeps keys in stored order. A missing entry yields an empty ordered object,
        // never null.
        return StringUtils.isBlank(json) ? new JSONObject(true) : JSON.parseObject(json, Feature.OrderedField);
    }

    /**
     * 操作人：参数 userId，没有时为当前用户
     */
    public static Long getUserId(JSONObject customParam) {
        long userId = BigDecimalUtil.transDecimal(customParam == null ? null : customParam.get("userId")).longValue();
        // A userId that converts to zero or less, or is absent, falls back to the current user.
        return userId > 0 ? userId : RequestContext.get().getCurrUserId();
    }

    /**
     * 采集（保存发票）的业务参数：页面的自定义参数（可为 null），加上采集方式 collect_type、组织 org_id 和操作人
     */
    public static JSONObject getBusinessParam(String pageId, String collectType) {
        return getBusinessParam(getCustomParam(pageId), collectType);
    }

    public static JSONObject getBusinessParam(Map<String, Object> customParams, String collectType) {
        // The parameters are copied into a new ordered object, so adding keys never changes the
        // caller's map.
        JSONObject param = new JSONObject(true);
        if (customParams != null) {
            param.putAll(customParams);
        }
        long orgId = BigDecimalUtil.transDecimal(param.get("orgId")).longValue();
        // An orgId of zero or less is replaced by the request's org. For example, orgId "0" gives
        // org_id equal to the current org.
        param.put("org_id", orgId > 0 ? orgId : RequestContext.get().getOrgId());
        param.put("collect_type", collectType);
        // getUserId reads userId from the merged param, and the operator id is stored as a string.
        param.put(InvoiceSaveConstant.OPERATE_USER_ID, String.valueOf(getUserId(param)));
        return param;
    }

    /**
     * 校验（和查看发票）用的参数：自定义参数的副本；只有公司信息 companyInfo [{taxNo, name}] 时补上购买方税号、名称列表
     * buyer_tax_no、buyer_name
     */
    public static JSONObject getViewCustomParam(Map<String, Object> customParams) {
        // The copy leaves the caller's map untouched, but it is a HashMap, so key order is not
        // kept.
        JSONObject param = new JSONObject(customParams == null ? new HashMap<>() : new HashMap<>(customParams));
        JSONArray companies = param.getJSONArray("companyInfo");
        // Buyer lists are built only when neither buyer key is present, so an explicit
        // buyer_tax_no or buyer_name is kept. For example, companyInfo [{taxNo A, name X}, {taxNo
        // B, name Y}] gives buyer_tax_no [A, B] and buyer_name [X, Y].
        if (companies != null && param.get("buyer_tax_no") == null && param.get("buyer_name") == null) {
            List<String> taxNos = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < companies.size(); i++) {
                taxNos.add(companies.getJSONObject(i).getString("taxNo"));
                names.add(companies.getJSONObject(i).getString("name"));
            }
            param.put("buyer_tax_no", taxNos);
            param.put("buyer_name", names);
        }
        return param;
    }

    // ---------------- 采集方式 ----------------

    /**
     * 页签是否有可用的采集方式：按配置和权限填写页签的操作表格，允许时初始化本地上传控件 custom_upload；
     * 附件页签还在页面缓存 showAttachUpload 中记下能否上传附件
     */
    public static Boolean showOperateFpzs(AbstractFormPlugin plugin, String billType, String tabKey, Long orgId, Long userId) {
        String[] tab = null;
        for (String[] t : TABS) {
            // The loop keeps the last tab whose key matches. An unknown tabKey returns false
            // before the model is touched.
            tab = t[0].equals(tabKey) ? t : tab;
        }
        if (tab == null) {
            return Boolean.FALSE;
        }
        JSONObject config = getOperateConfigMap(billType, "pc_config_tag", orgId);
        Map<String, Object> perms = FpzsConstant.createPermMap();
        String entityId = plugin.getView().getEntityId();
        IDataModel model = plugin.getModel();
        // Existing rows are cleared first, so repeated calls rebuild the table instead of
        // appending duplicates.
        model.deleteEntryData(tab[1]);
        boolean any = false;
        // Index 3 is the local-upload key and later indexes are the modes listed in the table,
        // following the TABS layout.
        for (int i = 3; i < tab.length; i++) {
            String operate = tab[i];
            // The attach tab's empty upload key is never allowed, so it neither shows the upload
            // control nor counts toward the result.
            boolean allow = !operate.isEmpty()
                    && getPermissionResult(config.getString(operate), (String) perms.get(operate), entityId, orgId, userId);
            if ("operate_attach_upload".equals(operate)) {
                // showAttachUpload is written whether or not the mode is allowed, so a true from
                // an earlier call is overwritten.
                plugin.getPageCache().put("showAttachUpload", String.valueOf(allow));
            }
            if (!allow) {
                continue;
            }
            any = true;
            CustomControl upload = plugin.getControl("custom_upload");
            // Only the local-upload mode initialises custom_upload, with a tip built for its key.
            // If the page has no such control, the mode still counts toward the result.
            if (i == 3 && upload != null) {
                ScannerService.initUpload(upload, true, FpzsConstant.getOperateTip(ResManager.loadKDString(
                        "选取本地文件，支持上传图片、PDF格式的发票", "FpzsMainService_0", "imc-rim-common"), operate), operate);
            } else if (i > 3) {
                // Each other allowed mode becomes one new row whose operate field holds the mode
                // key, in TABS order.
                model.setValue(tab[2], operate, model.createNewEntryRow(tab[1]));
            }
        }
        return any;
    }

    /**
     * 单据类型（空为 fpzs）在组织下的采集方式配置：操作键 → 0 不可用、1 可用、2 有权限时可用。配置在 imc_config
     * 的 rim_fpzs 分组、键为 配置标签_单据类型，值为 JSON；组织的配置优先，未配置的操作为 1
     */
    public static JSONObject getOperateConfigMap(String billType, String configTag, Long orgId) {
        // For example, tag pc_config_tag with a blank bill type gives the key pc_config_tag_fpzs.
        String key = configTag + "_" + StringUtils.defaultIfBlank(billType, "fpzs");
        JSONObject config = new JSONObject();
        for (DynamicObject row : QueryServiceHelper.query("imc_config", "value,org", new QFilter[] {
                new QFilter("type", "=", "rim_fpzs"), new QFilter("key", "=", key)})) {
            long org = row.getLong("org");
            // A global row (org 0) is taken only while nothing has been read yet, and a row for
            // the given org always replaces what was read. So a non-empty org row wins in either
            // query order.
            if (org == 0L && config.isEmpty() || orgId != null && org == orgId) {
                // A blank stored value parses as an empty object.
                config = JSON.parseObject(StringUtils.defaultIfBlank(row.getString("value"), "{}"));
            }
        }
        for (String[] tab : TABS) {
            for (int i = 3; i < tab.length; i++) {
                // Modes missing from the stored JSON default to "1", so with no config row at all
                // every mode is available.
                config.putIfAbsent(tab[i], "1");
            }
        }
        return config;
    }

    /**
     * 操作是否可用：配置为 1，或为 2 且用户在组织下有该实体的权限项
     */
    public static Boolean getPermissionResult(String configValue, String permItem, String entityId, Long orgId, Long userId) {
        // Any other value, including null or "0", gives false. The permission check runs only for
        // "2", and a null org is checked as org 0.
        if ("1".equals(configValue)) {
            return Boolean.TRUE;
        }
        return "2".equals(configValue) && permItem != null && userId != null
                && PermissionServiceHelper.checkPermission(userId, orgId == null ? 0L : orgId, entityId, permItem);
    }

    // ---------------- 发票 ----------------

    /**
     * 页面的发票：序列号（没有序列号的为 show_ 开头的键）→ 发票报文，按采集顺序；没有时为空对象
     */
    public static JSONObject getInvoiceDataCache(String pageId) {
        String json = new PageCache(pageId).get(INVOICE_CACHE);
        // Same parsing rule as the custom parameters: stored order is kept, and an empty ordered
        // object is returned when nothing is cached.
        return StringUtils.isBlank(json) ? new JSONObject(true) : JSON.parseObject(json, Feature.OrderedField);
    }

    public static void setInvoiceDataCache(String pageId, String json) {
        new PageCache(pageId).put(INVOICE_CACHE, json);
    }

    public static void removeInvoiceDataCache(String pageId) {
        new PageCache(pageId).remove(INVOICE_CACHE);
    }

    /**
     * 把发票放入页面：{mainId} 为发票池的发票，{unCheckId} 为未查验的发票（也在发票池），customParam.uploadFileSerials
     * 为按序列号加入的电子文件发票，这些经合规性校验后放入；其余行为完整的发票报文，原样放入；之后对页面的全部发票做连号校验。
     * attachRows 放入附件。
     * 返回放入后页面的全部发票，以及是否有发票已在列表中
     */
    @SuppressWarnings("unchecked")
    public static synchronized Pair<JSONObject, Boolean> cacheInvoiceList(String pageId, Map<String, Object> customParam,
            JSONArray invoiceRows, JSONArray attachRows) {
        // The view parameters carry the buyer lists derived from companyInfo into the verify calls
        // below.
        JSONObject param = getViewCustomParam(customParam);
        List<Long> mainIds = new ArrayList<>();
        List<Long> uncheckIds = new ArrayList<>();
        List<JSONObject> invoices = new ArrayList<>();
        // A row without serialNo is looked up by unCheckId first, then by mainId. Rows that have a
        // serialNo, or have none of these ids, are kept as given.
        for (Object item : invoiceRows == null ? new JSONArray() : invoiceRows) {
            JSONObject row = (JSONObject) JSON.toJSON(item);
            if (row.get("serialNo") == null && row.get("unCheckId") != null) {
                uncheckIds.add(row.getLong("unCheckId"));
            } else if (row.get("serialNo") == null && row.get("mainId") != null) {
                mainIds.add(row.getLong("mainId"));
            } else {
                invoices.add(row);
            }
        }
        invoices.addAll(VerifyUtil.verifyByMainIds(param, mainIds, null, true).toJavaList(JSONObject.class));
        for (JSONObject invoice : VerifyUtil.verifyByMainIds(param, uncheckIds, null, true).toJavaList(JSONObject.class)) {
            // Invoices verified from the unCheckId list come back keyed by mainId. That id is
            // moved back to unCheckId, so the row carries the key it was requested by.
            invoice.put("unCheckId", invoice.remove("mainId"));
            invoices.add(invoice);
        }
        Object serials = param.get("uploadFileSerials");
        // uploadFileSerials is used only when it is a List; any other type is ignored.
        if (serials instanceof List) {
            invoices.addAll(VerifyUtil.verifyBySerialNos(param, (List<String>) serials, true).toJavaList(JSONObject.class));
        }
        JSONObject cache = getInvoiceDataCache(pageId);
        long seq = 0;
        // The highest cached uploadSeq is found first so new invoices continue the numbering. For
        // example, cached seqs 1 and 4 make the next new invoice 5 and the one after it 6.
        for (String key : cache.keySet()) {
            seq = Math.max(seq, BigDecimalUtil.transDecimal(cache.getJSONObject(key).get("uploadSeq")).longValue());
        }
        boolean repeat = false;
        for (JSONObject invoice : invoices) {
            // addVerifyResult runs on every incoming invoice before it is stored, so cached
            // invoices always carry errorLevel and validateMessage.
            addVerifyResult(invoice);
            // Invoices without a serial number get a random show_ key, so they never replace one
            // another and never count as repeats.
            String key = StringUtils.defaultIfBlank(invoice.getString("serialNo"), "show_" + UUID.randomUUID());
            JSONObject old = cache.getJSONObject(key);
            // repeat becomes true when any serial number was already cached; the new message then
            // replaces the old one.
            repeat |= old != null;
            if (invoice.get("uploadSeq") == null) {
                // A replaced invoice keeps its old position, and an invoice that already carries
                // uploadSeq keeps its own value.
                invoice.put("uploadSeq", old != null ? old.get("uploadSeq") : ++seq);
            }
            cache.put(key, invoice);
        }
        // The sequence check is given the whole merged cache, not only the new invoices, before it
        // is written back.
        VerifyService.verifySequenceNo(param, cache);
        setInvoiceDataCache(pageId, cache.toJSONString());
        // Attachments are merged only when rows are given, so an empty array leaves the cached
        // attachments as they were.
        if (attachRows != null && !attachRows.isEmpty()) {
            cacheAttachList(pageId, attachRows.toJSONString());
        }
        // The returned object is the one that was serialized, so later edits to it are not cached.
        return Pair.of(cache, repeat);
    }

    /**
     * 卡片和提示用的校验结果：verifyResult [{config 合规等级, msg}] 和 validateMessage_html。没有合规等级的是未能保存的
     * 发票（查验未通过，或识别出的必要字段缺失），不能导入
     */
    private static void addVerifyResult(JSONObject invoice) {
        String level = invoice.getString("errorLevel");
        String msg = invoice.getString("validateMessage");
        if (level == null) {
            // Without an errorLevel the invoice is set to level 0. A blank number or date gives
            // the missing-fields message; otherwise checkDescription is used, or the default
            // check-failed message when that is blank.
            boolean missing = StringUtils.isAnyBlank(invoice.getString("invoiceNo"), invoice.getString("invoiceDate"));
            level = "0";
            msg = missing ? ResManager.loadKDString("发票必要字段缺失", "FpzsMainService_1", "imc-rim-common")
                    : StringUtils.defaultIfBlank(invoice.getString("checkDescription"),
                            ResManager.loadKDString("发票查验未通过", "FpzsMainService_2", "imc-rim-common"));
            invoice.put("errorLevel", level);
            invoice.put("validateMessage", msg);
            if (missing) {
                invoice.put("validateMessage_html", msg);
                // For missing fields it returns early, so no verifyResult entry is built and only
                // the HTML message is set.
                return;
            }
        }
        // Level "3" and invoices that already carry verifyResult get no new entry. For example,
        // level 1 with message M gives verifyResult [{config: 1, msg: M}].
        if (!"3".equals(level) && invoice.get("verifyResult") == null) {
            JSONObject result = new JSONObject();
            result.put("config", level);
            result.put("msg", msg);
            JSONArray results = new JSONArray();
            results.add(result);
            invoice.put("verifyResult", results);
        }
        // An HTML message that is already present is kept.
        invoice.putIfAbsent("validateMessage_html", msg);
    }

    /**
     * 不能导入单据的发票（严格管控：合规等级 0）
     */
    public static Boolean isFilter(JSONObject invoice) {
        // A null invoice also counts as filtered.
        return invoice == null || "0".equals(invoice.getString("errorLevel"));
    }

    /**
     * 发票能否在编辑页修改：未经税局查验且未签收的可以
     */
    public static Boolean canEdit(JSONObject invoice) {
        return invoice != null && InvoiceCollectPluginService.canEdit(invoice);
    }

    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices) {
        // Defaults to splitting the invoices into the import and error tables.
        updateInvoiceGrid(plugin, invoices, Boolean.TRUE);
    }

    /**
     * 把发票按采集顺序发给页面的发票表格：split 时可导入的发往 customcontrol_import、不可导入的发往 customcontrol_error，
     * 否则全部发往 customcontrol_import。数据为 {operate: setData, tableId: 页面id+import|error, rows: [发票报文 + rowkey]}
     */
    public static void updateInvoiceGrid(AbstractFormPlugin plugin, JSONObject invoices, Boolean split) {
        String pageId = plugin.getView().getPageId();
        for (String type : Boolean.TRUE.equals(split) ? new String[] {"import", "error"} : new String[] {"import"}) {
            List<JSONObject> rows = new ArrayList<>();
            for (Map.Entry<String, Object> entry : (invoices == null ? new JSONObject() : invoices).entrySet()) {
                JSONObject invoice = (JSONObject) JSON.toJSON(entry.getValue());
                // With split, isFilter picks the table: filtered invoices go only to error and the
                // rest only to import. Without split, every invoice goes to import.
                if (!Boolean.TRUE.equals(split) || isFilter(invoice) == "error".equals(type)) {
                    JSONObject row = new JSONObject(true);
                    row.putAll(invoice);
                    // rowkey carries the cache key the invoice is stored under, which is its
                    // serial number or its show_ key.
                    row.put("rowkey", entry.getKey());
                    rows.add(row);
                }
            }
            // Rows are sorted by uploadSeq, so the table shows collection order whatever the cache
            // order. List.sort is stable, so equal seqs keep their cache order.
            rows.sort(Comparator.comparing(row -> BigDecimalUtil.transDecimal(row.get("uploadSeq"))));
            JSONObject data = new JSONObject(true);
            data.put("operate", "setData");
            data.put("tableId", pageId + type);
            data.put("rows", rows);
            // The timestamp makes each payload differ even when the rows are unchanged.
            data.put("time", System.currentTimeMillis());
            CustomControl control = plugin.getControl("customcontrol_" + type);
            // A page without that control gets nothing for this table; the loop goes on to the
            // next table.
            if (control != null) {
                control.setData(data);
            }
        }
    }

    // ---------------- 附件 ----------------

    /**
     * 页面的附件行（rim_attach 的报文），没有时为空数组
     */
    public static JSONArray getAttachDataCache(String pageId) {
        String json = new PageCache(pageId).get(ATTACH_CACHE);
        return StringUtils.isBlank(json) ? new JSONArray() : JSON.parseArray(json);
    }

    public static void setAttachDataCache(String pageId, String json) {
        new PageCache(pageId).put(ATTACH_CACHE, json);
    }

    public static void removeAttachDataCache(String pageId) {
        new PageCache(pageId).remove(ATTACH_CACHE);
    }

    /**
     * 把附件行并入页面的附件：按 id 替换已有的，其余追加
     */
    public static synchronized void cacheAttachList(String pageId, String attachArrayJson) {
        JSONArray cache = getAttachDataCache(pageId);
        JSONArray attachs = StringUtils.isBlank(attachArrayJson) ? new JSONArray() : JSON.parseArray(attachArrayJson);
        // A blank argument merges nothing but still rewrites the cache.
        for (int i = 0; attachs != null && i < attachs.size(); i++) {
            JSONObject attach = attachs.getJSONObject(i);
            int index = -1;
            for (int j = 0; j < cache.size(); j++) {
                // The inner loop keeps the last cache index with an equal id. Two attachments with
                // null ids count as equal here.
                index = Objects.equals(cache.getJSONObject(j).getString("id"), attach.getString("id")) ? j : index;
            }
            if (index < 0) {
                cache.add(attach);
            } else {
                cache.set(index, attach);
            }
        }
        setAttachDataCache(pageId, cache.toJSONString());
    }

    // ---------------- 按页面排队的单据数据 ----------------

    /**
     * 按页面排队待加载的 id（type 3 发票、4 附件），每个 id 一项，内容为 "[id]"
     */
    public static void setListCacheToDb(String pageId, String type, String jsonArrayOfIds) {
        // Each id gets its own row. For example, [7, 9] becomes two rows holding "[7]" and "[9]".
        JSONArray ids = JSON.parseArray(jsonArrayOfIds);
        List<DynamicObject> rows = new ArrayList<>(ids.size());
        for (Object id : ids) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LIST_CACHE);
            row.set("page_id", pageId);
            row.set("type", type);
            row.set("ids", "[" + id + "]");
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 取出（并移除）最早排队的至多 size 项
     */
    public static List<String> getListCacheByDb(String pageId, String type, int size) {
        List<String> result = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Rows come back ordered by id, oldest queued first, and at most size of them.
        for (DynamicObject row : QueryServiceHelper.query(LIST_CACHE, "id,ids", new QFilter[] {
                new QFilter("page_id", "=", pageId), new QFilter("type", "=", type)}, "id", size)) {
            ids.add(row.getLong("id"));
            result.add(row.getString("ids"));
        }
        // The rows just read are deleted, so the next call returns the following items.
        DeleteServiceHelper.delete(LIST_CACHE, new QFilter("id", "in", ids).toArray());
        return result;
    }

    /**
     * 页面仍在排队的项（type, ids），不移除
     */
    public static Object getListCache(String pageId) {
        return QueryServiceHelper.query(LIST_CACHE, "type,ids", new QFilter("page_id", "=", pageId).toArray(), "id");
    }

    public static void deleteListCache(String pageId) {
        DeleteServiceHelper.delete(LIST_CACHE, new QFilter("page_id", "=", pageId).toArray());
    }

    // ---------------- 推送给单据的发票 ----------------

    /**
     * 记下推送给单据（单据id、实体、来源）的发票序列号，下次打开单据的发票助手时一并展示
     */
    public static void cacheFpzsPushInvoices(String billId, String entityId, String resource, JSONArray serialNos) {
        // The stored serials are read, extended and written back, so repeats collapse in the set.
        // Each call writes the entry again with a seven-day timeout.
        Set<String> serials = getFpzsPushInvoices(billId, entityId, resource);
        // A null list adds nothing but still rewrites the entry.
        for (Object serialNo : serialNos == null ? new JSONArray() : serialNos) {
            serials.add(String.valueOf(serialNo));
        }
        CacheHelper.put(pushKey(billId, entityId, resource), JSON.toJSONString(serials), PUSH_TIMEOUT);
    }

    public static void removeFpzsPushInvoices(String billId, String entityId, String resource, List<String> serialNos) {
        Set<String> serials = getFpzsPushInvoices(billId, entityId, resource);
        // The entry is rewritten only when something was actually removed.
        if (serialNos != null && serials.removeAll(serialNos)) {
            CacheHelper.put(pushKey(billId, entityId, resource), JSON.toJSONString(serials), PUSH_TIMEOUT);
        }
    }

    /**
     * 推送给单据的发票序列号
     */
    public static Set<String> getFpzsPushInvoices(String billId, String entityId, String resource) {
        String json = CacheHelper.get(pushKey(billId, entityId, resource));
        // LinkedHashSet keeps serials in the order they were first added, and a missing entry
        // gives an empty set.
        return StringUtils.isBlank(json) ? new LinkedHashSet<>() : new LinkedHashSet<>(JSON.parseArray(json, String.class));
    }

    private static String pushKey(String billId, String entityId, String resource) {
        // A null entity or resource becomes empty text. For example, bill 1001, entity er_bill and
        // no resource give rim_fpzs_push_invoice:1001_er_bill_.
        return PUSH_CACHE + billId + "_" + StringUtils.defaultString(entityId) + "_" + StringUtils.defaultString(resource);
    }

    /**
     * 推送前去掉发票的 HTML 校验提示（validateMessage_html）
     */
    public static void clearPushInvoiceHtmlMsg(JSONObject returnData) {
        // A null returnData or a missing invoiceData is ignored; otherwise the messages are
        // removed from the invoices in place.
        JSONArray invoices = returnData == null ? null : returnData.getJSONArray("invoiceData");
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            invoices.getJSONObject(i).remove("validateMessage_html");
        }
    }
}
