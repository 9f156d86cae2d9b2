/*
 * Starts batch deduction for the rows selected in a list of taxpayer records and shows how many
 * deduction logs are pending. The batch_deduct operation loads each selected row's taxpayer data
 * and keys it by tax number. That map then goes straight to deduction, through account selection
 * for tax numbers whose deduction type is "4", or through a login-check dialog, and closedCallBack
 * picks up the flow from whichever dialog returns. Deduction inserts or reuses one select-log per
 * tax number and hands the log ids to BatchDeductService on a background thread. The page cache
 * holds the badge total, the pending map for the account dialog, and the accounts already chosen
 * per tax number.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

public class BatchDeductListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(BatchDeductListPlugin.class);
    /**
     * Page-cache key for the running badge total, stored as a decimal string and added to by
     * refreshViewResultBadgeInfo.
     */
    private static final String RESULT_SUM = "result_sum";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Counts the matching logs in the database so the badge is correct when the list opens.
        refresh();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, "batch_deduct")) {
            BillList billListb = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billListb.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchDeductListPlugin_1", "imc-rim-formplugin"));
                return;
            }
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
            // The userorg fields are aliased so that each row exposes flat keys such as
            // taxpayer_tax_no, which the rest of the flow reads by those names.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_batch_deduct", "id,name,userorg.taxpayer_org AS taxpayer_org,userorg.taxpayer_name AS taxpayer_name,userorg.taxpayer_tax_no AS taxpayer_tax_no,userorg.confirm_secret AS confirm_secret", qFilter.toArray());
            JSONObject cacheJson = new JSONObject();
            for (DynamicObject dynamicObject : collection) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putAll(DynamicObjectUtil.dynamicObjectToMap(dynamicObject));
                // Rows are keyed by tax number, so if two selected rows share one, the later row
                // replaces the earlier and only one deduction runs for that tax number.
                cacheJson.put(dynamicObject.getString("taxpayer_tax_no"), jsonObject);
            }
            Set<String> taxNos = cacheJson.keySet();
            String verifySwitch = ImcConfigEnum.TAX_NO_VERIFY_SWITCH.getConfigValue();
            // When the switch is "1", both account selection and the login check are skipped.
            if ("1".equals(verifySwitch)) {
                // 税号验证开关为1时直接批量抵扣
                batchDeduct(cacheJson);
            } else if (DeductInvoiceOperateService.isManualChooseMode()) {
                // 支持选择档案模式：先缓存cacheJson到PageCache，后续closedCallBack复用
                getPageCache().put("chooseAccountCacheJson", cacheJson.toJSONString());
                // The full map is cached before the dialog opens because the dialog may receive
                // only the uncached tax numbers, while the callback must deduct for all of them.
                tryOpenChooseAccountDialog(taxNos, cacheJson);
            } else if (DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson)) {
                batchDeduct(cacheJson);
            }  else {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }
        } else if (StringUtils.equals(operateKey, "view_result")) {
            //打开查看结果页面
            ListShowParameter showParameter = new ListShowParameter();
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> filters = new ArrayList<>(2);
            // The result list is limited to the current user and to the same creation-time window
            // that refresh and insertLog use.
            filters.add(new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId())));
            filters.add(new QFilter("create_time", ">=", getStartDate()));
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("rim_select_log_layout");
            showParameter.setCustomParam("goupanddown", "1");
            listFilterParameter.setQFilters(filters);
            showParameter.setListFilterParameter(listFilterParameter);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else if ("refresh".equals(operateKey)) {
            refresh();
        }
    }

    private void batchDeduct(JSONObject cacheJson) {
        if (ObjectUtils.isEmpty(cacheJson)) {
            return;
        }
        // One random task number is shared by every log in this run and is stored through
        // setBatchNo in insertLog.
        String taskNo = UUID.randomUUID();
        List<Long> logIdList = new ArrayList<>(cacheJson.size());
        // Passed into insertLog as a mutable counter, it grows only when a new log is inserted, so
        // reused pending logs do not raise the badge.
        AtomicInteger sumNum = new AtomicInteger();
        for (Map.Entry<String, Object> entry : cacheJson.entrySet()) {
            JSONObject value = (JSONObject) entry.getValue();
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(value.get("taxpayer_org"));
            long logId = insertLog(taskNo, value.getString("taxpayer_tax_no"), orgId, sumNum, value.getString("confirm_secret"), value.getString("specifiedAccount"));
            logIdList.add(logId);
        }
        // The badge is updated before the background job starts, so the user sees the new count at
        // once.
        refreshViewResultBadgeInfo(sumNum.get());
        // The log ids are collected first, and the job receives them as an array together with the
        // current request context.
        ThreadPools.executeOnceIncludeRequestContext("BatchDeductListPlugin.deductSync", () -> {
            BatchDeductService.batchDeduct(logIdList.toArray(), null);
        });
        // This notice appears as soon as the job is queued, not when it finishes.
        this.getView().showSuccessNotification(ResManager.loadKDString("批量处理中，请耐心等待。稍后点击“查看抵扣结果”查看进度并下载结果。",
            "BatchDeductListPlugin_4", "imc-rim-formplugin"));
    }

    /**
     * Counts operate_type "9" logs created by the current user within the window from
     * getStartDate.
     */
    private void refresh() {
        QFilter userFilter = new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", ">=", getStartDate());
        QFilter operateFilter = new QFilter("operate_type", "=", "9");
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_select_log", "id", new QFilter[]{userFilter, timeFilter, operateFilter});
        // Removing the cached total first makes the database count replace the badge value instead
        // of being added to it.
        getPageCache().remove(RESULT_SUM);
        refreshViewResultBadgeInfo(objects.size());
    }

    private Date getStartDate() {
        // Reads the batch_deduct_days setting, with 30 passed to the lookup.
        int maxDateInt = InvoiceDownloadConstant.getPageSizeFromConfig(30, "batch_deduct_days");
        // The window starts at the beginning of the day that many days ago; with 30, that is
        // midnight 30 days before today.
        return DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDateInt));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("choose_account_callback".equals(actionId)) {
            // A null return, as when the dialog is closed without a choice, ends the flow with no
            // deduction.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // 解析弹窗返回的账户选择及缓存的cacheJson
            JSONObject selectedAccounts = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            String cacheJsonStr = getPageCache().get("chooseAccountCacheJson");
            // This is the full map cached in afterDoOperation, including tax numbers that were not
            // shown in the dialog.
            JSONObject cacheJson = JSONObject.parseObject(cacheJsonStr);

            // 读取已有的账户缓存，将缓存的账户回填到cacheJson中
            String existingCacheStr = getPageCache().get("batch_rpa_account_cache");
            JSONObject accountCache = StringUtils.isNotBlank(existingCacheStr)
                    ? JSONObject.parseObject(existingCacheStr) : new JSONObject();
            // Remembered accounts are filled in first for every tax number, so those auto-filled
            // or cached earlier still carry an account.
            for (String taxNo : cacheJson.keySet()) {
                String cachedAcct = accountCache.getString(taxNo);
                if (StringUtils.isNotBlank(cachedAcct)) {
                    com.alibaba.fastjson.JSONObject entry = cacheJson.getJSONObject(taxNo);
                    if (entry != null) {
                        entry.put("specifiedAccount", cachedAcct);
                    }
                }
            }

            // 将用户当前选择的账户合入cacheJson并更新缓存
            for (String taxNo : selectedAccounts.keySet()) {
                JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
                com.alibaba.fastjson.JSONObject entry = cacheJson.getJSONObject(taxNo);
                if (entry != null && accountInfo != null) {
                    String acct = accountInfo.getString("specifiedAccount");
                    entry.put("specifiedAccount", acct);
                    entry.put("specifiedCity", accountInfo.getString("specifiedCity"));
                    if (StringUtils.isNotBlank(acct)) {
                        accountCache.put(taxNo, acct);
                    }
                }
            }
            // 将更新后的账户缓存保存回PageCache
            getPageCache().put("batch_rpa_account_cache", accountCache.toJSONString());

            Set<String> taxNos = cacheJson.keySet();
            // After accounts are resolved, the same login check decides whether to deduct now or
            // open rim_check_login.
            if (DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson)) {
                batchDeduct(cacheJson);
            } else {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }
        } else if ("tax_login_check".equals(actionId)) {
            // The login dialog's return data is turned back into a tax-number map and deducted;
            // batchDeduct returns without work if that map is empty.
            com.alibaba.fastjson.JSONObject cacheJson = com.alibaba.fastjson.JSONObject.parseObject(
                    SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            batchDeduct(cacheJson);
        }
    }

    /**
     * 选择档案弹窗：对抵扣方式为4且未缓存账户的税号，有多个可选账户时弹窗选择，只有一个时直接带入。
     * @param taxNos 所有有效税号
     * @param cacheJson 税号→机构缓存
     */
    private void tryOpenChooseAccountDialog(Set<String> taxNos, JSONObject cacheJson) {
        // 找出抵扣方式为4的税号
        List<String> rpaTaxNos = new ArrayList<>();
        // Only tax numbers whose deduction type is "4" need an account chosen.
        for (String taxNo : taxNos) {
            if ("4".equals(DeductionConstant.getDkType(taxNo))) {
                rpaTaxNos.add(taxNo);
            }
        }
        // With no type-"4" tax numbers, no account is needed and the flow goes straight to the
        // login check.
        if (rpaTaxNos.isEmpty()) {
            // 无需弹窗，直接走登录验证
            if (DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson)) {
                batchDeduct(cacheJson);
            } else {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }

        // 已缓存账户的税号直接回填，其余税号待选择
        String accountCacheStr = getPageCache().get("batch_rpa_account_cache");
        JSONObject accountCache = StringUtils.isNotBlank(accountCacheStr) ? JSONObject.parseObject(accountCacheStr)
                : new JSONObject();
        List<String> uncachedRpaTaxNos = new ArrayList<>();
        for (String taxNo : rpaTaxNos) {
            String cachedAcct = accountCache.getString(taxNo);
            if (StringUtils.isNotBlank(cachedAcct)) {
                com.alibaba.fastjson.JSONObject entry = cacheJson.getJSONObject(taxNo);
                if (entry != null) {
                    entry.put("specifiedAccount", cachedAcct);
                }
                continue;
            }
            uncachedRpaTaxNos.add(taxNo);
        }
        // When every type-"4" tax number already has a remembered account, no lookup or dialog is
        // needed.
        if (uncachedRpaTaxNos.isEmpty()) {
            // 全部已缓存，直接走登录验证
            if (DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson)) {
                batchDeduct(cacheJson);
            } else {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }

        // 先查询账户下拉列表
        Map<String, java.util.List<JSONObject>> accountMap = AllEleAuthUtil.getAllAvailableInputAccounts(uncachedRpaTaxNos);

        // 任一待选税号有多个可选账户时需要弹窗
        boolean needPopup = false;
        // A single tax number with two or more accounts is enough to require the dialog for the
        // whole batch.
        for (String taxNo : uncachedRpaTaxNos) {
            java.util.List<JSONObject> accounts = accountMap.get(taxNo);
            if (accounts != null && accounts.size() > 1) {
                needPopup = true;
                break;
            }
        }

        if (!needPopup) {
            // 无需弹窗，静默选中每个税号的唯一档案
            for (String taxNo : uncachedRpaTaxNos) {
                java.util.List<JSONObject> accounts = accountMap.get(taxNo);
                // Tax numbers with exactly one account get it filled in without a dialog. Those
                // with no account, or no entry in the lookup, are left without specifiedAccount,
                // and these accounts are not remembered.
                if (accounts != null && accounts.size() == 1) {
                    com.alibaba.fastjson.JSONObject entry = cacheJson.getJSONObject(taxNo);
                    if (entry != null) {
                        entry.put("specifiedAccount", accounts.get(0).getString("account"));
                        entry.put("specifiedCity", accounts.get(0).getString("city"));
                    }
                }
            }
            if (DeductInvoiceOperateService.bathchCheckTaxLoginStatus(taxNos, cacheJson)) {
                batchDeduct(cacheJson);
            } else {
                Map<String, Object> customParams = new HashMap<String, Object>(8);
                customParams.put("taxNoInfos", cacheJson);
                ViewUtil.openDialog(this, null, customParams, "rim_check_login", "tax_login_check");
            }
            return;
        }

        // 需要弹窗：仅将未缓存账户的税号带入弹窗
        com.alibaba.fastjson.JSONObject uncachedCacheJson = new com.alibaba.fastjson.JSONObject();
        for (String taxNo : uncachedRpaTaxNos) {
            uncachedCacheJson.put(taxNo, cacheJson.getJSONObject(taxNo));
        }
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        customParams.put("taxNoInfos", uncachedCacheJson);
        customParams.put("accountMap", accountMap);
        ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
    }

    /**
     * Adds sum to the cached total and shows the result: a cached "3" plus a sum of 2 stores and
     * shows 5. Counts above 99 are shown as overflowed.
     */
    private void refreshViewResultBadgeInfo(int sum) {
        Toolbar functionToolBarRight = this.getControl("toolbarap");
        String chche = getPageCache().get(RESULT_SUM);
        if (StringUtils.isNotEmpty(chche)) {
            sum += Integer.parseInt(chche);
        }
        getPageCache().put(RESULT_SUM, String.valueOf(sum));
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(sum);
        functionToolBarRight.setBadgeInfo("view_result", checkFailInfo);
    }

    /**
     * Returns the id of a log for deduction, reusing one if the same tax number already has a log
     * in handle status "3" from this user within the window.
     */
    private long insertLog(String taskNo, String taxNo, Long orgId, AtomicInteger sumNum, String confirmSecret, String account) {
        QFilter userFilter = new QFilter("creater.id", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter timeFilter = new QFilter("create_time", ">=", getStartDate());
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        QFilter operateFilter = new QFilter("operate_type", "=", "9");
        QFilter handleFilter = new QFilter("handle_status", "=", "3");
        DynamicObject log = QueryServiceHelper.queryOne("rim_select_log", "id", new QFilter[]{taxNoFilter, userFilter, timeFilter, operateFilter, handleFilter});
        if (log != null){
            // The existing pending log is resubmitted without increasing sumNum, so repeating a
            // run adds no badge count for that tax number.
            return log.getLong("id");
        }
        sumNum.addAndGet(1);
        // The value derived from the tax number is stored as the task number, and the shared run
        // number from batchDeduct is stored as the batch number.
        String batchNo = UUID.getBatchNoByTaxNo(taxNo);
        SelectLog selectLog = new SelectLog();
        selectLog.setTaskNo(batchNo);
        selectLog.setBatchNo(taskNo);
        selectLog.setSelectType("6");
        selectLog.setOperateType("9");
        selectLog.setSelectOperaType("1");
        selectLog.setOrgId(orgId);
        selectLog.setTaxNo(taxNo);
        selectLog.setHandleStatus("3");
        selectLog.setSelectType("6");
        // The account is set only when one was chosen or filled in for a type-"4" tax number.
        if (StringUtils.isNotBlank(account)) {
            selectLog.setAccount(account);
        }
        if (StringUtils.isNotBlank(confirmSecret)) {
            // The taxpayer's confirm_secret goes into the log's result JSON, but only when it is
            // not blank.
            JSONObject statisticData = new JSONObject();
            statisticData.put("confirm_secret", confirmSecret);
            selectLog.setResultJson(statisticData);
        }
        // Returns the new log's id, which batchDeduct collects for the background job.
        return SelectAccountService.insertSelectLog(selectLog);
    }

}
