/*
 * Runs a deduction operation over several tax numbers, logging in to the tax bureau for each
 * number where needed, and survives the interruption of an interactive login page. Progress lives
 * in the page cache: each number is removed from deduct_tax_no as soon as it is done, and a number
 * waiting on a login page is parked in deduct_login_tax_no. operate() returns early while a login
 * page is open. closedCallBack then finishes that number and calls operate() again, which carries
 * on with what remains. Subclasses do the per-number work in the two hooks and record results
 * through setOperationResult2Cache and setCacheTip.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 先登录税局、再逐个税号处理的抵扣操作。待处理的税号在页面缓存 deduct_tax_no（{税号: 参数}）中，
 * 每个税号依次：beforeLoginDoOperation 返回 true 时跳过；参数 noLogin 为 true 时不登录；否则用参数中的
 * specifiedAccount（为空时用默认账号）登录，须在登录页输入验证码时等登录页关闭（回调标识为本操作标识）后继续；
 * 然后 afterLoginDoOperation（登录失败时带失败原因）。全部处理完后把 deduct_title 交给结果回调。
 */
public class DeductionLoginOperateService extends InvoiceOperateService {

    /** 页面缓存：待处理的税号 */
    private static final String CACHE_TAX_NO = "deduct_tax_no";

    /** 页面缓存：正在登录页登录的税号 */
    private static final String CACHE_LOGIN_TAX_NO = "deduct_login_tax_no";

    /**
     * Receives the cached deduct_title once every tax number is done; it is null after the
     * three-argument constructor, and then no result callback runs.
     */
    private Consumer<String> dealJsonConsumer;

