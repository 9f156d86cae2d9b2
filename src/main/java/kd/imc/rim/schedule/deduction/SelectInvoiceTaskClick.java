/*
 * Runs select and cancel-select of listed invoices as a background task. execute branches on
 * taskType: it either submits each tax number's group through selectInvoice or queries batch
 * results. Either way, every per-tax-number outcome is shaped by result, and execute then sums the
 * counts, joins messages and batch numbers, and feeds the total back. selectInvoice is also called
 * directly by the login-driven operation service. For each invoice the tax bureau did not list as
 * failed, selectInvoice writes the select flag, purpose and time back to rim_invoice.
 */
package kd.imc.rim.schedule.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 发票列表上勾选、撤销勾选的后台任务。类型 1 把各税号的请求（param 为 {税号: 请求}）提交税局，
 * 类型 2 查询批次的处理结果（param 为 {batchNolist: 以逗号分隔的批次号}）。
 * 反馈 {resultInfo: {errcode, taskType, deductName, successNum, failNum, message, batchNolist}}
 */
public class SelectInvoiceTaskClick extends AbstractTask {

    /**
     * Any taskType other than "2", null included, goes down the submission branch.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        String taskType = (String) map.get("taskType");
        JSONObject param = JSONObject.parseObject((String) map.get("param"));
        // Starts as a success object. Only a failed result query replaces it with the error
        // response, and the totals are then added on top of that response.
        JSONObject resultInfo = ResultContant.createSuccessJSONObject();
        List<JSONObject> results = new ArrayList<>();
        if ("2".equals(taskType)) {
            JSONObject response = DeductService.request("/select/result", new JSONObject()
                    .fluentPut("batchNos", Arrays.asList(param.getString("batchNolist").split(","))));
            if (!ResultContant.isSuccess(response)) {
                // On a failed query, results stay empty, so the feedback carries zero counts and
                // an empty message.
                resultInfo = response;
            } else {
                for (Object batch : response.getJSONArray("data")) {
                    JSONObject b = (JSONObject) batch;
                    // Batch rows take successNum from the response and failNum from the size of
                    // failList. No batchNo is kept, so the type 2 feedback always has an empty
                    // batchNolist.
                    results.add(result(b.getString("taxNo"), b.getIntValue("successNum"), b.getJSONArray("failList"), null));
                }
            }
        } else {
            // Each key is a tax number whose value is the group for selectInvoice, which reads
            // taxNo from inside the group rather than from the key.
            for (String taxNo : param.keySet()) {
                results.add(selectInvoice(param.getJSONObject(taxNo)));
            }
        }
        // For example, outcomes of 3 succeeded and 1 failed plus 2 succeeded and 0 failed give
        // successNum 5 and failNum 1, with both messages concatenated.
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        List<String> batchNos = new ArrayList<>();
        for (JSONObject result : results) {
            successNum += result.getIntValue("successNum");
            failNum += result.getIntValue("failNum");
            message.append(result.getString("message"));
            // Outcomes of rejected requests and batch queries carry a null batchNo and are
            // skipped.
            if (result.getString("batchNo") != null) {
                batchNos.add(result.getString("batchNo"));
            }
        }
        resultInfo.put("taskType", taskType);
        resultInfo.put("deductName", map.get("title"));
        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        resultInfo.put("message", message.toString());
        // This uses the same comma format that the type 2 branch splits, so the string can be
        // passed back as its batchNolist.
        resultInfo.put("batchNolist", String.join(",", batchNos));
        Map<String, Object> data = new HashMap<>(2);
        data.put("resultInfo", resultInfo);
        feedbackCustomdata(data);
    }

    /**
     * 把一个税号的勾选（cancelSelectType 为 1 时为撤销勾选）提交税局。税局处理成功的发票回写：勾选为已勾选（1）
     * 并记下勾选用途和时间，撤销为未勾选（0）。税局拒绝整个请求时每张发票都记为失败。
     * 返回 {errcode 0000, successNum, failNum, message（每张失败的发票一行）, batchNo, batchNoList}
     */
    public static JSONObject selectInvoice(JSONObject group) {
        String taxNo = group.getString("taxNo");
        // Any cancelSelectType other than "1", missing included, means select.
        boolean cancel = "1".equals(group.getString("cancelSelectType"));
        String purpose = group.getString("deductionPurpose");
        JSONArray invoices = group.getJSONArray("invoices");
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        // Below, deductionPurpose "3" becomes mode "2" and "2" becomes "4". Any other value, null
        // included, becomes "1". Cancel requests carry the mode too.
        request.put("specifiedAccount", group.getString("specifiedAccount"));
        // 勾选方式：1 抵扣、2 退税、4 不抵扣
        request.put("mode", "3".equals(purpose) ? "2" : "2".equals(purpose) ? "4" : "1");
        request.put("invoices", invoices);
        JSONObject response = DeductService.request(cancel ? "/select/cancel" : "/select", request);
        if (!ResultContant.isSuccess(response)) {
            // When the whole request is rejected, nothing is written back. Every invoice gets the
            // response description as its reason, so failNum equals the number sent and successNum
            // is 0.
            JSONArray failList = new JSONArray();
            for (int i = 0; i < invoices.size(); i++) {
                failList.add(new JSONObject(invoices.getJSONObject(i)).fluentPut("reason", response.getString("description")));
            }
            return result(taxNo, 0, failList, null);
        }
        JSONObject data = response.getJSONObject("data");
        // Failed invoices are keyed by invoiceCode followed by invoiceNo, so code "011" with
        // number "22" gives "01122". Both sides build the key alike, so a missing code still
        // matches as "null22".
        Set<String> failed = new HashSet<>();
        for (Object fail : data.getJSONArray("failList")) {
            failed.add(((JSONObject) fail).getString("invoiceCode") + ((JSONObject) fail).getString("invoiceNo"));
        }
        // Only invoices absent from failList are written back; the bureau's successNum is not
        // checked against this list.
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (!failed.contains(invoice.getString("invoiceCode") + invoice.getString("invoiceNo"))) {
                ids.add(invoice.getLong("id"));
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice", "authenticate_flag,deduction_purpose,select_time",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            row.set("authenticate_flag", cancel ? "0" : "1");
            // Cancel clears select_time and sets the flag to "0" but leaves deduction_purpose as
            // it was.
            row.set("select_time", cancel ? null : new Date());
            if (!cancel) {
                row.set("deduction_purpose", purpose);
            }
        }
        SaveServiceHelper.update(rows);
        // successNum comes from the bureau's own count, while failNum is the size of its failList.
        return result(taxNo, data.getIntValue("successNum"), data.getJSONArray("failList"), data.getString("batchNo"));
    }

    /**
     * Builds the shared per-tax-number outcome. The message has one line per failed invoice,
     * giving its code and number, the tax number and the reason. failNum is the list size.
     * failList must not be null, or the loop throws.
     */
    private static JSONObject result(String taxNo, int successNum, JSONArray failList, String batchNo) {
        StringBuilder message = new StringBuilder();
        for (Object fail : failList) {
            JSONObject invoice = (JSONObject) fail;
            message.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s", "SelectInvoiceTaskClick_0", "imc-rim-formplugin"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), taxNo,
                    invoice.getString("reason"))).append(ViewUtil.LINE_SEPARATOR);
        }
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", successNum);
        result.put("failNum", failList.size());
        result.put("message", message.toString());
        result.put("batchNo", batchNo);
        // A blank batchNo gives an empty batchNoList; otherwise the list holds just that one batch
        // number.
        result.put("batchNoList", StringUtils.isBlank(batchNo) ? new JSONArray() : new JSONArray().fluentAdd(batchNo));
        return result;
    }
}
