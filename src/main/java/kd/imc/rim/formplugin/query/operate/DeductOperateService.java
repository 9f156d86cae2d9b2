/*
 * Runs invoice selection ("deduction_select") and undo-selection for the invoices picked in a list
 * view. operate() loads the chosen invoices, checks org permission and each invoice, then opens
 * the "rim_deduct_edit" modal or asks the user to confirm. The modal's close callback and the Yes
 * answer both lead to selectInvoice. selectInvoice groups invoices by buyer tax number into one
 * parameter object per tax number (cacheJson), which goes through account choice, the login check
 * or the "deduct_login_select" service. The page cache carries the title and cacheJson across
 * dialogs, and batchSelect dispatches a background task that reports back through closedCallBack.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.model.tax.SelectTaskInfo;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.schedule.deduction.SelectInvoiceTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票勾选/撤销勾选操作
 */
public class DeductOperateService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(DeductOperateService.class);

    /**
     * Key under which the operation type is passed to the edit form, so the form knows whether it
     * is selecting or undoing.
     */
    public static final String OPERATE_TYPE = "operatetype";

    /**
     * Key of the invoice array, both in the edit form's custom params and in the param JSON given
     * to selectInvoice, which removes it before copying the rest into each tax-number group.
     */
    public static final String INVOICES = "invoices";

    /**
     * The type chooses the path: "deduction_select" opens the edit form and any other value asks
     * for undo confirmation. The same string is also the close-callback action id and the confirm
     * callback id, so closedCallBack and confirmCallBack match on it.
     */
    public DeductOperateService(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
        this.currentOrgId = currentOrgId;
    }

    @Override
    public void operate() {
        // The plugin is cast to a list plugin, so this service only works when it was built with
        // an AbstractListPlugin.
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        // Drops any "selectResult" left in the page cache by an earlier run before this run
        // starts.
        plugin.getPageCache().remove("selectResult");
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        // With no rows selected, a two-second tip is shown and nothing is queried.
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请先选择发票", "DeductOperateService_58", "imc-rim-formplugin"),
                    2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();
        // querytype must be present in the parent's custom params, because it is converted with
        // toString below to find the deduction purpose.
        Object queryType = parentCustomParams.get("querytype");
        //查询插件传递过来的id
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        //查询插件传递过来的id对应的发票
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,domestic_sale_cert_no,outputtypebasedata",
                new QFilter[]{filte});
        // One org id is taken per invoice and duplicates are kept, so the permission check gets
        // the org of every selected invoice.
        long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org")).toArray();
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        // 判断是否有发票的权限
        Pair<String, Boolean> permissionPair = checkMustAllPermission(this.type, collect);
        // The right side of the pair decides whether to go on. The left side holds the text that
        // is shown and logged when permission is denied.
        if (permissionPair.getRight()) {
            int count = invoiceCollection.size();
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            StringBuilder message = new StringBuilder();
            JSONArray invoices = new JSONArray();
            for (DynamicObject object : invoiceCollection) {
                // verifySelectParam appends any problem for this invoice to message. The loop
                // still finishes so every problem is collected, and the totals are summed.
                // Example: invoices of 113.00/13.00 and 226.00/26.00 give totals of 339.00 and
                // 39.00.
                verifySelectParam(this.type, queryType, message, object);
                totalAmount = totalAmount.add(BigDecimalUtil.transDecimal(object.get("total_amount")));
                totalTaxAmount = totalTaxAmount.add(BigDecimalUtil.transDecimal(object.get("total_tax_amount")));
                Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(object);
                invoices.add(invoiceMap);
            }
            // 提示信息
            String totalInfo = String.format(ResManager.loadKDString("发票数量：%1$s份，总价税合计：%2$s，总可抵扣税额：%3$s。", "DeductOperateService_59", "imc-rim-formplugin"), count, BigDecimalUtil.decimalFormat(totalAmount), BigDecimalUtil.decimalFormat(totalTaxAmount));

            // The title starts as deduction selection and the undeduction query types override it.
            // The purpose check runs last, so purpose "3" yields the refund title even when the
            // query type was undeduction.
            String deductName = ResManager.loadKDString("抵扣勾选", "DeductOperateService_65", "imc-rim-formplugin");
            boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
            if (checkUndeduction) {
                deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin");
            }
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            if ("2".equals(deductionPurpose)) {
                deductName = ResManager.loadKDString("不抵扣勾选", "DeductOperateService_66", "imc-rim-formplugin");
            } else if ("3".equals(deductionPurpose)) {
                deductName = ResManager.loadKDString("退税勾选", "DeductOperateService_67", "imc-rim-formplugin");
            }
            // Any validation message stops the run. The messages are shown with the invoice count,
            // and no form or confirmation opens.
            if (StringUtils.isNotBlank(message.toString())) {
                ViewUtil.showMessage(plugin, deductName, message.toString(), 0, count);
                return;
            }
            // 组织信息校验
            List<Long> orgList = Lists.newArrayListWithExpectedSize(invoices.size());
            // Only customs payment invoices with an empty buyer tax number and a non-zero org are
            // checked. Their org must have a tax number, or the org id is collected. Several
            // invoices of the same org add that id more than once.
            for (int i = 0; i < invoices.size(); i++) {
                JSONObject invoice = invoices.getJSONObject(i);
                Long orgId = invoice.getLong("org");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                //海关缴款书且购方税号为空时，校验组织是否维护了税号
                Long invoiceType = invoice.getLong("invoice_type");
                if (InputInvoiceTypeEnum.HGJKS.getCode().compareTo(invoiceType) == 0 && StringUtils.isEmpty(buyerTaxNo) && orgId != null && orgId != 0L) {
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    if (StringUtils.isEmpty(taxNo)) {
                        orgList.add(orgId);
                    }
                }
            }
            //未维护税号的组织信息提示
            if (orgList != null && !orgList.isEmpty()) {
                // 加载组织信息，存在组织信息未维护税号则给予提示
                Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(orgList.toArray(), "bos_org");
                // Any loaded org blocks the whole run. Their names are joined with "、" into one
                // tip.
                if (loadFromCache != null) {
                    String fomat = ResManager.loadKDString("所选数据关联的核算组织勾选失败：%s未维护税号。",
                            "DeductOperateService_60", "imc-rim-formplugin");
                    String orgInfo = loadFromCache.values().stream().
                            map(v -> v.getLocaleString("name").getLocaleValue())
                    .collect(Collectors.joining("、"));
                    plugin.getView().showTipNotification(String.format(fomat, orgInfo));
                    return;
                }
            }
            // For selection, the parent's own custom-param map is filled with purpose, title,
            // invoices and type and then handed to the modal. The close callback uses this.type as
            // its action id, which closedCallBack handles in its last branch.
            if ("deduction_select".equals(this.type)) {
                FormShowParameter showParameter = new FormShowParameter();
                parentCustomParams.put("deductionPurpose", deductionPurpose);
                parentCustomParams.put("deductName", deductName);
                parentCustomParams.put(INVOICES, invoices);
                parentCustomParams.put(OPERATE_TYPE, this.type);
                showParameter.setCustomParams(parentCustomParams);
                showParameter.setFormId("rim_deduct_edit");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "DeductOperateService_61", "imc-rim-formplugin"), deductName));
                plugin.getView().showForm(showParameter);
                // The cache title is written only after the form is shown. The edit form's return
                // data, not this value, later supplies the title used for selecting.
                plugin.getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选", "DeductOperateService_62", "imc-rim-formplugin"));
            } else {
                // For undo, the totals line is shown as the confirmation detail. The callback id
                // is this.type, and confirmCallBack acts only when that id is "deduction_unselect"
                // and the answer is Yes.
                plugin.getPageCache().put("deduct_title", ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin"));
                plugin.getView().showConfirm(String.format(ResManager.loadKDString("确定撤销%s吗？", "DeductOperateService_64", "imc-rim-formplugin"), deductName), totalInfo, MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(this.type), null);
            }
        } else {
            // A tip appears only when a message exists, but the denied attempt is always logged.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(this.type), permissionPair.getLeft(), null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The account chooser returned. No return data means nothing is dispatched. Otherwise each
        // chosen account and city is copied into the cached cacheJson entry with the same tax
        // number. Tax numbers missing from the cache are ignored.
        if ("choose_account_callback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            JSONObject selectedAccounts = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            String cacheJsonStr = plugin.getPageCache().get("chooseAccountCacheJson");
            String title = plugin.getPageCache().get("chooseAccountTitle");
            JSONObject cacheJson = JSONObject.parseObject(cacheJsonStr);
            for (String taxNo : selectedAccounts.keySet()) {
                JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
                JSONObject entry = cacheJson.getJSONObject(taxNo);
                if (entry != null && accountInfo != null) {
                    entry.put("specifiedAccount", accountInfo.getString("specifiedAccount"));
                    entry.put("specifiedCity", accountInfo.getString("specifiedCity"));
                }
            }
            // This is the same login gate as in selectInvoice. If all tax numbers are logged in,
            // the task is dispatched. If not, the login dialog opens, and its close returns
            // through "tax_login_check".
            Set<String> taxNos = cacheJson.keySet();
            boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
            if (loginStatus) {
                batchSelect(cacheJson, title);
            } else {
                Map<String, Object> customParams = new HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(plugin, null,
                        customParams, "rim_check_login", "tax_login_check");
            }
        } else if ("tax_login_check".equals(actionId)) {
            // The login dialog returns the tax-number map. The title is passed as null, so
            // batchSelect takes deductName from the first group.
            JSONObject cacheJson = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            batchSelect(cacheJson, null);
        } else if ("dispatchSelectTaskCall".equals(actionId)) {
            // Handles the close of a dispatched task. The result is read from
            // taskinfo.data.resultInfo, and an empty data string shows nothing.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                JSONObject result = JSONObject.parseObject(SerializationUtils.toJsonString(returnData));
                JSONObject taskinfo = result.getJSONObject("taskinfo");
                String data = taskinfo.getString("data");
                if (!StringUtils.isEmpty(data)) {
                    JSONObject resultData = JSONObject.parseObject(data);
                    JSONObject resultInfo = resultData.getJSONObject("resultInfo");
                    String taskType = resultInfo.getString("taskType");
                    String title = resultInfo.getString("deductName");
                    String taskTitle = String.format(ResManager.loadKDString("提交%1$s", "DeductOperateService_202", "imc-rim-formplugin"), title);
                    // Task type "1" is the submit stage. When it returns a batch number list, a
                    // type "2" task with only that list is dispatched under the same callback id,
                    // so its close comes back here. Type "2" only switches the title to the
                    // query-result wording.
                    if ("1".equals(taskType)) {
                        String batchNoStr = resultInfo.getString("batchNolist");
                        if (StringUtils.isNotBlank(batchNoStr)) {
                            JSONObject param = new JSONObject();
                            param.put("batchNolist", batchNoStr);
                            SelectTaskInfo selectTaskInfo = new SelectTaskInfo(title, "dispatchSelectTaskCall", "kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick", "2", param.toJSONString());
                            SelectInvoiceTask.dispatchJobTask(plugin, selectTaskInfo);
                        }
                    } else if ("2".equals(taskType)) {
                        taskTitle = String.format(ResManager.loadKDString("查询%1$s结果", "DeductOperateService_81", "imc-rim-formplugin"), title);
                    }
                    DeductionUtils.showResult(plugin, resultInfo, taskTitle);
                }
            }
        } else if (StringUtils.equals(this.type, actionId)) {
            // Return data of the edit form. The log item is its deductName, or the type's item
            // name when that is absent, and the log records the invoice count, with 0 when no
            // array is present.
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                saveOperateLog(returnData.getString("deductName") != null ? returnData.getString("deductName") : getItemName(this.type), String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), returnData.getJSONArray("invoices") != null ? returnData.getJSONArray("invoices").size() : 0), null);
                selectInvoice(returnData, Boolean.TRUE, this::showResult);
            }
        }
    }

    /**
     * The title is ignored. The method exists to match the Consumer<String> that selectInvoice
     * takes.
     */
    private void showResult(String title) {
        DeductionUtils.showResultSelect(plugin);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes on the "deduction_unselect" confirmation proceeds. The selected rows are read
        // and queried again because the confirm dialog carries no invoice data.
        if ("deduction_unselect".equals(callBackId)
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            //查询插件传递过来的id
            QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            //查询插件传递过来的id对应的发票
            DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                    "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,authenticate_flag,effective_tax_amount,buyer_tax_no,org,isvoucher,invoice_status,deduction_flag,deduction_purpose,not_deductible_type,saler_name,saler_tax_no,output_type,remark,electronic_no,createtime,purchase_ticket,agric_handle_status,invoice_risk_level,domestic_sale_cert_no,outputtypebasedata",
                    new QFilter[]{filte});
            Map<String, Object> parentCustomParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object queryType = parentCustomParams.get("querytype");
            Object invoicetype = parentCustomParams.get("invoicetype");
            // invoicetype must be present and numeric in the parent's custom params, since it is
            // parsed straight to a Long.
            Long invoiceType = Long.valueOf(String.valueOf(invoicetype));
            JSONObject param = DeductionConstant.getSelectParamJson(queryType, this.type, invoiceType);
            JSONArray invoices = new JSONArray();
            // 勾选用途
            String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType.toString());
            // Marks this request as an undo before each invoice is converted with the query's
            // deduction purpose.
            param.put("cancelSelectType", "1");
            for (DynamicObject object : invoiceCollection) {
                invoices.add(DeductionConstant.createSelectJson(object, deductionPurpose));
            }
            param.put(INVOICES, invoices);
            param.put("deductName", ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin"));
            // The undo is logged before dispatch, so the log entry exists even if later steps
            // stop.
            saveOperateLog(ResManager.loadKDString("撤销勾选", "DeductOperateService_63", "imc-rim-formplugin"), null, null);
            selectInvoice(param, Boolean.TRUE, this::showResult);
        }
    }

    public void selectInvoice(JSONObject param, Boolean showTip, Consumer<String> consumer) {
        JSONArray invoices = param.getJSONArray(INVOICES);
        String title = param.getString("deductName");
        // The array is taken out of param so that the per-group copies below do not carry every
        // invoice.
        param.remove(INVOICES);
        // 将发票按购方税号分组，购方税号为空时取组织的税号
        List<JSONObject> list = JSONArray.parseArray(invoices.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> invoiceGroupMap = list.stream().map(t -> {
            // A null tax number becomes "" because Collectors.groupingBy rejects null keys.
            if (null == t.get("buyerTaxNo")) {
                t.put("buyerTaxNo", "");
            }
            // An empty buyer tax number falls back to the tax number of the invoice's org.
            // Example: with T1 as org 5's tax number, invoice A (no tax number, org 5) and invoice
            // B (T1) end up in one group "T1". Without an org tax number the invoice stays in the
            // "" group.
            if (StringUtils.isEmpty(t.getString("buyerTaxNo"))) {
                Long orgId = t.getLong("orgId");
                if (orgId != null && orgId != 0) {
                    String resolvedTaxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    if (StringUtils.isNotEmpty(resolvedTaxNo)) {
                        t.put("buyerTaxNo", resolvedTaxNo);
                    }
                }
            }
            return t;
        }).collect(Collectors.groupingBy(s -> s.getString("buyerTaxNo")));
        // The map is empty only when there were no invoices at all.
        if (MapUtils.isEmpty(invoiceGroupMap)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票的税号信息为不能为空。", "DeductOperateService_70", "imc-rim-formplugin"));
            return;
        }
        Set<Map.Entry<String, List<JSONObject>>> entrySet = invoiceGroupMap.entrySet();
        // One task number is shared by every tax-number group of this request.
        String taskNo = UUID.randomUUID();
        JSONObject cacheJson = new JSONObject();
        RimConfigUtils.getConfig("open_select_syn");

        // This login service is used here only to record a tip for each group whose tax number is
        // blank.
        DeductionLoginOperateService deductionLoginOperateService = new DeductionLoginOperateService("deduct_login_select", this.currentOrgId, this.plugin);

        for (Map.Entry<String, List<JSONObject>> entry : entrySet) {
            JSONObject paramJson = new JSONObject();
            // Each group starts from a shallow copy of the shared param, so deductName,
            // cancelSelectType and other keys reach every group.
            paramJson.putAll(param);
            Long orgId = null;
            String taxNo = entry.getKey();
            paramJson.put("taxNo", taxNo);
            paramJson.put("taskNo", taskNo);
            List<JSONObject> invoiceList = entry.getValue();
            //取分组内第一个组织id，并从发票中移除组织id
            for (JSONObject invoice : invoiceList) {
                // The group's org is the first non-empty orgId among its invoices. orgId is then
                // removed from every invoice so only the group carries it.
                if (ObjectUtils.isEmpty(orgId)) {
                    orgId = invoice.getLong("orgId");
                }
                invoice.remove("orgId");
            }
            paramJson.put("orgId", orgId);
            paramJson.put(INVOICES, invoiceList);
            // A blank tax number group gets a "tax number missing" tip and is left out of
            // cacheJson, so it is never dispatched.
            if (StringUtils.isBlank(taxNo)) {
                deductionLoginOperateService.setCacheTip(taxNo, JSONArray.parseArray(JSON.toJSONString(invoiceList)), ErrorType.TAXNO_NULL.getName());
                continue;
            }
            // 获取收票通道
            String dkType = DeductionConstant.getDkType(taxNo);
            // The receiving channel is only logged here. tryOpenChooseAccountDialog looks it up
            // again to find RPA tax numbers.
            logger.info("{}收票通道:{}", taxNo, dkType);
            paramJson.put("pageSelect", "1");
            cacheJson.put(taxNo, paramJson);
        }
        // 没有有效税号的分组时直接展示结果
        if (ObjectUtils.isEmpty(cacheJson)) {
            DeductionUtils.showResultSelect(plugin);
        } else {
            String enableBigTask = RimConfigUtils.getConfig("rim_deduction", "enable_big_task");
            logger.info("选账号弹窗诊断-上游分流 分组税号={}, enableBigTask={}(非\"0\"才走大任务), isManualChooseMode={}", cacheJson.keySet(), enableBigTask, DeductInvoiceOperateService.isManualChooseMode());
            // Any enable_big_task value other than "0", including none, takes the background-task
            // path.
            if (!"0".equals(enableBigTask)) {
                Set<String> taxNos = cacheJson.keySet();
                // In manual choose mode, title and cacheJson are cached first because
                // choose_account_callback reads them back after the dialog closes.
                if (DeductInvoiceOperateService.isManualChooseMode()) {
                    plugin.getPageCache().put("chooseAccountTitle", title == null ? "" : title);
                    plugin.getPageCache().put("chooseAccountCacheJson", cacheJson.toJSONString());
                    tryOpenChooseAccountDialog(taxNos, cacheJson);
                    return;
                }
                boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
                if (loginStatus) {
                    batchSelect(cacheJson, title);
                } else {
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("taxNoInfos", cacheJson);
                    ViewUtil.openDialog(plugin, null, customParams, "rim_check_login", "tax_login_check");
                }
                return;
            }
            // With big tasks off, the groups are stored under "deduct_tax_no" and any old batch
            // list is cleared before the "deduct_login_select" service runs with the caller's
            // consumer.
            plugin.getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_select", this.currentOrgId, this.plugin, consumer);
            plugin.getPageCache().remove("batchNolist");
            service.operate();
        }
    }

    private void batchSelect(JSONObject cacheJson, String title) {
        // Nothing is dispatched for an empty map.
        if (ObjectUtils.isEmpty(cacheJson)) {
            return;
        }
        // Without a title, the deductName copied into the first group is used, since every group
        // got it from the same param.
        if (StringUtils.isEmpty(title)) {
            List<String> strings = new ArrayList<>(cacheJson.keySet());
            title = cacheJson.getJSONObject(strings.get(0)).getString("deductName");
        }
        // Submits every tax-number group as one type "1" task. Its close returns through
        // "dispatchSelectTaskCall".
        SelectTaskInfo selectTaskInfo = new SelectTaskInfo(title, "dispatchSelectTaskCall", "kd.imc.rim.schedule.deduction.SelectInvoiceTaskClick", "1", cacheJson.toJSONString());
        SelectInvoiceTask.dispatchJobTask(plugin, selectTaskInfo);
    }

    private void tryOpenChooseAccountDialog(Set<String> taxNos, JSONObject cacheJson) {
        logger.info("选账号弹窗诊断-入口 taxNos={}", taxNos);
        java.util.List<String> rpaTaxNos = new java.util.ArrayList<>();
        // Only tax numbers whose receiving channel is "4" are treated as RPA and may need an
        // account choice.
        for (String taxNo : taxNos) {
            String dkType = DeductionConstant.getDkType(taxNo);
            logger.info("选账号弹窗诊断-通道判定 taxNo={}, dkType={}, 是否RPA={}", taxNo, dkType, "4".equals(dkType));
            if ("4".equals(dkType)) {
                rpaTaxNos.add(taxNo);
            }
        }
        logger.info("选账号弹窗诊断-RPA税号集合 rpaTaxNos={}", rpaTaxNos);
        // With no RPA tax numbers, the usual login gate runs directly.
        if (rpaTaxNos.isEmpty()) {
            boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
            if (loginStatus) {
                String title = plugin.getPageCache().get("chooseAccountTitle");
                batchSelect(cacheJson, title);
            } else {
                java.util.Map<String, Object> customParams = new java.util.HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(plugin, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }
        java.util.Map<String, java.util.List<JSONObject>> accountMap = AllEleAuthUtil.getAllAvailableInputAccounts(rpaTaxNos);
        boolean needPopup = false;
        // One RPA tax number with more than one available account is enough to need the dialog, so
        // the loop stops at the first one.
        for (String taxNo : rpaTaxNos) {
            java.util.List<JSONObject> accounts = accountMap.get(taxNo);
            int accountSize = accounts == null ? 0 : accounts.size();
            logger.info("选账号弹窗诊断-可用账号数 taxNo={}, 可用账号数={}, 账号列表={}", taxNo, accountSize, accounts == null ? "null" : accounts.stream().map(a -> a.getString("account")).collect(java.util.stream.Collectors.toList()));
            if (accounts != null && accounts.size() > 1) {
                needPopup = true;
                break;
            }
        }
        logger.info("选账号弹窗诊断-是否需要弹窗 needPopup={}", needPopup);
        // With no dialog needed, a tax number with exactly one account gets that account and city
        // preset, and one with no accounts is left unchanged. Example: T1 with one account and T2
        // with none leads to no dialog, and only T1 is preset.
        if (!needPopup) {
            for (String taxNo : rpaTaxNos) {
                java.util.List<JSONObject> accounts = accountMap.get(taxNo);
                if (accounts != null && accounts.size() == 1) {
                    JSONObject entry = cacheJson.getJSONObject(taxNo);
                    if (entry != null) {
                        entry.put("specifiedAccount", accounts.get(0).getString("account"));
                        entry.put("specifiedCity", accounts.get(0).getString("city"));
                    }
                }
            }
            boolean loginStatus = DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson);
            String title = plugin.getPageCache().get("chooseAccountTitle");
            if (loginStatus) {
                batchSelect(cacheJson, title);
            } else {
                java.util.Map<String, Object> customParams = new java.util.HashMap<>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(plugin, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }
        // The chooser gets every group and every account list. Its result is merged in
        // closedCallBack under "choose_account_callback".
        java.util.Map<String, Object> customParams = new java.util.HashMap<>(8);
        customParams.put("taxNoInfos", cacheJson);
        customParams.put("accountMap", accountMap);
        ViewUtil.openDialog(plugin, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
    }

    private void showTips(String s) {
    }


    /**
     * Builds one line per invoice from its code/number and the shared failure text, separated by
     * ViewUtil.LINE_SEPARATOR. An empty list gives an empty string.
     */
    private String getFailMsg(List<JSONObject> invoiceList, String failMsg) {
        StringBuilder message = new StringBuilder();
        for (JSONObject invoice : invoiceList) {
            message.append(String.format(ResManager.loadKDString("发票：%1$s %2$s。", "DeductOperateService_71", "imc-rim-formplugin"),
                    CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo")),
                    failMsg)).append(ViewUtil.LINE_SEPARATOR);
        }
        return message.toString();
    }
}
