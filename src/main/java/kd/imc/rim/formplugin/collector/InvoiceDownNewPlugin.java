/*
 * Drives a form for requesting invoice header downloads for one organisation's tax number, under
 * the chosen date range, bill type, deduct flag and deduction purpose. A Download click checks
 * permission, the form fields and the organisation's collection channel, then logs in, possibly
 * through an account-choice dialog whose reply arrives in closedCallBack. downInvoice then builds
 * the request from the form and submits it once, or, for a range of tax periods, submits one task
 * per month on a shared six-thread pool. The first successful result, or otherwise the last
 * result, is shown as a notification. The chosen account for each tax number is kept in the page
 * cache so later clicks can skip the dialog.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 发票下载新版
 */
public class InvoiceDownNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Static, so every open form of this plugin writes to the same logger.
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceDownNewPlugin.class);

    /*多属期下载线程池（6个线程）*/
    private static ThreadPool checkAuthThreadPool = ThreadPools.newFixedThreadPool("InvoiceDownNewPlugin_thread", 6);

    /**
     * 下载
     */
    private static final String BTN_DOWN = "btn_down3";
    /**
     * 重置
     */
    private static final String BTN_RESET = "btn_reset3";
    /**
     * 退出
     */
    private static final String toolBarExit = "baritemap3";
    /**
     * 开始时间
     */
    private static final String PARAM_INVOICE_START_DATE = "invoice_date_start3";
    /**
     * 结束时间
     */
    private static final String PARAM_INVOICE_END_DATE = "invoice_date_end3";


    /**
     * 起始属期
     */
    private static final String PERIOD_START_DATE = "period_start_date3";
    /**
     * 结束属期
     */
    private static final String PERIOD_END_DATE = "period_end_date3";
    /**
     * 发票类型
     */
    private static final String PARAM_INVOICE_TYPE = "invoice_type3";

    /**
     * 抵扣标志
     */
    private static final String PARAM_DEDUCT_FLAG = "deduct_flag3";
    /**
     * 发票状态
     */
    private static final String PARAM_INVOICE_STATUS = "invoice_status3";

    /**
     * 账单类型
     */
    private static final String PARAM_BILL_TYPE = "bill_type3";

    /**
     * 组织
     */
    private static final String DOWN_ORG = "org3";


    /**
     * 属期区间集合
     */
    private static final String TAX_PERIOD_SET = "taxPeriodSet";

    /**
     * 抵扣用途
     */
    private static final String DEDUCTION_PURPOSE= "deduction_purpose3";

    /**
     * 抵扣类型
     */
    private static final String DK_TYPE= "dk_type3";

    /**
     * 全部
     */
    private static final String PARAM_BILL_TYPE_ALL = "-1";

    /**
     * Deduct-flag value that, like "-1", makes checkParam require and range-check the invoice date
     * fields.
     */
    private static final String PARAM_BILL_TYPE_0 = "0";


    /**
     * 账单类型-海关缴款书
     */
    private static final String PARAM_BILL_TYPE_1 = "1";


    /**
     * 账单类型-代扣代缴完税凭证
     */
    private static final String PARAM_BILL_TYPE_2 = "2";

    /**
     * Hooks the toolbar for itemClick and the organisation picker for beforeF7Select, which
     * narrows the list to organisations the user has permission for.
     */
    @Override
    public void registerListener(EventObject e){
        addItemClickListeners("toolbarap3");

        BasedataEdit base = (BasedataEdit) this.getView().getControl(DOWN_ORG);
        base.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Writes the two-line usage note into the remark label, then fills the deduction-purpose
        // combo and the default conditions.
        Label label = this.getControl("label_remark3");
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("1、下载进项发票表头信息，该功能不限制下载次数。下载结果与税局数据有1小时时差。", "InvoiceDownPlugin_7", "imc-rim-formplugin")).append("\n");
        sb.append(ResManager.loadKDString("2、由于全票面信息需要通过查验获取，当下载的发票数据较多时，数据同步至全票池可能延迟，请您耐心等候。", "InvoiceDownPlugin_8", "imc-rim-formplugin"));
        label.setText(sb.toString());
        // setVisibleFlex runs before initCondition sets the organisation, so getCurrentOrgId falls
        // back to the request's organisation here.
        this.setVisibleFlex();
        // Rebuilds the purpose combo from the bill type; this overwrites the item list that
        // setVisibleFlex just set.
        this.setVisibleFlexDeductFlag();
        this.initCondition();
    }

    private void initCondition() {
        // Limits the pickable invoice date range to the period from the earliest allowed date up
        // to today.
        DateRangeEdit dateRangeEdit = (DateRangeEdit) this.getControl("invoice_date_field3");
        //开票最小日期，2017年1月1日
        dateRangeEdit.setMinDate(DateUtils.stringToDate("2017-01-01"));
        //开票最大时间：当前日期。
        Date now = DateUtils.trunc(new Date());
        dateRangeEdit.setMaxDate(now);

        //起始日期：当前日期的每月起始日期
        Date startDate = DateUtils.getFirstDateOfMonth(now);
        // The default range runs from the first of this month to yesterday; on the 15th that is
        // the 1st through the 14th.
        Date end = DateUtils.addDay(now, -1);
        // On the first of the month yesterday would fall before the start, so the range becomes
        // today alone.
        if (DateUtils.trunc(startDate).compareTo(now) == 0) {
            end = now;
        }
        this.getModel().setValue(PARAM_INVOICE_START_DATE, startDate);
        this.getModel().setValue(PARAM_INVOICE_END_DATE, end);
        //当前组织
        this.getModel().setValue(DOWN_ORG, RequestContext.get().getOrgId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // An organisation change can change the channel; a bill-type or deduct-flag change can
        // hide the "not deduct" purpose. Each case rebuilds the purpose items.
        String fieldKey = e.getProperty().getName();
        if (DOWN_ORG.equals(fieldKey) ) {
            //组织切换后，需要判断组织配置
            setVisibleFlex();
        }
        if(PARAM_BILL_TYPE.equals(fieldKey) || PARAM_DEDUCT_FLAG.equals(fieldKey)) {
            setVisibleFlexDeductFlag();
        }

    }

    private void setVisibleFlex() {
        // Looks up the channel type for the selected organisation's tax number, stores it in the
        // hidden dk_type field that getPageParam reads, and rebuilds the purpose items from the
        // channel alone.
        String taxNo = TenantUtils.getTaxNoByOrgId(getCurrentOrgId());
        String dkType = DeductionConstant.getDkType(taxNo);
        this.getModel().setValue(DK_TYPE, dkType);
        List<ComboItem> comboItems = setDeductPurposeItem(dkType,"");
        ComboEdit editor = this.getView().getControl(DEDUCTION_PURPOSE);
        editor.setComboItems(comboItems);
    }

    private void setVisibleFlexDeductFlag() {
        // Rebuilds the purpose items from the bill type alone, so the channel has no effect on
        // them here.
        String billType = (String) this.getModel().getValue(PARAM_BILL_TYPE);
        List<ComboItem> comboItems = setDeductPurposeItem("",billType);
        ComboEdit editor = this.getView().getControl(DEDUCTION_PURPOSE);
        editor.setComboItems(comboItems);
    }

    /**
     * Builds the deduction-purpose options; callers pass only one of dkType or billType and leave
     * the other empty. "-1" (all) and "1" (deduct) are always present. When an option is dropped
     * and the field currently holds it, the field is reset to "1" so it never keeps a value the
     * combo no longer offers.
     */
    private List<ComboItem> setDeductPurposeItem(String dkType, String billType) {
        List<ComboItem> comboItems = new ArrayList<>(1);

        LocaleString name1 = new LocaleString(ResManager.loadKDString("全部", "InvoiceDownNewPlugin_4", "imc-rim-formplugin"));
        ComboItem comboItem1 = new ComboItem(name1, "-1");
        comboItems.add(comboItem1);

        LocaleString name2 = new LocaleString(ResManager.loadKDString("抵扣", "InvoiceDownNewPlugin_5", "imc-rim-formplugin"));
        ComboItem comboItem2 = new ComboItem(name2, "1");
        comboItems.add(comboItem2);

        boolean hideUnDeductFlag = false;
        //抵扣标志
        if ("2".equals(billType)) {
            String deductFlag = (String) this.getModel().getValue(PARAM_DEDUCT_FLAG);
            if ("2".equals(deductFlag)) {
                hideUnDeductFlag = true;
            }
        }
        if (!hideUnDeductFlag) {
            LocaleString name3 = new LocaleString(ResManager.loadKDString("不抵扣", "InvoiceDownNewPlugin_6", "imc-rim-formplugin"));
            ComboItem comboItem3 = new ComboItem(name3, "2");
            comboItems.add(comboItem3);
        } else {
            String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);
            if ("2".equals(deductionPurpose)) {
                this.getModel().setValue(DEDUCTION_PURPOSE,"1");
            }
        }

        // Because && binds tighter than ||, "3" (refund) is offered when a non-blank dkType other
        // than "2" is given, or a non-blank billType other than "2". For example, dkType "2" with
        // an empty billType drops it, and so does billType "2" with an empty dkType.
        if (StringUtils.isNotBlank(dkType) && !"2".equals(dkType) ||
                !"2".equals(billType) && StringUtils.isNotBlank(billType)) {
            LocaleString name4 = new LocaleString(ResManager.loadKDString("退税", "InvoiceDownNewPlugin_7", "imc-rim-formplugin"));
            ComboItem comboItem4 = new ComboItem(name4, "3");
            comboItems.add(comboItem4);
        } else {
            String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);
            if ("3".equals(deductionPurpose)) {
                this.getModel().setValue(DEDUCTION_PURPOSE,"1");
            }
        }
        return comboItems;

    }

    /**
     * Only shows a tip for a blank channel; the caller still has to return.
     */
    private void checkDkTypeOrTaxNo(String dkType){
        if(StringUtils.isBlank(dkType)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织不存在对应的收票通道，请先进行配置", "InvoiceDownNewPlugin_0", "imc-rim-formplugin"), 2000);
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt){
        // Checks run in a fixed order and the first failure stops the click: permission, form
        // fields, a tax number exists, not a small-scale taxpayer, a channel is configured, the
        // channel is not "5" or "6", and bill type "2" only on channel "4".
        String itemKey = evt.getItemKey();
        if (BTN_DOWN.equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.BTN_DOWNLOAD, BTN_DOWN);
            String billType = (String) this.getModel().getValue(PARAM_BILL_TYPE);
            String checkMsg = this.checkParam();
            if (StringUtils.isNotEmpty(checkMsg)) {
                this.getView().showErrorNotification(checkMsg);
                return;
            }
            Long orgId = getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            if(StringUtils.isBlank(taxNo)){
                this.getView().showTipNotification(ResManager.loadKDString("该机构关联的税号为空，请检查配置。", "InvoiceDownNewPlugin_8", "imc-rim-formplugin"), 2000);
                return;
            }

            if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
                this.getView().showTipNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName(), 2000);
                return;
            }

            String dkType = DeductionConstant.getDkType(taxNo);
            if (StringUtils.isBlank(dkType)) {
                checkDkTypeOrTaxNo(dkType);
                return;
            }
            //所选收票通道不支持此功能
            if("5".equals(dkType) || "6".equals(dkType)){
                this.getView().showTipNotification(ResManager.loadKDString("所选收票通道暂不支持此功能，请前往“全量发票数据同步设置”配置归集任务。",
                        "InvoiceDownPlugin_2","imc-rim-formplugin"), 2000);
                return;
            }

            //代扣代缴完税凭证仅支持收票通道4
            if("2".equals(billType) && !"4".equals(dkType)){
                this.getView().showTipNotification(
                        ResManager.loadKDString("目前只有新电子税务平台支持代扣代缴完税凭证进项要素下载",
                                "InvoiceDownNewPlugin_12",
                                "imc-rim-formplugin"),
                        2000);
                return;
            }

            // Created before the account branch but used only by the single-account login below.
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
            //选择账户功能开启的情况下走
            if("4".equals(dkType) && DeductInvoiceOperateService.isManualChooseMode()){
                //页面缓存的指定账号
                String accountCacheKey = "specifiedAccount:" + taxNo;
                // A cached account for this tax number skips the chooser and logs in with that
                // account directly.
                String cachedAccount = getPageCache().get(accountCacheKey);
                if(StringUtils.isNotBlank(cachedAccount)){
                    NewEtaxDeductService newService = new NewEtaxDeductService(orgId);
                    JSONObject cachedLoginResult = newService.login(taxNo, cachedAccount, BTN_DOWN, this);
                    // A failed login shows its description unless errcode and description both
                    // match NEED_LOGIN; only that exact pair is silenced.
                    if (ResultContant.isSuccess(cachedLoginResult)) {
                        //获取发票
                        downInvoice(orgId, taxNo, cachedAccount);
                    } else if (!ErrorType.NEED_LOGIN.getCode().equals(cachedLoginResult.getString("errcode"))
                            || !ErrorType.NEED_LOGIN.getName().equals(cachedLoginResult.getString("description"))) {
                        getView().showErrorNotification(cachedLoginResult.getString("description"));
                    }
                    // Returns even after a failed cached login, so a bad cached account never
                    // falls back to the chooser here.
                    return;
                }
                // With more than one available account the chooser dialog opens and the flow
                // continues in closedCallBack under "choose_account_callback". With zero or one
                // account it falls through to the default login.
                Map<String, List<JSONObject>> accountMap = AllEleAuthUtil.getAllAvailableInputAccounts(
                        Collections.singletonList(taxNo));
                List<JSONObject> accounts = accountMap.get(taxNo);
                if (accounts != null && accounts.size() > 1) {
                    // 多个账号时打开账号选择界面
                    JSONObject cacheJson = new JSONObject();
                    cacheJson.put(taxNo, new JSONObject());
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("taxNoInfos", cacheJson);
                    customParams.put("accountMap", accountMap);
                    ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
                    return;
                }
            }
            //单账号逻辑
            JSONObject loginResult = service.login(taxNo, BTN_DOWN, this);
            if (ResultContant.isSuccess(loginResult)) {
                // 获取发票
                this.downInvoice(orgId, taxNo, null);
            } else if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                    || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {

                this.getView().showErrorNotification(loginResult.getString("description"));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles two replies: the account chooser, and any action id starting with "loginAfter",
        // which downloads with whatever account is cached.
        String actionId = closedCallBackEvent.getActionId();
        if("choose_account_callback".equals(actionId)) {
            // A closed chooser with no selection does nothing.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The returned data is re-read as JSON keyed by tax number, each entry possibly
            // holding a specifiedAccount.
            JSONObject selectedAccounts = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            Long orgId = this.getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            String dkType = DeductionConstant.getDkType(taxNo);
            JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
            String specAccount = accountInfo != null? accountInfo.getString("specifiedAccount") : null;
            JSONObject loginResult;
            // With a chosen account, login goes through the account-specific service; without one,
            // through the channel's default service.
            if(StringUtils.isNotEmpty(specAccount)){
                NewEtaxDeductService newService = new NewEtaxDeductService(orgId);
                loginResult = newService.login(taxNo, specAccount, BTN_DOWN, this);
            }
            else{
                DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, orgId);
                loginResult = service.login(taxNo, BTN_DOWN, this);
            }
            if (ResultContant.isSuccess(loginResult)) {
                // The account is cached only after a successful login, so a failing account is
                // never reused by later clicks.
                if(StringUtils.isNotEmpty(specAccount)){
                    getPageCache().put("specifiedAccount:" + taxNo, specAccount);
                }
                //获取发票
                this.downInvoice(orgId, taxNo, specAccount);
            } else if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                    || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                getView().showErrorNotification(loginResult.getString("description"));
            }
        }
        else if(actionId != null && actionId.startsWith("loginAfter")){
            String notSelectLoginFail = RimConfigUtils.getConfig("not_select_login_fail");
            // When the setting is "1" and the dialog returned nothing, the tip shows and nothing is submitted.
            if (StringUtils.isBlank(closedCallBackEvent.getReturnData()) && "1".equals(notSelectLoginFail)) {
                LOGGER.info("未登录不提交参数开启");
                getView().showTipNotification(ResManager.loadKDString("登录失败", "DeductionLoginOperateService_1", "imc-rim-formplugin"));
                return;
            }
            Long orgId = this.getCurrentOrgId();
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            // May be null when no account was ever chosen; downInvoice then omits
            // specifiedAccount.
            String cachedAccount = getPageCache().get("specifiedAccount:" + taxNo);
            this.downInvoice(orgId, taxNo, cachedAccount);
        }
    }

    private void downInvoice(Long orgId, String taxNo, String specAccount) {
        // The channel is looked up again from the tax number to select the header-download service
        // for this organisation.
        String dkType = DeductionConstant.getDkType(taxNo);
        InvoiceMainInfoDownService downService = DeductServiceFactory.newInstanceForInvoiceMainInfoDown(dkType, orgId, this);
        JSONObject param = this.getPageParam();
        param.put("taxNo", taxNo);
        if(StringUtils.isNotEmpty(specAccount)){
            param.put("specifiedAccount", specAccount);
        }
        JSONObject result = null;
        Object taxPeriodObject = param.get(TAX_PERIOD_SET);
        // A period set is present only when deduct flag is "2" (see getPageParam); otherwise a
        // single request is made.
        if (taxPeriodObject != null) {
            long startTime = System.currentTimeMillis();
            LOGGER.info("InvoiceDownPlugin-多属期下载开始");
            boolean successFlag = false;
            JSONObject totalResult = new JSONObject();
            Set<Date> taxPeriodSet = (Set<Date>) taxPeriodObject;
            // One task per tax-period month. Each task gets its own shallow copy of the form
            // parameters because buildPubilcParam writes into the map it is given, and a shared
            // map would let threads overwrite each other's taxPeriod and searchOpt.
            List<Future<JSONObject>> futureList = new ArrayList<>(6);
            for (Date taxPeriod : taxPeriodSet) {
                JSONObject paramCheckAuth = new JSONObject();
                paramCheckAuth.putAll(param);
                paramCheckAuth.put("taxPeriod", taxPeriod);
                Future<JSONObject> future = checkAuthThreadPool.submit(() -> this.commitDownInvoice(orgId, taxNo, downService, paramCheckAuth));
                futureList.add(future);
            }

            // Waits for every task in submission order; the set is a HashSet, so that order is not
            // chronological.
            for (Future<JSONObject> future : futureList) {
                try {
                    result = future.get();
                    // The first successful result is kept and later ones are ignored.
                    if (ResultContant.isSuccess(result) && !successFlag) {
                        successFlag = true;
                        totalResult = result;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // A failed wait leaves result holding the previous task's value.
                    LOGGER.error("异步调用异常" + e);
                }
            }
            // With no success, the last value result held is shown; with no value at all, an empty
            // object is shown.
            if (!successFlag) {
                totalResult = result;
            }
            if (totalResult == null) {
                totalResult = new JSONObject();
            }
            LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(totalResult));
            LOGGER.info("InvoiceDownPlugin-多属期下载耗时: {}", (System.currentTimeMillis() - startTime));
            showApplyResult(totalResult);
            return;
        } else {
            result = commitDownInvoice(orgId, taxNo, downService, param);
        }
        LOGGER.info("下载结果：{}", SerializationUtils.toJsonString(result));
        showApplyResult(result);

    }

    /**
     * Success points the user to the sync log; anything else shows a tip built from the result's
     * description.
     */
    private void showApplyResult(JSONObject totalResult) {
        if (ResultContant.isSuccess(totalResult)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("提交申请成功，请前往“发票归集管理>数据同步日志”查看。",
                            "InvoiceDownNewPlugin_2",
                            "imc-rim-formplugin"));
        } else {
            this.getView().showTipNotification(String
                    .format(ResManager.loadKDString("提交申请，失败原因 %1$s",
                            "InvoiceDownNewPlugin_3",
                            "imc-rim-formplugin"), totalResult.getString("description")));
        }
    }

    /**
     * 提交申请
     */
    private JSONObject commitDownInvoice(Long orgId, String taxNo, InvoiceMainInfoDownService downService, JSONObject param) {
        // Runs on the caller's thread for single requests and on pool threads for multi-period
        // ones.
        LOGGER.info("当前线程， {}" + Thread.currentThread().getName());
        JSONObject result;
        try {
            // Completes the request map in place before handing it to the channel service.
            buildPubilcParam(param, orgId);
            result = downService.doDownNew(param);
        } catch (MsgException msg) {
            // A MsgException keeps its own code and message. Any other exception is logged and
            // reported under the PARAM_NULL code with the exception message.
            result = ResultContant.createJSONObject(msg.getErrorCode(), msg.getErrorMsg());
        } catch (Exception e) {
            LOGGER.error("下载发票:" + taxNo, e);
            result = ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), e.getMessage());
        }

        if (result != null) {
            // Drops the payload so only status fields are logged and shown; a null result becomes
            // an empty object.
            result.remove("data");
        } else {
            result = new JSONObject();
        }
        return result;
    }

    /**
     * Turns the form values in param into the fields the download service reads, adding them to
     * the same map. The tax number is taken from param, or looked up from the organisation when
     * absent.
     */
    private void buildPubilcParam(JSONObject param, Long orgId) {
        String taxNo = param.getString("taxNo");
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        String deductionPurpose = param.getString("deductionPurpose");
        String invoiceType = param.getString("invoiceType");
        String manageStatus = param.getString("manageStatus");
        String invoiceStatus = param.getString("invoiceStatus");
        String deductFlag = param.getString("deductFlag");
        Date startDate = param.getDate("startDate");
        Date endDate = param.getDate("endDate");
        Date taxPeriod = param.getDate("taxPeriod");
        //开始日期与结束日期格式化
        String startDateStr = DateUtils.format(startDate);
        String endDateStr = DateUtils.format(endDate);

        param.put("taxNo",taxNo);
        param.put("synctype", "04");
        // The sync condition is the formatted start and end dates joined by a comma.
        param.put("synccondition", startDateStr + "," + endDateStr);
        param.put("currentOrgId", 0);
        JSONObject searchOpt = new JSONObject();
        searchOpt.put("startTime", startDateStr);
        searchOpt.put("endTime", endDateStr);
        searchOpt.put("deductFlag", deductFlag);
        if(StringUtils.isNotBlank(deductionPurpose)){
            searchOpt.put("deductionPurpose", deductionPurpose);
        }
        if(taxPeriod != null) {
            searchOpt.put("taxPeriod", taxPeriod);
        }
        // Invoice type "-1" (all) is sent as an empty string rather than left out.
        if (!PARAM_BILL_TYPE_ALL.equals(invoiceType)) {
            searchOpt.put("invoiceType", invoiceType);
        } else {
            searchOpt.put("invoiceType", "");
        }
        // Invoice status "-1" (all) is left out of searchOpt.
        if (!PARAM_BILL_TYPE_ALL.equals(invoiceStatus)) {
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        String dkType = DeductionConstant.getDkType(taxNo);
        //收票通道4且抵扣标志为0时，始终传入发票状态
        if("4".equals(dkType) && "0".equals(deductFlag)){
            searchOpt.put("invoiceStatus", invoiceStatus);
        }
        // getPageParam always sets manageStatus to "0", so it is normally included.
        if (!PARAM_BILL_TYPE_ALL.equals(manageStatus)) {
            searchOpt.put("manageStatus", manageStatus);
        }
        String specifiedAccount = param.getString("specifiedAccount");
        if (StringUtils.isNotBlank(specifiedAccount)) {
            searchOpt.put("specifiedAccount", specifiedAccount);
        }
        // The request is always flagged asynchronous, matching the success message that points to
        // the sync log.
        param.put("asyncFlag", "1");
        param.put("searchOpt", searchOpt);
    }

    /**
     * Reads every condition field and returns the raw request map. The period fields are used only
     * when deduct flag is "2", and the current tax period only when it is "1".
     */
    private JSONObject getPageParam() {
        Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
        String dkType = (String) this.getModel().getValue(DK_TYPE);
        String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);
        Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);
        Date taxperiod = null;
        String deductFlag = (String) this.getModel().getValue(PARAM_DEDUCT_FLAG);
        String invoiceType = (String) this.getModel().getValue(PARAM_INVOICE_TYPE);
        String invoiceStatus = (String) this.getModel().getValue(PARAM_INVOICE_STATUS);
        String billType = (String) this.getModel().getValue(PARAM_BILL_TYPE);

        Date periodStartDate = (Date) this.getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) this.getModel().getValue(PERIOD_END_DATE);

        JSONObject param = new JSONObject();
        // Bill type "1" or "2" replaces the chosen invoice type with the fixed type for that bill.
        if (PARAM_BILL_TYPE_1.equals(billType)) {
            invoiceType = InputInvoiceTypeEnum.HGJKS.getAwsType();
        }
        if (PARAM_BILL_TYPE_2.equals(billType)) {
            invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
        }

        Set<Date> taxPeriodSet = null;
        // Deduct flag "1" carries one period, the current one; none is found for channel "4".
        if ("1".equals(deductFlag)) {
            param.put("deductionPurpose", deductionPurpose);
            taxperiod = getCurrentTaxPeriod(dkType);
        } else if ("2".equals(deductFlag)) {
            param.put("deductionPurpose", deductionPurpose);
            periodStartDate = setFirstDayOfMonth(periodStartDate);
            periodEndDate = setFirstDayOfMonth(periodEndDate);
            taxPeriodSet = calculateTaxPeriod(periodStartDate, periodEndDate);
        }
        param.put("deductFlag", deductFlag);
        param.put("billType", billType);
        param.put("invoiceType", invoiceType);
        param.put("manageStatus", "0");
        param.put("invoiceStatus", invoiceStatus);
        param.put("startDate", startDate);
        param.put("endDate", endDate);
        if(taxperiod!=null) {
            param.put("taxPeriod", taxperiod);
        }
        param.put("notQueryPage", "1");
        if (!CollectionUtils.isEmpty(taxPeriodSet)) {
            param.put(TAX_PERIOD_SET, taxPeriodSet);
        }
        return param;
    }

    /**
     * Asks the channel's deduct service for the current period as a yyyyMM string and parses it. A
     * blank answer, a missing service or tax number, or a parse error all give null, which leaves
     * taxPeriod out.
     */
    private Date getCurrentTaxPeriod(String dkType) {
        Long currentOrgId = getCurrentOrgId();
        //收票通道4不查询当前属期
        if ("4".equals(dkType)) {
            return null;
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, currentOrgId, null);
        if (deductService != null) {
            String taxNo = TenantUtils.getTaxNoByOrgId(currentOrgId);
            if (StringUtils.isNotBlank(taxNo)) {
                String currentTaxPeriod = deductService.syncGetTaxperiod(taxNo);
                if (StringUtils.isNotBlank(currentTaxPeriod)) {
                    try {
                        return DateUtils.stringToDate(currentTaxPeriod, "yyyyMM");
                    } catch (Exception e) {
                        LOGGER.info("日期转换异常，税款属期：{}", currentTaxPeriod);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects the first-of-month date of every month from start to end inclusive; a start after
     * the end gives an empty set.
     */
    private Set<Date> calculateTaxPeriod(Date periodStartDate, Date periodEndDate) {
        Set<Date> taxPeriodSet = new HashSet<>();
        //递归调用
        getTaxPeriodSet(periodStartDate, periodEndDate, taxPeriodSet);
        return taxPeriodSet;
    }

    /**
     * Recursion adds the current month and then steps one month ahead until it passes the end. For
     * three months it makes four calls and adds three dates. checkParam's six-month limit keeps
     * the depth small.
     */
    private void getTaxPeriodSet(Date periodStartDate, Date periodEndDate, Set<Date> taxPeriodSet) {
        if (DateUtils.compare(periodStartDate, periodEndDate) <= 0) {
            taxPeriodSet.add(periodStartDate);
            Date nextMontyDate = DateUtils.addMonth(periodStartDate, 1);
            getTaxPeriodSet(nextMontyDate, periodEndDate, taxPeriodSet);
        }
    }

    /**
     * Returns the first validation message, or null when the fields pass. Deduct flags "-1" and
     * "0" validate the invoice dates; "1" and "2" validate the purpose, and "2" also validates the
     * period range. Any other flag value passes unchecked.
     */
    private String checkParam() {
        Date startDate = (Date) this.getModel().getValue(PARAM_INVOICE_START_DATE);
        Date endDate = (Date) this.getModel().getValue(PARAM_INVOICE_END_DATE);

        Date periodStartDate = (Date) this.getModel().getValue(PERIOD_START_DATE);
        Date periodEndDate = (Date) this.getModel().getValue(PERIOD_END_DATE);

        String deductFlag = (String) this.getModel().getValue(PARAM_DEDUCT_FLAG);
        String deductionPurpose = (String) this.getModel().getValue(DEDUCTION_PURPOSE);
        if(PARAM_BILL_TYPE_ALL.equals(deductFlag) || PARAM_BILL_TYPE_0.equals(deductFlag)) {
            if (startDate == null || endDate == null) {
                return ResManager.loadKDString("“开票日期范围”不能为空。", "InvoiceDownPlugin_1", "imc-rim-formplugin");
            }
            if (DateUtils.compare(startDate, endDate) > 0) {
                return ResManager.loadKDString("开始日期不能大于结束日期", "InvoiceDownPlugin_14", "imc-rim-formplugin");
            }
            //判断相差是否大于1年
            if (DateUtils.compare(DateUtils.addYear(startDate, 1), endDate) < 0) {
                return ResManager.loadKDString("开票日期时间范围不能超过一年。", "InvoiceDownPlugin_15", "imc-rim-formplugin");
            }
        }
        if("1".equals(deductFlag) || "2".equals(deductFlag)) {
            if(StringUtils.isBlank(deductionPurpose)){
                return ResManager.loadKDString("抵扣用途不能为空", "InvoiceDownNewPlugin_1",
                        "imc-rim-formplugin");
            }
            if ("2".equals(deductFlag)) {

                if(periodStartDate== null){
                    return ResManager.loadKDString("“起始属期”不能为空。",
                            "InvoiceDownPlugin_10",
                            "imc-rim-formplugin");
                }
                if(periodEndDate== null){
                    return ResManager.loadKDString("“结束属期”不能为空。",
                            "InvoiceDownPlugin_11",
                            "imc-rim-formplugin");
                }
                // Both ends are moved to the 1st so the comparisons count whole months, as
                // getPageParam does when it builds the set.
                periodStartDate = setFirstDayOfMonth(periodStartDate);
                periodEndDate = setFirstDayOfMonth(periodEndDate);

                if (DateUtils.compare(periodStartDate, periodEndDate) > 0) {
                    return ResManager.loadKDString("起始属期不能大于结束属期",
                            "InvoiceDownPlugin_12",
                            "imc-rim-formplugin");
                }

                //多属期最多支持跨度6个月
                if (DateUtils.compare(DateUtils.addMonth(periodEndDate, -5), periodStartDate) > 0) {
                    return ResManager.loadKDString("多属期最多支持跨度6个月，例：2024-01~2024-06。",
                            "InvoiceDownPlugin_13",
                            "imc-rim-formplugin");
                }
            }
        }
        return null;
    }

    /**
     * Only the day of month changes; the time of day is kept, and the Calendar uses the default
     * time zone.
     */
    private static Date setFirstDayOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }


    /**
     * Uses the selected organisation when one is set, otherwise the organisation of the current
     * request.
     */
    private Long getCurrentOrgId() {
        DynamicObject orgDynamicObject = (DynamicObject) this.getModel().getValue(DOWN_ORG);
        Long orgId = RequestContext.get().getOrgId();
        if (orgDynamicObject != null) {
            orgId = orgDynamicObject.getLong("id");
        }
        return orgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Gets the organisations the user may use for this form under a fixed permission item.
        // When the user does not have every organisation, an id filter restricts the picker to
        // those listed.
        HasPermOrgResult hasPermOrgResult = PermissionUtils
                .getAllPermOrgs(this.getView(), "rim_invoice_down_shuipan", "47150e89000000ac");

        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter idQFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }

}