    public DeductionLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin) {
        this.type = type;
        this.currentOrgId = orgId;
        this.plugin = plugin;
    }

    public DeductionLoginOperateService(String type, Long orgId, AbstractFormPlugin plugin, Consumer<String> dealJsonConsumer) {
        this(type, orgId, plugin);
        this.dealJsonConsumer = dealJsonConsumer;
    }

    @Override
    public void operate() {
        String cache = plugin.getPageCache().get(CACHE_TAX_NO);
        // A blank cache means nothing was queued, or that an earlier run already finished and
        // removed the entry.
        if (StringUtils.isBlank(cache)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0", "imc-rim-formplugin"));
            return;
        }
        JSONObject taxNos = JSONObject.parseObject(cache);
        // The keys are copied so that numbers can be removed from taxNos inside the loop.
        for (String taxNo : new ArrayList<>(taxNos.keySet())) {
            JSONObject configObj = taxNos.getJSONObject(taxNo);
            String dkType = DeductionConstant.getDkType(taxNo);
            // When the hook returns true, the number skips both login and afterLoginDoOperation
            // but is still removed below.
            if (!beforeLoginDoOperation(dkType, taxNo, configObj)) {
                String failMsg = null;
                if (!configObj.getBooleanValue("noLogin")) {
                    JSONObject loginResult = login(dkType, taxNo, configObj);
                    // The current number stays in deduct_tax_no when the method returns here, so
                    // closedCallBack can still read its parameters after the login page closes.
                    if (ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
                        plugin.getPageCache().put(CACHE_LOGIN_TAX_NO, taxNo);
                        return;
                    }
                    // Any other result ends the login: success leaves failMsg null, and failure
                    // passes on the result's description.
                    failMsg = ResultContant.isSuccess(loginResult) ? null : loginResult.getString("description");
                }
                afterLoginDoOperation(dkType, taxNo, configObj, failMsg);
            }
            taxNos.remove(taxNo);
            // Writing the reduced map after each number means a later callback resumes only with
            // the numbers not yet handled.
            plugin.getPageCache().put(CACHE_TAX_NO, taxNos.toJSONString());
        }
        // Reached only after every number has been handled without stopping for a login page.
        plugin.getPageCache().remove(CACHE_TAX_NO);
        if (dealJsonConsumer != null) {
            dealJsonConsumer.accept(plugin.getPageCache().get("deduct_title"));
        }
    }

    private JSONObject login(String dkType, String taxNo, JSONObject configObj) {
        DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, currentOrgId, plugin);
        if (service == null) {
            // Without a service for the dk type, the login fails with PARAM_ERROR, which is not a
            // success, so afterLoginDoOperation gets this message as failMsg.
            return ResultContant.createJSONObject(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("税局接口配置错误", "DeductionLoginOperateService_2", "imc-rim-formplugin"));
        }
        return service.autoLogin(taxNo, configObj.getString("specifiedAccount"), plugin, type);
    }

    /**
     * 登录页关闭：带回数据表示已登录，否则登录失败；处理完该税号后继续其余税号
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String taxNo = plugin.getPageCache().get(CACHE_LOGIN_TAX_NO);
        String cache = plugin.getPageCache().get(CACHE_TAX_NO);
        // Ignores close events of other actions, and events with no parked number or no queue, so
        // a repeated callback does nothing.
        if (!type.equals(event.getActionId()) || taxNo == null || cache == null) {
            return;
        }
        // The parked number is cleared before any work so that the same login cannot be finished
        // twice.
        plugin.getPageCache().remove(CACHE_LOGIN_TAX_NO);
        JSONObject taxNos = JSONObject.parseObject(cache);
        // Any non-blank return data counts as a successful login; null or blank data becomes the
        // "登录失败" message.
        String failMsg = StringUtils.isBlank(event.getReturnData() == null ? null : event.getReturnData().toString())
                ? ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1", "imc-rim-formplugin") : null;
        afterLoginDoOperation(DeductionConstant.getDkType(taxNo), taxNo, taxNos.getJSONObject(taxNo), failMsg);
        taxNos.remove(taxNo);
        plugin.getPageCache().put(CACHE_TAX_NO, taxNos.toJSONString());
        // Re-entering operate() continues with the numbers left, and it may stop again at the next
        // login page.
        operate();
    }

    /**
     * 登录前处理；返回 true 时该税号已处理完，不再登录
     */
    public boolean beforeLoginDoOperation(String dkType, String taxNo, JSONObject configObj) {
        return false;
    }

    /**
     * 登录后处理；failMsg 为登录失败的原因，登录成功或不需登录时为 null
     */
    public void afterLoginDoOperation(String dkType, String taxNo, JSONObject configObj, String failMsg) {
    }

    /**
     * 合并一次处理的结果到页面缓存 operation_result：成功、失败数累加，提示信息和批次号追加，失败的错误码保留
     */
    protected void setOperationResult2Cache(JSONObject result) {
        // An absent entry parses to null and starts a fresh success object with an empty
        // batchNoList.
        JSONObject total = JSONObject.parseObject(plugin.getPageCache().get(DeductionUtils.OPERATION_RESULT));
        if (total == null) {
            total = ResultContant.createSuccessJSONObject();
            total.put("batchNoList", new JSONArray());
        }
        // A failed result's errcode and description overwrite the total's, so the last failure
        // wins; successful results leave them alone.
        if (!ResultContant.isSuccess(result)) {
            total.put("errcode", result.getString("errcode"));
            total.put("description", result.getString("description"));
        }
        // Counts accumulate: a total of 2 succeeded and 1 failed, merged with 0 and 3, becomes 2
        // and 4.
        total.put("successNum", total.getIntValue("successNum") + result.getIntValue("successNum"));
        total.put("failNum", total.getIntValue("failNum") + result.getIntValue("failNum"));
        total.put("message", StringUtils.defaultString(total.getString("message")) + StringUtils.defaultString(result.getString("message")));
        if (result.getJSONArray("batchNoList") != null) {
            total.getJSONArray("batchNoList").addAll(result.getJSONArray("batchNoList"));
        }
        plugin.getPageCache().put(DeductionUtils.OPERATION_RESULT, total.toJSONString());
    }

    /**
     * 这些发票都处理失败：每张一行“发票：…，税号…，原因”
     */
    public void setCacheTip(String taxNo, JSONArray invoices, String reason) {
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            message.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s", "DeductionLoginOperateService_3", "imc-rim-formplugin"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")), taxNo, reason))
                    .append(ViewUtil.LINE_SEPARATOR);
        }
        // The result keeps a success code so that it does not overwrite the total's error fields;
        // the failures show only in failNum and message, so three invoices add 3 to failNum and
        // three lines.
        JSONObject result = ResultContant.createSuccessJSONObject();
        result.put("successNum", 0);
        result.put("failNum", invoices.size());
        result.put("message", message.toString());
        setOperationResult2Cache(result);
    }
}
