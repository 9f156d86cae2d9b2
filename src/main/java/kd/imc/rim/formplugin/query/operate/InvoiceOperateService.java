/*
 * Base class for invoice-list actions, with no-op default handlers for each kind of event, so a
 * subclass overrides only the ones it uses. Static tables drive the list toolbar: which actions
 * each query type shows, their display names, and which actions need export rather than view
 * permission. addToolItems joins these tables with checkMustAllPermission so that only permitted
 * actions reach the toolbar. getF7InvoiceTypes and the log helpers serve the list page itself.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票列表上的一项操作（工具栏按钮、弹窗和确认框回调、上传、超链接），由 InvoiceOperateFactory 按操作标识创建
 */
public abstract class InvoiceOperateService {

    /** 各查询类型的发票列表上的操作 */
    private static final Map<String, List<String>> TOOL_ITEMS = new HashMap<>(8);

    /** 操作名称 */
    private static final Map<String, String> ITEM_NAMES = new LinkedHashMap<>(16);

    /** 按引出权限控制的操作，其余按查询权限 */
    private static final List<String> EXPORT_ITEMS = Arrays.asList("template_export", "export_button");

    static {
        List<String> deductItems = Arrays.asList("deduction_select", "deduction_unselect");
        TOOL_ITEMS.put("deduction", deductItems);
        TOOL_ITEMS.put("undeduction", deductItems);
        TOOL_ITEMS.put("drawback", deductItems);
        TOOL_ITEMS.put("ticket_pool", Arrays.asList("template_export", "recorded_commit", "recorded_update", "recorded_revoke",
                "maintain_recorded_time", "maintain_recorded_purpose"));
        ITEM_NAMES.put("deduction_select", "抵扣勾选");
        ITEM_NAMES.put("deduction_unselect", "撤销勾选");
        ITEM_NAMES.put("deduct_login_ready_select", "发票勾选确认");
        ITEM_NAMES.put("template_export", "引入模板导出");
        ITEM_NAMES.put("recorded_commit", "提交入账");
        ITEM_NAMES.put("recorded_update", "入账更新");
        ITEM_NAMES.put("recorded_revoke", "撤销入账");
        ITEM_NAMES.put("maintain_recorded_time", "维护税局入账时间");
        ITEM_NAMES.put("maintain_recorded_purpose", "维护税局入账用途");
    }

    /**
     * Set by subclass constructors; every view, cache and log call here and in subclasses goes
     * through it.
     */
    protected AbstractFormPlugin plugin;

    /** 操作标识（或回调标识） */
    protected String type;

    /**
     * Organisation used in operate logs; when it is null, the request's current organisation is
     * used instead.
     */
    protected Long currentOrgId;

    public void operate() {
    }

    /**
     * 列表行上的操作（超链接等）
     */
    public void operate(ListSelectedRow row) {
    }

    public void closedCallBack(ClosedCallBackEvent event) {
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
    }

    public void afterUpload(UploadEvent event) {
    }

