/*
 * Runs the per-tax-number step of a select or cancel-select that is done in the page rather than
 * as a background job. After each login attempt it does one of two things. It marks every invoice
 * of that tax number as failed, or it submits the group through
 * SelectInvoiceTaskClick.selectInvoice and stores that result in the cache.
 */
package kd.imc.rim.formplugin.query.operate.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.DeductionLoginOperateService;
import kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick;

/**
 * 发票列表上的勾选、撤销勾选（不走后台任务时）：逐个税号登录税局后提交，结果汇总后交给结果回调
 */
public class DeductSelectLoginOperateService extends DeductionLoginOperateService {

    public DeductSelectLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin, Consumer<String> resultConsumer) {
        super(type, orgId, plugin, resultConsumer);
    }

    /**
     * 登录成功后提交该税号的请求；登录失败时该税号的发票都记为失败
     */
    @Override
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
        if (failMsg != null) {
            setCacheTip(taxNo, configObj.getJSONArray("invoices"), failMsg);
            return;
        }
        // selectInvoice always builds its result as a success object, so a request the tax bureau
        // rejects arrives here only through failNum and message.
        setOperationResult2Cache(SelectInvoiceTaskClick.selectInvoice(configObj));
    }
}
