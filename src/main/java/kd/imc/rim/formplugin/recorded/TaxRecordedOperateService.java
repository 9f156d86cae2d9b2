/*
 * Drives the tax-bureau recording actions on an invoice list: commit, update, revoke, and batch
 * maintenance of recording time or purpose, chosen by the type string given at construction.
 * operate checks the selected invoices, then opens a summary form, a revoke confirmation or a
 * maintenance form. The matching closedCallBack or confirmCallBack branch stores a map from tax
 * number to invoices under the page cache key recorded_taxno and calls invokeRecorded.
 * invokeRecorded checks each tax number's invoices, logs in where the channel needs it, and
 * submits through invokeRecordSplitNew, which splits the invoices by the channel's
 * maxSizeRecorded. When a login page or account choice is needed, the remaining map is written
 * back to the cache and the run resumes from a close callback. Successes and failures are added up
 * in the operation_result cache entry, and DeductionUtils.showResultRecorded is called once no tax
 * number is left.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 更改发票入账状态
 */
public class TaxRecordedOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(TaxRecordedOperateService.class);
    public static final String OPERATE_TYPE = "operatetype";
    /**
     * Key of the invoice list, used both in the custom parameters passed to the opened forms and
     * inside each tax number's entry of the recorded_taxno cache map.
     */
    public static final String INVOICES = "invoices";
    private static final int DEFAULT_SIZE = 500;

    /**
     * type selects every branch in this class and doubles as the close-callback and
     * confirm-callback id, so the first closedCallBack branch only reacts to forms opened with
     * this same type.
     */
    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * 更改入账状态
     */
    @Override
    public void operate() {
        // The cast requires the plugin to be a list plugin, since the selection is read from its
        // IListView.
        AbstractListPlugin abstractListPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) abstractListPlugin.getView()).getSelectedRows();
        // With nothing selected, a two-second tip is shown and no query is made.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RecordedOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }

        // The list view's own custom parameter map is reused and filled with the invoices and
        // operation type before being handed to the opened form.
        Map<String, Object> parentCustomParams = abstractListPlugin.getView().getFormShowParameter().getCustomParams();
        parentCustomParams.get("querytype");

        // The filter uses the selected primary keys, so only rows that still exist are returned,
        // ordered by id descending.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());

        //查询发票信息
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                new QFilter[]{filte}, "id desc");

        // The org ids of all fetched invoices are boxed into a List for the permission check on
        // this operation type.
        long[] orgIds = invoiceCollection.stream().mapToLong((DynamicObject m) -> DynamicObjectUtil.getDynamicObjectLongValue(m.get("org"))).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        //全局权限校验
        Pair<String, Boolean> pair = checkMustAllPermission(type, collect);
        // The right side of the pair says whether the permission check passed; when it did not,
        // only the left side's message is shown.
        if (pair.getRight()) {

            // count is the number of fetched invoices, passed to showMessage together with 0 when
            // validation fails.
            int count = invoiceCollection.size();
            StringBuilder message = new StringBuilder();

            // Collects the invoices to hand to the opened form. An invoice is added only while no
            // error line has been written, and any error ends operate before this list is used.
            JSONArray invoices = new JSONArray();
            //校验
            for (DynamicObject object : invoiceCollection) {
                String recordedStatus = object.getString("tax_recorded_status");
                object.getString("tax_recorded_purpose");
                object.getDate("tax_recorded_time");
                String invoiceCode = object.getString("invoice_code");
                String invoiceNo = object.getString("invoice_no");
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                String invoiceStatus = object.getString("invoice_status");
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
                // Every check runs for each invoice, and each failing check appends its own line,
                // so one invoice can add several lines; for example, a missing type and a blank
                // serial number give two.
                if (invoiceType == null || invoiceType <= 0) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s的发票类型不能为空。",
                            "RecordedOperateService_14", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // Only invoice_status 0 or 7 passes; the message calls these normal or partly
                // red-reversed invoices.
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票代码%1$s，发票号码%2$s，税局只能允许正常或部分红冲的发票入账。",
                            "RecordedOperateService_19", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                String serialNo = object.getString("serial_no");
                if (StringUtils.isBlank(serialNo)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s的流水号不能为空。",
                            "RecordedOperateService_15", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // Commit accepts a blank recording status as well as 01; any other non-blank
                // status is rejected.
                if ("recorded_commit".equals(type) && StringUtils.isNotBlank(recordedStatus)
                        && !"01".equals(recordedStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于未入账，请选择未入账数据。",
                            "RecordedOperateService_5", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                // Update accepts only status 02, 03 or 06; a blank status fails here, unlike with
                // commit.
                if ("recorded_update".equals(type)
                        && !"02".equals(recordedStatus)
                        && !"03".equals(recordedStatus)
                        && !"06".equals(recordedStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s不是已入账或入账撤销的发票。",
                            "RecordedOperateService_16", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                // Revoke accepts only status 02 or 03, which the message names as the two recorded
                // states.
                if ("recorded_revoke".equals(type)
                        && !"02".equals(recordedStatus)
                        && !"03".equals(recordedStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s的入账状态不等于已入账(企业所得税前扣除) 或 已入账(企业所得税不扣除)",
                            "RecordedOperateService_9", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
                // The two maintenance types reject 11, 02, 03 and 06 and accept any other status,
                // blank included.
                if (("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type))
                        && ("11".equals(recordedStatus) || "02".equals(recordedStatus)
                        || "03".equals(recordedStatus) || "06".equals(recordedStatus))) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s入账处理中、已入账或已撤销入账，不能批量修改税局入账用途或税局入账时间。",
                            "RecordedOperateService_10", "imc-rim-formplugin"), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }

                if (StringUtils.isBlank(message.toString())) {
                    invoices.add(object);
                }

            }

            // The title defaults to the commit text and is replaced for the other types; it heads
            // the error message and is cached as deduct_title.
            String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
            if ("recorded_update".equals(type)) {
                recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin");
            }
            if ("recorded_revoke".equals(type)) {
                recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
            }

            if ("maintain_recorded_purpose".equals(type)) {
                recordedName = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
            }

            if ("maintain_recorded_time".equals(type)) {
                recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
            }
            // All error lines are shown at once and nothing is opened, so the operation goes ahead
            // only when every selected invoice passes.
            String str = message.toString();
            if (StringUtils.isNotBlank(str)) {
                ViewUtil.showMessage(plugin, recordedName, message.toString(), 0, count);
                return;
            }

            plugin.getPageCache().put("deduct_title", recordedName);
            plugin.getPageCache().put("operateType", type);
            // Commit and update open the same rim_tax_recorded_commit form modally. The form's
            // return data comes back in closedCallBack, with this type as the action id.
            if ("recorded_commit".equals(type) || "recorded_update".equals(type)) {

                FormShowParameter showParameter = new FormShowParameter();

                //把发票信息放入页面参数
                parentCustomParams.put(INVOICES, invoices);
                parentCustomParams.put("operateType", type);
                showParameter.setCustomParams(parentCustomParams);

                showParameter.setFormId("rim_tax_recorded_commit");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                if ("recorded_update".equals(type)) {
                    showParameter.setCaption(ResManager.loadKDString("入账更新汇总",
                            "RecordedOperateService_18", "imc-rim-formplugin"));
                }
                showParameter.setCloseCallBack(closeCallBack);
                plugin.getView().showForm(showParameter);

            }
            // Revoke only asks for confirmation here; the invoices are queried again in
            // confirmCallBack, whose callback id is the type.
            if ("recorded_revoke".equals(type)) {
                plugin.getView().showConfirm(String.format(ResManager.loadKDString("是否确认撤销入账？", "RecordedOperateService_11", "imc-rim-formplugin")), "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(type), null);
            }

            // Both maintenance types open rim_recorded_update; update_type and the title tell the
            // form which field to change, and the reply is handled in closedCallBack.
            if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) {
                FormShowParameter showParameter = new FormShowParameter();
                //把发票信息放入页面参数
                parentCustomParams.put(INVOICES, invoices);
                String updateType = "update_time";
                String title = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
                if ("maintain_recorded_purpose".equals(type)) {
                    updateType = "update_purpose";
                    title = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
                }
                parentCustomParams.put("update_type", updateType);
                parentCustomParams.put("deduct_title", title);
                showParameter.setCustomParams(parentCustomParams);
                showParameter.setFormId("rim_recorded_update");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(title);
                plugin.getView().showForm(showParameter);
            }
        } else {
            // A failed permission check with an empty message shows nothing at all.
            if (StringUtils.isNotEmpty(pair.getLeft())) {
                plugin.getView().showTipNotification(pair.getLeft(), 2000);
            }
        }
    }

    /**
     * 关闭选择窗口回调，调用相关接口
     *
     * @param closedCallBackEvent the closed call back event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The action id equals type only for forms that operate opened with type as the callback
        // id.
        if (StringUtils.equals(type, actionId)) {
            //提交入账或入账更新
            if ("recorded_commit".equals(type) || "recorded_update".equals(type)) {
                // The return data is stored, through its toString, as the recorded_taxno map that
                // invokeRecorded parses; a null return does nothing.
                Object recordedParam = closedCallBackEvent.getReturnData();
                if (recordedParam != null) {
                    plugin.getPageCache().put("recorded_taxno", recordedParam.toString());
                    String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
                    if ("recorded_update".equals(type)) {
                        recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin");
                    }
                    if ("recorded_revoke".equals(type)) {
                        recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
                    }
                    plugin.getPageCache().put("recorded_title", recordedName);
                    invokeRecorded();
                }
            }

            if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) {
                Object data = closedCallBackEvent.getReturnData();
                if (data != null) {
                    // The cast requires the maintenance form to return a JSONObject carrying code
                    // and message.
                    JSONObject returnData = (JSONObject) data;
                    // Nothing is shown without a message. Code 0000 refreshes the list; any other
                    // code only shows the text.
                    if (StringUtils.isNotBlank(returnData.getString("message"))) {
                        if ("0000".equals(returnData.get("code"))) {
                            plugin.getView().showSuccessNotification(returnData.get("message").toString(), 2000);
                            plugin.getView().invokeOperation("refresh");
                        } else {
                            plugin.getView().showTipNotification(returnData.get("message").toString(), 2000);
                        }
                    }

                }
            }
        }
        // Reply from the account-choice dialog opened by loginEleClient; the account picked for
        // the waiting tax number sits under specifiedAccount in that tax number's entry.
        if ("recorded_choose_account_callback".equals(actionId)) {
            if (null == closedCallBackEvent.getReturnData()) {
                return;
            }
            // The return data is serialized and parsed again so it can be read as a JSONObject
            // whatever object type it arrives as.
            JSONObject accountResultMap = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            String taxNo = plugin.getPageCache().get("recorded_login_taxno");
            JSONObject accountObj = accountResultMap.getJSONObject(taxNo);
            String account = accountObj != null ? accountObj.getString("specifiedAccount") : null;
            // A chosen account is logged in with recorded_etax_callback as the callback id. On
            // success it is cached under specifiedAccount:<taxNo> for loginEleClient and
            // invokeRecordSplitNew, and the cached map is run again.
            if (StringUtils.isNotEmpty(account)) {
                // 指定使用手动选择的账号登录
                NewEtaxDeductService service = new NewEtaxDeductService(0L);
                JSONObject loginResult = service.login(taxNo, account, "recorded_etax_callback", plugin);
                if (ResultContant.isSuccess(loginResult)) {
                    // 登录成功，缓存税号对应的账号
                    plugin.getPageCache().put("specifiedAccount:" + taxNo, account);
                    invokeRecorded();
                } else if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
                    plugin.getView().showErrorNotification(loginResult.getString("description"));
                }
            } else {
                // 指定为空时按系统自动选择发起登录
                invokeRecorded();
            }
        }

        // Resumes after a login page (recorded_etax_callback, or loginAfter + it when a chosen account
        // logs in). A page closed without data fails the tax number that was
        // waiting, which is then dropped. The summary is shown, or invokeRecorded runs the rest
        // again, the waiting tax number included.
        if (StringUtils.endsWith(actionId, "recorded_etax_callback")) {
            String taxNo = plugin.getPageCache().get("recorded_login_taxno");
            String cache = plugin.getPageCache().get("recorded_taxno");
            plugin.getPageCache().get("recorded_title");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(cache)) {
                return;
            }
            JSONObject cacheObject = JSONObject.parseObject(cache);
            if (ObjectUtils.isEmpty(cacheObject)) {
                return;
            }
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(taxNo)) {
                JSONObject configObj = cacheObject.getJSONObject(taxNo);
                // Only a close without data counts as a failed login; with data, the tax number
                // stays in the map and invokeRecorded submits it again.
                if (!ObjectUtils.isEmpty(configObj) && closedCallBackEvent.getReturnData() == null) {
                    setCacheTip(taxNo, configObj.getJSONArray(INVOICES), ErrorType.ALl_E_LOGIN_FAIL.getName());
                    cacheObject.remove(taxNo);
                }
            }

            // An empty map means nothing is left to submit, so the summary is shown directly.
            if (cacheObject.isEmpty()) {
                //展示结果
                DeductionUtils.showResultRecorded(plugin);
            } else {
                plugin.getPageCache().put("recorded_taxno", cacheObject.toJSONString());
                invokeRecorded();
            }

        }

    }

    /**
     * 确定撤销回调，调用相关接口
     *
     * @param messageBoxClosedEvent the message box closed event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes on the revoke confirmation does anything; other results leave the selection as
        // it is.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("recorded_revoke".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                AbstractListPlugin abstractListPlugin = (AbstractListPlugin) plugin;
                ListSelectedRowCollection selectCollection = ((IListView) abstractListPlugin.getView()).getSelectedRows();
                // The selection is read again at confirmation time, so the revoke works on the
                // rows selected when Yes is pressed.
                QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                //查询发票信息
                DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                        "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                        new QFilter[]{filte}, "id desc");
                if (CollectionUtils.isEmpty(invoiceCollection)) {
                    logger.info("撤销勾选：没有查询到对应的数据，不做变动");
                    return;
                }
                // createRecordedParamNew builds the per-tax-number map from the queried invoices
                // with type and "1". This takes the place of the map that the commit form returns
                // for the other types.
                JSONObject recordedParam = RecordedConstant.createRecordedParamNew(invoiceCollection, type, "1", null);
                if (recordedParam != null) {
                    plugin.getPageCache().put("recorded_taxno", recordedParam.toString());
                    // type is recorded_revoke on this path, so the title ends up as the revoke
                    // text.
                    String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
                    if ("recorded_update".equals(type)) {
                        recordedName = ResManager.loadKDString("入账更新", "RecordedOperateService_17", "imc-rim-formplugin");
                    }
                    if ("recorded_revoke".equals(type)) {
                        recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
                    }
                    plugin.getPageCache().put("recorded_title", recordedName);
                    invokeRecorded();
                }
            }
        }
    }

    /**
     * 调用接口，向页面显示相关消息
     */
    public void invokeRecorded() {
        // The cached map runs from each tax number to an object with an invoices array; a missing
        // or empty map only shows a tip.
        String cache = plugin.getPageCache().get("recorded_taxno");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(cache)) {
            plugin.getView().showTipNotification(ResManager
                    .loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0",
                            "imc-rim-formplugin"));
            return;
        }
        JSONObject cacheJson = JSONObject.parseObject(cache);
        if (ObjectUtils.isEmpty(cacheJson)) {
            plugin.getView().showTipNotification(ResManager
                    .loadKDString("数据错误,缓存为空。", "DeductionLoginOperateService_0",
                            "imc-rim-formplugin"));
            return;
        }
        // list gathers the tax numbers finished in this pass, whether they succeeded or not. They
        // are removed from the map at the end, and any remainder keeps the summary from being
        // shown.
        List<String> list = new ArrayList<>(cacheJson.size());

        logger.info("登录检测税号:{}", cacheJson.keySet());
        logger.info("页面入账-最初始参数：操作类型{}, 税号分批的入参{}", type, cache);

        // loginEleClient only removes keys from cacheJson when it returns true, and this loop
        // returns at once in that case.
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            String taxNo = entry.getKey();
            JSONObject configObj = cacheJson.getJSONObject(taxNo);
            JSONArray invoices = configObj.getJSONArray(INVOICES);
            // Each early failure below reports all of this tax number's invoices through
            // setCacheTip and marks the tax number finished.
            if (CollectionUtils.isEmpty(invoices)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.PARAM_ERROR.getName());
                continue;
            }
            if (kd.bos.dataentity.utils.StringUtils.isBlank(taxNo)) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ErrorType.TAXNO_NULL.getName());
                continue;
            }

            // The tax number's channel type picks the service; a null service means that channel
            // does not support recording.
            String dktype = DeductionConstant.getRecordedDkType(taxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
            if (deductService == null) {
                list.add(taxNo);
                setCacheTip(taxNo, invoices, ResManager
                        .loadKDString("该组织的收票通道不支持税局入账操作",
                                "TaxRecordedOperateService_4", "imc-rim-formplugin"));
                continue;
            }
            // Invoices are checked one by one and failures are reported one by one. With five
            // invoices of which two fail, two tips are cached and three invoices go on.
            List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject jsonObject = invoices.getJSONObject(i);
                JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, type);
                if (!ResultContant.isSuccess(checkResult)) {
                    JSONArray objects = new JSONArray();
                    checkResult.put("invoiceNo", jsonObject.getString("invoiceNo"));
                    checkResult.put("invoiceCode", jsonObject.getString("invoiceCode"));
                    objects.add(checkResult);
                    setCacheTip(taxNo, objects, checkResult.getString("description"));
                } else {
                    invoiceSuccessList.add(jsonObject);
                }
            }
            if (CollectionUtils.isEmpty(invoiceSuccessList)) {
                //全部校验失败，跳过该税号
                list.add(taxNo);
                continue;
            }
            // Only the invoices that passed the check are kept for this tax number, so a rerun
            // after a login page or account selection does not report the same failures again.
            configObj.put(INVOICES, invoiceSuccessList);
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            param.put("operateType", type);
            // Channel 5 submits all passed invoices without any login step.
            if ("5".equals(dktype)) {
                //不按入账用途分组，直接提交
                param.put("dktype", "5");
                param.put("invoiceSuccessList", invoiceSuccessList);
                invokeRecordSplitNew(param);
                list.add(taxNo);
                continue;

            }
            // Channel 4 groups by nextEntryMarkStatus and logs in per group. Purposes x, x, y form
            // two groups, of two invoices and one, each submitted separately.
            if ("4".equals(dktype)) {
                //按入账用途分组，逐组登录后提交
                Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
                for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                    JSONObject paramNewEtax = new JSONObject();
                    paramNewEtax.putAll(param);
                    paramNewEtax.put("dktype", "4");
                    paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                    paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                    // true means a login page or account dialog is open and the map has been saved
                    // for resuming, so the whole pass stops without showing results.
                    boolean isBreak = loginEleClient(cacheJson, list, taxNo, paramNewEtax);
                    if (isBreak) {
                        return;
                    }
                    // A failed login for this group reports the group's invoices with the login
                    // description, then moves on to the next group.
                    if (org.apache.commons.lang3.ObjectUtils.isNotEmpty(paramNewEtax.get("loginFail"))) {
                        list.add(taxNo);
                        JSONObject loginFail = paramNewEtax.getJSONObject("loginFail");
                        setCacheTip(taxNo, JSONArray.parseArray(JSONObject.toJSONString(etaxEntry.getValue())), loginFail.getString("description"));
                        continue;
                    }
                    invokeRecordSplitNew(paramNewEtax);
                    list.add(taxNo);
                }
            }
        }

        // A tax number listed more than once, as with several purpose groups, is removed once
        // without harm.
        for (String tt : list) {
            cacheJson.remove(tt);
        }

        // Results are shown only when every tax number was finished in this pass.
        if (cacheJson.isEmpty()) {
            //展示结果
            DeductionUtils.showResultRecorded(plugin);
        }

    }

    /**
     * 按通道单次上限分批提交入账，并把结果汇总到缓存
     *
     * @param param 税号、操作类型及待入账发票
     */
    public void invokeRecordSplitNew(JSONObject param) {
        // The service is resolved again from the tax number's channel type rather than passed in;
        // its maxSizeRecorded bounds one commit call.
        String taxNo = param.getString("taxNo");
        String opereateType = param.getString("operateType");
        String dktype = DeductionConstant.getRecordedDkType(taxNo);
        RecordedConstant recordedConstant = new RecordedConstant();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        // invoiceSuccessList is read back as the List that invokeRecorded put into param.
        List<JSONObject> invoiceList = (List<JSONObject>) param.get("invoiceSuccessList");
        // The account chosen for the tax number goes with the recording, as with the selection.
        param.put("specifiedAccount", plugin.getPageCache().get("specifiedAccount:" + taxNo));
        // Above the limit, each chunk from ListUtils.splitList gets its own copy of param and its
        // own commit. A failing chunk does not stop the rest, and results are cached per chunk.
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put(INVOICES, list);

                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null reply becomes an errcode 2002 reply carrying the parameter-error text, so
                // it goes through the same success check as a real reply.
                if (result == null) {
                    result = new JSONObject();
                    result.put("errcode", "2002");
                    result.put("description", ErrorType.PARAM_ERROR.getName());

                }
                // On success the reply is attached as result for
                // RecordedConstant.dealInvoiceSuccess, and the chunk size is added to the success
                // count.
                if (ResultContant.isSuccess(result)) {
                    paramSplit.put("result", result);
                    recordedConstant.dealInvoiceSuccess(paramSplit, opereateType);
                    setCacheSuccess(list.size());
                } else {
                    setCacheTip(taxNo, JSONArray.parseArray(JSONObject.toJSONString(list)), result.getString("description"));
                }
            }
        } else {
            // At or under the limit, param itself carries the invoices and is committed once.
            param.put(INVOICES, invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                result = new JSONObject();
                result.put("errcode", "2002");
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)) {
                param.put("result", result);
                recordedConstant.dealInvoiceSuccess(param, opereateType);
                setCacheSuccess(invoiceList.size());
            } else {
                setCacheTip(taxNo, JSONArray.parseArray(JSONObject.toJSONString(invoiceList)), result.getString("description"));
            }

        }
    }

    //成功，设置相关参数到缓存中
    private void setCacheSuccess(int successNum) {
        JSONObject resultParam = ResultContant.createSuccessJSONObject();
        resultParam.put("successNum", successNum);
        // failNum 0 must be set because setOperationResult2Cache unboxes both counts.
        resultParam.put("failNum", 0);
        setOperationResult2Cache(resultParam);
    }

    //失败,设置相关参数到缓存中
    private void setCacheTip(String taxNo, JSONArray invoices, String messageParam) {
        // The entry carries PARAM_ERROR's code whatever reason messageParam gives.
        JSONObject resultParam = new JSONObject();
        resultParam.put("errcode", ErrorType.PARAM_ERROR.getCode());
        StringBuilder message = new StringBuilder();
        // One line per invoice, naming its code-number group, the tax number and the reason; null
        // or empty invoices give an empty message.
        if (CollectionUtils.isNotEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                String invoiceCode = invoice.getString("invoiceCode");
                String invoiceNo = invoice.getString("invoiceNo");
                message.append(String.format(ResManager.loadKDString("发票：%1$s，税号%2$s，%3$s",
                        "DeductionLoginOperateService_3", "imc-rim-formplugin"), CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo), taxNo, messageParam))
                        .append(ViewUtil.LINE_SEPARATOR);
            }
        }
        resultParam.put("message", message.toString());
        resultParam.put("successNum", 0);
        // failNum counts the invoices passed in, so three invoices give failNum 3; a null or empty
        // array gives 0 and adds nothing to the totals.
        resultParam.put("failNum", CollectionUtils.isNotEmpty(invoices) ? invoices.size() : 0);

        setOperationResult2Cache(resultParam);
    }

    /**
     * 汇总操作结果并保存到缓存
     *
     * @param operationRtn 本次操作结果
     */
    protected void setOperationResult2Cache(JSONObject operationRtn) {
        if (operationRtn == null) {
            return;
        }
        //汇总结果，累加+多条提示,保存到缓存中，
        String resultCache = this.plugin.getPageCache().get("operation_result");
        JSONObject resultInfo = null;
        int successNum = 0;
        int failNum = 0;
        StringBuilder message = new StringBuilder();
        // Without an earlier entry, the totals start from a fresh success object.
        if (resultCache != null) {
            resultInfo = JSONObject.parseObject(resultCache);
            successNum += resultInfo.getIntValue("successNum");
            failNum += resultInfo.getIntValue("failNum");
            String msg = resultInfo.getString("message");
            if (msg != null) {
                message.append(msg);
            }
        } else {
            resultInfo = ResultContant.createSuccessJSONObject();
        }

        // Only a failure adds its message and errcode. For example, cached success 3, fail 1 and
        // message m1, plus a failure with failNum 2 and message m2, give success 3, fail 3 and
        // message m1m2.
        if (!ResultContant.isSuccess(operationRtn)) {
            String errcode = operationRtn.getString("errcode");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(errcode)) {
                resultInfo.put("errcode", errcode);
            }
            String messageTip = operationRtn.getString("message");
            if (org.apache.commons.lang3.StringUtils.isNotBlank(messageTip)) {
                message.append(messageTip);
            }
        }

        // Both counts must be present, since getInteger returns null for a missing key and
        // unboxing it then throws; setCacheSuccess and setCacheTip always set them.
        successNum += operationRtn.getInteger("successNum");
        failNum += operationRtn.getInteger("failNum");

        resultInfo.put("successNum", successNum);
        resultInfo.put("failNum", failNum);
        resultInfo.put("message", message.toString());
        plugin.getPageCache().put("operation_result", resultInfo.toJSONString());
    }

    /**
     * 数电账号登录，支持手动选择账号
     *
     * @return 需要等待选择账号或登录回调时返回 true
     */
    private boolean loginEleClient(JSONObject cacheJson, List<String> list, String taxNo, JSONObject configObj) {
        // In manual-choice mode the account comes from the cache, from the only available account,
        // or from a dialog when there are several. If none is found, control falls through to the
        // automatic login below.
        if (DeductInvoiceOperateService.isManualChooseMode()) {
            String accountCacheKey = "specifiedAccount:" + taxNo;
            String cachedAccount = plugin.getPageCache().get(accountCacheKey);
            String account = null;
            if (StringUtils.isNotBlank(cachedAccount)) {
                // 缓存中有之前登录成功的账号，直接使用，无需选择账号
                account = cachedAccount;
            } else {
                // 无缓存账号，手动选择账号
                List<JSONObject> accounts = (List<JSONObject>) AllEleAuthUtil.getAllAvailableInputAccounts(Collections.singletonList(taxNo)).get(taxNo);
                // Several accounts open the choice dialog; its reply comes back in closedCallBack
                // as recorded_choose_account_callback.
                if (accounts != null && accounts.size() > 1) {
                    // 账号大于 1，使用手动选择弹框
                    // 缓存当前纳税人识别号待选择登录账号
                    plugin.getPageCache().put("recorded_login_taxno", taxNo);
                    // Drops the tax numbers already finished in this pass and keeps this tax number
                    // with the invoices that passed the check. The resuming callback then runs it again, every purpose
                    // group, and carries on with the tax numbers not yet touched.
                    for (String tt : list) {
                        cacheJson.remove(tt);
                    }
                    plugin.getPageCache().put("recorded_taxno", cacheJson.toJSONString());

                    // The dialog receives one entry keyed by the tax number, along with that tax
                    // number's account list.
                    JSONObject dialogCacheJson = new JSONObject();
                    dialogCacheJson.put(taxNo, new JSONObject());
                    Map<String, List<JSONObject>> accountMap = new HashMap<>(4);
                    accountMap.put(taxNo, accounts);
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("taxNoInfos", dialogCacheJson);
                    customParams.put("accountMap", accountMap);
                    ViewUtil.openDialog(plugin, null, customParams, "rim_choose_e_account_list", "recorded_choose_account_callback");
                    return true;
                } else if (accounts != null && accounts.size() == 1) {
                    // 只有一个可用账号 按此账号登录
                    account = accounts.get(0).getString("account");
                }
            }
            // 账号不为空时按指定账号登录
            if (StringUtils.isNotBlank(account)) {
                // Login with a known account uses recorded_etax_callback as the callback id. On
                // NEED_LOGIN the state is saved and true is returned; any other failure marks
                // loginFail for the caller.
                NewEtaxDeductService service = new NewEtaxDeductService(0L);
                JSONObject loginResult = service.login(taxNo, account, "recorded_etax_callback", plugin);
                if (ResultContant.isSuccess(loginResult)) {
                    // 登录成功，缓存税号对应的账号
                    plugin.getPageCache().put(accountCacheKey, account);
                    return false;
                } else if (ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))) {
                    // 需要登录，缓存当前纳税人识别号及待处理数据，等待登录回调
                    plugin.getPageCache().put("recorded_login_taxno", taxNo);
                    // Finished tax numbers are removed before saving, so the resumed run does not
                    // submit them again.
                    for (String tt : list) {
                        cacheJson.remove(tt);
                    }
                    plugin.getPageCache().put("recorded_taxno", cacheJson.toJSONString());
                    return true;
                } else {
                    // 有账户可用但授权失败，记录失败标识跳过这个税号
                    configObj.put("loginFail", loginResult);
                    return false;
                }
            }
        }
        // 自动登录选择逻辑
        NewEtaxDeductService service = new NewEtaxDeductService(0L);
        // In automatic mode the login status is fetched for the tax number. A success that needs a
        // login page opens it and returns true, a success without one goes on, and any failure
        // marks loginFail.
        JSONObject loginResult = service.login(taxNo);
        if (ResultContant.isSuccess(loginResult)) {
            JSONObject data = loginResult.getJSONObject("data");
            if (service.needOpenLoginPage(data)) {
                // 需要打开页面登录
                data.put("taxNo", taxNo);
                service.showLoginPage(data, plugin, "recorded_etax_callback");
                // 缓存当前纳税人识别号
                plugin.getPageCache().put("recorded_login_taxno", taxNo);
                for (String tt : list) {
                    cacheJson.remove(tt);
                }
                plugin.getPageCache().put("recorded_taxno", cacheJson.toJSONString());
                return true;
            } else {
                // 无需登录
                logger.info("已登录：{}", loginResult);
            }
        } else {
            // A null reply is replaced by an ALl_E_LOGIN_FAIL error, so the caller always has a
            // description to report.
            if (loginResult == null) {
                loginResult = new JSONObject();
                loginResult.put("errcode", ErrorType.ALl_E_LOGIN_FAIL.getCode());
                loginResult.put("description", ErrorType.ALl_E_LOGIN_FAIL.getName());
            }
            // 获取登录状态失败，放弃本次入账，记录失败标识
            logger.info("获取登录状态失败：{}", loginResult);
            configObj.put("loginFail", loginResult);
        }
        // false tells invokeRecorded to go on with this group, checking loginFail first.
        return false;
    }

    /**
     * 分批入账，返回成功数与失败数
     */
    public Pair<Integer, Integer> invokeRecordSplit(DeductService deductService, List<JSONObject> invoiceList, JSONObject param, int fail, int success, StringBuilder message, List<JSONObject> resultList) {
        // With api "1", failed batches are stored with their reply in resultList; any other value
        // writes one message line per failed invoice instead.
        String api = param.getString("api");

        // fail and success are passed by value and returned as the pair (success, fail). Starting
        // from 0 and 0, a passing chunk of 3 and a failing chunk of 2 return (3, 2).
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put(INVOICES, list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null reply skips the chunk, which then counts as neither success nor failure.
                if (result == null) {
                    continue;
                }
                // Only errcode 0000 counts as success in this method.
                if (!"0000".equals(result.getString("errcode"))) {
                    fail += list.size();
                    if ("1".equals(api)) {
                        paramSplit.put("result", result);
                        resultList.add(paramSplit);
                    } else {
                        String description = result.getString("description");
                        for (JSONObject jsonObject : list) {
                            getFaliMsg(message, jsonObject, description);
                        }
                    }
                } else {
                    success += list.size();
                    paramSplit.put("result", result);
                    resultList.add(paramSplit);
                }

            }
        } else {
            // Within the limit, param is filled and committed once; a null reply leaves both
            // counters unchanged.
            param.put(INVOICES, invoiceList);
            JSONObject result = deductService.recordedCommit(param);
            if (result != null) {
                if (!"0000".equals(result.getString("errcode"))) {
                    fail += invoiceList.size();
                    // With api 1, a failure returns at once without writing message lines.
                    if ("1".equals(api)) {
                        param.put("result", result);
                        resultList.add(param);
                        return Pair.of(success, fail);
                    }
                    String description = result.getString("description");
                    for (JSONObject jsonObject : invoiceList) {
                        getFaliMsg(message, jsonObject, description);
                    }
                    logger.info("fail size: {}", fail);
                    return Pair.of(success, fail);
                }
                // A successful batch is added to resultList with its reply, whatever api is.
                success += invoiceList.size();
                param.put("result", result);
                resultList.add(param);
            }
        }
        logger.info("fail size: {}", fail);
        logger.info("success size: {}", success);
        return Pair.of(success, fail);
    }

    /**
     * Appends one line, the code-number group followed by the reason, to the caller's builder.
     */
    private void getFaliMsg(StringBuilder message, JSONObject jsonObject, String msgStr) {
        String invoiceCode = jsonObject.getString("invoiceCode");
        String invoiceNo = jsonObject.getString("invoiceNo");
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        String msg = String.format(ResManager.loadKDString("发票：%1$s %2$s",
                "TaxRecordedOperateService_1", "imc-rim-formplugin"), codeGroup, msgStr);
        message.append(msg);
        message.append(ViewUtil.LINE_SEPARATOR);
    }

}
