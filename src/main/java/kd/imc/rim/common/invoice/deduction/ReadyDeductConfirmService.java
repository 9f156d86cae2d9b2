/*
 * Summarizes the invoices of one organization and tax period into counts, tax totals and id lists
 * for the confirmation page, and pushes pre-selected invoices to the remote select service. Every
 * summary goes through query, which narrows rows to the month of the given period and to the
 * organization and buyer tax number. fill or sum then splits the rows by a predicate. fill
 * separates pre-selected rows from already-selected ones, so each result carries paired keys.
 * getBatchSelectDeductAndPush is the only method that calls the remote service and writes the
 * outcome back to the invoices.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 已预勾选确认：按组织和属期汇总预勾选（勾选状态 4、旅客运输抵扣 2）与已勾选的发票，并把预勾选的发票提交税局勾选。
 * 汇总中不带 1 的键是预勾选的，带 1 的键是已勾选的。
 */
public class ReadyDeductConfirmService {

    /** 预勾选（预抵扣） */
    private static final String READY = "4";

    /** 已勾选：勾选、勾选认证、扫描认证 */
    private static final Set<String> SELECTED = new HashSet<>(Arrays.asList("1", "2", "3"));

    /**
     * Columns read by every summary query; predicates and totals can only use these fields.
     */
    private static final String FIELDS = "id,invoice_type,effective_tax_amount,authenticate_flag,deduction_purpose,transport_deduction";