    /**
     * 当前用户在每个组织都有该操作的权限时 right 为 true；否则 left 为缺少权限的组织
     */
    public static Pair<String, Boolean> checkMustAllPermission(String operateKey, List<Long> orgIds) {
        // Export items need the derive permission on rim_invoice; every other key needs the view
        // permission.
        RimPermItemEnum permItem = EXPORT_ITEMS.contains(operateKey) ? RimPermItemEnum.ITEM_DERIVE : RimPermItemEnum.ITEM_VIEW;
        String userId = RequestContext.get().getUserId();
        List<Long> denied = new ArrayList<>();
        for (Long orgId : orgIds) {
            // The contains check keeps an organisation that appears twice in orgIds from being
            // checked or reported twice.
            if (!denied.contains(orgId) && !PermissionUtils.checkPermission(userId, orgId, "rim_invoice", new String[]{permItem.getPermId()})) {
                denied.add(orgId);
            }
        }
        // An empty orgIds leaves denied empty, so the check passes with nothing to verify.
        if (denied.isEmpty()) {
            return Pair.of("", Boolean.TRUE);
        }
        List<String> names = new ArrayList<>(denied.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "name", new QFilter("id", "in", denied).toArray())) {
            names.add(org.getString("name"));
        }
        // Organisation names are used when found; if the name query returns none, the raw ids are
        // shown instead, as in "[101, 102]".
        return Pair.of(String.format(ResManager.loadKDString("组织%1$s没有“%2$s”的权限，请联系管理员。", "InvoiceOperateService_0",
                "imc-rim-formplugin"), names.isEmpty() ? denied.toString() : names.toString(), permItem.getName()), Boolean.FALSE);
    }

    /**
     * 记录本操作的上机日志（业务对象为插件表单的实体，组织为当前组织）
     */
    protected void saveOperateLog(String operationName, String content, Object bizObjId) {
        ILogHelper.saveLog(ILogHelper.buildLogInfo(plugin, operationName, content, bizObjId == null ? null : bizObjId.toString(),
                currentOrgId != null ? currentOrgId : RequestContext.get().getOrgId()));
    }

    protected String getItemName(String type) {
        String name = ITEM_NAMES.get(type);
        // A type with no name entry comes back unchanged as its own name; a named type is loaded
        // with key "InvoiceOperateService_" plus the type, as in
        // "InvoiceOperateService_recorded_commit".
        return name == null ? type : ResManager.loadKDString(name, "InvoiceOperateService_" + type, "imc-rim-formplugin");
    }

    /**
     * 校验一张发票能否勾选（未勾选、状态正常）或撤销勾选（已勾选未确认），不能时在 message 中加一行原因
     */
    protected void verifySelectParam(String type, Object queryType, StringBuilder message, DynamicObject invoice) {
        // A null, empty or "0" flag counts as not selected; selecting needs that together with
        // invoice_status "0", and unselecting needs flag "1".
        String flag = invoice.getString("authenticate_flag");
        String reason = null;
        if ("deduction_select".equals(type)) {
            if (!"0".equals(invoice.getString("invoice_status"))) {
                reason = ResManager.loadKDString("发票状态不是正常", "InvoiceOperateService_1", "imc-rim-formplugin");
            } else if (flag != null && !"0".equals(flag) && !"".equals(flag)) {
                reason = ResManager.loadKDString("发票已勾选", "InvoiceOperateService_2", "imc-rim-formplugin");
            }
        } else if ("deduction_unselect".equals(type) && !"1".equals(flag)) {
            reason = ResManager.loadKDString("发票未勾选或已确认", "InvoiceOperateService_3", "imc-rim-formplugin");
        }
        if (reason != null) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "InvoiceOperateService_4", "imc-rim-formplugin"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no")), reason))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
    }

    /**
     * 在列表工具栏上加入该查询类型的操作，只加入用户在这些组织上都有权限的
     */
    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar, List<Long> orgIds) {
        List<Map<String, Object>> items = new ArrayList<>();
        // Each key is checked against every organisation, and the toolbar's items are replaced as
        // a whole by the permitted list; a query type with no entries gives an empty toolbar.
        for (String key : getToolItems(queryType, invoiceType)) {
            if (checkMustAllPermission(key, orgIds).getRight()) {
                Map<String, Object> item = new HashMap<>(4);
                item.put("key", key);
                // The label is loaded straight from ITEM_NAMES, so every key listed in TOOL_ITEMS
                // needs a name entry.
                item.put("text", ResManager.loadKDString(ITEM_NAMES.get(key), "InvoiceOperateService_" + key, "imc-rim-formplugin"));
                items.add(item);
            }
        }
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("items", items);
        toolbar.getView().updateControlMetadata(toolbar.getKey(), metadata);
    }

    /**
     * 该查询类型的列表上的操作（新列表，可修改）
     */
    public static List<String> getToolItems(String queryType, String invoiceType) {
        // Only queryType decides the list; unknown types get an empty list, and the copy keeps
        // callers from changing the shared table.
        return new ArrayList<>(TOOL_ITEMS.getOrDefault(queryType, Collections.emptyList()));
    }

    /**
     * 过滤发票类型时可选的类型：指定了类型时只有该类型，抵扣相关的列表为可抵扣的类型；为空时不限
     */
    public static List<Long> getF7InvoiceTypes(String queryType, String invoiceType) {
        // A numeric type other than the all-invoice code limits the choice to that type, so "7"
        // gives [7]; non-numeric input or the all-invoice code falls through.
        if (invoiceType != null && invoiceType.matches("\\d+") && Long.parseLong(invoiceType) != InputInvoiceTypeEnum.ALL_INVOICE.getCode()) {
            return new ArrayList<>(Collections.singletonList(Long.valueOf(invoiceType)));
        }
        // Deduction, undeduction and drawback lists offer the deductible types; ticket_pool and
        // unknown query types get an empty list, meaning no limit.
        return TOOL_ITEMS.containsKey(queryType) && !"ticket_pool".equals(queryType) ? InputInvoiceTypeEnum.getDeductionAllTypes()
                : new ArrayList<>();
    }

    /**
     * 记录查询发票的上机日志
     */
    public static void saveQueryLog(AbstractFormPlugin plugin, String queryType, Long orgId) {
        ILogHelper.saveLog(ILogHelper.buildLogInfo(plugin, ResManager.loadKDString("查询发票", "InvoiceOperateService_5", "imc-rim-formplugin"),
                String.format(ResManager.loadKDString("查询类型：%1$s", "InvoiceOperateService_6", "imc-rim-formplugin"), queryType),
                "rim_invoice", orgId));
    }
}
