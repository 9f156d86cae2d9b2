/*
 * Builds tax-bureau recording requests from invoice rows, grouped by tax number, and writes the
 * recording status, purpose, time and period back to rim_invoice once a recording succeeds.
 * createRecordedParamNew turns each row into an entry carrying id, serialNo and
 * nextEntryMarkStatus. dealInvoiceSuccess takes a param whose invoices array has the same entry
 * shape. It loads the matching rows and pairs each one with its entry through find. Both sides
 * depend on these entry keys, so renaming a key on one side breaks the other.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 税局入账：入账请求参数，入账成功后回写发票的入账状态。
 * 入账状态 tax_recorded_status：01 未入账、02 已入账（企业所得税提前扣除）、03 已入账（企业所得税不扣除）、
 * 06 入账撤销、11 入账处理中。
 */
public class RecordedConstant {

    private static final String REVOKE = "recorded_revoke";

    /**
     * 按税号分组的入账参数 {税号: {invoices: [...]}}，与入账汇总页面返回的结构相同。
     *
     * @param invoices rim_invoice 的查询行
     * @param operateType recorded_commit、recorded_update 或 recorded_revoke
     * @param buyerTaxNoFirst "1" 时税号先取发票的购方税号，为空再取组织的税号；否则先取组织的税号
     * @param nextEntryMarkStatus 入账后的状态；为空时撤销为 06，其它取发票的入账用途，没有时为 02
     */
    public static JSONObject createRecordedParamNew(DynamicObjectCollection invoices, String operateType,
            String buyerTaxNoFirst, String nextEntryMarkStatus) {
        JSONObject param = new JSONObject();
        for (DynamicObject invoice : invoices) {
            String buyerTaxNo = invoice.getString("buyer_tax_no");
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("org"));
            // An org id of 0 means no org, so the tenant lookup is skipped and orgTaxNo stays
            // null.
            String orgTaxNo = orgId == 0L ? null : TenantUtils.getTaxNoByOrgId(orgId);
            // Example: with flag "1", a blank buyer_tax_no and org tax number T1 give T1. With any
            // other flag, a non-blank org tax number wins over the buyer's.
            String taxNo = "1".equals(buyerTaxNoFirst) ? StringUtils.defaultIfBlank(buyerTaxNo, orgTaxNo)
                    : StringUtils.defaultIfBlank(orgTaxNo, buyerTaxNo);
            // A non-blank nextEntryMarkStatus is applied to every invoice alike and overrides both
            // the revoke rule and the invoice's own purpose.
            String status = nextEntryMarkStatus;
            if (StringUtils.isBlank(status)) {
                status = REVOKE.equals(operateType) ? "06"
                        : StringUtils.defaultIfBlank(invoice.getString("tax_recorded_purpose"), "02");
            }
            JSONObject json = new JSONObject();
            json.put("id", invoice.get("id"));
            json.put("serialNo", invoice.getString("serial_no"));
            json.put("invoiceType", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
            json.put("invoiceCode", invoice.getString("invoice_code"));
            json.put("invoiceNo", invoice.getString("invoice_no"));
            json.put("electronicNo", invoice.getString("electronic_no"));
            json.put("invoiceDate", DateUtils.format(invoice.getDate("invoice_date")));
            json.put("totalTaxAmount", invoice.getBigDecimal("total_tax_amount"));
            json.put("effectiveTaxAmount", invoice.getBigDecimal("effective_tax_amount"));
            json.put("salerTaxNo", invoice.getString("saler_tax_no"));
            json.put("nextEntryMarkStatus", status);
            // A null tax number becomes the empty key, so all invoices that have neither tax
            // number share one group.
            String key = StringUtils.defaultString(taxNo);
            // The group is created for the first invoice of each tax number, and later invoices
            // only append to its invoices array.
            if (!param.containsKey(key)) {
                JSONObject group = new JSONObject();
                group.put("invoices", new JSONArray());
                param.put(key, group);
            }
            param.getJSONObject(key).getJSONArray("invoices").add(json);
        }
        return param;
    }

    /**
     * 一批发票（param.invoices）入账成功后回写入账状态、用途、时间和所属期。
     * 撤销为 06；提交、更新为发票的 nextEntryMarkStatus，异步处理的通道（param.dktype）先为 11 处理中。
     */
    public void dealInvoiceSuccess(JSONObject param, String operateType) {
        JSONArray invoices = param.getJSONArray("invoices");
        // Returns without loading or saving anything when there are no invoices.
        if (invoices == null || invoices.isEmpty()) {
            return;
        }
        List<Object> ids = new ArrayList<>(invoices.size());
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // An entry that has an id is matched by id only, and its serialNo is collected only
            // when the id is missing.
            if (invoice.get("id") != null) {
                ids.add(invoice.get("id"));
            } else if (StringUtils.isNotBlank(invoice.getString("serialNo"))) {
                serialNos.add(invoice.getString("serialNo"));
            }
        }
        // One query loads rows by either list, so entries identified in both ways are covered.
        QFilter filter = new QFilter("id", "in", ids).or(new QFilter("serial_no", "in", serialNos));
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice",
                "id,serial_no,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period",
                filter.toArray());
        // The dktype channel decides whether submitted rows are given 11 instead of their final
        // status.
        boolean async = DeductionConstant.isAsyncRequest(param.getString("dktype"));
        Date now = new Date();
        for (DynamicObject row : rows) {
            // find returns an empty object when no entry matches, so the getString call below
            // yields null and does not fail.
            JSONObject invoice = find(invoices, row);
            // Revoke changes only the status and leaves the earlier purpose in place.
            if (REVOKE.equals(operateType)) {
                row.set("tax_recorded_status", "06");
            } else {
                // The invoice's own status wins, and the param-level nextEntryMarkStatus is the
                // fallback for the whole batch.
                String status = StringUtils.defaultIfBlank(invoice.getString("nextEntryMarkStatus"),
                        param.getString("nextEntryMarkStatus"));
                // The purpose always gets the final status, even when the status column is set to
                // 11. Example: async with 03 stores status 11 and purpose 03.
                row.set("tax_recorded_status", async ? "11" : status);
                row.set("tax_recorded_purpose", status);
            }
            // All rows share one timestamp, and the period is derived from that same moment
            // through DateUtils.getFirstDateOfMonth.
            row.set("tax_recorded_time", now);
            row.set("tax_recorded_period", DateUtils.getFirstDateOfMonth(now));
        }
        SaveServiceHelper.save(rows);
    }

    private static JSONObject find(JSONArray invoices, DynamicObject row) {
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // Matches on the primary key compared as a string, otherwise on a non-null serial_no.
            // The first matching entry wins.
            if (String.valueOf(row.getPkValue()).equals(invoice.getString("id"))
                    || row.getString("serial_no") != null && row.getString("serial_no").equals(invoice.getString("serialNo"))) {
                return invoice;
            }
        }
        return new JSONObject();
    }
}
