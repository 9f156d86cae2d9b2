/*
 * Drives the current-period deduction statistics page: it shows the taxpayer found for the chosen
 * organisation, embeds a list of the period's selected invoices, and lets the user query, create,
 * cancel or confirm the statistics table, export it, refresh selected invoices and change the tax
 * period. Each toolbar operation passes through beforeDoOperation, which can block it or log in
 * first. It then goes through afterDoOperation and doOperate, and usually a confirm box or dialog
 * whose callback calls the worker method. Worker methods pick a DeductService from the dkType
 * cached for the tax number. For dkType "3" and "5", and for export, they start a progress dialog
 * whose dialogProcess rounds poll for the outcome until STOP_FLAG is "1". State is shared through
 * the model fields tax_no and tjbb_status and through page-cache keys such as the loading param,
 * the stop flag, the poll counters and "specifiedAccount:" plus the tax number.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductInvoiceTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.constant.StatisticsStatusEnum;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.plugin.ProgressFormPlugin;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.compress.utils.Lists;

// 当期统计表
public class CurrentDeductStatisticsPlugin extends ProgressFormPlugin implements TabSelectListener, BeforeF7SelectListener, ProgresssListener, HyperLinkClickListener {

    /**
     * Shared by the page thread and by the export task that runs on a pool thread, where failures
     * can only be reported through the log and the result cache.
     */
    private static Log LOGGER = LogFactory.getLog(CurrentDeductStatisticsPlugin.class);
    // 统计表列表
    private static final String CURRENT_STATISTICSE_NTRYENTITY = "entryentity_cur";
    // 当期统计步骤条
    private static final String CURRENT_WIZARDAP = "wizardap";
    //浏览当期勾选发票KEY
    private static final String KEY_DATA_FLEX = "flex_current_invoice";
    //生成统计表批次号
    private static final String BATCH_NO_CREATE_STATISTICS = "batch_no_create_statistics";
    //撤销统计表批次号
    private static final String BATCH_NO_CANCEL_STATISTICS = "batch_no_cancel_statistics";
    //确认统计表批次号
    private static final String BATCH_NO_CONFIRM_STATISTICS = "batch_no_confirm_statistics";
    //纳税人识别号
    private static final String TAX_NO = "tax_no";
    //纳税人名称
    private static final String COMPANY_NAME = "company_name";
    //进度条组件
    private static final String KEY_PROGRESSBAR = "progressbarap";
    //loading参数
    private static final String KEY_LOADING_PARAM = "loading_param";
    //异步处理停止标志
    private static final String STOP_FLAG = "stop_flag";
    //导出
    private static final String EXPORT = "export";
    //批次号
    private static final String BATCH_NO = "batch_no";
    //结果缓存
    private static final String RESULT_CACHE = "result_cache:";
    //查询当期统计表
    public static final String QUERY_CURRENT_STATISTICS = "query_current_statistics";
    //撤销统计表
    private static final String CANCE_STATISTICS = "cance_statistics";
    //确认统计表
    private static final String CONFIRM_STATISTICS = "confirm_statistics";
    //生成统计表
    private static final String CREATE_STATISTICS = "create_statistics";
    //查询乐企已勾选发票
    private static final String QUERY_LQ_INVOICES = "query_lq_invoices";
    //变更申报期
    private static final String CHANGE_TAXPERIOD = "change_taxperiod";
    //轮询乐企用途查询状态
    private static final String CHECK_LQ_QUERY_STATE = "checkLqQueryState";
    //已触发乐企用途查询更新标记
    private static final String LQ_UPDATE_TRIGGERED = "lq_update_triggered";
    //乐企用途查询轮询计数
    private static final String LQ_QUERY_POLL_COUNT = "lq_query_poll_count";
    //轮询间隔(毫秒)
    private static final int LQ_QUERY_POLL_INTERVAL_MS = 3000;
    //最大轮询次数(约10分钟)
    private static final int LQ_QUERY_MAX_POLL_TIMES = 200;

    /**
     * Without these registrations, the tab, the two toolbars, the org F7 field, the progress bar
     * and the hyperlink cells of the statistics grid would not deliver their events to the
     * listener methods of this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // 事件注册
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        addItemClickListeners("toolbarap");

        // 获取核算组织组件
        BasedataEdit base = this.getView().getControl("org");
        // 注册核算组织组件的过滤事件
        base.addBeforeF7SelectListener(this);
        // 获取下拉按钮事件
        addItemClickListeners("advcontoolbarap11");
        // The progress bar listener is registered, but the progress work itself is done in
        // dialogProcess, which the progress base class drives after startProgress.
        ProgressBar progressbar = this.getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        EntryGrid entryGrid = this.getControl(CURRENT_STATISTICSE_NTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Only the count column of the statistics grid acts as a link. Clicking a count opens the
     * invoices behind that statistics row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldKey = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        if ("c_deduct_num".equals(fieldKey)) {
            Object numObj = getModel().getValue("c_deduct_num", rowIndex);
            // compareTo is used rather than equals, so 0, 0.00 and any other zero scale all count
            // as "no invoices" and open nothing; a null cell is treated the same way.
            if (numObj == null || BigDecimal.ZERO.compareTo(BigDecimalUtil.transDecimal(numObj)) == 0) {
                return;
            }
            // The statistics type code stored in the row, for example "44" written by
            // addCurrentStatisticsModel, decides which invoice types are listed; a blank code
            // opens nothing.
            String invoiceType = (String) getModel().getValue("c_deduct_invoice_type", rowIndex);
            if (StringUtils.isNotEmpty(invoiceType)) {
                showDeductionInvoiceList(invoiceType);
            }
        }
    }

    /**
     * Turns one statistics row into a list of invoice ids: it maps the row type to real invoice
     * types, queries rim_invoice for this tenant, buyer and period, narrows the result with the
     * row's exclusion filter, and opens the ids in a new main tab. It returns silently when the
     * type maps to no invoice types or when no invoice matches.
     */
    private void showDeductionInvoiceList(String statisticsInvoiceType) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        Long orgId = this.getCurrentOrgId();

        // An empty or null mapping means the type has no invoices to show, so no query is run.
        List<Long> actualInvoiceTypes = DeductInvoiceTypeEnum.getActualInvoiceTypes(statisticsInvoiceType);
        if (CollectionUtils.isEmpty(actualInvoiceTypes)) {
            return;
        }
        // The list's invoicetype parameter stays 0 for ordinary types. Only customs and
        // withholding rows pass their own type code, which matches the caption chosen further
        // down.
        String queryType = "readyselect_deduction";
        Long invoiceTypeParam = 0L;
        if (DeductInvoiceTypeEnum.isCustomsInvoice(statisticsInvoiceType)) {
            invoiceTypeParam = InputInvoiceTypeEnum.HGJKS.getCode();
        } else if (DeductInvoiceTypeEnum.isWithholdingInvoice(statisticsInvoiceType)) {
            invoiceTypeParam = InputInvoiceTypeEnum.WITHHOLDING.getCode();
        }

        // The cached tax period wins over the current month. For example, a cached "202403" is
        // parsed with yyyyMM and gives March 2024, while an empty cache falls back to the first
        // day of today's month.
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        List<QFilter> queryFilters = new ArrayList<>(8);
        queryFilters.add(new QFilter("invoice_type", "in", actualInvoiceTypes.toArray()));
        queryFilters.add(new QFilter("tenant_no", "=", TenantUtils.getTenantNo()));
        queryFilters.add(new QFilter("buyer_tax_no", "=", taxNo));
        queryFilters.add(new QFilter("tax_period", "=", taxPeriod));
        // Only deduction_purpose "1" is listed here, whereas the embedded list in showInvoiceLists
        // accepts "1" and "2". The drill-down therefore shows a subset of that list.
        queryFilters.add(new QFilter("deduction_purpose", "=", "1"));
        queryFilters.add(new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"}));
        // A blank or "0" show_uncheck setting restricts the list to check_status "1" or "4". Any
        // other value leaves check status unfiltered.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            queryFilters.add(new QFilter("check_status", "in", new String[]{"1", "4"}));
        }
        // Must be added after the shared filters, because it narrows invoices of the same invoice
        // types down to the ones that belong to this statistics row only.
        addMutualExclusionFilter(queryFilters, statisticsInvoiceType);
        // Only ids are fetched here. The list form is then opened with an "id in" filter, so it
        // shows exactly this set even if its own default filters differ.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id", queryFilters.toArray(new QFilter[0]));

        List<Long> invoiceIdList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(invoiceCollection)) {
            for (DynamicObject obj : invoiceCollection) {
                invoiceIdList.add(obj.getLong("id"));
            }
        }
        // An empty result opens no tab at all, which matches the guard on a zero count in
        // hyperLinkClick.
        if (invoiceIdList.isEmpty()) {
            return;
        }

        // The org id travels in the "filters" custom param, while the invoice ids travel as a
        // QFilter in the list filter parameter.
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_invoice");
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("goupanddown", "1");
        customParams.put("querytype", queryType);
        customParams.put("invoicetype", invoiceTypeParam);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org", orgId);
        customParams.put("filters", jsonObject);
        List<QFilter> filters = new ArrayList<>(4);
        if (!CollectionUtils.isEmpty(invoiceIdList)) {
            QFilter idFilter = new QFilter("id", "in", invoiceIdList);
            filters.add(idFilter);
        }
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        String caption;
        if (DeductInvoiceTypeEnum.isCustomsInvoice(statisticsInvoiceType)) {
            caption = ResManager.loadKDString("海关缴款书抵扣勾选", "ReadyDudectSelectConfirmPlugin_39", "imc-rim-formplugin");
        } else if (DeductInvoiceTypeEnum.isWithholdingInvoice(statisticsInvoiceType)) {
            caption = ResManager.loadKDString("增值税代扣代缴完税凭证抵扣勾选", "ReadyDudectSelectConfirmPlugin_49", "imc-rim-formplugin");
        } else {
            caption = ResManager.loadKDString("抵扣勾选", "ReadyDudectSelectConfirmPlugin_37", "imc-rim-formplugin");
        }
        showParameter.setCaption(caption);
        showParameter.setListFilterParameter(listFilterParameter);
        // Unlike showInvoiceLists, which embeds its list in the flex container, this list opens as
        // a separate main tab; the target key is set to the same flex key.
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Adds a filter that keeps statistics rows apart when their invoices share the same invoice
     * types. Type "24" needs purchase_ticket "2". Purchase invoices need the agricultural-purchase
     * mark. Agriculture invoices need either the self-produced-sales mark, or purchase_ticket "1"
     * together with agric_handle_status "1". Other-ordinary invoices need an empty handle status
     * and neither mark. Any other type gets no extra filter.
     */
    private void addMutualExclusionFilter(List<QFilter> queryFilters, String statisticsInvoiceType) {
        // "24" is compared as a literal code, while the other branches compare against enum codes.
        if ("24".equals(statisticsInvoiceType)) {
            queryFilters.add(new QFilter("purchase_ticket", "=", "2"));
        } else if (DeductInvoiceTypeEnum.PURCHASE_INVOICE.getCode().equals(statisticsInvoiceType)) {
            queryFilters.add(new QFilter("special_type_mark", "=", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()));
        } else if (DeductInvoiceTypeEnum.AGRICULTURE_INVOICE.getCode().equals(statisticsInvoiceType)) {
            QFilter selfProducedFilter = new QFilter("special_type_mark", "=", SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode());
            QFilter processedFilter = new QFilter("purchase_ticket", "=", "1");
            processedFilter.and(new QFilter("agric_handle_status", "=", "1"));
            queryFilters.add(selfProducedFilter.or(processedFilter));
        } else if (DeductInvoiceTypeEnum.OTHER_ORDINARY.getCode().equals(statisticsInvoiceType)) {
            // A handle status counts as empty whether it is stored as null or as an empty string,
            // so both cases are joined with OR into one filter.
            QFilter agricEmptyFilter = new QFilter("agric_handle_status", "=", null);
            agricEmptyFilter = agricEmptyFilter.or(new QFilter("agric_handle_status", "=", ""));
            queryFilters.add(agricEmptyFilter);
            // Two separate "!=" filters are ANDed into the query, so a row must carry neither of
            // the two agricultural marks.
            queryFilters.add(new QFilter("special_type_mark", "!=", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode()));
            queryFilters.add(new QFilter("special_type_mark", "!=", SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode()));
        }
    }

    /**
     * Sets up a new page: it defaults org to the login organisation, resets the view and loads the
     * taxpayer, then shows the invoice list. The order matters because showInvoiceLists reads
     * tax_no, which setCompanyInfo writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        // 初始化
        initView();
        // 获取默认登录纳税人
        setCompanyInfo();
        // With unit_test_flag "1" the list is shown at once. Otherwise it is deferred through the
        // "queryInvoice" client callback, 100 ms later, which clientCallBack turns into
        // showInvoiceLists.
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        if ("1".equals(unittestFlag)) {
            //单元测试
            showInvoiceLists(getCurrentOrgId());
        } else {
            this.getView().addClientCallBack("queryInvoice", 100);
        }
    }


    /**
     * Puts the page back into its blank state. It hides the cancel, confirm and create buttons,
     * sets the wizard to step 0, clears the period, status and update-time labels, empties the
     * statistics grid and stops the update-state display.
     */
    private void initView() {
        // Buttons are shown again only by later results, for example addCurrentStatisticsModel or
        // the cancel handlers.
        this.getView().setVisible(false, CANCE_STATISTICS, CONFIRM_STATISTICS, CREATE_STATISTICS);
        setStep(CURRENT_WIZARDAP, 0, "process");
        Label labelCurPeriod = this.getView().getControl("label_cur_period");
        labelCurPeriod.setText(String.format(
                ResManager.loadKDString("当前属期：%s", "CurrentDeductStatisticsPlugin_49", "imc-rim-formplugin"), ""));

        // 统计表状态清空显示
        setStatisticsStatus("");

        Label labelUpdateTime = this.getView().getControl("label_cur_updatetime");
        labelUpdateTime.setText(String.format(
                ResManager.loadKDString("统计表更新时间：%s", "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin"), ""));
        // Clearing updatetime matters because exportData passes this model value into the exported
        // file.
        this.getModel().setValue("updatetime", null);
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        // 重置乐企用途查询状态显示
        setLqQueryState("");
        this.getView().setVisible(false, "label_lq_query_state");
        // Removing the trigger flag makes any CHECK_LQ_QUERY_STATE callback that is still
        // scheduled return at once, so polling for a previous taxpayer stops after a switch.
        this.getPageCache().remove(LQ_UPDATE_TRIGGERED);
        this.getPageCache().remove(LQ_QUERY_POLL_COUNT);
    }

    /**
     * 设置乐企用途查询状态文本
     * state: "1"-处理中, "2"-完成, 其他-无
     */
    private void setLqQueryState(String state) {
        // The state label may be absent from the form, in which case nothing is shown. Otherwise
        // "1" shows processing, "2" shows done, and any other value, including "", shows none.
        Label label = this.getView().getControl("label_lq_query_state");
        if (label == null) {
            return;
        }
        String displayText;
        if ("1".equals(state)) {
            displayText = ResManager.loadKDString("处理中", "CurrentDeductStatisticsPlugin_73", "imc-rim-formplugin");
        } else if ("2".equals(state)) {
            displayText = ResManager.loadKDString("完成", "CurrentDeductStatisticsPlugin_lq_done", "imc-rim-formplugin");
        } else {
            displayText = ResManager.loadKDString("无", "CurrentDeductStatisticsPlugin_lq_none", "imc-rim-formplugin");
        }
        label.setText(String.format(
                ResManager.loadKDString("用途查询状态：%s", "CurrentDeductStatisticsPlugin_lq_state", "imc-rim-formplugin"), displayText));
    }

    /**
     * Loads the taxpayer name and tax number for the chosen org and tax org, writes them to the
     * labels, and sets up the channel-specific buttons from the dkType cached for that tax number.
     * The model fields are written last; every later method reads the tax number back from tax_no.
     */
    private void setCompanyInfo() {
        // Missing keys and empty values both end up as "", so the labels and tax_no hold an empty
        // string rather than null when no taxpayer is found.
        Map<String, String> companyInfo = DeductStatisticsService.getCompanyNameAndTaxNo(this.getCurrentOrgId(), this.getTaxOrgId());
        String taxNo = "";
        String companyName = "";
        if (!CollectionUtils.isEmpty(companyInfo)) {
            taxNo = Optional.ofNullable(companyInfo.get("taxNo")).filter(StringUtils::isNotEmpty).orElse("");
            companyName = Optional.ofNullable(companyInfo.get("name")).filter(StringUtils::isNotEmpty).orElse("");
        }

        Label labeCurrentName = this.getView().getControl("label_cur_name");
        labeCurrentName.setText(String.format(ResManager.loadKDString("纳税人名称:%s", "CurrentDeductStatisticsPlugin_51", "imc-rim-formplugin"), companyName));

        Label labelCurrentTaxno = this.getView().getControl("label_cur_taxno");
        labelCurrentTaxno.setText(String.format(ResManager.loadKDString("纳税人识别号:%s", "CurrentDeductStatisticsPlugin_52", "imc-rim-formplugin"), taxNo));
        // The dkType cached for the tax number picks the DeductService implementation here, and in
        // every operation method below.
        String dkType = DeductionConstant.getDkType(taxNo);
        // 抵扣类型
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        // The period returned by getTaxPeriod is discarded. The period label further down is
        // filled from DeductionConstant.getSkssq instead.
        if (deductService != null) {
            deductService.getTaxPeriod();
        }
        // Only dkType "5" shows the invoice-refresh and change-period buttons; every other dkType
        // hides both.
        if ("5".equals(dkType)) {
            this.getView().setVisible(true, QUERY_LQ_INVOICES);
            this.getView().setVisible(true, CHANGE_TAXPERIOD);
            // 页面加载时检查是否需要触发更新并轮询等待
            String taxPeriod = DeductionConstant.getSkssq(taxNo);
            // Polling starts on page load only when a period is cached and the service still
            // reports pending work. The count is reset to "0", and the first check runs after the
            // 3000 ms interval.
            if (StringUtils.isNotBlank(taxPeriod) && DeductStatisticsService.hasLqPurposePending(taxNo)) {
                this.getView().setVisible(true, "label_lq_query_state");
                setLqQueryState("1");
                this.getPageCache().put(LQ_UPDATE_TRIGGERED, "1");
                this.getPageCache().put(LQ_QUERY_POLL_COUNT, "0");
                this.getView().addClientCallBack(CHECK_LQ_QUERY_STATE, LQ_QUERY_POLL_INTERVAL_MS);
            }
        } else {
            this.getView().setVisible(false, QUERY_LQ_INVOICES);
            this.getView().setVisible(false, CHANGE_TAXPERIOD);
        }
        // The raw cached period string is shown here, without the "current period" prefix that
        // initView uses on the other period label.
        Label labeCurrentTaxPeriod = this.getView().getControl("label_curr_tax_period");
        labeCurrentTaxPeriod.setText(DeductionConstant.getSkssq(taxNo));

        // These two fields feed every later query, export and log entry, so they must be refreshed
        // whenever the org or tax org changes.
        this.getModel().setValue(TAX_NO, taxNo);
        this.getModel().setValue(COMPANY_NAME, companyName);
    }

    /**
     * Embeds the list of current-period selected invoices in the flex container. It copies the
     * page's own custom params, overrides the query type and filters, and closes this page when
     * the list returns "close".
     */
    private void showInvoiceLists(Long orgId) {
        String taxNo = (String) getModel().getValue(TAX_NO);
        //浏览当期勾选抵扣发票
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        // The page's custom params are passed through to the list, so a caller can supply
        // mainformid to list a form other than rim_invoice.
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        String formId = "rim_invoice";
        Object mainFormId = parameter.get("mainformid");
        if (StringUtils.isNotBlank(mainFormId)) {
            formId = mainFormId.toString();
        }
        showParameter.setBillFormId(formId);
        Map<String, Object> customParams = new HashMap<>();
        // The puts that follow replace any keys of the same name copied from the page params, such
        // as querytype or filters.
        customParams.putAll(parameter);
        customParams.put("querytype", "current_period");
        customParams.put("invoicetype", 0L);
        customParams.put("goupanddown", "1");
        Map<String, Object> customerColumnsDefaultValues = new HashMap<>(1);
        // The list's createtime column starts filtered to this year.
        customerColumnsDefaultValues.put("createtime", CompareTypeEnum.THISYEAR.getId());
        customParams.put("customerColumnsDefaultValues", customerColumnsDefaultValues);

        // Same period choice as in showDeductionInvoiceList: the cached yyyyMM period if present,
        // else the first day of the current month.
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        JSONObject orgFilter = new JSONObject();
        //支持多组织，获取纳税人下的组织
        List<Long> orgIdList = TenantUtils.queryChildOrgIdList(taxNo);
        //纳税人维度，补充当前组织
        if (orgIdList != null && !orgIdList.isEmpty()
                && orgId != null && !orgIdList.contains(orgId)) {
            // The current org is appended only to a non-empty list that lacks it. For example,
            // [10, 11] with org 12 becomes [10, 11, 12], while a null or empty list is passed on
            // unchanged.
            orgIdList.add(orgId);
        }
        orgFilter.put("orgIds", orgIdList);
        Long taxOrgId = getTaxOrgId();
        // taxOrgIds is sent only when a tax org is chosen.
        if (taxOrgId != null) {
            List<Long> taxIdList = Lists.newArrayList();
            taxIdList.add(taxOrgId);
            orgFilter.put("taxOrgIds", taxIdList);
        }
        orgFilter.put("tax_period", taxPeriod);
        customParams.put("filters", orgFilter);
        List<QFilter> filters = new ArrayList<>(8);
        // Unlike the drill-down list, this one covers every deduction invoice type and purposes
        // "1" and "2", so it is the superset from which the statistics rows are counted.
        filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getDeductionAllTypes()));
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter taxNoFilter = new QFilter("buyer_tax_no", "=", taxNo);
        QFilter taxPeriodFilter = new QFilter("tax_period", "=", taxPeriod);
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = true;
        // Same show_uncheck rule as the drill-down: blank or "0" hides invoices whose check_status
        // is outside "1" and "4".
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = false;
        }
        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose", "in", new String[]{"1", "2"});
        QFilter authenticateFilter = new QFilter("authenticate_flag", "in", new String[]{"1", "2", "3"});
        filters.add(deductionPurposeFilter);
        filters.add(tenantFilter);
        filters.add(taxNoFilter);
        filters.add(authenticateFilter);
        filters.add(taxPeriodFilter);
        listFilterParameter.setQFilters(filters);
        showParameter.setCaption(ResManager.loadKDString("当期抵扣勾选发票", "CurrentDeductStatisticsPlugin_53", "imc-rim-formplugin"));
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // The action id "rim_invoice" routes the list's close back to closedCallBack, where a
        // "close" return also closes this page.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rim_invoice"));
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        this.getView().showForm(showParameter);
    }

    /**
     * A new org or tax org can mean a different taxpayer, so the whole page is rebuilt.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // initView runs first so that stale rows, status and poll flags are cleared before
        // setCompanyInfo may start a new poll for the new tax number.
        if ("org".equals(fieldKey) || "taxorg".equals(fieldKey)) {
            // 切换核算组织
            initView();
            setCompanyInfo();
            // The invoice list is reloaded through the same deferred "queryInvoice" callback that
            // afterCreateNewData uses.
            this.getView().addClientCallBack("queryInvoice", 100);  // 刷新抵扣勾选发票
        }
    }

    /**
     * Dispatches the two deferred callbacks: "queryInvoice" reloads the embedded list and
     * CHECK_LQ_QUERY_STATE runs one polling step. Other names are ignored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if ("queryInvoice".equals(name)) {
            showInvoiceLists(getCurrentOrgId());
        } else if (CHECK_LQ_QUERY_STATE.equals(name)) {
            checkLqQueryState();
        }
    }

    /**
     * 轮询检查乐企用途查询是否完成，未完成且未超过最大轮询次数时继续轮询。
     */
    private void checkLqQueryState() {
        // Each step works only while the trigger flag is "1". When polling is stopped because the
        // period is blank, the maximum is reached or nothing is pending, no further callback is
        // scheduled.
        if (!"1".equals(this.getPageCache().get(LQ_UPDATE_TRIGGERED))) {
            return;
        }
        String taxNo = (String) this.getModel().getValue(TAX_NO);
        String taxPeriod = DeductionConstant.getSkssq(taxNo);
        // Without a cached period the pending check is skipped and the state shows done.
        if (StringUtils.isBlank(taxPeriod)) {
            setLqQueryState("2");
            return;
        }
        String pollCountStr = this.getPageCache().get(LQ_QUERY_POLL_COUNT);
        // The count comes from the page cache as text, written here or reset to "0" by the methods
        // that start polling.
        int pollCount = pollCountStr == null ? 0 : Integer.parseInt(pollCountStr);
        // At 200 steps of 3000 ms, about ten minutes, the label shows done and polling ends even
        // if work is still pending.
        if (pollCount >= LQ_QUERY_MAX_POLL_TIMES) {
            setLqQueryState("2");
            return;
        }
        // The count is raised before the service call, so a step that throws still uses up one of
        // the 200.
        this.getPageCache().put(LQ_QUERY_POLL_COUNT, String.valueOf(pollCount + 1));
        // While work is pending the next step is scheduled another 3000 ms later; once it is not,
        // the label switches to done and no step is scheduled.
        boolean pending = DeductStatisticsService.hasLqPurposePending(taxNo);
        if (pending) {
            setLqQueryState("1");
            this.getView().addClientCallBack(CHECK_LQ_QUERY_STATE, LQ_QUERY_POLL_INTERVAL_MS);
        } else {
            setLqQueryState("2");
        }
    }

    /**
     * The selected tab key is read but not used, so switching tabs triggers nothing here.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        tabSelectEvent.getTabKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id says which dialog closed, and the return data carries that dialog's
        // result.
        String actionId = closedCallBackEvent.getActionId();
        // The rim_confirm_statistics dialog opened by doOperate returns the confirm secret. An
        // empty return means the user gave none, so nothing is confirmed.
        if (CONFIRM_STATISTICS.equals(actionId)) {
            //确认统计表回调
            Object confirmSecret = closedCallBackEvent.getReturnData();
            if (ObjectUtils.isEmpty(confirmSecret)) {
                //没有confirmSecret不执行
                return;
            }
            confirmStatistics((String) confirmSecret);
        } else if ("fpdk_dkgx_dktjcx".equals(actionId)) {
            //查询当期统计表回调
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                // For the fpdk_* action ids, the matching operation runs again only when the
                // dialog returns the text "success".
                queryCurrentStatistics();
            }
        } else if ("fpdk_scdktjbb".equals(actionId)) {
            //生成抵扣统计表回调
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                createStatistics();
            }
        } else if ("fpdk_qxdktjbb".equals(actionId)) {
            //撤销抵扣统计表回调
            if ("success".equals(closedCallBackEvent.getReturnData())) {
                cancelStatistics();
            }
        } else if ("fpdk_gxConfirm".equals(actionId)) {
            //确认勾选回调，无需处理
            if ("success".equals(closedCallBackEvent.getReturnData())) {
            }
        } else if ("rim_invoice".equals(actionId)) {
            //发票列表返回关闭时关闭当前页面
            if ("close".equals(closedCallBackEvent.getReturnData())) {
                // The embedded list returns "close" when it wants the whole page closed.
                this.getView().close();
            }
        } else if ("choose_account_callback".equals(actionId)) {
            //多账号下回调
            if (closedCallBackEvent.getReturnData() == null) {
                // A null return means the account dialog was closed without a choice, so the
                // operation is dropped.
                return;
            }
            // The return data is serialised and parsed again so that it can be read as a
            // JSONObject keyed by tax number.
            JSONObject selectedAccounts = JSONObject.parseObject(SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            // beforeDoOperation stored the operation key under chooseAccountTitle before opening
            // the dialog, so it is replayed here without passing through beforeDoOperation again.
            String operationKey = this.getPageCache().get("chooseAccountTitle");
            String taxNo = (String) getModel().getValue(TAX_NO);
            // No entry for this tax number, or no specifiedAccount in it, makes the operation run
            // without an extra login.
            JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
            String specAccount = accountInfo != null ? accountInfo.getString("specifiedAccount") : null;
            if (StringUtils.isNotEmpty(specAccount)) {
                NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                JSONObject loginResult = newService.login(taxNo, specAccount, operationKey, this);
                if (ResultContant.isSuccess(loginResult)) {
                    // The chosen account is cached per tax number. Create, cancel, confirm, query
                    // and the log entries then send it as specifiedAccount, and beforeDoOperation
                    // reuses it.
                    this.getPageCache().put("specifiedAccount:" + taxNo, specAccount);
                    doOperate(operationKey);
                } else {
                    // A failure whose errcode and description both equal the NEED_LOGIN values
                    // shows no error; any other failure shows its description and the operation is
                    // dropped.
                    if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) &&
                            ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                        this.getView().showErrorNotification(loginResult.getString("description"));
                    }
                }
            } else {
                doOperate(operationKey);
            }
        } else if (actionId != null && actionId.indexOf("loginAfter") == 0) {
            //登录完成后操作
            if (StringUtils.isNotBlank(closedCallBackEvent.getReturnData())) {
                // indexOf == 0 means the action id starts with "loginAfter". The rest is the
                // operation key; for example "loginAfterexport" runs "export".
                doOperate(actionId.replace("loginAfter", ""));
            }
        } else if (CHANGE_TAXPERIOD.equals(actionId)) {
            // The change-period dialog's return map is passed on; changeTaxPeriod returns at once
            // when it is empty.
            changeTaxPeriod(closedCallBackEvent.getReturnData());
        }
    }

    //导出 Excel
    private void exportData() {
        // Exports the current statistics to Excel. A pool thread builds the file and writes the
        // outcome to a shared cache entry, which dialogProcess picks up, opening the file URL or
        // showing the error.
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        // Only statuses "02", "03", "04", "05", "24" and "25" hold statistics to export. For
        // example, "21" or a cleared "" status only shows the "no data" tip.
        boolean isAllowExport = "02".equals(tjbbStatus) || "03".equals(tjbbStatus) || "04".equals(tjbbStatus) || "05".equals(tjbbStatus) || "24".equals(tjbbStatus) || "25".equals(tjbbStatus);
        if (!isAllowExport) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无统计数据。", "CurrentDeductStatisticsPlugin_55", "imc-rim-formplugin"));
            return;
        }
        String taxNo = (String) getModel().getValue(TAX_NO);
        String taxperiod = DeductionConstant.getSkssq(taxNo);
        String dkType = DeductionConstant.getDkType(taxNo);
        // The service is resolved only for the non-local query branch inside the task, but a
        // missing service stops the export before any progress dialog opens.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showTipNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"), 2000);
            return;
        }
        // Grid rows, update time, org and company name are read here, on the page thread, and
        // captured by the task below, which does not read the model.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
        Date updateTime = (Date) this.getModel().getValue("updatetime");
        Long orgId = this.getCurrentOrgId();
        //导出Excel
        String companyName = (String) getModel().getValue(COMPANY_NAME);
        // The progress dialog starts before the task so that dialogProcess is already polling when
        // the result lands in the cache.
        startProgress(EXPORT, "", taxNo, "", "");
        RequestContext requestContext = RequestContext.get();
        // A fresh batch number per export is stored in the page cache; dialogProcess rebuilds the
        // same key from it.
        String batchNo = UUID.randomUUID();
        this.getPageCache().put(BATCH_NO, batchNo);
        // The key joins the cache prefix, page id and batch number, so two pages, or two exports
        // on one page, do not read each other's result.
        String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
        ThreadPools.executeOnceIncludeRequestContext("CurrentStatisticsService.export", () -> {
            // The captured request context is set again inside the task so that service calls
            // there run for the same user and tenant.
            RequestContext.copyAndSet(requestContext);
            JSONObject result = null;
            try {
                // The cached period is re-formatted for the queries, for example "202403" becomes
                // "2024-03".
                String taxPeriod = DateUtils.format(DateUtils.stringToDate(taxperiod, "yyyyMM"), "yyyy-MM");
                // 本地查询已勾选发票表不需要查询税局接口
                boolean isQueryLocal = DeductionConstant.isAsyncRequest(dkType) || "4".equals(dkType) || "1".equals(dkType);
                // dkTypes "1", "4", and those that isAsyncRequest accepts, read the period's
                // selected invoices locally. All others ask their DeductService for the history
                // statistics.
                JSONObject queryJson;
                if (isQueryLocal) {
                    queryJson = DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
                } else {
                    queryJson = deductService.queryHistoryStatistics(taxNo, taxPeriod);
                }
                // A failed or null query is stored as code "0102" with the service's description,
                // or with "" when the result was null.
                if (queryJson == null || !ResultContant.isSuccess(queryJson)) {
                    String description = queryJson != null ? queryJson.getString("description") : "";
                    result = ResultContant.createJSONObject("0102", String.format(ResManager.loadKDString("查询已勾选发票明细失败：%1$s。", "CurrentDeductStatisticsPlugin_57", "imc-rim-formplugin"), description));
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
                    return;
                }
                // A successful query with an empty data array is also stored as "0102", so an
                // export with no invoices ends with a tip instead of an empty file.
                if (CollectionUtils.isEmpty(queryJson.getJSONArray("data"))) {
                    result = ResultContant.createJSONObject("0102", ResManager.loadKDString("未查询到已勾选发票明细。", "CurrentDeductStatisticsPlugin_56", "imc-rim-formplugin"));
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
                    return;
                }
                // Each branch of the task, success, both failures and the exception, writes a
                // result under the key with a lifetime argument of 60, so the polling dialog gets
                // an outcome.
                result = DeductStatisticsService.exportData(entryEntity, queryJson, orgId, taxNo, companyName, updateTime, ResManager.loadKDString("当期抵扣发票统计表", "CurrentDeductStatisticsPlugin_58", "imc-rim-formplugin"), taxperiod);
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
            } catch (Exception e) {
                // Any exception is logged with the tax number and stored as code "0001" with its
                // message, which dialogProcess then shows as a tip.
                LOGGER.error("当期统计表查询报错" + taxNo, e);
                result = ResultContant.createJSONObject("0001", e.getMessage());
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(result), 60);
            }
        });
    }

    // 处理确认签名统计表
    private void handleConfirmStatistics(JSONObject result, String dkType) {
        // 根据生成统计表的状态更新状态显示 02 已生成统计表,03 申请生成统计表中，04 申请确认统计表中，05 已确认统计表
        JSONObject data = result.getJSONObject("data");
        // The status shown after a confirm comes from the result's data when present; otherwise it
        // defaults to "05".
        String createTjbbStatus = "05";
        if (data != null && StringUtils.isNotEmpty(data.getString("createTjbbStatus"))) {
            createTjbbStatus = data.getString("createTjbbStatus");
        }
        // setStatisticsStatus also caches the status per tax number, so other pages reading that
        // cache see the confirmed state.
        this.setStatisticsStatus(createTjbbStatus);
        Boolean visiable = false;
        // Once confirmed, the confirm button is hidden and the wizard is set to step 2 "finish".
        this.getView().setVisible(visiable, CONFIRM_STATISTICS);
        setStep(CURRENT_WIZARDAP, 2, "finish");
        // Confirmed invoices get authenticate flag "2"; cancelling later sets them back to "1".
        updateInvoiceStatus("2", dkType, result);
    }

    /**
     * Writes a new authenticate flag on the invoices of the cached period whose flag is "1" or
     * "2". dkTypes "3" and "5" update only when the result reports isFinish "true"; every other
     * dkType updates unconditionally.
     */
    private void updateInvoiceStatus(String authenticateFlag, String dkTpye, JSONObject result) {
        boolean update = true;
        // For the polled dkTypes a result can be a success whose work has not finished yet, and
        // flags must not change on such a partial result.
        if ("3".equals(dkTpye) || "5".equals(dkTpye)) {
            update = isFinish(result);
        }
        if (update) {
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            // The confirm batch number is dropped only when the flags are actually updated.
            this.getView().getPageCache().remove(BATCH_NO_CONFIRM_STATISTICS);
            // 更新确认状态的发票
            JSONObject data = result.getJSONObject("data");
            // operateTime stays null when the result has no data or no such field, and is passed
            // on as null.
            Date operateTime = null;
            if (data != null) {
                operateTime = data.getDate("operateTime");
            }
            DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
            // The period is parsed from the cached yyyyMM text, so this relies on a period being
            // cached for the tax number.
            deductInvoiceOperateService.updateAuthenticateFlag(authenticateFlag, taxNo, DateUtils.stringToDate(DeductionConstant.getSkssq(taxNo), "yyyyMM"), operateTime, new String[]{"1", "2"});
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handler runs first. After it, only a Yes answer continues; any other answer
        // leaves the page unchanged.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (!MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // The callback ids match the ConfirmCallBackListener ids set in doOperate. A confirm
        // answered here has no secret, so an empty string is passed on.
        if (CANCE_STATISTICS.equals(callBackId)) {
            this.cancelStatistics();
        } else if (CREATE_STATISTICS.equals(callBackId)) {
            this.createStatistics();
        } else if (CONFIRM_STATISTICS.equals(callBackId)) {
            //二次确认方式确认统计表
            this.confirmStatistics("");
        }
    }

    //确认统计表,带二次认证参数
    private void confirmStatistics(String confirmSecret) {
        // Sends a confirm-statistics request. dkTypes "3" and "5" only start a progress poll with
        // the returned task and batch numbers, and asyncConfirm finishes the job. Other dkTypes
        // finish at once.
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        // Both numbers stay "" when the result has no data, and are passed to the poll or the log
        // as "".
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        // The same secret is sent under both password and confirmSecret, so the service can read
        // either key.
        param.put("password", confirmSecret);
        param.put("confirmSecret", confirmSecret);
        param.put("sqbz", "1");
        param.put("userId", RequestContext.get().getUserId());
        // An account cached earlier by a manual-mode login is sent along; without one, the service
        // uses its own default.
        String specAccount = this.getPageCache().get("specifiedAccount:" + taxNo);
        if (StringUtils.isNotBlank(specAccount)) {
            param.put("specifiedAccount", specAccount);
        }
        JSONObject createResult = deductService.confirmStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            // For the polled dkTypes no message is shown yet; success or failure is reported by
            // asyncConfirm when the outcome arrives.
            if ("3".equals(dkType) || "5".equals(dkType)) {
                startProgress(CONFIRM_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("确认抵扣统计表成功。", "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));
            // 根据生成统计表的状态更新状态显示 02 已生成统计表,03 申请生成统计表中，04 申请确认统计表中，05 已确认统计表
            this.handleConfirmStatistics(createResult, dkType);
            // Operation type "8" marks a confirm in the select log, with handle status "1" and the
            // CREATED_CONFIRM code as the statistics status.
            inserSelectLog(taskNo, batchNo, "8", status, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
        } else {
            // A failure shows its description, or "" when the service returned null.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("确认抵扣统计表失败:%1$s。", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin"), createResult != null ? createResult.getString("description") : ""));
        }
    }

    //创建统计表
    private void createStatistics() {
        // Sends a create-statistics request with tjbz "1". dkTypes "3" and "5" hand the result to
        // the progress poll in asyncCreate. Other dkTypes fill the grid from the immediate result
        // and log operation "7".
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        // tjbz "1" here and "0" in cancelStatistics are the only difference between the create and
        // cancel parameters sent to the service.
        param.put("tjbz", "1");
        String specAccount = this.getPageCache().get("specifiedAccount:" + taxNo);
        if (StringUtils.isNotBlank(specAccount)) {
            param.put("specifiedAccount", specAccount);
        }
        // The service call runs on the page thread, and its result decides between an immediate
        // refresh and the progress poll.
        JSONObject createResult = deductService.createStatisticTable(param);
        if (ResultContant.isSuccess(createResult)) {
            JSONObject data = createResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
            }
            String status = "1";
            // startProgress stores task and batch numbers in the loading param, and asyncCreate
            // reads them back when it queries the result.
            if ("3".equals(dkType) || "5".equals(dkType)) {
                startProgress(CREATE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("生成抵扣统计表成功。", "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
            // isQuery true makes the refresh also run the count-difference checks at the end of
            // addCurrentStatisticsModel.
            this.addCurrentStatisticsModel(createResult, true);
            // The log records UN_CREATE as the statistics status, the state the table was in
            // before this create.
            inserSelectLog(taskNo, batchNo, "7", status, StatisticsStatusEnum.UN_CREATE.getCode());
        } else if (null != createResult) {
            this.getView().showTipNotification((String.format(ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin"), createResult.getString("description"))));
        }
    }

    /**
     * 撤销统计表
     */
    private void cancelStatistics() {
        // Sends a cancel request with tjbz "0". The polled dkTypes continue in asyncCancel; the
        // others reset the page at once, log operation "-7" and set invoice flags back to "1".
        // Whether the table returns to "not created" or only to "awaiting confirm" depends on
        // dkType and the prior status.
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        String batchNo = "";
        String taskNo = "";
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("userId", RequestContext.get().getUserId());
        param.put("tjbz", "0");
        // 记录当前统计状态
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        // The status from before the cancel is sent to the service, and is also used below for the
        // branch and for the log.
        param.put("tjbbStatus", tjbbStatus);
        String specAccount = this.getPageCache().get("specifiedAccount:" + taxNo);
        if (StringUtils.isNotBlank(specAccount)) {
            param.put("specifiedAccount", specAccount);
        }
        JSONObject cancelResult = deductService.cancelStatisticTable(param);
        if (ResultContant.isSuccess(cancelResult)) {
            JSONObject data = cancelResult.getJSONObject("data");
            if (!ObjectUtils.isEmpty(data)) {
                batchNo = data.getString("batchNo");
                taskNo = data.getString("taskNo");
                // The cancel batch number is cached only when the result has data;
                // addCurrentStatisticsModel removes it again once new selections are allowed.
                this.getView().getPageCache().put(BATCH_NO_CANCEL_STATISTICS, batchNo);
            }
            String status = "1";
            // status "3" is assigned just before the return, and the poll, not this method, writes
            // the log for these dkTypes.
            if ("3".equals(dkType) || "5".equals(dkType)) {
                status = "3";
                startProgress(CANCE_STATISTICS, dkType, taxNo, taskNo, batchNo);
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计。", "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            // dkType 为 5/6 且统计表已确认时，撤销后回到待确认签名，否则回到未生成
            boolean flag = (StatisticsStatusEnum.CONFIRMED.getCode()).equals(tjbbStatus);
            // Only dkType "5" or "6" with a CONFIRMED table keeps the table and withdraws just the
            // signature. For example, dkType "6" with CONFIRMED returns to CREATED_CONFIRM, while
            // dkType "2" with CONFIRMED resets to UN_CREATE.
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                // initView hides the create button along with the others, so the create button is
                // shown again only by the setVisible call after this branch.
                this.initView();
            } else {
                this.setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                this.getView().setVisible(true, CONFIRM_STATISTICS);
            }

            this.getView().setVisible(true, CREATE_STATISTICS);
            // 更新发票确认状态为未确认
            updateInvoiceStatus("1", dkType, cancelResult);
            // The log gets operation "-7" with the status from before the cancel.
            inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        } else if (cancelResult != null) {
            this.getView().showTipNotification((String.format(ResManager.loadKDString("撤销统计表失败：%1$s。", "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin"), cancelResult.getString("description"))));
        }
    }

    private void queryCurrentStatistics() {
        // The wizard is set back to step 0 first; addCurrentStatisticsModel then moves it forward
        // according to the returned flags.
        setStep(CURRENT_WIZARDAP, 0, "process");
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        // 抵扣类型不同 Service不同
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        // A missing service means no channel is configured for this dkType, so only an error is
        // shown.
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return;
        }
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        String specAccount = this.getPageCache().get("specifiedAccount:" + taxNo);
        if (StringUtils.isNotBlank(specAccount)) {
            param.put("specifiedAccount", specAccount);
        }
        // The query sends only taxNo and any cached account.
        JSONObject queryJson = deductService.getStatisticTable(param);
        // A success refreshes labels, buttons and grid and then runs the difference checks. A null
        // result shows nothing.
        if (ResultContant.isSuccess(queryJson)) {
            this.addCurrentStatisticsModel(queryJson, true);
        } else if (queryJson != null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("查询统计表失败:%1$s", "CurrentDeductStatisticsPlugin_48", "imc-rim-formplugin"), queryJson.getString("description")));
        }
    }

    /**
     * 添加统计发票
     */
    private void addCurrentStatisticsModel(JSONObject queryJson, boolean isQuery) {
        // Expects a data object in the result. The callers reach this method only after isSuccess,
        // and asyncCreate may first add locally built tjxx rows to it.
        JSONObject data = queryJson.getJSONObject("data");
        // 当期属期
        Label labelCurrPeriod = this.getView().getControl("label_cur_period");
        // The returned period feeds the period labels and the pre-statistic check below.
        String taxPeriod = data.getString("taxPeriod");
        labelCurrPeriod.setText(String.format(ResManager.loadKDString("当前属期：%s", "CurrentDeductStatisticsPlugin_49", "imc-rim-formplugin"), taxPeriod));

        if (StringUtils.isNotEmpty(taxPeriod)) {
            Label labeCurrentTaxPeriod = this.getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
        }

        // 更新时间
        Label labelUpdateTime = this.getView().getControl("label_cur_updatetime");
        String updateTime = data.getString("updateTime");
        // A missing update time becomes "", so the label shows a blank time and updatetime is
        // cleared rather than left stale.
        updateTime = Optional.ofNullable(updateTime).orElse("");
        labelUpdateTime.setText(String.format(ResManager.loadKDString("统计表更新时间：%s", "CurrentDeductStatisticsPlugin_50", "imc-rim-formplugin"), updateTime));
        // The update time is parsed with the pattern yyyy-MM-dd HH:mm:ss before it is stored in
        // the updatetime field.
        if (StringUtils.isNotEmpty(updateTime)) {
            this.getModel().setValue("updatetime", DateUtils.stringToDate(updateTime, "yyyy-MM-dd HH:mm:ss"));
        } else {
            this.getModel().setValue("updatetime", null);
        }
        // 根据生成统计表的状态更新状态显示 02 已生成统计表,03 申请生成统计表中，04 申请确认统计表中，05 已确认统计表
        String createTjbbStatus = data.getString("createTjbbStatus");
        // The status is also written to tjbb_status, which export, cancel and the async handlers
        // read back later.
        this.setStatisticsStatus(createTjbbStatus);

        // A returned skssq is cached for the tax number, so later getSkssq calls in this page use
        // the new period.
        String skssq = data.getString("skssq");
        if (StringUtils.isNotEmpty(skssq)) {
            String taxNo = (String) getModel().getValue(TAX_NO);
            DeductionConstant.cacheSkssq(taxNo, skssq);
        }

        //控制撤销确认统计表按钮的显示隐藏 ,需要同时控制撤销步骤条状态
        Boolean show = true, hide = false;
        // The flags are compared as the text "true". The cancel button and the wizard step follow
        // isAllowQxTj: step 2 when the status is "05", else step 1.
        if ("true".equals(data.getString("isAllowQxTj"))) {
            this.getView().setVisible(show, CANCE_STATISTICS);
            // 统计表已确认时步骤条为完成
            if ("05".equals(createTjbbStatus)) {
                setStep(CURRENT_WIZARDAP, 2, "finish");
            } else {
                setStep(CURRENT_WIZARDAP, 1, "finish");
            }
        } else {
            this.getView().setVisible(hide, CANCE_STATISTICS);
        }

        // When confirming is allowed and the update time falls in the tax period month, status
        // "25" replaces the returned one and confirm stays hidden. For example, period "202403"
        // with update time "2024-03-15 10:00:00" gives "25".
        if ("true".equals(data.getString("isAllowQrtj"))) {
            if (this.checkPreStatistic(taxPeriod, updateTime)) {
                this.setStatisticsStatus("25");
                this.getView().setVisible(hide, CONFIRM_STATISTICS);
            } else {
                this.getView().setVisible(show, CONFIRM_STATISTICS);
            }
        } else {
            this.getView().setVisible(hide, CONFIRM_STATISTICS);
        }

        // When new selections are allowed, create is shown, the wizard goes back to step 0 and the
        // cancel batch number is dropped.
        if ("true".equals(data.getString("isAllowGxInvoice"))) {
            this.getView().setVisible(show, CREATE_STATISTICS);
            setStep(CURRENT_WIZARDAP, 0, "process");
            this.getView().getPageCache().remove(BATCH_NO_CANCEL_STATISTICS);
        } else {
            // The create batch number survives only while the status is "21".
            if (!"21".equals(createTjbbStatus)) {
                this.getView().getPageCache().remove(BATCH_NO_CREATE_STATISTICS);
            }
            this.getView().setVisible(hide, CREATE_STATISTICS);
        }
        // The array key tjxx is preferred; tjInfoArr is the fallback; the tjInfo string is used
        // only when neither array has rows.
        JSONArray statistics = data.getJSONArray("tjxx");
        if (CollectionUtils.isEmpty(statistics)) {
            statistics = data.getJSONArray("tjInfoArr");
        }
        // The grid is cleared before refilling, so repeated queries do not pile up rows.
        this.getModel().deleteEntryData(CURRENT_STATISTICSE_NTRYENTITY);
        if (!CollectionUtils.isEmpty(statistics)) {
            // 数组格式的统计信息
            for (int i = 0; i < statistics.size(); i++) {
                JSONObject item = statistics.getJSONObject(i);
                // Items whose invoiceType is "99" are left out of the grid.
                if (!"99".equals(item.getString("invoiceType"))) {
                    int row = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                    this.getModel().setValue("c_deduct_invoice_type", item.getString("invoiceType"), row);
                    this.getModel().setValue("c_deduct_num", item.get("deductibleNum"), row);
                    // The amount and the tax are converted with BigDecimalUtil.transDecimal, while
                    // the count is stored as received.
                    this.getModel().setValue("c_deduct_invoice_amount", BigDecimalUtil.transDecimal(item.get("deductibleAmount")), row);
                    this.getModel().setValue("c_deducteffectiveamount", BigDecimalUtil.transDecimal(item.get("deductibleTax")), row);
                }
            }
        } else if (StringUtils.isNotEmpty(data.getString("tjInfo"))) {
            // 字符串格式的统计信息：类型=份数=金额=税额;...
            String[] rows = data.getString("tjInfo").split(";");
            // tjInfo holds rows as type=count=amount=tax, separated by ";". For example,
            // "94=2=50=6" becomes a row of type "44" with count 2, amount 50 and tax 6.
            for (String row : rows) {
                String[] cells = row.split("=");
                int size = cells.length;
                // Rows whose first cell is "99" are skipped, as in the array branch.
                if (!"99".equals(cells[0])) {
                    // The enum mapping is tried first. Codes 21, 22, 7, 97, 94, 92 and 91 then
                    // override it, and a row whose mapped type is still empty is dropped.
                    String invoiceTpye = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(cells[0]);
                    if ("21".equals(cells[0])) {
                        invoiceTpye = InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType();
                    } else if ("22".equals(cells[0])) {
                        invoiceTpye = InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType();
                    } else if ("7".equals(cells[0]) || "97".equals(cells[0])) {
                        invoiceTpye = InputInvoiceTypeEnum.WITHHOLDING.getAwsType();
                    } else if ("94".equals(cells[0])) {
                        invoiceTpye = "44";
                    } else if ("92".equals(cells[0])) {
                        invoiceTpye = "42";
                    } else if ("91".equals(cells[0])) {
                        invoiceTpye = "41";
                    }
                    if (!StringUtils.isEmpty(invoiceTpye)) {
                        int index = this.getModel().createNewEntryRow(CURRENT_STATISTICSE_NTRYENTITY);
                        this.getModel().setValue("c_deduct_invoice_type", invoiceTpye, index);
                        // Short rows are accepted: "94=2" sets only the count and leaves the
                        // amount and tax cells unset.
                        if (size > 1) {
                            // 发票份数
                            this.getModel().setValue("c_deduct_num", cells[1], index);
                        }
                        if (size > 2) {
                            // 总价
                            this.getModel().setValue("c_deduct_invoice_amount", cells[2], index);
                        }
                        if (size > 3) {
                            // 税额
                            this.getModel().setValue("c_deducteffectiveamount", cells[3], index);
                        }
                    }
                }
            }
        } else {
            // With no statistics in any of the three forms, the wizard goes back to step 0 even if
            // a flag above had moved it forward.
            setStep(CURRENT_WIZARDAP, 0, "process");
        }
        // 查询发票差异并补充
        if (isQuery) {
            // The difference checks run only for queries, and only when a table exists, that is
            // when the status is neither blank nor UN_CREATE.
            if (StringUtils.isBlank(createTjbbStatus) || StatisticsStatusEnum.UN_CREATE.getCode().equals(createTjbbStatus)) {
                return;
            }
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            String dkType = DeductionConstant.getDkType(taxNo);
            // dkType "5" compares counts and returns; it never reaches the unselected-invoice sync
            // below.
            if ("5".equals(dkType)) {
                // 乐企：统计份数与本地已勾选份数不一致时触发更新已勾选发票
                try {
                    // fastjson getIntValue gives 0 for a missing field. For example, a missing
                    // lqTotalNum with 5 local invoices counts as a mismatch and triggers a
                    // refresh.
                    int lqTotalNum = data.getIntValue("lqTotalNum");
                    int localCount = DeductStatisticsService.getLocalDeductCount(taxNo, DeductionConstant.getSkssq(taxNo));
                    // A mismatch starts the same asynchronous refresh and polling as the refresh
                    // button. Exceptions in the check are logged and do not stop the page refresh.
                    if (lqTotalNum != localCount) {
                        LOGGER.info("乐企统计份数不一致，自动触发更新：taxNo={}, lqTotalNum={}, localCount={}", taxNo, lqTotalNum, localCount);
                        triggerLqQueryUpdate(taxNo);
                    }
                } catch (Exception ex) {
                    LOGGER.warn("乐企统计份数差异检查异常，静默跳过。taxNo=" + taxNo, ex);
                }
                return;
            }
            // Only dkTypes "1", "2" and "4" go on to sync unselected invoices.
            if (!"1".equals(dkType) && !"2".equals(dkType) && !"4".equals(dkType)) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CURRENT_STATISTICSE_NTRYENTITY);
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // Counts are summed only over rows whose type can be deducted. For example, rows with
            // counts 3 (deductible) and 2 (not deductible) give deductNum 3.
            int deductNum = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                String awsType = dynamicObject.getString("c_deduct_invoice_type");
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                if (InputInvoiceTypeEnum.canDeduction(invoiceType)) {
                    deductNum += dynamicObject.getInt("c_deduct_num");
                }
            }
            // Runs asynchronously and returns at once, so the page does not wait for the sync.
            queryUnSelectInvoice(taxNo, deductNum);
        }
    }

    /**
     * 触发乐企用途修改查询更新已勾选发票（异步执行），并开始轮询查询状态。
     * 供统计份数不一致时自动触发和“更新发票”按钮复用。
     */
    private void triggerLqQueryUpdate(String taxNo) {
        // Falls back to the tax org when no org is chosen, and the task gets a final copy of the
        // chosen id.
        Long currentOrgId = getCurrentOrgId();
        if (currentOrgId == null) {
            currentOrgId = getTaxOrgId();
        }
        final Long orgId = currentOrgId;
        // The refresh runs on a pool thread. The page only learns of its end through
        // hasLqPurposePending in the polling steps.
        ThreadPools.executeOnceIncludeRequestContext("AsyncCurrentDeductStatisticsRun", () -> {
            DeductStatisticsService.updateLqSelected(orgId, taxNo);
        });
        // The trigger flag and a zero count are set before the first callback, because
        // checkLqQueryState does nothing unless the flag is "1".
        this.getView().setVisible(true, "label_lq_query_state");
        setLqQueryState("1");
        this.getPageCache().put(LQ_UPDATE_TRIGGERED, "1");
        this.getPageCache().put(LQ_QUERY_POLL_COUNT, "0");
        this.getView().addClientCallBack(CHECK_LQ_QUERY_STATE, LQ_QUERY_POLL_INTERVAL_MS);
        this.getView().showSuccessNotification(ResManager.loadKDString("已勾选发票更新中,请稍后刷新勾选统计清单。", "CurrentDeductStatisticsPlugin_72", "imc-rim-formplugin"));
    }

    /**
     * 确认统计表前校验：乐企渠道下统计表份数（lqTotalNum）与本地已勾选发票份数不一致时，
     * 返回提示信息（建议先点击"更新发票"后再确认）；一致/无数据/异常返回 null，不阻断后续确认流程。
     */
    private String checkLqCountBeforeConfirm(String taxNo, String dkType) {
        // Returns a warning text for the confirm box, or null to use the default question. It
        // returns null when there is no service, the query fails, data is missing, the counts
        // match or anything throws, so the confirm is never blocked.
        try {
            DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
            if (deductService == null) {
                return null;
            }
            JSONObject param = new JSONObject();
            param.put("taxNo", taxNo);
            // The query sends only taxNo, without any cached account.
            JSONObject queryJson = deductService.getStatisticTable(param);
            if (!ResultContant.isSuccess(queryJson)) {
                return null;
            }
            JSONObject data = queryJson.getJSONObject("data");
            if (data == null) {
                return null;
            }
            int lqTotalNum = data.getIntValue("lqTotalNum");
            String taxPeriod = DeductionConstant.getSkssq(taxNo);
            int localCount = DeductStatisticsService.getLocalDeductCount(taxNo, taxPeriod);
            if (lqTotalNum == localCount) {
                return null;
            }
            // Both counts are put into the message. For example, 10 against 8 produces a prompt
            // naming 10 and 8 that still lets the user go on confirming.
            return String.format(
                    ResManager.loadKDString("乐企统计份数（%1$s份）与票池已勾选发票数（%2$s份）不一致，建议先点击“更新发票”按钮更新后再确认。是否仍要继续确认签名？", "CurrentDeductStatisticsPlugin_lq_count_mismatch", "imc-rim-formplugin"),
                    lqTotalNum, localCount);
        } catch (Exception ex) {
            LOGGER.warn("确认统计表前乐企份数校验异常，静默跳过。taxNo=" + taxNo, ex);
            return null;
        }
    }

    /**
     * 按统计表可抵扣发票份数异步更新未勾选发票
     */
    private void queryUnSelectInvoice(String taxNo, int deductNum) {
        // Does nothing when no period is cached. Otherwise it parses the period with yyyyMM and
        // syncs unselected invoices on a pool thread against the summed deductible count.
        LOGGER.info("检查是否需要更新表头数据:{},deductNum:{}", taxNo, deductNum);
        String skssq = DeductionConstant.getSkssq(taxNo);
        if (StringUtils.isEmpty(skssq)) {
            return;
        }
        Date taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        // The user id is taken on the page thread and captured by the task.
        String userId = RequestContext.get().getUserId();
        ThreadPools.executeOnceIncludeRequestContext("AsyncCurrentDeductQueryUnSelectRun", () -> {
            DeductStatisticsService.updateUnselectInvoice(taxNo, taxPeriod, deductNum, this.getCurrentOrgId(), userId);
        });
    }

    /**
     * True when the update time falls in the month of the tax period. An empty period or update
     * time gives false.
     */
    private boolean checkPreStatistic(String taxPeriod, String updateTime) {
        if (StringUtils.isEmpty(taxPeriod) || StringUtils.isEmpty(updateTime)) {
            return false;
        }

        // updateTime is parsed with the one-argument DateUtils.stringToDate and then re-formatted
        // as yyyyMM, so the period must also be yyyyMM text to match.
        Date updateDate = DateUtils.stringToDate(updateTime);
        return StringUtils.equals(taxPeriod, DateUtils.format(updateDate, "yyyyMM"));
    }

    /**
     * The steps used in this class are 0, 1 and 2, with the statuses "process" or "finish".
     */
    private void setStep(String key, int step, String status) {
        Wizard wizard = this.getControl(key);
        Map<String, Object> currentStepMap = new HashMap<>();
        currentStepMap.put("currentStep", step);
        currentStepMap.put("currentStatus", status);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Returns null when no org is chosen. Callers such as triggerLqQueryUpdate and inserSelectLog
     * then fall back to getTaxOrgId.
     */
    private Long getCurrentOrgId() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        return orgId;
    }

    /**
     * Same rule for the tax org: null when none is chosen.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxorgId = null;
        if (taxorg != null) {
            taxorgId = taxorg.getLong("id");
        }
        return taxorgId;
    }

    // 设置统计表状态
    private void setStatisticsStatus(String status) {
        // An empty status shows an empty name and skips the per-tax-number cache write, but still
        // clears tjbb_status.
        String statusName = "";
        if (StringUtils.isNotEmpty(status)) {
            statusName = StatisticsStatusEnum.getNameByCode(status);
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            DeductionUtils.setStatisticsStatusCahche(taxNo, status);
        }
        Label labelStatus = this.getView().getControl("label_statistics_status");
        labelStatus.setText(String.format(ResManager.loadKDString("统计表状态：%s", "CurrentDeductStatisticsPlugin_66", "imc-rim-formplugin"),
                statusName));
        // tjbb_status is the status that export, cancel and the async handlers read back later.
        this.getModel().setValue("tjbb_status", status);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
    }

    /**
     * 插入日志查询记录
     */
    private void inserSelectLog(String taskNo, String batchNo, String operateType, String handleStatus, String statisticsStatus) {
        // Writes one select-log entry for the cached period with fixed values for the other
        // columns, tagged with the current account if one is cached.
        String taxNo = (String) getModel().getValue(TAX_NO);
        // The org falls back to the tax org when no org is chosen.
        Long orgId = this.getCurrentOrgId() != null ? this.getCurrentOrgId() : this.getTaxOrgId();
        String specAccount = this.getPageCache().get("specifiedAccount:" + taxNo);
        DeductStatisticsService.inserSelectLog(taskNo, batchNo, taxNo, orgId, operateType, DeductionConstant.getSkssq(taxNo), handleStatus, "0", null, "1", null, statisticsStatus, specAccount);
    }

    /**
     * Gate that can cancel an operation before it runs. Create and confirm are refused while a
     * select task is still open. Query, cancel, create, confirm and change-period are refused for
     * small-scale taxpayers, and otherwise require a successful login. Export and the invoice
     * refresh pass through unchecked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operationKey = oprate.getOperateKey();
        // An unfinished select or unselect task would change the invoices under the table, so
        // create and confirm are blocked until it completes.
        if (CREATE_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)) {
            String taxNo = (String) getModel().getValue(TAX_NO);
            if (DeductStatisticsService.isExistSelectingTask(taxNo)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("存在发票勾选或撤销勾选的任务未处理完成，请待任务处理完成后再生成统计表。前往“进项抵扣>税局用票操作日志列表”查看任务详情。", "CurrentDeductStatisticsPlugin_79", "imc-rim-formplugin"));
                args.setCancel(true);
                return;
            }
        }
        if (QUERY_CURRENT_STATISTICS.equals(operationKey) || CANCE_STATISTICS.equals(operationKey) || CREATE_STATISTICS.equals(operationKey) || CONFIRM_STATISTICS.equals(operationKey)|| CHANGE_TAXPERIOD.equals(operationKey)) {
           String taxNo = (String) getModel().getValue(TAX_NO);
            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                this.getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName());
                args.setCancel(true);
                return;
            }
            String dkType = DeductionConstant.getDkType(taxNo);

            // Manual account choice applies only to dkType "4". With a cached account it logs in
            // with that account and ends the check.
            if ("4".equals(dkType) && DeductInvoiceOperateService.isManualChooseMode()) {
                // 手动选择模式：检查缓存的登录账号
                String accountCacheKey = "specifiedAccount:" + taxNo;
                String cachedAccount = this.getPageCache().get(accountCacheKey);
                if (StringUtils.isNotBlank(cachedAccount)) {
                    // 已有缓存账号，复用登录
                    NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                    // A failed reuse cancels the operation. The NEED_LOGIN case cancels it too,
                    // but shows no error.
                    JSONObject loginResult = newService.login(taxNo, cachedAccount, operationKey, this);
                    if (!ResultContant.isSuccess(loginResult)) {
                        if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) &&
                                ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                            this.getView().showErrorNotification(loginResult.getString("description"));
                        }
                        args.setCancel(true);
                    }
                    return;
                }
                // The accounts come back as a raw list cast to JSONObject items; null or empty
                // falls through to the automatic login below.
                List<JSONObject> accounts = (List) AllEleAuthUtil.getAllAvailableInputAccounts(Collections.singletonList(taxNo)).get(taxNo);
                if (accounts != null && accounts.size() > 1) {
                    // 多个账号，弹框让用户选择
                    this.getPageCache().put("chooseAccountTitle", operationKey);
                    // With more than one account, the dialog gets the tax number and its accounts.
                    // Its callback choose_account_callback logs in and calls doOperate directly.
                    JSONObject cacheJson = new JSONObject();
                    cacheJson.put(taxNo, new JSONObject());
                    Map<String, List<JSONObject>> accountMap = new HashMap<>(4);
                    accountMap.put(taxNo, accounts);
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("taxNoInfos", cacheJson);
                    customParams.put("accountMap", accountMap);
                    ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
                    // The operation is cancelled here so afterDoOperation does not run it now; the
                    // dialog callback resumes it instead.
                    args.setCancel(true);
                    return;
                }
                if (accounts != null && accounts.size() == 1) {
                    // 只有一个账号，自动登录
                    String singleAccount = accounts.get(0).getString("account");
                    NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                    JSONObject loginResult = newService.login(taxNo, singleAccount, operationKey, this);
                    if (ResultContant.isSuccess(loginResult)) {
                        this.getPageCache().put("specifiedAccount:" + taxNo, singleAccount);
                    } else {
                        if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) &&
                                ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                            this.getView().showErrorNotification(loginResult.getString("description"));
                        }
                        args.setCancel(true);
                    }
                    return;
                }
            }
            // 自动模式，或手动模式下没有可用账号
            DeductService service = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId());
            // Without a configured channel there is nothing to log in to; the operation then reports the
            // missing organization or the channel error itself.
            JSONObject loginResult = service == null ? null : service.login(taxNo, operationKey, this);
            // A null login result, either because no service exists or because the service
            // returned null, lets the operation proceed.
            if (loginResult != null && !ResultContant.isSuccess(loginResult)) {
                if (!(ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) &&
                        ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description")))) {
                    this.getView().showErrorNotification(loginResult.getString("description"));
                }
                args.setCancel(true);
            }
        }
    }

    /**
     * Every operation that was not cancelled reaches doOperate; keys it does not list fall into
     * its default branch and do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        doOperate(operateKey);
    }

    /**
     * Dispatches an operation once it is allowed to run. Create and cancel first ask for
     * confirmation, and confirm asks either a yes/no question or for a secret in a modal form.
     * Export, invoice refresh and period change act at once. It is also called from closedCallBack
     * when a login or account choice resumes an operation.
     */
    private void doOperate(String operateKey) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) getModel().getValue("taxorg");
        // Refused only when both org and tax org are empty; one of them is enough.
        if (ObjectUtils.isEmpty(org) && ObjectUtils.isEmpty(taxorg)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“核算组织”和“税务组织”不能同时为空。", "CurrentDeductStatisticsPlugin_67", "imc-rim-formplugin"));
            return;
        }
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        // For create, cancel and confirm, the real work happens later in confirmCallBack or
        // closedCallBack, after the user answers.
        switch (operateKey) {
            case QUERY_CURRENT_STATISTICS:
                this.queryCurrentStatistics();
                break;
            case CANCE_STATISTICS:
                // 确认撤销统计表
                this.getView().showConfirm(ResManager.loadKDString("确定要撤销统计表吗?", "CurrentDeductStatisticsPlugin_68", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CANCE_STATISTICS), null);
                break;
            case CREATE_STATISTICS:
                // 确认生成统计表
                this.getView().showConfirm(ResManager.loadKDString("确定要申请生成统计表吗?", "CurrentDeductStatisticsPlugin_69", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CREATE_STATISTICS), null);
                break;
            case CONFIRM_STATISTICS:
                // 确认确认统计表
                if ("5".equals(dkType) || "4".equals(dkType) || "6".equals(dkType)) {
                    // dkTypes "4", "5" and "6" confirm with a yes/no box and no secret. The others
                    // open rim_confirm_statistics, whose returned secret reaches confirmStatistics
                    // through closedCallBack.
                    String confirmMsg = ResManager.loadKDString("确定要确认签名吗?", "CurrentDeductStatisticsPlugin_70", "imc-rim-formplugin");
                    // 乐企渠道校验统计份数与本地已勾选份数，不一致时确认前提示一次
                    if ("5".equals(dkType)) {
                        // For dkType "5" a count mismatch replaces the default question with the
                        // warning text, and a Yes still confirms.
                        String mismatchTip = checkLqCountBeforeConfirm(taxNo, dkType);
                        if (StringUtils.isNotBlank(mismatchTip)) {
                            confirmMsg = mismatchTip;
                        }
                    }
                    this.getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_STATISTICS), null);
                } else {
                    // The modal form receives dkType as a custom param.
                    FormShowParameter showParameter = new FormShowParameter();
                    Map<String, Object> customParams = new HashMap<>(8);
                    customParams.put("dkType", dkType);
                    showParameter.setCustomParams(customParams);
                    showParameter.setFormId("rim_confirm_statistics");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    CloseCallBack closeCallBack = new CloseCallBack(this, CONFIRM_STATISTICS);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                }
                break;
            case EXPORT:
                exportData();
                break;
            case QUERY_LQ_INVOICES:
                // The refresh button has its own small-scale check because beforeDoOperation does
                // not cover this key.
                if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                    this.getView().showErrorNotification(ErrorType.SMALL_SCALE_TAXPAYER_DOWN.getName());
                    break;
                }
                triggerLqQueryUpdate(taxNo);
                break;
            case CHANGE_TAXPERIOD:
                Map<String, Object> map = new HashMap<>(2);
                // The period query is made on the page thread before the dialog opens. A failure,
                // or a success without skssq, shows a tip and opens no dialog.
                DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId());
                if (deductService == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
                    return;
                }
                JSONObject taxperiodJson = deductService.queryTaxperiod(taxNo);
                if (!ResultContant.isSuccess(taxperiodJson)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("获取当前属期失败：%1$s，请稍后再试。",
                                    "CurrentDeductStatisticsPlugin_82", "imc-rim-formplugin"),
                            taxperiodJson != null ? taxperiodJson.getString("description") : ""));
                    return;
                }
                JSONObject data = taxperiodJson.getJSONObject("data");
                if (data == null || StringUtils.isBlank(data.getString("skssq"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("获取当前属期失败，请稍后再试。",
                            "CurrentDeductStatisticsPlugin_83", "imc-rim-formplugin"));
                    return;
                }
                map.put("taxNo", taxNo);
                String skssq = data.getString("skssq");
                // skssq may list several periods separated by ";", and only the first goes to the
                // dialog. For example, "202403;202404" passes "202403".
                map.put("taxPeriod", skssq.split(";")[0]);
                map.put("dkType", dkType);
                ViewUtil.openDialog(this, map, "rim_change_taxperiod", CHANGE_TAXPERIOD);
                break;
            default:
                break;
        }
    }

    private void changeTaxPeriod(Object returnData) {
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        // The dialog returns a map with taxPeriod and status, which are sent unchanged to
        // changeTaxperiod.
        Map<String, Object> rtnMap = (Map<String, Object>) returnData;
        String taxPeriod = (String) rtnMap.get("taxPeriod");
        String status = (String) rtnMap.get("status");
        String taxNo = (String) getModel().getValue(TAX_NO);
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId());
        JSONObject param = new JSONObject();
        param.put("taxNo", taxNo);
        param.put("taxPeriod", taxPeriod);
        param.put("status", status);
        // The service is resolved again here, from the dkType cached for the current tax number.
        JSONObject result = deductService.changeTaxperiod(param);
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            String skssq = data.getString("skssq");
            // When the service returns a new skssq it is cached and its first segment is shown.
            // Otherwise the label shows the period picked in the dialog.
            if (StringUtils.isNotBlank(skssq)) {
                DeductionConstant.cacheSkssq(taxNo, skssq);
                taxPeriod = skssq.split(";")[0];
            }
            // Only the plain period label is updated; the grid and status are left as they are.
            Label labeCurrentTaxPeriod = this.getView().getControl("label_curr_tax_period");
            labeCurrentTaxPeriod.setText(taxPeriod);
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("变更税款所属期成功，当前属期为：%s。", "CurrentDeductStatisticsPlugin_80", "imc-rim-formplugin"), taxPeriod));
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("变更税款所属期失败：%s。", "CurrentDeductStatisticsPlugin_81", "imc-rim-formplugin"),
                    result != null ? result.getString("description") : ""));
        }
    }

    /**
     * A result counts as finished only when it is a success, has data, and its data holds isFinish
     * as the text "true".
     */
    private boolean isFinish(JSONObject result) {
        return ResultContant.isSuccess(result) && result.getJSONObject("data") != null
                && "true".equals(result.getJSONObject("data").getString("isFinish"));
    }

    /**
     * Arms the progress dialog for one operation. It stores the type, dkType, tax number, task and
     * batch numbers, and a start time under the loading-param key, which dialogProcess reads back
     * on each round.
     */
    private void startProgress(String operateType, String dkType, String taxNo, String taskNo, String batchNo) {
        JSONObject param = new JSONObject();
        param.put("operateType", operateType);
        param.put("dkType", dkType);
        param.put("taxNo", taxNo);
        param.put("taskNo", taskNo);
        param.put("batchNo", batchNo);
        // The start time lets isTimeout decide when polling gives up.
        param.put("millis", System.currentTimeMillis());
        // The stop flag is cleared first; a "1" left from an earlier run would make the first
        // dialogProcess round stop at once.
        this.getPageCache().remove(STOP_FLAG);
        this.getPageCache().put(KEY_LOADING_PARAM, SerializationUtils.toJsonString(param));
        startProcess(new String[]{ResManager.loadKDString("处理中", "CurrentDeductStatisticsPlugin_73", "imc-rim-formplugin")});
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    /**
     * 异步确认签名结果
     */
    private boolean asyncConfirm(JSONObject param) {
        // Returns true to stop polling and false to keep going. Unfinished results keep polling
        // until isTimeout reports true, then log status "3" and stop.
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        // The status is read before handleConfirmStatistics changes it, so the log records the
        // status from before the confirm.
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        JSONObject result = deductService.queryConfirmStatisticTable(param);
        if (ResultContant.isSuccess(result)) {
            // Not finished but within the timeout: returning false leaves the stop flag unset, so
            // the next round queries again.
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString("确认抵扣统计表申请成功，查询异步处理结果超时，请前往“进项抵扣>勾选认证日志”查看。", "CurrentDeductStatisticsPlugin_77", "imc-rim-formplugin"));
                    // 超时后返回true，停止轮询
                    return true;
                }
                return false;
            }
            // The stop flag is set before the UI updates, so a round that starts meanwhile stops
            // at once.
            this.getPageCache().put(STOP_FLAG, "1");
            this.handleConfirmStatistics(result, dkType);
            this.getView().showSuccessNotification(ResManager.loadKDString("确认抵扣统计表成功。", "CurrentDeductStatisticsPlugin_60", "imc-rim-formplugin"));

        } else {
            // Failures also end polling. A failure carrying a sub-message shows it in a message
            // box and returns without writing a log entry.
            this.getPageCache().put(STOP_FLAG, "1");
            if (result != null) {
                String subMsg = getSubMsg(result);
                // The sub-message is the data.message text returned by getSubMsg.
                if (StringUtils.isNotEmpty(subMsg)) {
                    this.getView().showMessage(String.format(ResManager.loadKDString("确认抵扣统计表失败:%1$s。", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin"), result.getString("description")), subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            this.getView().showTipNotification(String.format(ResManager.loadKDString("确认抵扣统计表失败:%1$s。", "CurrentDeductStatisticsPlugin_61", "imc-rim-formplugin"), result != null ? result.getString("description") : ""));
        }
        // Finished successes log "1" and failures without sub-message log "2", both as operation
        // "8".
        inserSelectLog(taskNo, batchNo, "8", status, tjbbStatus);
        return true;
    }

    /**
     * 异步撤销统计表结果
     */
    private boolean asyncCancel(JSONObject param) {
        // Polls the cancel outcome under the same rules as asyncConfirm: true stops polling, false
        // keeps it going, and timeouts log status "3" and stop.
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        // tjbz "0" is added on every round, because the param object is parsed again from the page
        // cache each time.
        param.put("tjbz", "0");
        // The status is read before any reset, so the branch below and the log both use the status
        // from before the cancel.
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        JSONObject result;
        // 乐企撤销已确认的统计表需要查询确认结果
        if ("5".equals(dkType) && StatisticsStatusEnum.CONFIRMED.getCode().equals(tjbbStatus)) {
            // When dkType is "5" and the table was CONFIRMED, the cancel withdraws the confirm and
            // is polled with the confirm query; all other cases use the statistics query.
            result = deductService.queryConfirmStatisticTable(param);
        } else {
            result = deductService.queryStatisticTable(param);
        }
        if (ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString("撤销抵扣统计表申请成功，查询异步处理结果超时，请前往“进项抵扣>勾选认证日志”查看。", "CurrentDeductStatisticsPlugin_76", "imc-rim-formplugin"));
                    // 超时后返回true，停止轮询
                    return true;
                }
                return false;
            }
            this.getPageCache().put(STOP_FLAG, "1");
            // 撤销后更改状态文本显示
            boolean flag = (StatisticsStatusEnum.CONFIRMED.getCode()).equals(tjbbStatus);
            String taxNo = (String) this.getModel().getValue(TAX_NO);
            // Same rule as in cancelStatistics: only dkType "5" or "6" with a CONFIRMED table
            // keeps the table and withdraws just the signature.
            if (!("5".equals(dkType) || "6".equals(dkType)) || !flag) {
                this.initView();
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.UN_CREATE.getCode());
                this.getView().setVisible(true, CREATE_STATISTICS);
                this.getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计。", "CurrentDeductStatisticsPlugin_64", "imc-rim-formplugin"));
            } else {
                // 仅撤销签名
                this.setStatisticsStatus(StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                // The status returns to CREATED_CONFIRM and confirm is shown again, but create
                // stays as it was.
                DeductionUtils.setStatisticsStatusCahche(taxNo, StatisticsStatusEnum.CREATED_CONFIRM.getCode());
                this.getView().setVisible(true, CONFIRM_STATISTICS);
                this.getView().showSuccessNotification(ResManager.loadKDString("抵扣统计表撤销确认签名成功", "CurrentDeductStatisticsPlugin_78", "imc-rim-formplugin"));
            }
            // 更新发票确认状态为未确认
            updateInvoiceStatus("1", dkType, result);
        } else {
            // On failure only a tip is shown; buttons and status are left unchanged.
            this.getPageCache().put(STOP_FLAG, "1");
            status = "2";
            this.getView().showTipNotification((String.format(ResManager.loadKDString("撤销统计表失败：%1$s。", "CurrentDeductStatisticsPlugin_65", "imc-rim-formplugin"), result != null ? result.getString("description") : "")));
        }
        inserSelectLog(taskNo, batchNo, "-7", status, tjbbStatus);
        return true;
    }

    /**
     * 异步创建统计表
     */
    private boolean asyncCreate(JSONObject param) {
        // Polls the create outcome. When it finishes, the grid is refilled without running the
        // difference checks.
        if (param == null) {
            return true;
        }
        String dkType = param.getString("dkType");
        String taskNo = param.getString("taskNo");
        String batchNo = param.getString("batchNo");
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税局接口配置错误", "CurrentDeductStatisticsPlugin_54", "imc-rim-formplugin"));
            return true;
        }
        String status = "1";
        String tjbbStatus = (String) this.getModel().getValue("tjbb_status");
        // tjbz "1" is added each round, as the param is parsed again each time.
        param.put("tjbz", "1");
        // A null result goes to the failure branch, because the success test checks for null
        // first.
        JSONObject result = deductService.queryStatisticTable(param);
        if (result != null && ResultContant.isSuccess(result)) {
            if (!isFinish(result)) {
                if (isTimeout(param.getLong("millis"))) {
                    status = "3";
                    inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
                    this.getView().showTipNotification(ResManager.loadKDString("生成抵扣统计表申请成功，查询异步处理结果超时，请前往“进项抵扣>勾选认证日志”查看。", "CurrentDeductStatisticsPlugin_75", "imc-rim-formplugin"));
                    // 超时后返回true，停止轮询
                    return true;
                }
                return false;
            }
            this.getPageCache().put(STOP_FLAG, "1");
            // For dkType "5", a finished result without tjxx rows gets rows built locally for the
            // cached period, so the grid is not left empty.
            if ("5".equals(dkType)) {
                JSONObject data = result.getJSONObject("data");
                String taxNo = param.getString("taxNo");
                String taxPeriod = DeductionConstant.getSkssq(taxNo);
                if (data != null && StringUtils.isNotEmpty(taxPeriod) && CollectionUtils.isEmpty(data.getJSONArray("tjxx"))) {
                    JSONArray tjxx = DeductStatisticsService.createStatistics(taxPeriod, taxNo);
                    data.put("tjxx", tjxx);
                }
            }
            // isQuery false skips the count-difference checks that run after a query.
            this.addCurrentStatisticsModel(result, false);
            this.getView().showSuccessNotification(ResManager.loadKDString("生成抵扣统计表成功。", "CurrentDeductStatisticsPlugin_62", "imc-rim-formplugin"));
        } else {
            this.getPageCache().put(STOP_FLAG, "1");
            if (result != null) {
                String subMsg = getSubMsg(result);
                if (StringUtils.isNotEmpty(subMsg)) {
                    this.getView().showMessage((String.format(ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin"), result.getString("description"))), subMsg, MessageTypes.Default);
                    return true;
                }
            }
            status = "2";
            this.getView().showTipNotification((String.format(ResManager.loadKDString("生成抵扣统计表失败:%1$s", "CurrentDeductStatisticsPlugin_63", "imc-rim-formplugin"), result != null ? result.getString("description") : "")));
        }
        inserSelectLog(taskNo, batchNo, "7", status, tjbbStatus);
        return true;
    }

    /**
     * Returns the message field of data, or null when the result or its data is absent.
     */
    private String getSubMsg(JSONObject result) {
        // 校验返回异常信息
        if (result != null && result.get("data") != null) {
            return result.getJSONObject("data").getString("message");
        }
        return null;
    }

    //是否超过设定超时时间
    private boolean isTimeout(Long millis) {
        // Without a positive start time the poll never times out.
        if (millis != null && millis > 0) {
            Date start = new Date(millis);
            // The timeout comes from the current_async_timeout setting, defaulting to 120; a value
            // of zero or less also becomes 120.
            int timeout = InvoiceDownloadConstant.getPageSizeFromConfig(120, "current_async_timeout");
            if (timeout <= 0) {
                timeout = 120;
            }
            // The timeout is added as seconds. For example, a start of 10:00:00 with 120 times out
            // on any round after 10:02:00.
            start = DateUtils.addSecond(start, timeout);
            return new Date().compareTo(start) > 0;
        }
        return false;
    }

    @Override
    public void dialogProcess(String eventArgs) {
        // An empty or unparsable loading param, or one without an operation type, stops the dialog
        // at once.
        String paramStr = this.getPageCache().get(KEY_LOADING_PARAM);
        if (StringUtils.isEmpty(paramStr)) {
            stopProcess();
            return;
        }
        JSONObject param = JSONObject.parseObject(paramStr);
        if (param == null) {
            stopProcess();
            return;
        }
        String operateType = param.getString("operateType");
        if (StringUtils.isEmpty(operateType)) {
            stopProcess();
            return;
        }
        // The lock is per page, so overlapping rounds do not query or log twice. A round that
        // cannot get the lock does nothing, and try-with-resources releases the lock.
        try (DLock dLock = DLock.create("curr_" + "dialogprocess" + this.getView().getPageId(), "dialogProcessLock");) {
            if (dLock.tryLock()) {
                // A previous round that already finished sets "1" here, so later rounds only close
                // the dialog.
                String stopFlag = this.getPageCache().get(STOP_FLAG);
                if ("1".equals(stopFlag)) {
                    //上次执行完成，无轮询
                    stopProcess();
                    return;
                }
                try {
                    boolean endFlag = false;
                    switch (operateType) {
                        case CREATE_STATISTICS:
                            endFlag = asyncCreate(param);
                            break;
                        case CANCE_STATISTICS:
                            endFlag = asyncCancel(param);
                            break;
                        case CONFIRM_STATISTICS:
                            endFlag = asyncConfirm(param);
                            break;
                        case EXPORT:
                            // Export rebuilds the same cache key from the batch number that
                            // exportData stored.
                            String batchNo = this.getPageCache().get(BATCH_NO);
                            String cacheKey = RESULT_CACHE + this.getView().getPageId() + batchNo;
                            String resultString = CacheHelper.get(cacheKey);
                            if (!StringUtils.isEmpty(resultString)) {
                                JSONObject result = JSONObject.parseObject(resultString);
                                endFlag = true;
                                if (ResultContant.isSuccess(result)) {
                                    String urls = result.getString("data");
                                    if (StringUtils.isEmpty(urls)) {
                                        this.getView().showTipNotification(ResManager.loadKDString("导出Excel失败，请稍后再试。", "CurrentDeductStatisticsPlugin_59", "imc-rim-formplugin"), 5000);
                                        break;
                                    }
                                    // Temporary file permission is granted before the URL is
                                    // opened.
                                    PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(), "1O2SPYDXPUDW", 5000);
                                    this.getView().openUrl(urls);
                                } else {
                                    this.getView().showTipNotification(result.getString("description"), 5000);
                                }
                            }
                            // The entry is removed after it is read. If nothing is cached yet, the
                            // remove affects nothing and endFlag stays false, so the next round
                            // checks again.
                            CacheHelper.remove(cacheKey);
                            break;
                        default:
                            // An unknown operation type ends polling instead of looping.
                            endFlag = true;
                            break;
                    }
                    // Operations that finish write the stop flag and close the dialog together.
                    if (endFlag) {
                        this.getPageCache().put(STOP_FLAG, "1");
                        this.stopProcess();
                    }
                } catch (Exception e) {
                    // Any exception from a handler is logged with the tax number and operation
                    // type, ends polling and shows a generic error.
                    LOGGER.error("获取结果异常。" + param.getString("taxNo") + operateType, e);
                    this.getPageCache().put(STOP_FLAG, "1");
                    this.stopProcess();
                    this.getView().showErrorNotification(ResManager.loadKDString("获取结果异常。", "CurrentDeductStatisticsPlugin_74", "imc-rim-formplugin"));
                }
            }
        }
    }
}
