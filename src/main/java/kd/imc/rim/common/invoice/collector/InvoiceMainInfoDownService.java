/*
 * Builds a download request from param.searchOpt plus taxNo, sends it through
 * DeductService.request, and on success hands the received invoices to DeductInvoiceOperateService
 * for storage under this instance's orgId and the current user.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 进项发票表头下载：向税局申请下载税号的发票表头信息，收到的发票存入发票池。
 * 多属期下载时由多个线程共用一个实例，不保存请求状态。
 */
public class InvoiceMainInfoDownService {

    /**
     * The only field, fixed at construction, so concurrent calls on one instance differ only by
     * param.
     */
    private final Long orgId;

    public InvoiceMainInfoDownService(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * 按 param.searchOpt 的条件（开票日期、抵扣标志、属期、抵扣用途、发票类型、指定账号）下载 param.taxNo 的发票，
     * 应答为 {errcode, description, data}，data 为收到的发票
     */
    public JSONObject doDownNew(JSONObject param) {
        String taxNo = param.getString("taxNo");
        JSONObject body = new JSONObject();
        body.putAll(param.getJSONObject("searchOpt"));
        body.put("taxNo", taxNo);
        // taxPeriod is read from searchOpt as a date and sent as six digits, the year followed by
        // the month.
        body.put("taxPeriod", DateUtils.format(body.getDate("taxPeriod"), "yyyyMM"));
        JSONObject result = DeductService.request("/invoice/download", body);
        // Invoices are saved only on success, and the result is returned unchanged either way.
        if (ResultContant.isSuccess(result)) {
            new DeductInvoiceOperateService().saveDownInvoice(result.getJSONArray("data").toJavaList(JSONObject.class),
                    orgId, RequestContext.get().getUserId(), taxNo);
        }
        return result;
    }
}
