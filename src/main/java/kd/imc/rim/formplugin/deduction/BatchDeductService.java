/*
 * Runs batch deduction over selected-log records. For each log it sends a request to the tax
 * service through DeductService. On success it writes the returned invoices back to the invoice
 * pool and records the totals in the log's result JSON; on failure it records the service's
 * description. Each log is updated right after its own request, so logs already handled stay saved
 * even if a later one throws.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 批量抵扣：按勾选日志逐个税号请税局把本期未勾选的发票全部勾选抵扣（日志带确认密码时同时确认统计表），
 * 勾选的发票回写到发票池，结果写回日志（处理状态 1 成功、2 失败）
 */
public class BatchDeductService {

    private static final Log LOGGER = LogFactory.getLog(BatchDeductService.class);

    /**
     * @param logIds 勾选日志id
     * @param param 随请求发给税局的其他参数，没有时为 null
     */
    public static void batchDeduct(Object[] logIds, JSONObject param) {
        DynamicObject[] logs = BusinessDataServiceHelper.load("rim_select_log", "tax_no,account,result_json,handle_status",
                new QFilter("id", "in", logIds).toArray());
        for (DynamicObject log : logs) {
            String taxNo = log.getString("tax_no");
            // Existing result JSON is kept and extended, so earlier keys such as confirm_secret
            // survive the update.
            JSONObject result = log.getString("result_json") == null ? new JSONObject() : JSONObject.parseObject(log.getString("result_json"));
            // The caller's parameters are cloned per log, so the taxNo and account put here never
            // reach the caller's object or the next log.
            JSONObject request = param == null ? new JSONObject() : (JSONObject) param.clone();
            request.put("taxNo", taxNo);
            request.put("specifiedAccount", log.getString("account"));
            // Taken from the log's stored result. When it is absent the value is null and no
            // statistics confirmation is requested.
            request.put("confirmSecret", result.getString("confirm_secret"));
            JSONObject response = DeductService.request("/batch/deduct", request);
            if (ResultContant.isSuccess(response)) {
                JSONObject data = response.getJSONObject("data");
                // The invoice write-back runs before the log fields are set. If it throws, this
                // log is not updated and the remaining logs are not processed.
                saveSelected(taxNo, data);
                result.put("successNum", data.getIntValue("successNum"));
                result.put("deductTax", data.getBigDecimal("deductTax"));
                result.put("skssq", data.getString("skssq"));
                // A status of "1" marks success and "2" marks failure; the result JSON is saved in
                // both cases.
                log.set("handle_status", "1");
            } else {
                LOGGER.info("批量抵扣失败：" + taxNo + "，" + response.getString("description"));
                result.put("description", response.getString("description"));
                log.set("handle_status", "2");
            }
            log.set("result_json", result.toJSONString());
            SaveServiceHelper.update(new DynamicObject[]{log});
        }
    }

    /**
     * 税局已勾选的发票在发票池中改为已勾选抵扣（统计表已确认时为勾选认证）
     */
    private static void saveSelected(String taxNo, JSONObject data) {
        // skssq is parsed with pattern yyyyMM and becomes every updated invoice's tax period.
        Date taxPeriod = DateUtils.stringToDate(data.getString("skssq"), "yyyyMM");
        // A confirmed statistics table marks invoices with flag "2"; otherwise they get "1".
        String flag = StatisticsStatusEnum.CONFIRMED.getCode().equals(data.getString("createTjbbStatus")) ? "2" : "1";
        for (Object o : data.getJSONArray("invoices")) {
            JSONObject inv = (JSONObject) o;
            QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "=", inv.getString("invoiceNo"));
            String invoiceCode = inv.getString("invoiceCode");
            // An invoice without a code is matched on buyer tax number and invoice number alone.
            if (invoiceCode != null && !invoiceCode.isEmpty()) {
                filter.and("invoice_code", "=", invoiceCode);
            }
            // Every pool row that matches is updated, each saved separately.
            for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice",
                    "authenticate_flag,deduction_purpose,tax_period,select_time", filter.toArray())) {
                invoice.set("authenticate_flag", flag);
                invoice.set("deduction_purpose", "1");
                invoice.set("tax_period", taxPeriod);
                invoice.set("select_time", new Date());
                SaveServiceHelper.update(new DynamicObject[]{invoice});
            }
        }
    }
}