    /**
     * 抵扣（用途 1）与退税（用途 3）的张数、税额和发票id
     */
    public Map<String, Object> getDeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        // One query feeds all five groupings, and each fill call tests both deduction purpose and
        // invoice type, so a customs or withholding row never lands in an ordinary group. Ordinary
        // deduction writes the generic ids and selectIds keys, while the other groups write their
        // own id keys.
        DynamicObjectCollection rows = query(orgId, taxOrgId, taxNo, taxPeriod, new QFilter("deduction_purpose", "in", Arrays.asList("1", "3")));
        Map<String, Object> result = new HashMap<>(32);
        fill(result, rows, r -> "1".equals(r.getString("deduction_purpose")) && isOrdinary(r), "selected_deduct", "ids", "selectIds");
        fill(result, rows, r -> "1".equals(r.getString("deduction_purpose")) && isType(r, InputInvoiceTypeEnum.HGJKS.getCode()),
                "custom_selected", "customIds", "customSelectIds");
        fill(result, rows, r -> "1".equals(r.getString("deduction_purpose")) && isType(r, InputInvoiceTypeEnum.WITHHOLDING.getCode()),
                "withhold_selected", "withholdIds", "withholdSelectIds");
        fill(result, rows, r -> "3".equals(r.getString("deduction_purpose")) && isOrdinary(r), "selected_drawback", "drawbackIds", "drawbackSelectIds");
        fill(result, rows, r -> "3".equals(r.getString("deduction_purpose")) && isType(r, InputInvoiceTypeEnum.HGJKS.getCode()),
                "custom_drawback", "customDrawbackIds", "customDrawbackSelectIds");
        return result;
    }

    /**
     * 不抵扣（用途 2）的张数、税额和发票id
     */
    public Map<String, Object> getUndeductNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        DynamicObjectCollection rows = query(orgId, taxOrgId, taxNo, taxPeriod, new QFilter("deduction_purpose", "=", "2"));
        Map<String, Object> result = new HashMap<>(16);
        // Purpose is already fixed by the query, so only invoice type splits the rows here, and
        // there is no drawback group.
        fill(result, rows, this::isOrdinary, "selected_undeduct", "ids", "selectIds");
        fill(result, rows, r -> isType(r, InputInvoiceTypeEnum.HGJKS.getCode()), "custom_undeduct", "customIds", "customSelectIds");
        fill(result, rows, r -> isType(r, InputInvoiceTypeEnum.WITHHOLDING.getCode()), "withhold_undeduct", "withholdIds", "withholdSelectIds");
        return result;
    }

    /**
     * 旅客运输待计算抵扣（2）与已抵扣（1）的张数、税额和发票id
     */
    public Map<String, Object> getCalcNumAndAmount(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod) {
        DynamicObjectCollection rows = query(orgId, taxOrgId, taxNo, taxPeriod, new QFilter("transport_deduction", "in", Arrays.asList("1", "2")));
        Map<String, Object> result = new HashMap<>(8);
        List<Long> ids = new ArrayList<>();
        List<Long> selectIds = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amount1 = BigDecimal.ZERO;
        // Transport status 2 rows fill the unsuffixed keys and status 1 rows fill the keys ending
        // in 1. This mirrors fill, but keys on transport deduction instead of the authenticate
        // flag.
        for (DynamicObject row : rows) {
            if ("2".equals(row.getString("transport_deduction"))) {
                ids.add(row.getLong("id"));
                amount = amount.add(row.getBigDecimal("effective_tax_amount"));
            } else {
                selectIds.add(row.getLong("id"));
                amount1 = amount1.add(row.getBigDecimal("effective_tax_amount"));
            }
        }
        result.put("ready_calc_num", ids.size());
        result.put("ready_calc_amount", amount);
        result.put("ready_calc_num1", selectIds.size());
        result.put("ready_calc_amount1", amount1);
        result.put("ids", ids);
        result.put("selectIds", selectIds);
        return result;
    }

    /**
     * 已勾选的可抵扣发票张数与税额；invoiceType 为空时不限发票类型
     */
    public Map<String, Object> queryDeductSelected(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, Long invoiceType) {
        // Only purpose 1 rows whose flag is 1, 2 or 3 count; pre-selected rows (4) are left out.
        QFilter filter = new QFilter("deduction_purpose", "=", "1").and("authenticate_flag", "in", SELECTED);
        if (invoiceType != null) {
            filter.and("invoice_type", "=", invoiceType);
        }
        // The filter has already chosen the rows, so the predicate accepts every row.
        return sum(query(orgId, taxOrgId, taxNo, taxPeriod, filter), r -> true, "deduct_selected");
    }

    /**
     * 计算抵扣的旅客运输普票（发票类型为普通发票）张数与税额，flag 为旅客运输抵扣状态
     */
    public Map<String, Object> queryDeductCalcOrdinary(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, String flag) {
        DynamicObjectCollection rows = query(orgId, taxOrgId, taxNo, taxPeriod, new QFilter("transport_deduction", "=", flag));
        return sum(rows, this::isOrdinaryInvoice, "calc_ordinary_deduct");
    }

    /**
     * 计算抵扣的其他旅客运输票据（机票、火车票等非普通发票）张数与税额
     */
    public Map<String, Object> queryDedutCalcOthers(Long orgId, Long taxOrgId, Date taxPeriod, String flag) {
        // No tax number is passed, so unlike the ordinary variant this count is not limited to a
        // buyer tax number.
        DynamicObjectCollection rows = query(orgId, taxOrgId, null, taxPeriod, new QFilter("transport_deduction", "=", flag));
        return sum(rows, r -> !isOrdinaryInvoice(r), "calc_others_deduct");
    }

    /**
     * 把预勾选的发票（ids 以逗号分隔）提交税局勾选：mode 1 抵扣勾选、2 退税勾选、4 不抵扣勾选。
     * 税局勾选成功的发票改为已勾选；返回 successNum、failNum、message（每张失败一行）和 batchNoList
     */
    public JSONObject getBatchSelectDeductAndPush(String taxNo, String ids, String mode, Long orgId, Long invoiceType,
            String deductionPurpose, String specifiedAccount) {
        // Only invoices still in the pre-selected state are loaded and sent; ids pointing at
        // invoices in any other state are counted later as not ready.
        List<Long> idList = ListUtils.parseLongList(Arrays.asList(ids.split(",")));
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "invoice_code,invoice_no,authenticate_flag,select_time",
                new QFilter("id", "in", idList).and("authenticate_flag", "=", READY).toArray());
        JSONArray pushed = new JSONArray();
        for (DynamicObject invoice : invoices) {
            JSONObject inv = new JSONObject();
            inv.put("invoiceCode", invoice.getString("invoice_code"));
            inv.put("invoiceNo", invoice.getString("invoice_no"));
            pushed.add(inv);
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("specifiedAccount", specifiedAccount);
        param.put("mode", mode);
        param.put("deductionPurpose", deductionPurpose);
        param.put("invoiceType", invoiceType);
        param.put("invoices", pushed);
        // On an unsuccessful response the remote result is returned as is and no invoice is
        // changed.
        JSONObject response = DeductService.request("/select", param);
        if (!ResultContant.isSuccess(response)) {
            return response;
        }
        JSONObject data = response.getJSONObject("data");
        StringBuilder message = new StringBuilder();
        Set<String> failed = new HashSet<>();
        for (Object o : data.getJSONArray("failList")) {
            JSONObject fail = (JSONObject) o;
            // Failures are matched back to the loaded invoices by invoice code followed by invoice
            // number, the same joined key built in the loop below.
            failed.add(fail.getString("invoiceCode") + fail.getString("invoiceNo"));
            message.append(String.format(ResManager.loadKDString("发票：%1$s，%2$s", "ReadyDeductConfirmService_0", "imc-rim-common"),
                    CommonUtils.getInvoiceCodeNoGroup(fail.getString("invoiceCode"), fail.getString("invoiceNo")), fail.getString("reason")))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        List<DynamicObject> selected = new ArrayList<>(invoices.length);
        // Every loaded invoice missing from the fail list becomes selected, with flag 1 and the
        // current time, and all of them are saved in one update.
        for (DynamicObject invoice : invoices) {
            if (!failed.contains(invoice.getString("invoice_code") + invoice.getString("invoice_no"))) {
                invoice.set("authenticate_flag", "1");
                invoice.set("select_time", new Date());
                selected.add(invoice);
            }
        }
        SaveServiceHelper.update(selected.toArray(new DynamicObject[0]));
        // Example: 5 ids sent, 4 still pre-selected and 1 rejected remotely gives notReady 1,
        // successNum 3 and failNum 2, since failNum counts both kinds.
        int notReady = idList.size() - invoices.length;
        if (notReady > 0) {
            message.append(String.format(ResManager.loadKDString("%1$s张发票已不是预勾选状态", "ReadyDeductConfirmService_1", "imc-rim-common"), notReady))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", selected.size());
        result.put("failNum", idList.size() - selected.size());
        result.put("message", message.toString());
        JSONArray batchNoList = new JSONArray();
        // The batch number comes from the response data and is wrapped in a one-element list.
        batchNoList.add(data.getString("batchNo"));
        result.put("batchNoList", batchNoList);
        return result;
    }

    /**
     * 旅客运输待计算抵扣的发票按 flag（1 已抵扣）计入该属期
     */
    public JSONObject transportDeduct(List<Long> invoiceIds, String flag, Date taxPeriod) {
        // Only invoices still waiting for calculation (status 2) are changed; others in invoiceIds
        // are skipped and not counted in successNum. The tax period is normalized to the first day
        // of its month.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "transport_deduction,tax_period",
                new QFilter("id", "in", invoiceIds).and("transport_deduction", "=", "2").toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("transport_deduction", flag);
            invoice.set("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
        }
        SaveServiceHelper.update(invoices);
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", invoices.length);
        return result;
    }

    /**
     * 组织（有核算组织按核算组织，否则按税务组织）、税号和属期（所在月）下的发票
     */
    private DynamicObjectCollection query(Long orgId, Long taxOrgId, String taxNo, Date taxPeriod, QFilter filter) {
        // The range runs from the first to the last day of taxPeriod's month, so any date in that
        // month selects the same invoices; these conditions are joined onto the caller's filter.
        filter.and("tax_period", ">=", DateUtils.getFirstDateOfMonth(taxPeriod))
                .and("tax_period", "<=", DateUtils.getLastDateOfMonth(taxPeriod));
        // An organization id takes precedence over the tax organization; with neither id set, no
        // organization condition is added.
        if (orgId != null) {
            filter.and("org", "=", orgId);
        } else if (taxOrgId != null) {
            filter.and("tax_org", "=", taxOrgId);
        }
        if (StringUtils.isNotEmpty(taxNo)) {
            filter.and("buyer_tax_no", "=", taxNo);
        }
        return QueryServiceHelper.query("rim_invoice", FIELDS, filter.toArray());
    }

    /**
     * 预勾选的计入 prefix_num、prefix_amount、idsKey；已勾选的计入 prefix_num1、prefix_amount1、selectIdsKey
     */
    private void fill(Map<String, Object> result, DynamicObjectCollection rows, Predicate<DynamicObject> which, String prefix,
            String idsKey, String selectIdsKey) {
        // Rows failing the predicate are skipped, and matching rows whose flag is neither 4 nor
        // one of 1 to 3, such as unselected ones, fall into neither group. All six keys are
        // written even when the lists are empty.
        List<Long> ids = new ArrayList<>();
        List<Long> selectIds = new ArrayList<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal amount1 = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (!which.test(row)) {
                continue;
            }
            String flag = row.getString("authenticate_flag");
            if (READY.equals(flag)) {
                ids.add(row.getLong("id"));
                amount = amount.add(row.getBigDecimal("effective_tax_amount"));
            } else if (SELECTED.contains(flag)) {
                selectIds.add(row.getLong("id"));
                amount1 = amount1.add(row.getBigDecimal("effective_tax_amount"));
            }
        }
        result.put(prefix + "_num", ids.size());
        result.put(prefix + "_amount", amount);
        result.put(prefix + "_num1", selectIds.size());
        result.put(prefix + "_amount1", amount1);
        result.put(idsKey, ids);
        result.put(selectIdsKey, selectIds);
    }

    /**
     * Counts the rows passing which and totals their effective tax amount; an empty input yields 0
     * and zero.
     */
    private Map<String, Object> sum(DynamicObjectCollection rows, Predicate<DynamicObject> which, String prefix) {
        Map<String, Object> result = new HashMap<>(4);
        BigDecimal amount = BigDecimal.ZERO;
        int num = 0;
        for (DynamicObject row : rows) {
            if (which.test(row)) {
                amount = amount.add(row.getBigDecimal("effective_tax_amount"));
                num++;
            }
        }
        result.put(prefix + "_num", num);
        result.put(prefix + "_amount", amount);
        return result;
    }

    /**
     * Calls equals on the given code, so type must not be null.
     */
    private boolean isType(DynamicObject row, Long type) {
        return type.equals(row.getLong("invoice_type"));
    }

    /** 普通发票（普票）类型 */
    private boolean isOrdinaryInvoice(DynamicObject row) {
        // Maps the numeric type to its enum before asking whether it is an ordinary-invoice type;
        // this splits ordinary transport invoices from other tickets.
        return InputInvoiceTypeEnum.isOrdinaryInvoiceByType(InputInvoiceTypeEnum.getInvoiceType(row.getLong("invoice_type")));
    }

    /** 海关缴款书、代扣代缴完税凭证以外的类型 */
    private boolean isOrdinary(DynamicObject row) {
        return !isType(row, InputInvoiceTypeEnum.HGJKS.getCode()) && !isType(row, InputInvoiceTypeEnum.WITHHOLDING.getCode());
    }
}
