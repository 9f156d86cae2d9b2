/*
 * Drives a page that shows one tax number's deduction statistics and invoices for a chosen
 * historical tax period, and exports them to Excel. Picking an organization or tax organization
 * resolves the taxpayer name and number. It then clears old results and decides whether invoices
 * appear in a bill list read from local data or in an entry grid filled from the channel's reply.
 * Query and export operations log in first in beforeDoOperation, then run on a background thread
 * that writes one result per batch number into a shared cache. dialogProcess polls that cache
 * under a page lock, renders the result or opens the exported file, and then raises a stop flag in
 * the page cache. The batch number, loading parameters, stop flag, cached invoices and chosen
 * e-tax account all live in the page cache and tie these steps together.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.StatisticService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.plugin.ProgressFormPlugin;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 历史抵扣统计表界面
 */
public class HistoryDeductStatisticsPlugin extends ProgressFormPlugin implements BeforeF7SelectListener, ProgresssListener {

    private static Log LOGGER = LogFactory.getLog(HistoryDeductStatisticsPlugin.class);

    //历史统计表分录
    private static final String HISTORY_STATISTICSE_NTRYENTITY = "entryentity_his";
    //历史发票分录
    private static final String HISTORY_INVOICES_NTRYENTITY = "entryentity_his_invoice";
    //历史统计表分录-导出
    private static final String HISTORY_EXPORT_NTRYENTITY = "export_history_entry";
    /**
     * 导出发票
     */
    private static final String EXPORT_LIST = "export_list";


    //缓存发票
    private static final String HISTORY_INVOICES_CACHE = "invoices";

    //缓存批次号
    private static final String BATCH_NO = "batch_no";

    //缓存结果
    private static final String RESULT_CACHE = "result_cache:";


    /**
     * 加载数据参数
     */
    private static final String KEY_LOADING_PARAM = "loading_param";

    /**
     * Key of the progress bar control; its listener is registered at startup and the bar is hidden
     * until a run starts.
     */
    private static final String KEY_PROGRESSBAR = "progressbarap";
    /**
     * Bill list that shows invoices for local-data deduction types; loadData sets its filter and
     * refreshes it.
     */
    public static final String BILL_LIST_AP = "billlistap";

    /**
     * 停止标识
     */
    private static final String STOP_FLAG = "stop_flag";


    /**
     * Operation key of the query button; it is also stored as operateType so the worker and
     * dialogProcess pick the query branch. The two export keys above play the same double role.
     */
    public static final String QUERY_HISTORY_STATISTICS = "query_history_statistics";


    /**
     * Wires the toolbar, the org lookup and the progress bar to this plugin; the org lookup
     * listener adds no filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.addItemClickListeners("toolbarap1");
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);

        ProgressBar progressbar = (ProgressBar) this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Defaults the organization to the caller's and the period to the first day of the previous
     * month. The day is set to 1 before the month is subtracted, so any day in March yields 1
     * February. setCompanyInfo is called directly so labels and visibility match the default
     * organization.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("org", RequestContext.get().getOrgId());
        setCompanyInfo();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        getModel().setValue("his_tax_period", calendar.getTime());
        getView().setVisible(Boolean.FALSE, KEY_PROGRESSBAR);
    }

    /**
     * Fills the taxpayer labels and the hidden tax_no and company_name fields, using empty strings
     * when the lookup returns nothing. Both entries and the cached invoices are then cleared and
     * the bill list emptied, because they belong to the previous tax number. Finally it shows
     * either the bill list with the list-export button (local-data types) or the invoice grid with
     * its count label and statistics export.
     */
    private void setCompanyInfo() {
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(getCurrentOrgId(), getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labelHistoryName = this.getView().getControl("label_his_name");
        labelHistoryName.setText(String.format(ResManager.loadKDString("纳税人名称:%s", "HistoryDeductStatisticsPlugin_29", "imc-rim-formplugin"), companyName));
        Label labelHistoryTaxNo = this.getView().getControl("label_his_taxno");
        labelHistoryTaxNo.setText(String.format(ResManager.loadKDString("纳税人识别号:%s", "HistoryDeductStatisticsPlugin_30", "imc-rim-formplugin"), taxNo));
        getModel().setValue("tax_no", taxNo);
        getModel().setValue("company_name", companyName);

        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);
        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);
        this.getPageCache().remove(HISTORY_INVOICES_CACHE);
        loadData(false);
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean asyncRequest = isQueryLocalData(dkType);
        if (asyncRequest) {
            this.getView().setVisible(Boolean.TRUE, BILL_LIST_AP, EXPORT_LIST);
            this.getView().setVisible(Boolean.FALSE, HISTORY_INVOICES_NTRYENTITY, "label_his_invoicenum", "export");
        } else {
            this.getView().setVisible(Boolean.TRUE, HISTORY_INVOICES_NTRYENTITY, "label_his_invoicenum", "export");
            this.getView().setVisible(Boolean.FALSE, BILL_LIST_AP, EXPORT_LIST);
        }

    }

    /**
     * Only organization changes matter; both paths re-resolve the taxpayer and reset the page.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            setCompanyInfo();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    /**
     * 获取历史发票
     *
     * @param tax_period
     */
    private void downInvoice(Date tax_period, String operateType, String showTip) {
        // Starts one background run for the given operation: it records a fresh batch, shows
        // progress, and hands the work to a pool thread whose result dialogProcess later reads
        // from the shared cache.
        AdvContainer advconap = this.getControl("advconap");
        advconap.setCollapse(true);
        String taxNo = (String) getModel().getValue("tax_no");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");
        // A new batch number per run makes the result key unique, so dialogProcess never reads a
        // result left by an earlier run on this page.
        String batchNo = UUID.randomUUID();
        getPageCache().put(BATCH_NO, batchNo);
        String dkType = DeductionConstant.getDkType(taxNo);
        // Local-data types re-query invoices on export instead of reading the cache, so stale
        // cached invoices are dropped here.
        if (isQueryLocalData(dkType)) {
            getPageCache().remove(HISTORY_INVOICES_CACHE);
        }
        // dialogProcess stops as soon as this flag is "1", so it must be cleared before polling
        // starts.
        getPageCache().remove(STOP_FLAG);

        // Account chosen and logged in by beforeDoOperation or closedCallBack; null when no
        // account was picked, and then the query sends no specifiedAccount.
        String specAccount = getPageCache().get("specifiedAccount:" + taxNo);

        JSONObject param = new JSONObject();
        param.put("operateType", operateType);
        param.put("batchNo", batchNo);
        param.put("taxNo", taxNo);
        // Removing the key before the run starts keeps a leftover value from being shown as this
        // run's result.
        String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
        this.getPageCache().put(KEY_LOADING_PARAM, SerializationUtils.toJsonString(param));
        CacheHelper.remove(cacheKey);
        startProcess(showTip);
        // The request context is captured on the UI thread and copied into the worker, so service
        // calls run for the same user and tenant.
        RequestContext requestContext = RequestContext.get();

        // 后台执行，结果写入缓存，由dialogProcess轮询展示
        ThreadPools.executeOnceIncludeRequestContext("HistoryDeductionRun", () -> {
            RequestContext.copyAndSet(requestContext);
            JSONObject result = null;
            // An operateType matching none of the three keys leaves the result null.
            try {
                if (QUERY_HISTORY_STATISTICS.equals(operateType)) {
                    result = queryData(taxNo, taxPeriod, specAccount);
                } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateType)) {
                    result = exportData(taxNo, taxPeriod);
                } else if (EXPORT_LIST.equals(operateType)) {
                    result = exportListData(taxNo, taxPeriod);
                }
            } catch (Exception e) {
                // Any failure is turned into a "0001" result carrying the exception message, so
                // dialogProcess still receives a result and shows the failure instead of polling
                // on.
                LOGGER.error("历史统计表查询报错" + taxNo, e);
                result = ResultContant.createJSONObject("0001", e.getMessage());
            }
            // The serialized result is stored with a timeout argument of 60 under the
            // page-and-batch key.
            CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
        });
    }

    /**
     * Picks the statistics source by deduction type. Types "4" and "1" ask the channel for the
     * table-form statistics, optionally for a specified account. Types "5" and "3" build
     * statistics locally from the period and tax number, with no invoice list. Every other type
     * asks the channel for the historical invoices and statistics together.
     */
    private JSONObject queryData(String taxNo, String taxPeriod, String specAccount) {
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(), this);

        JSONObject result = null;
        if ("4".equals(dkType) || "1".equals(dkType)) {
            JSONObject queryParam = new JSONObject();
            queryParam.put("taxNo", taxNo);
            queryParam.put("taxPeriod", taxPeriod);
            if (StringUtils.isNotBlank(specAccount)) {
                queryParam.put("specifiedAccount", specAccount);
            }
            //表格式查询历史统计表
            result = deductService.queryHistoryStatisticsTable(queryParam);
            // The table reply's statistics are copied to the top-level tjxx and tjInfoArr keys,
            // where queryHistoryStatistics reads them. data is replaced by an empty array so no
            // invoice grid rows are built; these types show invoices through the bill list
            // instead.
            if (ResultContant.isSuccess(result)) {
                JSONObject data = result.getJSONObject("data");
                JSONArray statistics = (JSONArray) CommonUtils.getJsonValue(data, JSONArray.class, "tjInfoArr", "tjxx");
                result.put("tjxx", statistics);
                result.put("tjInfoArr", statistics);
                result.put("tjInfo", data.get("tjInfo"));
                result.put("data", new JSONArray());
            }
        } else if ("5".equals(dkType) || "3".equals(dkType)){
            JSONArray statistics = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
            result = ResultContant.createSuccessJSONObject();
            result.put("tjxx", statistics);
        }else{
            result = deductService.queryHistoryStatistics(taxNo, taxPeriod);
        }
        return result;
    }


    /**
     * 显示统计结果
     **/
    private void queryHistoryStatistics(JSONObject queryJson) {
        // Renders a query result on the UI thread. It first clears both entries and the update
        // time, so a failed or empty result leaves nothing from the previous period. On success it
        // fills the invoice grid and persists the invoices. It then fills the statistics entry
        // from the server rows when present, otherwise from totals built from the invoices.
        long start = System.currentTimeMillis();
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        String taxPeriod = DateUtils.format(tax_period, "yyyy-MM");
        Label label = this.getView().getControl("label_his_period");
        label.setText(String.format(ResManager.loadKDString("当前属期:%s", "HistoryDeductStatisticsPlugin_31", "imc-rim-formplugin"), taxPeriod));
        //清空所有分录数据
        getModel().deleteEntryData(HISTORY_STATISTICSE_NTRYENTITY);
        getModel().deleteEntryData(HISTORY_INVOICES_NTRYENTITY);
        // Cleared so a later export does not print an update time that belongs to the previous
        // result.
        getModel().setValue("updatetime", null);
        String taxNo = (String) getModel().getValue("tax_no");
        String dkType = DeductionConstant.getDkType(taxNo);
        boolean asyncRequest = isQueryLocalData(dkType);
        Label label3 = this.getView().getControl("label_his_invoicenum");
        if (queryJson != null && ResultContant.isSuccess(queryJson)) {
            JSONArray invoices = queryJson.getJSONArray("data");
            JSONArray statistics = (JSONArray) CommonUtils.getJsonValue(queryJson, JSONArray.class, "tjxx", "tjxx");
            // Empty per-type accumulators; they are only filled and used when the result carries
            // no statistics rows.
            Map<String, JSONObject> statisticMap = StatisticService.initStatisticMap();
            if (asyncRequest) {
                //本地数据渠道刷新发票列表
                loadData(true);
            }
            if (!CollectionUtils.isEmpty(invoices)) {
                label3.setText(String.format(ResManager.loadKDString("共%s张发票。", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin"), invoices.size() + ""));
                //缓存发票
                getPageCache().put(HISTORY_INVOICES_CACHE, queryJson.toJSONString());
                //统计表更新时间
                String updateTime = invoices.getJSONObject(0).getString("selectAuthenticateTime");
                // The update time comes from the first invoice only: its selectAuthenticateTime,
                // or selectTime when that is empty.
                if (StringUtils.isEmpty(updateTime)) {
                    updateTime = invoices.getJSONObject(0).getString("selectTime");
                }
                if (StringUtils.isNotEmpty(updateTime)) {
                    getModel().setValue("updatetime", DateUtils.stringToDate(updateTime));
                }
                Label label4 = this.getView().getControl("label_his_updatetime");
                label4.setText(String.format(ResManager.loadKDString("统计表更新时间:%s", "HistoryDeductStatisticsPlugin_33", "imc-rim-formplugin"), updateTime));
                // Falls back to the caller's organization when no organization is selected.
                Long orgId = getCurrentOrgId();
                if (orgId == null) {
                    orgId = RequestContext.get().getOrgId();
                }
                String userId = RequestContext.get().getUserId();
                DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
                // Invoices are persisted unless the result carries saveFlag "0"; a missing flag
                // counts as "save". Export paths set "0" on the results they build.
                if(!"0".equals(queryJson.getString("saveFlag"))){
                    deductInvoiceOperateService.saveDownInvoice(invoices.toJavaList(JSONObject.class), orgId, userId, taxNo);
                }
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject item = invoices.getJSONObject(i);
                    String invoiceType = item.getString("invoiceType");
                    // Each invoice is folded into the per-type totals only when the server sent no
                    // statistics, so the two sources are never mixed.
                    if (CollectionUtils.isEmpty(statistics)) {
                        StatisticService.getStatictMapData(statisticMap, item, invoiceType);
                    }
                    int row = getModel().createNewEntryRow(HISTORY_INVOICES_NTRYENTITY);
                    // The invoice type code in the reply is converted through
                    // InputInvoiceTypeEnum.getInvoiceTypeByAwsType before it is stored.
                    getModel().setValue("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType), row);
                    getModel().setValue("invoice_code", item.getString("invoiceCode"), row);
                    getModel().setValue("invoice_no", item.getString("invoiceNo"), row);
                    getModel().setValue("invoice_date", item.get("invoiceDate"), row);
                    getModel().setValue("saler_name", item.get("salerName"), row);
                    getModel().setValue("invoice_amount", item.get("invoiceAmount"), row);
                    getModel().setValue("effective_tax_amount", item.get("effectiveTaxAmount"), row);
                    getModel().setValue("invoice_status", item.get("invoiceStatus"), row);
                    getModel().setValue("select_time", item.get("selectTime"), row);
                    getModel().setValue("manage_status", item.get("manageStatus"), row);
                    String deductionPurpose = item.getString("deductionPurpose");
                    getModel().setValue("deduction_purpose", deductionPurpose, row);
                    // The non-deductible reason is only filled for invoices whose deduction
                    // purpose is "2".
                    if ("2".equals(deductionPurpose)) {
                        getModel().setValue("not_deductible_type", item.get("notDeductibleType"), row);
                    }
                    //添加勾选发票认证标志
                    String authenticateFlag = item.getString("authenticateFlag");
                    getModel().setValue("authenticate_flag", authenticateFlag, row);
                }
            } else {
                label3.setText(String.format(ResManager.loadKDString("共%s张发票。", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin"), "0"));
            }
            LOGGER.info("更新历史统计表,taxNo:{}-数量:{}-耗时:{}", taxNo, getModel().getEntryEntity(HISTORY_INVOICES_NTRYENTITY).getRowCount(), System.currentTimeMillis() - start);
            // Server statistics win over locally built totals; rows of invoice type "99" are
            // skipped and get no statistics row.
            if (!CollectionUtils.isEmpty(statistics)) {
                for (int i = 0; i < statistics.size(); i++) {
                    JSONObject item = statistics.getJSONObject(i);
                    if ("99".equals(item.getString("invoiceType"))) {
                        continue;
                    }
                    int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                    getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                    getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                    // The bureau's rows carry only deductible figures; the local statistic
                    // (createStatistics) also fills the non-deductible columns.
                    getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")), row);
                    getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")), row);
                    getModel().setValue("c_undeduct_num", item.get("unDeductibleNum"), row);
                    getModel().setValue("c_undeduct_invoice_amount", item.get("unDeductibleAmount"), row);
                    getModel().setValue("c_undeducteffectiveamount", item.get("unDeductibleTax"), row);
                }
            } else {
                //按发票本地统计
                for (Map.Entry<String, JSONObject> entry : statisticMap.entrySet()) {
                    // One statistics row per key of the accumulator map, taking deductible and
                    // non-deductible counts, amounts and taxes from its totals.
                    JSONObject itemJson = entry.getValue();
                    int row = getModel().createNewEntryRow(HISTORY_STATISTICSE_NTRYENTITY);
                    getModel().setValue("c_deduct_invoice_type", entry.getKey(), row);
                    getModel().setValue("c_deduct_num", itemJson.get("deductibleNum"), row);
                    getModel().setValue("c_deduct_invoice_amount", itemJson.get("deductibleAmount"), row);
                    getModel().setValue("c_deducteffectiveamount", itemJson.get("deductibleTax"), row);
                    getModel().setValue("c_undeduct_num", itemJson.get("unDeductibleNum"), row);
                    getModel().setValue("c_undeduct_invoice_amount", itemJson.get("unDeductibleAmount"), row);
                    getModel().setValue("c_undeducteffectiveamount", itemJson.get("unDeductibleTax"), row);
                }
            }
        } else if (queryJson != null) {
            // A failed result empties the bill list of local-data types and ends with the service
            // description shown as a tip.
            if (asyncRequest) {
                loadData(false);
            }
            label3.setText(String.format(ResManager.loadKDString("共%s张发票。", "HistoryDeductStatisticsPlugin_32", "imc-rim-formplugin"), "0"));
            getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s",
                    "HistoryDeductStatisticsPlugin_28", "imc-rim-formplugin"),
                    queryJson.getString("description")));
        }
    }

    /**
     * Id of the selected organization, or null when none is set; callers that need an id fall back
     * to the request context's organization.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * Id of the selected tax organization, or null when none is set; it is passed with the
     * organization id to resolve the taxpayer.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * Resumes an operation that beforeDoOperation cancelled. After the account dialog, the chosen
     * account for this tax number is logged in; on success it is cached under specifiedAccount
     * plus the tax number and the operation is run. When no account was chosen, the operation runs
     * with none. A NEED_LOGIN reply whose code and description both match gets no error popup. The
     * operation key comes from the page cache entry chooseAccountTitle.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("choose_account_callback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            JSONObject selectedAccounts = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            String operationKey = getPageCache().get("chooseAccountTitle");
            String taxNo = (String) getModel().getValue("tax_no");
            JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
            String specAccount = accountInfo != null ? accountInfo.getString("specifiedAccount") : null;
            if (StringUtils.isNotEmpty(specAccount)) {
                NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                JSONObject loginResult = newService.login(taxNo, specAccount, operationKey, this);
                if (ResultContant.isSuccess(loginResult)) {
                    getPageCache().put("specifiedAccount:" + taxNo, specAccount);
                    doOperate(operationKey);
                } else {
                    if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                            && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                        getView().showErrorNotification(loginResult.getString("description"));
                    }
                }
            } else {
                doOperate(operationKey);
            }
        } else if (actionId != null && actionId.indexOf("loginAfter") == 0 && StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
            // 登录后续操作
            doOperate(actionId.replace("loginAfter", ""));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (QUERY_HISTORY_STATISTICS.equals(operationKey)) {
            String taxNo = (String) getModel().getValue("tax_no");
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                args.setCancel(true);
                return;
            }
            String dkType = DeductionConstant.getDkType(taxNo);
            if ("4".equals(dkType) && DeductInvoiceOperateService.isManualChooseMode()) {
                String accountCacheKey = "specifiedAccount:" + taxNo;
                String cachedAccount = getPageCache().get(accountCacheKey);
                if (StringUtils.isNotBlank(cachedAccount)) {
                    NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                    JSONObject loginResult = newService.login(taxNo, cachedAccount, operationKey, this);
                    if (!ResultContant.isSuccess(loginResult)) {
                        if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                                && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                            getView().showErrorNotification(loginResult.getString("description"));
                        }
                        args.setCancel(true);
                    }
                    return;
                }
                // The lookup result is cast to a list of JSON objects for this tax number; null
                // means no accounts were found.
                List<JSONObject> accounts = (List) AllEleAuthUtil.getAllAvailableInputAccounts(Collections.singletonList(taxNo)).get(taxNo);
                if (accounts != null && accounts.size() > 1) {
                    getPageCache().put("chooseAccountTitle", operationKey);
                    JSONObject cacheJson = new JSONObject();
                    cacheJson.put(taxNo, new JSONObject());
                    Map<String, List<JSONObject>> accountMap = new HashMap<>(4);
                    accountMap.put(taxNo, accounts);
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("taxNoInfos", cacheJson);
                    customParams.put("accountMap", accountMap);
                    ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
                    args.setCancel(true);
                    return;
                } else if (accounts != null && accounts.size() == 1) {
                    String singleAccount = accounts.get(0).getString("account");
                    NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                    JSONObject loginResult = newService.login(taxNo, singleAccount, operationKey, this);
                    if (ResultContant.isSuccess(loginResult)) {
                        getPageCache().put("specifiedAccount:" + taxNo, singleAccount);
                    } else {
                        if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                                && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                            getView().showErrorNotification(loginResult.getString("description"));
                        }
                        args.setCancel(true);
                    }
                    return;
                }
            }
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId());
            // Without a configured channel there is nothing to log in to; the operation then reports the
            // missing organization or the channel error itself.
            JSONObject loginResult = service == null ? null : service.login(taxNo, operationKey, this);
            // A NEED_LOGIN reply with matching code and description cancels silently; any other
            // failure shows its description and cancels.
            if (loginResult != null && !ResultContant.isSuccess(loginResult)) {
                if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode"))
                        && ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                    getView().showErrorNotification(loginResult.getString("description"));
                }
                args.setCancel(true);
            }
        }
    }

    /**
     * Every completed operation is routed to doOperate, which ignores keys it does not know.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * Only the query checks that a period is set and that at least one of the organization and tax
     * organization is filled; the two exports go straight to the background run with the same
     * period.
     */
    private void doOperate(String operateKey) {
        Date tax_period = (Date) getModel().getValue("his_tax_period");
        if (QUERY_HISTORY_STATISTICS.equals(operateKey)) {
            if (null == tax_period) {
                getView().showErrorNotification(ResManager.loadKDString("税控所属期不能为空。", "HistoryDeductStatisticsPlugin_36", "imc-rim-formplugin"));
                return;
            }
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
            if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
                getView().showErrorNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "HistoryDeductStatisticsPlugin_37", "imc-rim-formplugin"));
                return;
            }
            downInvoice(tax_period, operateKey, ResManager.loadKDString("查询中", "HistoryDeductStatisticsPlugin_35", "imc-rim-formplugin"));
        } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateKey)) {
            downInvoice(tax_period, operateKey, ResManager.loadKDString("数据导出中", "HistoryDeductStatisticsPlugin_38", "imc-rim-formplugin"));
        } else if (EXPORT_LIST.equals(operateKey)) {
            downInvoice(tax_period, operateKey, ResManager.loadKDString("数据导出中", "HistoryDeductStatisticsPlugin_38", "imc-rim-formplugin"));
        }
    }

    /**
     * Exports the raw invoice list for the period. It re-queries rather than using the page cache,
     * and exports with no statistics entry, company name or update time. A failed or empty query
     * returns "0102" no data. saveFlag "0" keeps the export from persisting invoices again.
     */
    private JSONObject exportListData(String taxNo, String taxPeriod) {
        JSONObject queryJson = queryList(taxNo, "", taxPeriod);

        if (queryJson != null && ResultContant.isSuccess(queryJson)) {
            JSONArray dataArray = queryJson.getJSONArray("data");
            if (!CollectionUtils.isEmpty(dataArray)) {
                queryJson.put("saveFlag","0");
                return DeductStatisticsService.exportData(null, queryJson, getCurrentOrgId(), taxNo, "", null, ResManager.loadKDString("历史属期发票清单", "HistoryDeductStatisticsPlugin_42", "imc-rim-formplugin"), taxPeriod);
            }
        }
        return ResultContant.createJSONObject("0102", ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin"));
    }

    /**
     * An empty dkType is derived from the tax number. Local-data types read the period's invoices
     * from local storage; all others ask the deduction channel for the historical statistics and
     * invoices.
     */
    private JSONObject queryList(String taxNo, String dkType, String taxperiod) {
        if (StringUtils.isEmpty(dkType)) {
            dkType = DeductionConstant.getDkType(taxNo);
        }
        if (isQueryLocalData(dkType)) {
            return DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxperiod);
        }
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, getCurrentOrgId(),this);
        JSONObject result = deductService.queryHistoryStatistics(taxNo, taxperiod);
        return result;
    }


    /**
     * 导出
     */
    private JSONObject exportData(String taxNo, String taxperiod) {
        // Runs on the worker thread and reads the statistics entry filled by the last query; with
        // no rows it returns "0102" no data.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(HISTORY_STATISTICSE_NTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return ResultContant.createJSONObject("0102", ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin"));
        }
        Date updateTime = (Date) getModel().getValue("updatetime");
        Long orgId = getCurrentOrgId();
        if (orgId == null) {
            orgId = RequestContext.get().getOrgId();
        }
        String companyName = (String) getModel().getValue("company_name");

        String dkType = DeductionConstant.getDkType(taxNo);
        JSONObject queryJson;
        // Local-data types fetch the invoice list again. Other types reuse the invoices cached by
        // the last successful query and return no data when that cache is empty.
        if (isQueryLocalData(dkType)) {
            queryJson = queryList(taxNo, dkType, taxperiod);
            if (queryJson == null || !ResultContant.isSuccess(queryJson) || CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
                return ResultContant.createJSONObject("0102", ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin"));
            }
        } else {
            String invoiceCache = this.getPageCache().get(HISTORY_INVOICES_CACHE);
            if (StringUtils.isEmpty(invoiceCache)) {
                return ResultContant.createJSONObject("0102", ResManager.loadKDString("暂无统计数据", "HistoryDeductStatisticsPlugin_39", "imc-rim-formplugin"));
            }
            queryJson = JSONObject.parseObject(invoiceCache);
        }
        queryJson.put("saveFlag","0");
        return DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName, updateTime, ResManager.loadKDString("历史属期抵扣发票统计表", "HistoryDeductStatisticsPlugin_40", "imc-rim-formplugin"), taxperiod);
    }


    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }


    /**
     * Polled while the progress dialog is open. It stops at once if the batch number, loading
     * parameters or operateType are missing. Otherwise, while holding a page-scoped lock, it waits
     * until the worker's result appears and then dispatches on operateType. Query results are
     * rendered and export results open the file URL. The finally block then raises the stop flag
     * and ends the progress even if a branch returns early.
     */
    @Override
    public void dialogProcess(String eventArgs) {
        final String batchNo = getPageCache().get(BATCH_NO);
        if (StringUtils.isEmpty(batchNo)) {
            stopProcess();
            return;
        }
        final String paramStr = getPageCache().get(KEY_LOADING_PARAM);
        if (StringUtils.isEmpty(paramStr)) {
            stopProcess();
            return;
        }
        JSONObject param = JSONObject.parseObject(paramStr);
        if (param == null) {
            stopProcess();
            return;
        }
        final String operateType = param.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            stopProcess();
            return;
        }

        // The lock is named after the page id, so overlapping polls of the same page do not render
        // one result twice; a poll that fails tryLock just skips its turn.
        DLock dLock = DLock.create("his_" + "dialogprocess" + getView().getPageId(), "hiddialogProcessLock");

        try (DLock lock = dLock) {
            if (lock.tryLock()) {
                if ("1".equals(getPageCache().get(STOP_FLAG))) {
                    stopProcess();
                    return;
                }
                String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
                String resultString = CacheHelper.get(cacheKey);
                // An empty entry means the worker has not finished; this poll ends without
                // stopping and the next one tries again.
                if (!StringUtils.isEmpty(resultString)) {
                    try {
                        JSONObject result = JSONObject.parseObject(resultString);
                        if (QUERY_HISTORY_STATISTICS.equals(operateType)) {
                            queryHistoryStatistics(result);
                        } else if (HISTORY_EXPORT_NTRYENTITY.equals(operateType)) {
                            if (ResultContant.isSuccess(result)) {
                                String urls = result.getString("data");
                                if (StringUtils.isEmpty(urls)) {
                                    getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "HistoryDeductStatisticsPlugin_41", "imc-rim-formplugin"), 5 * 1000);
                                    return;
                                } else {
                                    // The exported file's URL gets a temporary permission for this
                                    // page's entity, with the fixed permission id and 5000 as
                                    // arguments, before it is opened.
                                    PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(), "1O2SPYDXPUDW", 5000);
                                    getView().openUrl(urls);
                                }
                            } else {
                                getView().showTipNotification(result.getString("description"), 5 * 1000);
                            }
                        } else if (EXPORT_LIST.equals(operateType)) {
                            if (!ResultContant.isSuccess(result)) {
                                getView().showTipNotification(result.getString("description"), 5 * 1000);
                            } else {
                                String urls = result.getString("data");
                                if (!StringUtils.isEmpty(urls)) {
                                    PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(), "1O2SPYDXPUDW", 5000);
                                    getView().openUrl(urls);
                                } else {
                                    getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "HistoryDeductStatisticsPlugin_41", "imc-rim-formplugin"), 5 * 1000);
                                    return;
                                }
                            }
                        }
                    } finally {
                        getPageCache().put(STOP_FLAG, "1");
                        this.stopProcess();
                    }
                    // The result entry is removed after it has been shown, so it cannot be read
                    // again under this batch.
                    CacheHelper.remove(cacheKey);
                }
            }
        }


    }


    /**
     * Sets the bill list's filter and refreshes it. With query true it shows invoices of this
     * buyer tax number in the chosen period whose deduction purpose is 1 or 2, authenticate flag 1
     * to 3, and type among the deduction types; with no period it returns and leaves the list
     * unchanged. With query false the list is emptied.
     */
    private void loadData(boolean query) {
        String taxNo = (String) getModel().getValue("tax_no");
        QFilter filter = new QFilter("buyer_tax_no", "=", taxNo);
        if (query) {
            Date taxperiod = (Date) getModel().getValue("his_tax_period");
            if (taxperiod == null) {
                return;
            }
            // Stored periods are first-of-month dates, so a date such as the 15th is moved to the
            // 1st of that month before matching.
            taxperiod = DateUtils.getFirstDateOfMonth(taxperiod);
            filter.and("tax_period", "=", taxperiod);
            filter.and("deduction_purpose", "in", new String[]{"1", "2"});
            filter.and("authenticate_flag", "in", new String[]{"1", "2", "3"});
            filter.and("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes());
        } else {
            // 不查询时用不存在的id清空列表
            filter.and("id", "=", -1L);
        }
        BillList billList = this.getView().getControl(BILL_LIST_AP);

        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.refresh();
    }


    /**
     * True for types that answer asynchronously and for types "4" and "1"; these types list
     * invoices from local data in the bill list, and others use the entry grid and cached reply.
     */
    private boolean isQueryLocalData(String dkType) {
        return DeductionConstant.isAsyncRequest(dkType) || "4".equals(dkType) || "1".equals(dkType);
    }
}
