/*
 * Drives the invoice pre-selection screen. It loads the invoices of an org or tax org into one
 * entry grid per invoice type, keeps counts and tax totals of what is or would be pre-selected,
 * and submits or cancels pre-selection through ReadyDeductSelectSerive. Filter changes, successful
 * submits, cancels and Excel imports all end by calling queryInvoice, which clears the grids,
 * refills them between beginInit and endInit, caches the totals and queues the
 * "getDeductedAndRefresh" client callback. That callback sums already deducted invoices and
 * redraws the pie and bar charts. Row and project selection go through getSelectRowsData or
 * selectAllRows, which end in asyncRefreshSumData. The page cache is the shared state (totals,
 * output tax per org and period, scanner config per org, upload progress, current tab), so
 * refreshSumData can run only after the totals and deducted values have been written.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.imc.rim.common.constant.DeductEntityEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;
import kd.imc.rim.formplugin.query.OpenVoucherDetailService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 预勾选界面listener
 */
public class ReadyDudectSelectPlugin extends LicenseFormPlugin implements RowClickEventListener,
        UploadListener, ProgresssListener, HyperLinkClickListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(ReadyDudectSelectPlugin.class);
    private static final String ENTRYENTITY_2 = "entryentity2";
    private static final String SELECT_CACHE_KEY = "select_row_";
    /**
     * Prefix that turns an entry entity name into the key of the tab holding its grid.
     * clearListData and queryInvoice show, hide and activate tabs by this key, and the tab key
     * stored as "currentSelectRow" is compared against it.
     */
    private static final String TAB_KEY = "tab_";
    private static final String TABAP = "tabap";

    /**
     * 预勾选模板
     */
    private static final String TEMPLATE_DIR = "templates";
    /**
     * Passed with TEMPLATE_DIR to ExcelHelper.downloadTemplate when the "download" toolbar item is
     * clicked.
     */
    private static final String TEMPLATE_NAME = "预勾选模板.xlsx";
    /**
     * Key in CacheHelper, not in the page cache, for a JSON array of Excel import records with
     * fileName, uploadTime, status, user and path. uploadDudectSelect drops old records and
     * appends one per recognized file, and the "excel_select_result" item hands the raw string to
     * its result form.
     */
    private static final String PREDEDUCT_RESULTLIST_CACHE = "predeductResultListCache";
    /**
     * Model field holding the chosen project id. propertyChanged passes its value to
     * selectAllRows, and queryInvoice resets it to "0" on every reload.
     */
    private static final String PROJECT_GROUP = "project_group";
    /**
     * Entry grid with one row per project id, filled by initView with the fields typeid and
     * typename; a row click there reselects invoices by that project.
     */
    private static final String PROJECT_ENTRY = "project_entity";
    protected static final String PROJECT_1 = "1";
    protected static final String PROJECT_2 = "2";
    protected static final String PROJECT_3 = "3";
    protected static final String PROJECT_4 = "4";
    /**
     * Order of the project rows created by initView. isSelectObject maps "1" to account_time, "2"
     * to expense_time, "3" to original_time and "4" to every row.
     */
    protected static final String[] PROJECT_IDS = {PROJECT_1, PROJECT_2, PROJECT_3, PROJECT_4};
    /**
     * Entry fields are named a base name plus the invoice type's awsType code, so this prefix plus
     * "10" is the field "deduction_purpose10" of grid "entryentity10". propertyChanged recovers
     * the code by stripping the prefix.
     */
    private static final String DEDUCTION_PURPOSE_FIELD = "deduction_purpose";
    /**
     * Prefix of the per-row tax amount that feeds every total; a change to any such field makes
     * propertyChanged recompute the selection summaries.
     */
    private static final String EFFECTIVE_TAX_AMOUNT_FIELD = "effective_tax_amount";

    /**
     * Page cache keys for the already deducted tax amount and invoice count. getDeductedInvoiceSum
     * writes them, clearListData resets them to "0", and refreshSumData parses the amount with new
     * BigDecimal, so a value must be present before refreshSumData runs.
     */
    private static final String CACHE_DEDUCTED_TAX_AMOUNT = "deducted_tax_amount";
    private static final String CACHE_DEDUCTED_COUNT = "deducted_count";
    /**
     * The output tax cache key is followed by the org id and the tax period.
     */
    private static final String CACHE_OUTPUT_TAX_AMOUNT = "output_tax_amount";

    /**
     * This key is followed by the org id; the scanner_success events of one scan read it, and the end of
     * the scan (scanner_uploadFinish or scanner_fail) removes it.
     */
    private static final String SCANNER_PREDEDUCTION_CONFIG = "scanner_prededuction_config";

    /**
     * 统计
     */
    private static final String CACHE_READY_DEDUCT_TOTAL_COUNT = "ready_deduct_total_count";
    /**
     * Together with the key above, these hold the deductible and non-deductible counts and tax
     * amounts written by asyncRefreshSumData. refreshSumData parses the counts with
     * Integer.parseInt, so asyncRefreshSumData must have run first; clearListData makes sure of
     * that at every query.
     */
    private static final String CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT = "ready_deduct_total_tax_amount";
    private static final String CACHE_READY_UNDEDUCT_TOTAL_COUNT = "ready_undeduct_total_count";
    private static final String CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT = "ready_undeduct_total_tax_amount";

    /**
     * Page cache key for the comma list of query fields, built once per page by getMainFields.
     */
    private static final String CACHE_CURRENT_MAIN_FIELDS = "current_main_Fields";
    /**
     * Page cache key for the developer id from ISVServiceHelper, fetched once per page by
     * getIsvId.
     */
    private static final String CACHE_ISV_ID = "isv_id";
    /**
     * Custom control bound to the scanner by ScannerService.init in initView and started by
     * scannerSubmitReadyDeductSelect.
     */
    private static final String SCANNER_CONTROL = "scanner_control";
    /**
     * 主表查询字段
     */
    protected static String mainFields = "id,serial_no,is_revise,invoice_type.id as invoice_type,invoice_info,"
            + "invoice_code,invoice_no,invoice_date,invoice_status,invoice_amount,total_tax_amount,total_amount,"
            + "saler_name,saler_tax_no,buyer_name,buyer_tax_no,authenticate_flag,"
            + "tax_period,deduction_purpose,not_deductible_type,effective_tax_amount,manage_status,check_status,"
            + "expense_status,original_state,tenant_no,deduction_flag,org,tax_org,"
            + "account_date,account_time,original_time,expense_time,transport_deduction";

    /**
     * Wires the controls to this plugin. Uploads on the main toolbar go to afterUpload and tab
     * switches to tabSelected. Clicks on both toolbars go to itemClick, and row and hyperlink
     * clicks on the invoice grids go to entryRowClick and hyperLinkClick. Project grid rows also
     * go to entryRowClick, and bar chart clicks go to click.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);

        this.addItemClickListeners("toolbarap", "toolbarap1");

        // Each DeductEntityEnum value names both an entry entity and the grid control that shows
        // it, which is why the same name is used with getControl and with getModel throughout.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            EntryGrid entryGrid = this.getView().getControl(entityEnum.getName());
            entryGrid.addRowClickListener(this);
            entryGrid.addHyperClickListener(this);
        }

        // The project grid gets only a row click listener; entryRowClick tells it apart from the
        // invoice grids by its key.
        EntryGrid entryGrid = this.getView().getControl(PROJECT_ENTRY);
        entryGrid.addRowClickListener(this);

        // Clicking either bar chart opens the output tax input form through click and showAddForm.
        BarChart barchart1 = this.getControl("barchartap1");
        BarChart barchart2 = this.getControl("barchartap2");
        barchart1.addClickListener(this);
        barchart2.addClickListener(this);
    }

    /**
     * 初始化时调用
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 创建前调用，开启分录服务端过滤排序。
     *
     * @param e 参数
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Set on the model before the base class creates its data; the context variable turns on
        // server-side filtering and sorting of entry rows.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        super.createNewData(e);
    }

    /**
     * Tab页签切换时，记录当前的Tabkey
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Remembered under "currentSelectRow" so that queryInvoice can reactivate this tab after
        // reloading, as long as its grid still has rows; otherwise queryInvoice removes it.
        String tabKey = tabSelectEvent.getTabKey();
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("currentSelectRow", tabKey);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initView creates the project rows and runs the first query, which queues the client
        // callback that fills the charts; the toolbar item baritemap2 is hidden afterwards.
        this.initView(PROJECT_IDS);
        ViewUtil.hideToolbar(this, "baritemap2");
        String unittestFlag = RimConfigUtils.getConfig("unit_test_flag");
        // With the config flag "1" no client round trip is made, so deducted sums and charts are
        // computed right here from the cache values that queryInvoice has just written.
        if ("1".equals(unittestFlag)) {
            //单元测试中。
            this.getDeductedInvoiceSum();
            this.refreshSumData();
        }
    }

    /**
     * 界面初始化
     */
    protected void initView(String[] projectArray) {
        // 默认时间
        this.getModel().setValue("create_startdate", DateUtils.addMonth(new Date(), -1));
        this.getModel().setValue("create_enddate", new Date());
        // The advanced filter container starts folded.
        AdvContainer advconap = this.getControl("advconap");
        advconap.setCollapse(true);
        // 设置扫描仪控件
        CustomControl scannerControl = this.getControl(SCANNER_CONTROL);
        // Binds the scanner control to this page id before any scan can be started.
        ScannerService.init(scannerControl, this.getView().getPageId());
        Long orgId = RequestContext.get().getOrgId();
        Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
        // A tax org id of 0 or less leaves taxorg empty, and the later queries then rely on org
        // alone.
        if (taxOrgId > 0) {
            this.getModel().setValue("taxorg", taxOrgId);
        }
        this.getModel().setValue("org", orgId);
        // 设置税款所属期
        this.setTaxPeriod();
        // setTaxPeriod has run before this, so the query and the output tax cache key below both
        // see the default period. One project row is created per id in the given order, named by
        // getProjectName; an id it does not know gets an empty name.
        for (String typeid : projectArray) {
            int row = this.getModel().createNewEntryRow(PROJECT_ENTRY);
            this.getModel().setValue("typeid", typeid, row);
            this.getModel().setValue("typename", this.getProjectName(typeid), row);
        }
        // Primes the page cache with output tax figures for the current org and period; the
        // returned map is not needed at this point.
        getCurrentOutputTaxAmount();
        this.queryInvoice();
    }

    /**
     * 设置税款所属期
     */
    private void setTaxPeriod() {
        // The tax_period write happens between beginInit and endInit, and updateView afterwards
        // sends the new value to the client.
        this.getModel().beginInit();
        String taxNo = this.getTaxNo();
        // 获取抵扣类型
        String dkType = DeductionConstant.getDkType(taxNo);
        // The deduction type derived from the tax number picks a DeductService. When one exists,
        // its getTaxPeriod runs before the period is read through DeductionConstant.getSkssq, and
        // its return value is not used.
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }
        String skssq = DeductionConstant.getSkssq(taxNo);
        // The default is the first day of the current month; a non-empty skssq, parsed as yyyyMM,
        // replaces it.
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        this.getModel().setValue("tax_period", taxPeriod);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 菜单按钮事件监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // Each branch tests a different item key, so at most one branch runs per click.
        if ("query".equals(itemKey)) {
            // 查询
            this.queryInvoice();
        }
        // The permission check comes before any selected row is read or submitted.
        if ("submit".equals(itemKey)) {
            // 提交预勾选
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_LIST_SUBMIT, "submit");
            this.submitReadyDeductSelect();
        }
        if ("scanner_submit".equals(itemKey)) {
            // 扫描仪提交预勾选
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SCANNER_SUBMIT, "scanner_submit");
            // The modal's close callback "scannerPrededuction" stores the chosen options in the
            // page cache and only then starts the scanner.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_scanner_prededuction");
            showParameter.setCloseCallBack(new CloseCallBack(this, "scannerPrededuction"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
        if ("download".equals(itemKey)) {
            // 下载预勾选模板
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_TEMP_DOWN, "download");
            ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
        }
        if ("cancel".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_CANCEL_PRE_CHECK, "cancel");
            // 取消预勾选
            this.cancelReadyDeductSelect();
        }
        if ("excel_select_result".equals(itemKey)) {
            // Hands the import records stored by uploadDudectSelect to the result form as a raw
            // JSON string; the parameter is null when nothing is cached.
            String resultListCache = CacheHelper.get(PREDEDUCT_RESULTLIST_CACHE);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setShowTitle(true);
            showParameter.setCustomParam("result", resultListCache);
            showParameter.setFormId("rim_select_excel_result");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {

    }

    /**
     * 上传后的处理
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // The whole import runs in this request. The urls are recorded for the progress pollers,
        // the import button is disabled, recognition runs file by file, and then the grids are
        // reloaded.
        PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_EXCEL_SUBMIT, "excel_submit");
        // 上传文件后解析文件获取发票信息
        Long orgId = this.getCurrentOrgId();
        Long taxOrgId = this.getTaxOrgId();
        // Either org is enough; only when both are empty is the upload refused.
        if (orgId == null && taxOrgId == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectPlugin_0", "imc-rim-formplugin",
                                    new Object[0]));
            return;
        }
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            // Comma list of all uploaded urls, read by onProgress and by the "dialog" event to
            // clear the per-url export result entries.
            StringJoiner taskUrls = new StringJoiner(",");
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i].toString();
                taskUrls.add(url);
            }
            // The import button stays disabled until uploadDudectSelect finishes or the "dialog"
            // event sees a progress of 100.
            this.getView().setEnable(Boolean.FALSE, new String[] {"excel_submit"});
            this.getPageCache().put("taskUrls", taskUrls.toString());
            progressBarVisible(Boolean.TRUE,
                    new String[] {ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin",
                            new Object[0])});
            // Without this flag onProgress reports "not started" and the "dialog" event hides the
            // progress bar.
            this.getPageCache().put("startprogress", "true");
            JSONObject result = uploadDudectSelect(urls);
            // The grids are reloaded whether or not recognition succeeded.
            this.queryInvoice();
            // With an empty result (not the template) nothing is logged and no success is shown.
            if (CollectionUtils.isEmpty(result)) {
                logger.info("记录上机操作日志：uploadDudectSelect.result:{}", result);
                return;
            }
            this.getView()
                    .showSuccessNotification(
                            ResManager.loadKDString("引入成功，请前往“引入清单勾选”的下拉列表中查看进度下载结果。",
                                    "SelectInvoiceExcelService_57", "imc-rim-formplugin", new Object[0]));
            // The service returns the serial numbers as a JSON string; they are parsed into a set
            // only to write the operation log.
            String serialNos = result.getString("serialNos");
            Set<String> serialNoSet = SerializationUtils.fromJsonString(serialNos, Set.class);
            saveLog(serialNoSet, ResManager.loadKDString("提交预勾选", "ReadyDudectSelectPlugin_40",
                    "imc-rim-formplugin", new Object[0]));
        }
    }

    /**
     * 进行文件解析
     *
     * @param urls
     * @return
     */
    private JSONObject uploadDudectSelect(Object[] urls) {
        // Recognizes each uploaded Excel file in order and keeps the import record list and the
        // progress in the caches. It returns the result of the last file, or the empty result of
        // the first file that was not recognized, which also ends the loop.
        Long orgId = this.getCurrentOrgId();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Long taxOrgId = this.getTaxOrgId();
        RecognitionProgress recognitionProgress = new RecognitionProgress();
        recognitionProgress.setUrls(urls);
        recognitionProgress.setProgress(1);
        recognitionProgress.setUnHandleSize(urls.length);
        JSONObject result = new JSONObject();
        ReadyDeductSelectSerive selectService = new ReadyDeductSelectSerive();
        for (int i = 0, size = urls.length; i < size; i++) {
            // 获取每个文件的url
            String url = urls[i].toString();
            //获取文件名称
            String fileName = "";
            // The file name is the text after the last '/', so "a/b/list.xlsx" gives "list.xlsx".
            // A url with no '/' gives the whole url, because lastIndexOf returns -1 and substring
            // then starts at 0.
            fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            recognitionProgress.setHandleUrl(url);
            // Progress is written before recognition starts, so pollers can show which url is
            // being handled.
            this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            result = selectService.recognitionExcel(url, fileName, orgId, taxOrgId, taxPeriod);
            // An empty result is taken as a file that is not the system template. Progress is set
            // to 100 so the "dialog" event closes the bar and re-enables the import button.
            if (CollectionUtils.isEmpty(result)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("请使用系统下载的导入模板", "ReadyDudectSelectPlugin_2",
                                "imc-rim-formplugin", new Object[0]));
                recognitionProgress.setProgress(100);
                this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
                return result;
            }
            //校验通过后，记录任务结果列表，只保留30天内的记录
            String resultListCache = CacheHelper.get(PREDEDUCT_RESULTLIST_CACHE);
            JSONArray results;
            // A missing or empty cache starts a new list. Otherwise records stay while
            // DateUtils.daysBetween(now, uploadTime) is 30 or less.
            if (org.apache.commons.lang3.StringUtils.isEmpty(resultListCache)) {
                results = new JSONArray();
            } else {
                results = JSONArray.parseArray(resultListCache);
                //根据上传时间过滤过期的任务记录
                JSONArray array = new JSONArray();
                for (int j = 0; j < results.size(); j++) {
                    JSONObject obj = results.getJSONObject(j);
                    Date uploadTime = obj.getDate("uploadTime");
                    long daysBetween = DateUtils.daysBetween(new Date(), uploadTime);
                    if (daysBetween <= 30) {
                        array.add(obj);
                    }
                }
                results = array;
            }
            String downloadPath = (String) result.get("downloadPath");
            JSONObject obj = new JSONObject();
            obj.put("fileName", fileName);
            obj.put("uploadTime", new Date());
            obj.put("status", result.getString("status"));
            obj.put("user", RequestContext.get().getUserName());
            obj.put("path", downloadPath);
            results.add(obj);
            // The whole list is written back with CommonUtils.getTempFileMaxTimeout as its
            // lifetime, so records also vanish when the cache entry expires.
            CacheHelper.put(PREDEDUCT_RESULTLIST_CACHE, results.toJSONString(), CommonUtils.getTempFileMaxTimeout());
            // Per-url result path, removed again by onProgress and by the "dialog" event.
            if (!StringUtils.isEmpty(downloadPath)) {
                this.getPageCache().put("exportResult_" + url, downloadPath);
            }

            // Share of files done, rounded half up to two decimals before scaling. After file 1 of
            // 3 it is 0.33 times 100, so 33; after file 2 it is 67. The value reaches the page
            // cache only with the next file's write, and the final write after the loop sets 100.
            BigDecimal currentIndex = new BigDecimal(i + 1);
            BigDecimal totalSize = new BigDecimal(size);
            int progress = currentIndex.divide(totalSize, 2, 4).multiply(new BigDecimal("100")).intValue();
            recognitionProgress.setProgress(progress);
        }
        recognitionProgress.setProgress(100);
        this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
        // Re-enables the import button that afterUpload disabled.
        this.getView().setEnable(Boolean.TRUE, new String[] {"excel_submit"});
        return result;
    }

    /**
     * 隐藏/显示 进度条控件
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        // Shows the progress dialog with the given lines, or with one default "in progress" line
        // when descriptionArray is null; a false flag hides it.
        CustomControl customcontrol = this.getControl("progressbar_rscontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 1000);
            } else {
                service.show("1", new String[] {
                        ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin",
                                new Object[0])
                }, 1000);
            }
        } else {
            service.hide();
        }
    }

    /**
     * 获取后端传过来的进度值
     *
     * @param progressEvent 进度事件
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Polled progress handler. Before an import has started it reports 0 with a "not started"
        // text; afterwards it reads the RecognitionProgress JSON that uploadDudectSelect writes.
        String startProgress = this.getPageCache().get("startprogress");
        if (kd.bos.util.StringUtils.isBlank(startProgress)) {
            progressEvent.setProgress(0);
            progressEvent.setText(
                    ResManager.loadKDString("未开始", "ReadyDudectSelectPlugin_3", "imc-rim-formplugin", new Object[0]));
            return;
        }
        int progress = 0;
        StringBuilder text = new StringBuilder(
                ResManager.loadKDString("进行中...", "ReadyDudectSelectPlugin_1", "imc-rim-formplugin", new Object[0]));
        String cacheProgress = this.getPageCache().get("progress");
        RecognitionProgress recognitionProgress = null;
        if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
            logger.info("进度结果：" + cacheProgress);
            // An unreadable cache value shows an error notification and leaves the progress at 0.
            try {
                recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
            } catch (Exception e) {
                this.getView()
                        .showErrorNotification(
                                String.format(
                                        ResManager.loadKDString("%1$s转换对象异常", "ReadyDudectSelectPlugin_4",
                                                "imc-rim-formplugin", new Object[0]), cacheProgress));
            }
        }
        if (recognitionProgress != null) {
            progress = recognitionProgress.getProgress();
            String handleUrl = recognitionProgress.getHandleUrl();
            int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
            int handleUrlSize = recognitionProgress.getHandleUrlSize();
            // A size of 0 is shown as 1, so the text never reads "n/0".
            handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
            int unHandleSize = recognitionProgress.getUnHandleSize();
            // The detailed text and the dialog lines appear only while a url is being handled;
            // otherwise the generic "in progress" text is reported.
            if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                String msg = String.format(
                        ResManager.loadKDString("待处理文件剩余%1$s个,正在处理中(%2$s/%3$s)", "ReadyDudectSelectPlugin_5",
                                "imc-rim-formplugin", new Object[0]), unHandleSize, handleUrlIndex, handleUrlSize);
                text = new StringBuilder(msg);
                String[] descriptionArray = {
                        String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "ReadyDudectSelectPlugin_6", "imc-rim-formplugin",
                                new Object[0]), unHandleSize), String.format(
                        ResManager.loadKDString("正在处理中(%1$s/%2$s)", "ReadyDudectSelectPlugin_7", "imc-rim-formplugin",
                                new Object[0]), handleUrlIndex, handleUrlSize)
                };
                progressBarVisible(Boolean.TRUE, descriptionArray);
            }
        }

        String taskUrls = this.getPageCache().get("taskUrls");

        progressEvent.setProgress(progress);
        progressEvent.setText(text.toString());

        // Every per-url export result entry still in the cache is removed on each poll.
        if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
            String[] urls = taskUrls.split(",");
            for (int i = 0, size = urls.length; i < size; i++) {
                String url = urls[i];
                String resultFile = this.getPageCache().get("exportResult_" + url);
                if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                    this.getView().getPageCache().remove("exportResult_" + url);
                }
            }
        }
    }

    /**
     * 取消预勾选
     */
    private void cancelReadyDeductSelect() {
        // Checks the selected rows of every grid before asking for confirmation. A row can be
        // cancelled when its type allows pre-deduction and its flag is "4", or when its type
        // allows transport deduction and its flag is "2". Any other row adds a line naming its
        // code and number, and the whole cancel is refused. With no rows selected, the
        // confirmation is still shown.
        int count = 0;
        StringBuilder message = new StringBuilder();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    if (dynamicObject != null) {
                        // 获取认证标识
                        String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                        // getAuthenticateFlag gives the transport flag precedence for the ordinary
                        // electronic types, so such a row can match the second test with flag "2".
                        if (InputInvoiceTypeEnum.canDeductionPre(invoiceType) && "4".equals(authenticateFlag)) {
                            // 是预勾选可抵扣，可以撤销
                            count++;
                        } else {
                            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) &&
                                    "2".equals(authenticateFlag)) {
                                count++;
                            } else {
                                // 不是预勾选状态，不能撤销
                                // 获取发票号码
                                String invoiceNo = dynamicObject.getString("invoice_no" + awsType);
                                String invoiceCode;
                                // Some grids have no invoice_code field, so reading it throws and
                                // the code is shown as empty in the message.
                                try {
                                    invoiceCode = dynamicObject.getString("invoice_code" + awsType);
                                } catch (Exception e) {
                                    invoiceCode = "";
                                }
                                message.append(String
                                        .format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不是预勾选状态，不能撤销预勾选",
                                                "ReadySelectService_24", "imc-rim-formplugin", new Object[0]),
                                                invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                            }
                        }
                    }
                }
            }
        }
        if (!StringUtils.isBlank(message.toString())) {
            // 提示错误消息
            ViewUtil.showMessage(this, message.toString());
            return;
        }
        // The answer comes back to confirmCallBack under the id "cancel".
        this.getView()
                .showConfirm(ResManager.loadKDString("确定撤销预勾选吗?", "ReadyDudectSelectPlugin_9", "imc-rim-formplugin",
                        new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("cancel"),
                null);
    }

    /**
     * 消息弹框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer acts. "cancel" runs cancelReadySelectOperate and "downJsScanner" hands
        // over to ScannerService.downJsScanner; other ids and answers do nothing.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("cancel".equals(callBackId)) {
            // 取消预勾选
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.cancelReadySelectOperate();
            }
        } else {
            if ("downJsScanner".equals(callBackId)) {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    ScannerService.downJsScanner(this);
                }
            }
        }
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both bar charts open the same output tax form.
        String key = ((Control)evt.getSource()).getKey();
        if ("barchartap1".equals(key) || "barchartap2".equals(key)) {
            this.showAddForm();
        }
    }

    /**
     * 字段值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Project changes reselect rows, org and period changes reset the period and requery, and
        // row edits of deduction purpose or effective amount recompute the summaries; other fields
        // are ignored.
        String fieldKey = e.getProperty().getName();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        if (PROJECT_GROUP.equals(fieldKey)) {
            String project = (String) this.getModel().getValue(PROJECT_GROUP);
            this.selectAllRows(project);
        } else if ("taxorg".equals(fieldKey)) {
            // 更改税务组织，重新设置税款所属期默认值
            this.setTaxPeriod();
            // The query follows setTaxPeriod, so it and the output tax cache key fetched next both
            // use the reset period.
            this.queryInvoice();
            getCurrentOutputTaxAmount();
        } else if ("org".equals(fieldKey)) {
            // 更改核算组织，需要重置税务组织值, 并重新查询发票
            Long orgId = getCurrentOrgId();
            // A cleared org leaves the current tax org untouched.
            if (orgId != null) {
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                this.getModel().setValue("taxorg", taxOrgId);
            }
            // 更改核算组织，重新设置税款所属期默认值
            this.setTaxPeriod();
            this.queryInvoice();
            getCurrentOutputTaxAmount();
        } else if (fieldKey.startsWith(DEDUCTION_PURPOSE_FIELD)) {
            // The field's suffix is the awsType code, so "deduction_purpose10" gives "10" and the
            // current row of "entryentity10".
            String awsType = fieldKey.replace(DEDUCTION_PURPOSE_FIELD, "");
            // 更改抵扣用途，需要处理不抵扣原因的显示问题
            int row = this.getModel().getEntryCurrentRowIndex("entryentity" + awsType);
            Object value = this.getModel().getValue(fieldKey, row);
            // Purpose "4" is allowed only when the row has a transport_deduction value. Otherwise
            // the old value from the change set is restored and handling stops, so the summaries
            // are not recomputed.
            if ("4".equals(value.toString())) {
                ChangeData[] changeSet = e.getChangeSet();
                ChangeData changeData = changeSet[0];
                Object oldValue = changeData.getOldValue();
                Object flag = null;
                try {
                    // A grid without a transport_deduction field throws here; flag stays null, and
                    // the row is treated as not supporting purpose "4".
                    flag = this.getModel().getValue("transport_deduction" + awsType, row);
                } catch (Exception e1) {
                }
                if (flag == null || "".equals(flag)) {
                    this.getModel().setValue(fieldKey, oldValue, row);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("发票不支持旅客运输抵扣用途", "ReadySelectService_38",
                                    "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
            }
            // Purpose "1" clears and locks the non-deductible reason; every other purpose unlocks
            // it.
            if ("1".equals(value.toString())) {
                this.getModel().setValue("not_deductible_type" + awsType, "", row);
                this.getView().setEnable(Boolean.FALSE, row, new String[] {"not_deductible_type" + awsType});

            } else {
                this.getView().setEnable(Boolean.TRUE, row, new String[] {"not_deductible_type" + awsType});
            }
            this.getSelectRowsData();
        } else if (fieldKey.startsWith(EFFECTIVE_TAX_AMOUNT_FIELD)) {
            this.getSelectRowsData();
        } else if ("tax_period".equals(fieldKey) || "create_startdate".equals(fieldKey) || "create_enddate"
                .equals(fieldKey) || "account_date_start".equals(fieldKey) || "account_date_end".equals(fieldKey)) {
            // 查询字段值改变，查询发票
            this.queryInvoice();
            // The output tax figures are fetched after the query, under the cache key for the new
            // period.
            getCurrentOutputTaxAmount();
        }
    }

    /**
     * 清除所有发票明细
     */
    private void clearListData() {
        // Empties every grid and hides its tab, then shows only the SPECIAL_ELECTRON tab. It
        // resets the count label, the overall sums, the deducted values and the ready totals to
        // zero, and asyncRefreshSumData also queues a "refreshSumData" callback.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            this.getModel().deleteEntryData(entityEnum.getName());
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_KEY + entityEnum.getName()});
        }
        Tab tab = this.getControl(TABAP);
        tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
        this.getView().setVisible(Boolean.TRUE, new String[] {TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName()});

        this.showSelectCount(0);
        this.getModel().setValue("sum_count", 0);
        this.getModel().setValue("sum_amount", BigDecimal.ZERO);
        // 更新缓存的统计数据
        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(0));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(0));
        asyncRefreshSumData(0, BigDecimal.ZERO, 0, BigDecimal.ZERO);
    }

    /**
     * 子界面关闭回调
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A child form closed without return data changes nothing.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        if ("rim_current_tax_add".equals(actionId)) {
            // 添加 本期销项税额 回调信息
            BigDecimal currentSaleTax = (BigDecimal) returnData.get("sale_tax_amount");
            BigDecimal leftTax = (BigDecimal) returnData.get("surplus_tax_amount");
            BigDecimal saleAmount = (BigDecimal) returnData.get("sale_amount");
            // The org is chosen as in getCurrentOutputTaxAmount: current org first, tax org
            // second. Any other choice would build a cache key that method never reads.
            Long orgId = this.getCurrentOrgId();
            if (orgId == null) {
                orgId = this.getTaxOrgId();
            }
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("sale_tax_amount", currentSaleTax);
            cacheObj.put("surplus_tax_amount", leftTax);
            cacheObj.put("sale_amount", saleAmount);
            // This is stored under the key that getCurrentOutputTaxAmount reads first, so the
            // entered figures take precedence over queried ones for this org and period on this page.
            this.getView().getPageCache()
                    .put(getOutputTaxCacheKey(orgId), SerializationUtils.toJsonString(cacheObj));
            // Recomputing the selection ends in a "refreshSumData" callback, which redraws the
            // charts from the figures just cached.
            this.getSelectRowsData();
        } else if ("readySelect_resultCallback".equals(actionId)) {
            // The scanner result form asks for a reload by returning closeRefreshFlag "yes".
            String closeRefreshFlag = (String) returnData.get("closeRefreshFlag");
            if ("yes".equals(closeRefreshFlag)) {
                this.queryInvoice();
            }
        } else if ("openInvoice".equals(actionId)) {
            OpenVoucherDetailService.showVouchDetail(this, returnData, actionId);
        } else if ("scannerPrededuction".equals(actionId)) {
            // The modal's options are copied into a page cache entry keyed by org. A null org
            // gives a key ending in "null", and customEvent builds its key the same way.
            String operateType = (String) returnData.get("operateType");
            Date taxPeriod = (Date) returnData.get("taxPeriod");
            String deductionPurpose = (String) returnData.get("deductionPurpose");
            String notDeductibleType = (String) returnData.get("notDeductibleType");
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("operateType", operateType);
            cacheObj.put("taxPeriod", taxPeriod);
            cacheObj.put("deductionPurpose", deductionPurpose);
            cacheObj.put("notDeductibleType", notDeductibleType);
            Long orgId = this.getCurrentOrgId();
            // This config is read by every scanner_success event of the scan and removed when the
            // scan ends. The scanner starts right after.
            this.getView().getPageCache()
                    .put(SCANNER_PREDEDUCTION_CONFIG + orgId, SerializationUtils.toJsonString(cacheObj));
            this.scannerSubmitReadyDeductSelect();
        }
    }

    /**
     * 清除所有选择
     */
    private void clearAllSelection() {
        // Clears the selection of every grid with focus on row 0 and resets the count label; grid
        // summaries and cached totals are left as they were.
        int[] initRows = new int[0];
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            entryGrid.selectRows(initRows, 0);
        }
        this.showSelectCount(0);

    }

    /**
     * 项目勾选
     *
     * @param project 项目代码
     */
    private void selectAllRows(String project) {
        // 清除所有选择
        this.clearAllSelection();
        // Reselects rows by project. Rows inside the project are selected and counted by purpose,
        // rows outside it count only when already pre-selected, and then the per-grid summaries,
        // the count label and the cached totals are rewritten.
        int gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        int bgxdkTotalCount = 0;
        int selectCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentityName = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentityName);
            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<Integer> rowList = new ArrayList<>();
                for (DynamicObject dynamicObject : entryEntity) {
                    // 不在项目中
                    if (!this.isSelectObject(dynamicObject, project, awsType)) {
                        // 判断是否操作可抵扣数量及金额
                        String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                        String deduction_purpose;
                        try {
                            // Grids without a deduction purpose field throw here; such rows are
                            // treated as purpose "4".
                            deduction_purpose = dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType);
                        } catch (Exception e) {
                            deduction_purpose = "4";
                        }
                        // Rows outside the project add to the totals only when already
                        // pre-selected. Flag "4" on a pre-deductible type counts as deductible for
                        // purpose "1" or "3" and as non-deductible otherwise, and flag "2" on a
                        // transport type counts as deductible.
                        if (InputInvoiceTypeEnum.canDeductionPre(invoiceType) && "4".equals(authenticateFlag)) {
                            if ("1".equals(deduction_purpose) || "3".equals(deduction_purpose)) {
                                gxdkTotalCount++;
                                if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                    gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(
                                            dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                                }
                            } else {
                                bgxdkTotalCount++;
                                if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                    bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(
                                            dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                                }
                            }
                        }
                        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) &&
                                "2".equals(authenticateFlag)) {
                            gxdkTotalCount++;
                            if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            }
                        }
                        continue;
                    }
                    // 添加选择数据
                    rowList.add(dynamicObject.getInt("seq") - 1);
                    String deduction_purpose;
                    try {
                        deduction_purpose = dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType);
                    } catch (Exception e) {
                        deduction_purpose = "4";
                    }
                    // For rows inside the project, purposes "1", "3" and "4" count as deductible
                    // and any other purpose as non-deductible; either way the row's effective
                    // amount goes into the grid summary.
                    if ("1".equals(deduction_purpose) || "3".equals(deduction_purpose) || "4".equals(
                            deduction_purpose)) {
                        gxdkTotalCount++;
                        if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                            gxdkTotalTaxAmount =
                                    gxdkTotalTaxAmount.add(dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            effectiveTaxAmount =
                                    effectiveTaxAmount.add(dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                        }
                    } else {
                        bgxdkTotalCount++;
                        if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                            bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(
                                    dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            effectiveTaxAmount =
                                    effectiveTaxAmount.add(dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                        }
                    }
                    selectCount++;
                    // Types "9", "16" and "20" are left out of the invoice amount summary.
                    if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType)) {
                        // 机动车、火车票没有票面金额
                        if (dynamicObject.get("invoice_amount" + awsType) != null) {
                            invoiceAmount = invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                        }
                    }
                    if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                        totalTaxAmount = totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                    }
                    // Only types "10", "9", "16" and "20" sum total_amount, the same types for
                    // which setListSummaryData writes it.
                    if (("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) ||
                            "20".equals(awsType))) {
                        // 机动车、火车票、的票据，合计才是价税合计
                        if (dynamicObject.get("total_amount" + awsType) != null) {
                            totalAmount = totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                        }
                    }
                }
                // Row indexes are seq minus 1, because seq starts at 1 and grid rows at 0, so the
                // row with seq 3 is selected as row 2; focus goes to the first selected row.
                if (!CollectionUtils.isEmpty(rowList)) {
                    EntryGrid entryGrid = this.getView().getControl(entryentityName);
                    int[] rows = rowList.stream().mapToInt(Integer::intValue).toArray();
                    entryGrid.selectRows(rows, rows[0]);
                }
            }
            // 设置列表汇总值
            this.setListSummaryData(entryentityName, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount,
                    totalAmount);
        }
        this.showSelectCount(selectCount);
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);
    }

    /**
     * 是否在此期间,且在勾选期间
     *
     * @param object  发票
     * @param project 项目类型
     * @param awsType
     * @return 判断结果
     */
    protected Boolean isSelectObject(DynamicObject object, String project, String awsType) {
        // Project "4" takes every row. Projects "1" to "3" need the matching date to lie before
        // the last date of the tax period's month. A null date, or any other project id such as
        // "0", gives false.
        if (PROJECT_4.equals(project)) {
            return Boolean.TRUE;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);
        Date date = null;
        if (PROJECT_1.equals(project)) {
            // 记账时间
            date = object.getDate("account_time" + awsType);
        } else if (PROJECT_2.equals(project)) {
            // 报销时间
            date = object.getDate("expense_time" + awsType);
        } else if (PROJECT_3.equals(project)) {
            // 签收时间
            date = object.getDate("original_time" + awsType);
        }
        if (date != null && date.before(endDate)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 列表行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Clicks on invoice grids recompute the summaries, and clicks on other controls except the
        // project grid are ignored.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (!(PROJECT_ENTRY.equals(key))) {
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                if (entityEnum.getName().equals(key)) {
                    this.getSelectRowsData();
                    return;
                }
            }
            return;
        }
        // The clicked project row's typeid drives selectAllRows.
        Integer selectRow = (Integer)evt.getRow();
        String projectType = (String)getModel().getValue("typeid", selectRow.intValue());
        this.selectAllRows(projectType);
    }

    /**
     * 查询勾选发票列表
     */
    protected void queryInvoice() {
        // Reloads every grid for the current filters. It clears first, checks the orgs and
        // accounting dates, queries invoices grouped by awsType, fills each grid field by field,
        // sets default purposes and amounts, counts totals, picks the visible tabs and finally
        // queues the callback that fetches deducted sums and redraws the charts. Any failed check
        // returns with the grids already empty.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // Invoices are queried up to the last date of the tax period's month.
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);

        // 先清除所有的数据
        this.clearListData();
        if (this.getCurrentOrgId() == null && this.getTaxOrgId() == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectPlugin_0", "imc-rim-formplugin",
                                    new Object[0]), 2000);
            return;
        }
        // The tax number comes from the current org only. The project choice is then reset to "0",
        // so no project selection survives a reload.
        String taxNo = TenantUtils.getTaxNoByOrgId(getCurrentOrgId());
        // 重置项目分组
        this.getModel().setValue(PROJECT_GROUP, "0");
        int totalCount = 0;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        int bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        Object account_date_start = this.getModel().getValue("account_date_start");
        Object account_date_end = this.getModel().getValue("account_date_end");
        // Filling exactly one accounting date is refused; both or neither are accepted.
        if ((account_date_start == null && account_date_end != null) ||
                (account_date_end == null && account_date_start != null)) {
            // 会计起止日期需同时填写或同时留空
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("“会计起始日期”、“会计结束日期”，需同时填写或同时留空。",
                                    "ReadyDudectSelectPlugin_35", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        Date accountDateStart = account_date_start != null ? (Date) account_date_start : null;
        Date accountDateEnd = account_date_end != null ? (Date) account_date_end : null;
        if (accountDateStart != null && accountDateEnd != null &&
                DateUtils.compare(accountDateStart, accountDateEnd) > 0) {
            // 会计起始日期应小于等于会计结束日期
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("会计起始日期不能大于结束日期。", "ReadyDudectSelectPlugin_36",
                                    "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }
        // The end date is widened to the last date of its month, so any day chosen includes that
        // whole month.
        if (accountDateEnd != null) {
            // 结束日期取所在月的最后一天
            accountDateEnd = DateUtils.getLastDateOfMonth(accountDateEnd);
        }
        // Each map key is an awsType code and each value is a list of field maps, one per invoice;
        // getMainFields decides which fields are fetched.
        Map<String, List<Map<String, Object>>> typeInvoiceMap = selectSerive
                .queryInvoice(endDate, (Date) this.getModel().getValue("create_startdate"),
                        (Date) this.getModel().getValue("create_enddate"), accountDateStart, accountDateEnd,
                        this.getCurrentOrgId(), taxNo, this.getTaxOrgId(), getMainFields());
        String isvId = getIsvId();
        Set<String> existEntrys = new HashSet<>();
        // Rows are created and filled between beginInit and endInit, and updateView afterwards
        // sends them to the client.
        this.getModel().beginInit();
        if (!CollectionUtils.isEmpty(typeInvoiceMap)) {
            for (Map.Entry<String, List<Map<String, Object>>> entry : typeInvoiceMap.entrySet()) {
                String awsType = entry.getKey();
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                List<Map<String, Object>> list = entry.getValue();
                totalCount += list.size();
                String entryentity = DeductEntityEnum.getDeductEntityEnum(awsType).getName();
                EntryGrid entryGrid = this.getControl(entryentity);
                // Values are filled for every field the grid shows; getFieldKeys turns a grid
                // field key into the plain or developer-prefixed map key.
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                existEntrys.add(entryentity);
                // 循环列表赋值
                for (Map<String, Object> map : list) {
                    int row = this.getModel().createNewEntryRow(entryentity);
                    for (FieldEdit fieldEdit : fieldEdits) {
                        String fieldKey = fieldEdit.getFieldKey();
                        // 取值
                        Object value = CommonUtils
                                .getJsonValue(map, Object.class, getFieldKeys(fieldKey, awsType, isvId));
                        // For air invoices the customer id number is passed through
                        // InvoiceCheckUtils.encodeIDNumber with 8 before it is shown.
                        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) &&
                                "customer_id_no10".equals(fieldKey)) {
                            // 身份证，后8位加密
                            JSONObject jsonObject = new JSONObject(map);
                            InvoiceCheckUtils.encodeIDNumber(jsonObject, "customer_id_no", 8);
                            value = jsonObject.getString("customer_id_no");
                        }
                        this.getModel().setValue(fieldKey, value, row);
                        // The non-deductible reason is editable only on rows whose purpose is "2".
                        if (fieldKey.contains(DEDUCTION_PURPOSE_FIELD)) {
                            if ("2".equals(String.valueOf(value))) {
                                // 抵扣用途为不抵扣时，不抵扣原因可以编辑
                                this.getView().setEnable(Boolean.TRUE, row,
                                        new String[] {"not_deductible_type" + awsType});
                            } else {
                                this.getView().setEnable(Boolean.FALSE, row,
                                        new String[] {"not_deductible_type" + awsType});
                            }
                        }
                    }

                    // 默认抵扣金额
                    BigDecimal effective_tax_amount =
                            BigDecimalUtil.transDecimal(map.get(EFFECTIVE_TAX_AMOUNT_FIELD));
                    // A zero effective amount falls back to the invoice's total tax amount, so
                    // with 0 and 13.00 the row shows 13.00 and 13.00 is counted.
                    if (BigDecimal.ZERO.compareTo(effective_tax_amount) == 0) {
                        // 抵扣金额为0，取税额!
                        effective_tax_amount =
                                BigDecimalUtil.transDecimal(map.get("total_tax_amount"));
                    }
                    this.getModel().setValue(EFFECTIVE_TAX_AMOUNT_FIELD + awsType, effective_tax_amount, row);
                    // 统计发票总数量、总税额及抵扣勾选用途
                    Object total_tax_amount = map.get("total_tax_amount");
                    Object deduction_purpose = map.get("deduction_purpose");
                    Object authenticateFlag = map.get("authenticate_flag");
                    // Only pre-deductible types already flagged "4" count here; purpose "1" is
                    // deductible and any other purpose non-deductible.
                    if (InputInvoiceTypeEnum.canDeductionPre(invoiceType) && "4".equals(authenticateFlag)) {
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(effective_tax_amount);
                            }
                        } else {
                            bgxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(effective_tax_amount);
                            }
                        }
                    }
                    // Transport types count as deductible when transport_deduction is "2", in
                    // addition to any count made just above.
                    if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                        // 旅客运输发票的抵扣标志为“2”时计入可抵扣
                        authenticateFlag = map.get("transport_deduction");
                        if ("2".equals(authenticateFlag)) {
                            gxdkTotalCount++;
                            if (effective_tax_amount != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(effective_tax_amount);
                            }
                        }
                    }
                    // The amount is still zero only when the total tax amount is zero as well; the
                    // raw map value is then written.
                    if (effective_tax_amount == null || effective_tax_amount.compareTo(BigDecimal.ZERO) == 0) {
                        // 金额为空，赋默认值
                        this.getModel().setValue(EFFECTIVE_TAX_AMOUNT_FIELD + awsType,
                                map.get("total_tax_amount"), row);
                    }
                    if (total_tax_amount != null) {
                        // The total tax amount is converted through its string form, so a value of
                        // 13.5 is added as exactly 13.5.
                        totalTaxAmount = totalTaxAmount.add(new BigDecimal(total_tax_amount + ""));
                    }
                    // A blank purpose defaults to "4" when the invoice has a transport_deduction
                    // value and to "1" otherwise; grids without the field throw and are left as
                    // they are.
                    if (StringUtils.isBlank(map.get(DEDUCTION_PURPOSE_FIELD))) {
                        try {
                            Object transportDeduction = map.get("transport_deduction");
                            if (transportDeduction != null && !"".equals(transportDeduction)) {
                                this.getModel().setValue("deduction_purpose" + awsType, "4", row);
                            } else {
                                this.getModel().setValue("deduction_purpose" + awsType, "1", row);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView();
        // 填充完成后，没有值的Tab页签隐藏
        String firstEntity = null;
        // 当前Tab页签信息
        String currentSelectRow = this.getPageCache().get("currentSelectRow");
        // Tabs with rows are shown in enum order and the first one becomes the fallback, while a
        // stored tab whose grid is now empty is forgotten.
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            if (existEntrys.contains(entityEnum.getName())) {
                this.getView().setVisible(Boolean.TRUE, new String[] {TAB_KEY + entityEnum.getName()});
                if (StringUtils.isEmpty(firstEntity)) {
                    firstEntity = entityEnum.getName();
                }
            } else {
                String entityName = TAB_KEY + entityEnum.getName();
                this.getView().setVisible(Boolean.FALSE, new String[] {entityName});
                if (StringUtils.isNotEmpty(currentSelectRow) && entityName.equals(currentSelectRow)) {
                    this.getPageCache().remove("currentSelectRow");
                    currentSelectRow = null;
                }
            }
        }
        Tab tab = this.getControl(TABAP);
        // The stored tab wins over the first non-empty one.
        if (StringUtils.isNotEmpty(currentSelectRow)) {
            tab.activeTab(currentSelectRow);
        } else if (StringUtils.isNotEmpty(firstEntity)) {
            tab.activeTab(TAB_KEY + firstEntity);
        }

        // With no invoices at all, the SPECIAL_ELECTRON tab is shown, as clearListData does.
        if (CollectionUtils.isEmpty(existEntrys)) {
            // 都没有数据时，展示电子专票页签
            tab.activeTab(TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName());
            this.getView().setVisible(Boolean.TRUE, new String[] {TAB_KEY + DeductEntityEnum.SPECIAL_ELECTRON.getName()});
        }

        this.getModel().setValue("sum_count", totalCount);
        this.getModel().setValue("sum_amount", totalTaxAmount);
        // false skips the "refreshSumData" callback, because the "getDeductedAndRefresh" callback
        // queued next reads deducted sums and then redraws.
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, false);
        // 获取已抵扣数据
        this.getView().addClientCallBack("getDeductedAndRefresh",10);
    }

    /**
     * 获取字段列表
     * 获取当前字段值，可能加isv标识，也可能不加。为了兼容两者，直接扔到查询条件里
     *
     * @param fieldKey 字段名
     * @param awsType  三单类型
     * @param isvId    isv标识
     * @return
     */
    private String[] getFieldKeys(String fieldKey, String awsType, String isvId) {
        // Builds the map keys that may hold a grid field's value: the key without the awsType
        // code, plus, when a developer id exists, that key without the id and "_". With key
        // "invoice_no10" and type "10" it gives "invoice_no", and the set keeps one entry when
        // both keys are equal.
        Set<String> fieldKeys = Sets.newHashSet();
        fieldKeys.add(fieldKey.replace(awsType, ""));
        if (StringUtils.isNotEmpty(isvId)) {
            fieldKeys.add(fieldKey.replace(awsType, "").replace(isvId + '_', ""));
        }
        return fieldKeys.toArray(new String[fieldKeys.size()]);
    }

    /**
     * Returns the developer id cached in the page. When the platform gives no id, nothing is
     * cached, null is returned, and the next call asks again.
     */
    private String getIsvId() {
        String isvId = this.getView().getPageCache().get(CACHE_ISV_ID);
        if (StringUtils.isEmpty(isvId)) {
            ISVInfo isv = ISVServiceHelper.getISVInfo();
            if (isv != null && StringUtils.isNotBlank(isv.getId())) {
                isvId = isv.getId();
                this.getView().getPageCache().put(CACHE_ISV_ID, isvId);
            }
            logger.info("开发商标识:{}", isvId);
        }
        return isvId;
    }

    /**
     * 获取主表中使用到的字段，这里加上扩展字段
     *
     * @return
     */
    private String getMainFields() {
        // Builds once per page the field list for the invoice query: the static mainFields,
        // extension fields from the invoice select service that exist on rim_invoice, and every
        // grid field that maps to a rim_invoice property. Grid fields map after removing the
        // awsType code and, when needed, the developer prefix. invoice_type is skipped since the
        // static list already selects it as invoice_type.id.
        String allMainFields = this.getView().getPageCache().get(CACHE_CURRENT_MAIN_FIELDS);
        if (StringUtils.isEmpty(allMainFields)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            // Names of all properties of rim_invoice; only these may be added, so grid fields with
            // no property never reach the query.
            Set<String> alllowMainFields = properties.stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<String> currMainFields = new HashSet<>(CommonUtils.getMultiValues(mainFields));
            // 获取扩展字段
            InvoiceSelectService invoiceSelectService = EkServiceFactory.getInvoiceSelectService();
            List<String> newAddFileds = invoiceSelectService.getPreSelectedNewFileds();
            if (!CollectionUtils.isEmpty(newAddFileds)) {
                for (String newAddFiled : newAddFileds) {
                    if (StringUtils.isNotEmpty(newAddFiled) && alllowMainFields.contains(newAddFiled)) {
                        currMainFields.add(newAddFiled);
                    }
                }
            }
            String isvId = this.getIsvId();
            for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
                String entryentity = entityEnum.getName();
                String awsType = DeductEntityEnum.getCodeByName(entryentity);
                EntryGrid entryGrid = this.getControl(entryentity);
                List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
                for (FieldEdit fieldEdit : fieldEdits) {
                    String fieldKey = fieldEdit.getFieldKey();
                    if (StringUtils.isNotEmpty(fieldKey)) {
                        fieldKey = fieldKey.replace(awsType, "");
                        // The developer prefix is removed only when the key without the type code
                        // is not already a property.
                        if (StringUtils.isNotBlank(isvId) && !alllowMainFields.contains(fieldKey)) {
                            fieldKey = fieldKey.replace(isvId + '_', "");
                        }
                        if (StringUtils.isNotEmpty(fieldKey) && alllowMainFields.contains(fieldKey)
                                && !"invoice_type".equals(fieldKey)) {
                            currMainFields.add(fieldKey);
                        }
                    }
                }
            }
            // The set gives no fixed order, so the cached list may differ in order from
            // mainFields.
            allMainFields = String.join(",", currMainFields);
            this.getView().getPageCache().put(CACHE_CURRENT_MAIN_FIELDS, allMainFields);
        }
        return allMainFields;
    }

    /**
     * 获取三单对应的明细模型
     *
     * @param awsType 三单类型
     * @return 三单表体模型
     */
    @Deprecated
    protected Map<String, String> getInvoiceModel(String awsType) {
        // Delegates to ReadyDeductInvoiceModel with the invoice type mapped from the awsType code.
        return ReadyDeductInvoiceModel.getInvoiceModel(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
    }

    /**
     * 前端调后端，callback
     *
     * @param e 空参数
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // "getDeductedAndRefresh" is queued by queryInvoice and refreshes the deducted sums before
        // redrawing; "refreshSumData" is queued by asyncRefreshSumData and only redraws.
        String name = e.getName();
        if ("getDeductedAndRefresh".equals(name)) {
            this.getDeductedInvoiceSum();
            this.refreshSumData();
        } else if ("refreshSumData".equals(name)) {
            this.refreshSumData();
        }
    }

    /**
     * 当选择行后：
     * 1.获取发票列表信息填充到右侧摘要中
     */
    private void getSelectRowsData() {
        // Recomputes the summaries from the grids' current selections in two passes. Selected rows
        // are counted by purpose and summed per grid; then unselected rows that are already
        // pre-selected are added to the totals, which are cached and a redraw queued.
        Integer gxdkTotalCount = 0;
        BigDecimal gxdkTotalTaxAmount = BigDecimal.ZERO;
        Integer bgxdkTotalCount = 0;
        BigDecimal bgxdkTotalTaxAmount = BigDecimal.ZERO;
        Map<String, List<Integer>> selectMap = new HashMap<>();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            BigDecimal effectiveTaxAmount = BigDecimal.ZERO;
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // Each grid's selected row indexes are remembered so the second pass can skip
                // those rows.
                selectMap.put(awsType, Ints.asList(selectRows));
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    if (dynamicObject != null) {
                        String deduction_purpose;
                        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
                        // Types that pre-select only by transport are treated as purpose "4".
                        // Since only purpose "1" counts as deductible in this pass, they fall into
                        // the non-deductible totals.
                        if (InputInvoiceTypeEnum.canTransportDeductionPre(invoiceType)) {
                            deduction_purpose = "4";
                        } else {
                            deduction_purpose = dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType);
                        }
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount++;
                            if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            }
                        } else {
                            bgxdkTotalCount++;
                            if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                                effectiveTaxAmount = effectiveTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            }
                        }
                        if (!"9".equals(awsType) && !"16".equals(awsType) && !"20".equals(awsType)) {
                            // 机动车、火车票没有票面金额
                            if (dynamicObject.get("invoice_amount" + awsType) != null) {
                                invoiceAmount =
                                        invoiceAmount.add(dynamicObject.getBigDecimal("invoice_amount" + awsType));
                            }
                        }
                        if (dynamicObject.get("total_tax_amount" + awsType) != null) {
                            totalTaxAmount =
                                    totalTaxAmount.add(dynamicObject.getBigDecimal("total_tax_amount" + awsType));
                        }
                        if (("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) ||
                                "20".equals(awsType))) {
                            // 机动车、火车票、的票据，合计才是价税合计
                            if (dynamicObject.get("total_amount" + awsType) != null) {
                                totalAmount =
                                        totalAmount.add(dynamicObject.getBigDecimal("total_amount" + awsType));
                            }
                        }
                    }
                }
            }
            // 设置列表汇总值
            this.setListSummaryData(entryentity, awsType, effectiveTaxAmount, invoiceAmount, totalTaxAmount,
                    totalAmount);
        }
        // The label counts selected rows only, before the second pass adds unselected ones to the
        // totals.
        this.showSelectCount(gxdkTotalCount + bgxdkTotalCount);
        // 统计未选中行中已预勾选的发票
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentityName = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentityName);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentityName);
            if (!CollectionUtils.isEmpty(entryEntity)) {
                List<Integer> selectedRows = selectMap.getOrDefault(awsType, Collections.emptyList());
                for (DynamicObject dynamicObject : entryEntity) {
                    // seq minus 1 is the grid row index that getSelectRows returned.
                    Integer row = dynamicObject.getInt("seq") - 1;
                    if (selectedRows.contains(row)) {
                        continue;
                    }
                    // 判断是否操作可抵扣数量及金额
                    String authenticateFlag = getAuthenticateFlag(awsType, dynamicObject);
                    String deduction_purpose;
                    if (InputInvoiceTypeEnum.canTransportDeductionPre(invoiceType)) {
                        deduction_purpose = "4";
                    } else {
                        deduction_purpose = dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType);
                    }
                    // Unselected rows count when a deductible type is flagged "4" (split by
                    // purpose) or a transport type is flagged "2" (always deductible).
                    if (InputInvoiceTypeEnum.canDeduction(invoiceType) &&
                            "4".equals(authenticateFlag)) {
                        if ("1".equals(deduction_purpose)) {
                            gxdkTotalCount++;
                            if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            }
                        } else {
                            bgxdkTotalCount++;
                            if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                                bgxdkTotalTaxAmount = bgxdkTotalTaxAmount.add(
                                        dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            }
                        }
                    }
                    if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) &&
                            "2".equals(authenticateFlag)) {
                        gxdkTotalCount++;
                        if (dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType) != null) {
                            gxdkTotalTaxAmount = gxdkTotalTaxAmount.add(
                                    dynamicObject.getBigDecimal(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                        }
                    }
                }
            }
        }
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount);
    }

    /**
     * 获取认证标识
     *
     * @param awsType 三单标识
     * @param dynamicObject 动态对象
     * @return 认证标识
     */
    public String getAuthenticateFlag(String awsType, DynamicObject dynamicObject) {
        // Ordinary electronic types carry two flags; empty ones read as "0", and a non-"0"
        // transport flag wins. So transport "2" with authenticate "0" gives "2", and transport "0"
        // with authenticate "4" gives "4". Other transport types return transport_deduction and
        // the rest return authenticate_flag.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            // 旅客运输标识不为0时优先取旅客运输标识
            String transportFlag = dynamicObject.getString("transport_deduction" + awsType);
            if (StringUtils.isEmpty(transportFlag)) {
                transportFlag = "0";
            }
            String authenticateFlag = dynamicObject.getString("authenticate_flag" + awsType);
            if (StringUtils.isEmpty(authenticateFlag)) {
                authenticateFlag = "0";
            }
            if ("0".equals(transportFlag) && "0".equals(authenticateFlag)) {
                return "0";
            } else {
                if (!"0".equals(transportFlag)) {
                    return transportFlag;
                } else {
                    return authenticateFlag;
                }
            }
        }
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            return dynamicObject.getString("transport_deduction" + awsType);
        }
        return dynamicObject.getString("authenticate_flag" + awsType);
    }

    /**
     * Writes the count to the label and to "select_count" in the page cache.
     */
    private void showSelectCount(int count) {
        Label label = this.getControl("labelap_select_count");
        label.setText(
                String.format(ResManager.loadKDString("已选择%s条。", "ReadyDudectSelectPlugin_10", "imc-rim-formplugin",
                        new Object[0]), count));
        this.getPageCache().put("select_count", String.valueOf(count));
    }

    /**
     * 提交选择结果
     */
    private void submitReadyDeductSelect() {
        // Validates every selected row and submits the passing ones in one batch. Any failing row
        // adds a line to the message, and the whole submit is refused, so nothing is sent unless
        // every selected row passes.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        int selectCount = 0;
        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;
        List<String> transportDeductSerialNos = new ArrayList<>();
        String taxNo = getTaxNo();
        // Small-scale taxpayers are refused before any row is read.
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            ViewUtil.showMessage(this, ResManager
                    .loadKDString("小规模纳税人不支持勾选确认，可根据企业在税局的信息，在星瀚发票云企业基础资料修改", "ReadySelectService_37",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }
        StringBuilder message = new StringBuilder();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    if (dynamicObject != null) {
                        String invoiceNo = dynamicObject.getString("invoice_no" + awsType);
                        String invoiceCode;
                        try {
                            invoiceCode = dynamicObject.getString("invoice_code" + awsType);
                        } catch (Exception e) {
                            invoiceCode = "";
                        }
                        String deduction_purpose;
                        // Transport-only types are always submitted as purpose "4", whatever the
                        // grid shows.
                        if (InputInvoiceTypeEnum.canTransportDeductionPre(invoiceType)) {
                            deduction_purpose = "4";
                        } else {
                            deduction_purpose = dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType);
                        }
                        // Both flags read as "0" when empty or when the grid has no such field.
                        String transportFlag;
                        try {
                            transportFlag = dynamicObject.getString("transport_deduction" + awsType);
                            if (StringUtils.isEmpty(transportFlag)) {
                                transportFlag = "0";
                            }
                        } catch (Exception e) {
                            transportFlag = "0";
                        }

                        String authenticateFlag;
                        try {
                            authenticateFlag = dynamicObject.getString("authenticate_flag" + awsType);
                            if (StringUtils.isEmpty(authenticateFlag)) {
                                authenticateFlag = "0";
                            }
                        } catch (Exception e) {
                            authenticateFlag = "0";
                        }
                        // Only rows with both flags "0" may be submitted.
                        if (!"0".equals(authenticateFlag) || !"0".equals(transportFlag)) {
                            message.append(String
                                    .format(ResManager
                                            .loadKDString("发票代码%1$s发票号码%2$s不是未勾选状态，不能提交预勾选", "ReadySelectService_25",
                                                    "imc-rim-formplugin", new Object[0]), invoiceCode, invoiceNo))
                                    .append(ViewUtil.LINE_SEPARATOR);
                            continue;
                        }
                        // The checks run in a fixed order, and each failing check adds its message
                        // and moves on to the next row, so a row reports at most one reason.
                        if ("3".equals(deduction_purpose) &&
                                !InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceType)) {
                            message.append(String
                                    .format(ResManager
                                            .loadKDString("发票代码%1$s发票号码%2$s不支持退税抵扣用途",
                                                    "ReadySelectService_21", "imc-rim-formplugin", new Object[0]),
                                            invoiceCode, invoiceNo))
                                    .append(ViewUtil.LINE_SEPARATOR);
                            continue;
                        }
                        // Purposes "1" and "2" need a type that allows deduction or self-produced
                        // agricultural deduction, or ELECTRIC_ORDINARY.
                        if ("1".equals(deduction_purpose) || "2".equals(deduction_purpose)) {
                            if (!InputInvoiceTypeEnum.canDeduction(invoiceType) &&
                                    !InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) &&
                                    !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s不支持勾选抵扣/不抵扣用途",
                                                        "ReadySelectService_22", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        // VAT types must have status "0" or "7", an invoice amount that is not
                        // negative and a risk level other than "3".
                        if (InputInvoiceTypeEnum.isVatType(invoiceType)) {
                            String invoiceStatus = dynamicObject.getString("invoice_status" + awsType);
                            if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                                // 发票不是正常和部分红冲，不可提交预勾选
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s发票状态不为正常或部分红冲，不能提交预勾选",
                                                        "ReadySelectService_26", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                            BigDecimal invoiceAmount = dynamicObject.getBigDecimal("invoice_amount" + awsType);
                            if (invoiceAmount.compareTo(BigDecimal.ZERO) < 0) {
                                // 发票金额小于0，代表不是蓝字发票，不可提交预勾选
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s不是蓝字发票，不能提交预勾选",
                                                        "ReadySelectService_28", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                            String riskLevel = dynamicObject.getString("invoice_risk_level" + awsType);
                            if ("3".equals(riskLevel)) {
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s风险等级为异常凭证不能勾选",
                                                        "ReadySelectService_29", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        if (InputInvoiceTypeEnum.hasMotorAbnormalFlag(invoiceType)) {
                            // 机动车才有异常标识
                            String abnormalFlag = dynamicObject.getString("motor_abnormal_sign" + awsType);
                            if (!StringUtils.isBlank(abnormalFlag) && "3".equals(abnormalFlag)) {
                                // 机动车异常标志为高风险，不可以勾选
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s机动车异常标识为高风险不能勾选",
                                                        "ReadySelectService_30", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        // Any non-blank oil flag other than "9" blocks the row.
                        if (InputInvoiceTypeEnum.hasOilAbnormalSign(invoiceType)) {
                            String oilFlag = dynamicObject.getString("oil_abnormal_sign" + awsType);
                            if (!StringUtils.isBlank(oilFlag) && !"9".equals(oilFlag)) {
                                // 成品油异常标识不是正常时不能勾选
                                message.append(String.format(
                                        ResManager.loadKDString("发票代码%1$s发票号码%2$s成品油异常标识为不是正常，不能勾选",
                                                "ReadySelectService_31", "imc-rim-formplugin", new Object[0]),
                                        invoiceCode, invoiceNo)).append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        Date invoiceDate = dynamicObject.getDate("invoice_date" + awsType);
                        // The invoice date must fall before the end of the tax period's month.
                        if (!DateUtils.isDateBeforeEndOfMonth(invoiceDate, taxPeriod)) {
                            // 开票日期大于税款所属期不能勾选
                            message.append(String
                                    .format(ResManager
                                            .loadKDString("发票代码%1$s发票号码%2$s开票日期大于税款所属期，不能勾选",
                                                    "ReadySelectService_32", "imc-rim-formplugin",
                                                    new Object[0]), invoiceCode,
                                            invoiceNo)).append(ViewUtil.LINE_SEPARATOR);
                            continue;
                        }
                        // Purpose "4" needs a type that allows transport deduction and a non-empty
                        // transport_deduction value.
                        if ("4".equals(deduction_purpose)) {
                            if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途",
                                                        "ReadySelectService_23", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                            String flag = null;
                            try {
                                flag = dynamicObject.getString("transport_deduction" + awsType);
                            } catch (Exception e) {
                            }
                            if (StringUtils.isEmpty(flag)) {
                                message.append(String
                                        .format(ResManager
                                                .loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途",
                                                        "ReadySelectService_23", "imc-rim-formplugin",
                                                        new Object[0]), invoiceCode, invoiceNo))
                                        .append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        if ("2".equals(deduction_purpose)) {
                            // 不抵扣，必须有不抵扣原因
                            String not_deductible_type = dynamicObject.getString("not_deductible_type" + awsType);
                            if (StringUtils.isEmpty(not_deductible_type)) {
                                message.append(String
                                        .format(ResManager
                                                        .loadKDString("请填写发票“%s”不抵扣原因。", "ReadyDudectSelectPlugin_12",
                                                                "imc-rim-formplugin",
                                                                new Object[0]),
                                                getBillNo(dynamicObject, awsType))).append(ViewUtil.LINE_SEPARATOR);
                                continue;
                            }
                        }
                        // Rows with purpose "4" go by serial number to the transport call. All
                        // others become JSON records with authenticate_flag "4" and the period as
                        // yyyyMM.
                        if (!"4".equals(deduction_purpose)) {
                            example = new JSONObject();
                            example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                            example.put("invoice_type", invoiceType);
                            example.put("deduction_purpose", dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType));
                            example.put("not_deductible_type", dynamicObject.getString("not_deductible_type" + awsType));
                            // 海关缴款书、数电专票不传发票代码
                            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) &&
                                    !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                                example.put("invoice_code", invoiceCode);
                            }
                            example.put("invoice_no", invoiceNo);
                            example.put("effective_tax_amount", dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            example.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
                            example.put("authenticate_flag", "4");
                            example.put("deduction_purpose", deduction_purpose);
                            example.put("orgId", this.getCurrentOrgId());
                            example.put("taxNo", taxNo);
                            taxDeductInvoiceArray.add(example);
                        } else {
                            transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                        }
                    }
                }
            }
        }
        if (!StringUtils.isBlank(message.toString())) {
            // 提示错误消息
            ViewUtil.showMessage(this, message.toString());
            return;
        }
        if (CollectionUtils.isEmpty(taxDeductInvoiceArray) && CollectionUtils.isEmpty(transportDeductSerialNos)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择发票", "ReadyDudectSelectPlugin_13", "imc-rim-formplugin",
                            new Object[0]), 2000);
            return;
        }
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        String batchNo = UUID.getBatchNo("READY");
        // Both calls share one batch number and use flags "4" and "2". Their returned counts are
        // added, and a sum of 0 is reported as nothing changed.
        selectCount += selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4", taxPeriod, batchNo);
        selectCount += selectSerive.readyDeductTransport(transportDeductSerialNos, "2", taxPeriod, batchNo);
        if (selectCount == 0) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("选中发票抵扣状态为'已勾选'或'已认证',请点击'查询',刷新数据后再选择。",
                                    "ReadyDudectSelectPlugin_14", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        // On success the selection is cleared and the grids reloaded before notifying and logging.
        this.clearAllSelection();
        this.queryInvoice();
        this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("提交预勾选成功。", "ReadyDudectSelectPlugin_15", "imc-rim-formplugin",
                                new Object[0]));
        // 记录上机操作日志
        HashSet<String> serialNoSet = new HashSet<>();
        for (int i = 0; i < taxDeductInvoiceArray.size(); i++) {
            serialNoSet.add(taxDeductInvoiceArray.getJSONObject(i).getString("serial_no"));
        }
        serialNoSet.addAll(transportDeductSerialNos);
        saveLog(serialNoSet, ResManager.loadKDString("提交预勾选", "ReadyDudectSelectPlugin_40", "imc-rim-formplugin",
                new Object[0]));
    }

    /**
     * Builds the invoice label used in the missing-reason message. It joins code and number with
     * "-" for the first group of types, uses the number alone for the second group, and joins
     * train_num and sequence_no for "9" and eticket_no and print_num for "10". Other types and
     * null input give "".
     */
    private String getBillNo(DynamicObject dynamicObject, String awsType) {
        String billNo = "";
        if (StringUtils.isNotEmpty(awsType) && dynamicObject != null) {
            switch (awsType) {
                case "1":
                case "2":
                case "4":
                case "12":
                case "15":
                case "16":
                case "20":
                case "3":
                case "47":
                    billNo = dynamicObject.getString("invoice_code" + awsType) + "-" + dynamicObject.getString("invoice_no" + awsType);
                    break;
                case "21":
                case "26":
                case "27":
                case "28":
                case "29":
                case "72":
                case "83":
                    billNo = dynamicObject.getString("invoice_no" + awsType);
                    break;
                case "9":
                    billNo = dynamicObject.getString("train_num" + awsType) + "-" + dynamicObject.getString("sequence_no"
                            + awsType);
                    break;
                case "10":
                    billNo = dynamicObject.getString("eticket_no" + awsType) + "-" + dynamicObject.getString("print_num"
                            + awsType);
                    break;
                default:
                    break;
            }
        }
        return billNo;
    }


    /**
     * 提交扫描仪勾选
     */
    private void scannerSubmitReadyDeductSelect() {
        // Needs an org and a taxpayer that is not small-scale; the scan then starts on the scanner
        // control, and each scanned file later arrives as a custom event.
        Long orgId = this.getCurrentOrgId();
        if (orgId == null) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("扫描仪预勾选核算组织不能为空。", "ReadyDudectSelectPlugin_16",
                            "imc-rim-formplugin", new Object[0]));
            return;
        }
        String taxNo = getTaxNo();
        if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("小规模纳税人不支持勾选确认，可根据企业在税局的信息，在星瀚发票云企业基础资料修改", "ReadySelectService_37",
                                    "imc-rim-formplugin", new Object[0]));
            return;
        }
        CustomControl scannerControl = this.getControl(SCANNER_CONTROL);
        ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
    }

    /**
     * 自定义事件监听
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Handles this page's scanner and progress events. The end of a scan drops the stored scan
        // config, and each scanned file goes to recognition with that config. The end of a scan,
        // or a failure ScannerService accepts, opens the results form, and "dialog" polls import
        // progress.
        String eventArgs = e.getEventArgs();
        if ("scanner_fail".equals(e.getEventName()) || "scanner_uploadFinish".equals(e.getEventName())) {
            // 扫描结束，丢弃本次扫描的配置
            this.getPageCache().remove(SCANNER_PREDEDUCTION_CONFIG + this.getCurrentOrgId());
        }
        // On failure, the results form opens only when ScannerService.scannerFail returns true.
        if ("scanner_fail".equals(e.getEventName())) {
            // 获取扫描仪 扫描失败的信息，
            if (ScannerService.scannerFail(this, eventArgs)) {
                readyDeductSelect();
            }
        } else if ("scanner_success".equals(e.getEventName())) {
            logger.info("扫描仪预勾选：" + eventArgs);
            // 扫描仪 扫描操作成功，调用后台进行识别
            Long orgId = this.getCurrentOrgId();
            Long taxOrgId = this.getTaxOrgId();
            // The event carries JSON whose "data" object holds the scanned file's url and name.
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            String pageId = this.getView().getPageId();
            Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
            ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
            // The config saved by the scannerPrededuction callback for this org holds for the whole
            // scan. Without it the defaults are operate type "1", purpose "1" and the current
            // month.
            String cache = this.getView().getPageCache().get(SCANNER_PREDEDUCTION_CONFIG + orgId);
            JSONObject config = new JSONObject();
            if (StringUtils.isNotEmpty(cache)) {
                config = JSONObject.parseObject(cache);
                // The stored period is moved to the first day of its month before recognition.
                taxPeriod = DateUtils.getFirstDateOfMonth(config.getDate("taxPeriod"));
            } else {
                config.put("operateType", "1");
                // 扫描仪默认勾选抵扣
                config.put("deductionPurpose", "1");
                config.put("taxPeriod", DateUtils.getFirstDateOfMonth(new Date()));
            }
            // Recognition and pre-selection run in the service with the request context and this
            // page id.
            selectSerive.recognitionReadySelect(RequestContext.get(), url, name, pageId, orgId, taxOrgId, taxPeriod, config);
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            this.readyDeductSelect();
        } else if ("dialog".equals(e.getEventName())) {
            // The "dialog" poll builds the same dialog lines as onProgress. Once progress reaches
            // 100 it clears the progress entries, re-enables the import button and hides the bar.
            String startProgress = this.getPageCache().get("startprogress");
            if (kd.bos.util.StringUtils.isBlank(startProgress)) {
                progressBarVisible(Boolean.FALSE, null);
                return;
            }
            int progress = 0;
            String cacheProgress = this.getPageCache().get("progress");
            RecognitionProgress recognitionProgress = null;
            if (kd.bos.util.StringUtils.isNotEmpty(cacheProgress)) {
                logger.info("进度结果：" + cacheProgress);
                try {
                    recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                } catch (Exception ex) {
                    this.getView()
                            .showErrorNotification(
                                    String.format(ResManager.loadKDString("%1$s转换对象异常", "ReadyDudectSelectPlugin_4",
                                            "imc-rim-formplugin", new Object[0]), cacheProgress));
                }
            }
            if (recognitionProgress != null) {
                progress = recognitionProgress.getProgress();
                String handleUrl = recognitionProgress.getHandleUrl();
                int handleUrlIndex = recognitionProgress.getHandleUrlIndex();
                int handleUrlSize = recognitionProgress.getHandleUrlSize();
                handleUrlSize = handleUrlSize == 0 ? 1 : handleUrlSize;
                int unHandleSize = recognitionProgress.getUnHandleSize();
                if (kd.bos.util.StringUtils.isNotEmpty(handleUrl)) {
                    String[] descriptionArray = {
                            String.format(ResManager.loadKDString("待处理文件剩余%1$s个", "ReadyDudectSelectPlugin_6",
                                    "imc-rim-formplugin", new Object[0]), unHandleSize), String.format(
                            ResManager.loadKDString("正在处理中(%1$s/%2$s)", "ReadyDudectSelectPlugin_7",
                                    "imc-rim-formplugin", new Object[0]), handleUrlIndex, handleUrlSize)
                    };
                    progressBarVisible(Boolean.TRUE, descriptionArray);
                }
            }

            String taskUrls = this.getPageCache().get("taskUrls");
            // At 100 the progress and url list are removed, so the next poll finds no progress and
            // stays at 0.
            if (progress >= 100)

            {
                this.getPageCache().remove("progress");
                this.getPageCache().remove("taskUrls");
                this.getView().setEnable(Boolean.TRUE, new String[] {"excel_submit"});
                progressBarVisible(Boolean.FALSE, null);
            }
            if (kd.bos.util.StringUtils.isNotEmpty(taskUrls)) {
                String[] urls = taskUrls.split(",");
                for (int i = 0, size = urls.length; i < size; i++) {
                    String url = urls[i];
                    String resultFile = this.getPageCache().get("exportResult_" + url);
                    if (kd.bos.util.StringUtils.isNotEmpty(resultFile)) {
                        this.getView().getPageCache().remove("exportResult_" + url);
                    }
                }
            }
        }
    }

    /**
     * Opens the scanner result list for this page; closing it with closeRefreshFlag "yes" reloads
     * the grids through closedCallBack.
     */
    private void readyDeductSelect() {
        Map<String, Object> customParams = new HashMap<String, Object>();
        customParams.put("lastPageId", this.getView().getPageId());
        FormShowParameter showParameter =
                newPage("rim_scanner_select_result", customParams, "readySelect_resultCallback");
        showParameter.setCaption(
                ResManager.loadKDString("扫描仪预勾选结果列表", "ReadyDudectSelectPlugin_17", "imc-rim-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds a titled modal for formId; the close callback is attached only for a non-empty
     * callBackId.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (org.apache.commons.lang3.StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            showParameter.setCloseCallBack(closeCallBack);
        }
        return showParameter;
    }

    /**
     * 取消选择
     */
    private void cancelReadySelectOperate() {
        // Returns the selected pre-selected rows to unselected. Rows flagged "4" become JSON
        // records with authenticate_flag "0", and transport rows flagged "2" go by serial number.
        // Other rows are skipped without a message, and the success notice appears whatever the
        // services return.
        JSONArray taxDeductInvoiceArray = new JSONArray();
        JSONObject example = null;
        List<String> transportDeductSerialNos = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (DeductEntityEnum entityEnum : DeductEntityEnum.values()) {
            String entryentity = entityEnum.getName();
            String awsType = DeductEntityEnum.getCodeByName(entryentity);
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
            EntryGrid entryGrid = this.getView().getControl(entryentity);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRow);
                    if (dynamicObject != null) {
                        // 获取认证标识
                        String authenticateFlag = this.getAuthenticateFlag(awsType, dynamicObject);
                        if ("4".equals(authenticateFlag)) {
                            example = new JSONObject();
                            example.put("serial_no", dynamicObject.getString("serial_no" + awsType));
                            example.put("invoice_type", invoiceType);
                            example.put("deduction_purpose", dynamicObject.getString(DEDUCTION_PURPOSE_FIELD + awsType));
                            example.put("effective_tax_amount", dynamicObject.get(EFFECTIVE_TAX_AMOUNT_FIELD + awsType));
                            // The record's period is the current month as yyyyMM, while the
                            // service call itself receives the form's tax_period.
                            example.put("tax_period", DateUtils.format(new Date(), "yyyyMM"));
                            example.put("authenticate_flag", "0");
                            taxDeductInvoiceArray.add(example);
                        } else {
                            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType) &&
                                    "2".equals(authenticateFlag)) {
                                transportDeductSerialNos.add(dynamicObject.getString("serial_no" + awsType));
                            }
                        }
                    }
                }
            }
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        DeductInvoiceOperateService deductInvoiceOperateService = new DeductInvoiceOperateService();
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        String batchNo = UUID.getBatchNo("READY");
        // Both calls share one batch number and the flag "0".
        int ordinarySelectCount =
                selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", taxPeriod, batchNo);
        int othersSelectCount =
                selectSerive.readyDeductTransport(transportDeductSerialNos, "0", taxPeriod, batchNo);
        this.queryInvoice();
        this.getView()
                .showSuccessNotification(
                        ResManager.loadKDString("撤销预勾选成功。", "ReadyDudectSelectPlugin_18", "imc-rim-formplugin",
                                new Object[0]));
        // 记录上机操作日志
        HashSet<String> serialNoSet = new HashSet<>();
        for (int i = 0; i < taxDeductInvoiceArray.size(); i++) {
            serialNoSet.add(taxDeductInvoiceArray.getJSONObject(i).getString("serial_no"));
        }
        serialNoSet.addAll(transportDeductSerialNos);
        saveLog(serialNoSet, ResManager.loadKDString("撤销预勾选", "ReadyDudectSelectPlugin_41", "imc-rim-formplugin",
                new Object[0]));
    }

    /**
     * 保存操作日志
     */
    private void saveLog(Set<String> serialNoSet, String opName) {
        // Nothing is logged for a null or empty set. Otherwise all serial numbers go into one log
        // entry for this form under the request's org.
        if (serialNoSet == null || serialNoSet.isEmpty()) {
            return;
        }
        String logContent =
                String.format(ResManager.loadKDString("本次操作发票流水号：%1$s", "ReadyDudectSelectPlugin_39",
                        "imc-rim-formplugin", new Object[0]), String.join(",", serialNoSet));
        AppLogInfo logInfo = ILogHelper
                .buildLogInfo(this, opName, logContent, "rim_ready_dudect_select", RequestContext.get().getOrgId());
        ILogHelper.saveLog(logInfo);
    }

    /**
     * 异步刷新统计的已选取信息
     * @param gxdkTotalCount int
     * @param gxdkTotalTaxAmount BigDecimal
     * @param bgxdkTotalCount int
     * @param bgxdkTotalTaxAmount BigDecimal
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount, int bgxdkTotalCount,
            BigDecimal bgxdkTotalTaxAmount) {
        // Shorthand that also queues the "refreshSumData" callback.
        asyncRefreshSumData(gxdkTotalCount, gxdkTotalTaxAmount, bgxdkTotalCount, bgxdkTotalTaxAmount, true);
    }

    /**
     * 异步刷新统计的已选取信息
     * @param gxdkTotalCount int
     * @param gxdkTotalTaxAmount BigDecimal
     * @param bgxdkTotalCount int
     * @param bgxdkTotalTaxAmount BigDecimal
     * @param sumFlag boolean
     */
    private void asyncRefreshSumData(int gxdkTotalCount, BigDecimal gxdkTotalTaxAmount, int bgxdkTotalCount,
            BigDecimal bgxdkTotalTaxAmount, boolean sumFlag) {
        //添加缓存数据
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_COUNT, String.valueOf(gxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(gxdkTotalTaxAmount));
        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_COUNT, String.valueOf(bgxdkTotalCount));
        this.getView().getPageCache().put(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT, String.valueOf(bgxdkTotalTaxAmount));
        // With sumFlag the client is asked to call back "refreshSumData" with 10, which redraws
        // from the values just cached; queryInvoice passes false because its own callback redraws.
        if (sumFlag) {
            this.getView().addClientCallBack("refreshSumData", 10);
        }
    }

    /**
     * 根据缓存的统计数据，刷新界面
     */
    private void refreshSumData() {
        // --------------------------------统计已选取的发票信息---------------------------------------------------------
        // 已选取（待勾选）的发票信息
        int rdtCount =
                Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_COUNT));// 可抵扣数量
        // Reads the totals that asyncRefreshSumData cached. Integer.parseInt and new BigDecimal
        // throw when a value is absent, so the totals and the deducted amount must be cached
        // first.
        BigDecimal readyDeductTaxAmount = BigDecimalUtil
                .transDecimal(this.getView().getPageCache().get(CACHE_READY_DEDUCT_TOTAL_TAX_AMOUNT));// 待勾选金额
        // 已选取（待勾选）不抵扣的发票信息
        int rudCount = Integer.parseInt(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_COUNT));// 不抵扣数量
        BigDecimal readyUnDeductTaxAmount = BigDecimalUtil
                .transDecimal(this.getView().getPageCache().get(CACHE_READY_UNDEDUCT_TOTAL_TAX_AMOUNT));// 待勾选金额
        // 取值
        int sumCount = (int) this.getModel().getValue("sum_count");// 发票总数量
        // Rows counted in neither total: with 10 invoices, 3 deductible and 2 non-deductible, 5
        // remain for the pie chart.
        int leftCount = sumCount - rdtCount - rudCount;
        BigDecimal sumAmount = BigDecimal.ZERO;
        // 绘制未勾选发票饼状
        this.drawPieChart(rdtCount, rudCount, leftCount);
        // --------------------------------统计已选取的发票信息---------------------------------------------------------

        // --------------------------------获取已抵扣信息---------------------------------------------------------
        String cache = this.getView().getPageCache().get(CACHE_DEDUCTED_TAX_AMOUNT);
        BigDecimal inputTaxAmount = BigDecimal.ZERO;
        // Input tax is the deductible amount still pending plus the amount already deducted: 100
        // pending and 50 deducted give 150.
        inputTaxAmount = inputTaxAmount.add(readyDeductTaxAmount).add(new BigDecimal(cache));
        // --------------------------------获取已抵扣信息---------------------------------------------------------

        // --------------------------------获取销项税金额信息---------------------------------------------------------
        Map<String, BigDecimal> dataMap = getCurrentOutputTaxAmount();
        // The three figures come from the page cache or the output tax query; any of them may be
        // absent from the map, which the next check treats as not computable.
        BigDecimal currentSaleTax = dataMap.get("sale_tax_amount");
        BigDecimal leftTax = dataMap.get("surplus_tax_amount");
        BigDecimal saleAmount = dataMap.get("sale_amount");
        BigDecimal payTaxAmount = BigDecimal.ZERO;
        // Absent figures or zero sales give "0%", and the chart then gets a payable amount of 0.
        if (inputTaxAmount == null || currentSaleTax == null || leftTax == null || saleAmount == null
                || saleAmount.compareTo(BigDecimal.ZERO) == 0) {
            // 不可计算情况
            this.getModel().setValue("tax_rate", "0%");
        } else {
            // 应纳税额 = 销项税额 - 留底税额 - 进项税额
            payTaxAmount = currentSaleTax.subtract(leftTax).subtract(inputTaxAmount);
            BigDecimal payTaxAmountPercent = payTaxAmount.multiply(new BigDecimal(100));
            BigDecimal taxRate = payTaxAmountPercent.divide(saleAmount, 2, BigDecimal.ROUND_HALF_UP);
            if (taxRate.compareTo(BigDecimal.ZERO) < 0) {
                taxRate = BigDecimal.ZERO;
            }
            this.getModel().setValue("tax_rate", taxRate + "%");
        }

        // --------------------------------获取销项税金额信息---------------------------------------------------------
        this.drawCustomChart(currentSaleTax, leftTax, inputTaxAmount, payTaxAmount);
    }

    /**
     * 展示 本期销项税额 等相关信息
     */
    private void showAddForm() {
        // Opens the output tax form for the current org, else the tax org, else the request org,
        // with the tax period as text; closing it returns the figures to closedCallBack.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_current_tax_add");
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // 当前税款所属期
        String taxPeriodStr = DateUtils.format(taxPeriod);
        // 关闭之后的回调处理
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_current_tax_add");
        Map<String, Object> customParam = new HashMap<>();
        Long org = RequestContext.get().getOrgId();
        if (this.getCurrentOrgId() != null) {
            org = this.getCurrentOrgId();
        } else if (this.getTaxOrgId() != null) {
            org = this.getTaxOrgId();
        }
        customParam.put("orgId", org);
        customParam.put("tax_period", taxPeriodStr);
        param.setCustomParams(customParam);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * 获取当前税款所属期的销项税额信息
     * @return 销项税额、上期留底税额、销售额
     */
    private Map<String, BigDecimal> getCurrentOutputTaxAmount() {
        // Returns cached output tax figures for the org and period, or queries
        // DeductionConstant.getCurrentTaxAmount. Only a non-empty result is cached, so an empty
        // one is queried again on each call.
        Map<String, BigDecimal> map = new HashMap<>(3);
        Long orgId = this.getCurrentOrgId();
        if (orgId == null) {
            orgId = this.getTaxOrgId();
        }
        String cache = this.getView().getPageCache().get(getOutputTaxCacheKey(orgId));
        if (StringUtils.isNotEmpty(cache)) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
            return map;
        }
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        map = DeductionConstant.getCurrentTaxAmount(orgId, taxPeriod);
        if (!CollectionUtils.isEmpty(map)) {
            this.getView().getPageCache().put(getOutputTaxCacheKey(orgId), SerializationUtils.toJsonString(map));
        }
        return map;
    }

    /**
     * For org 100 the key is "output_tax_amount100_" followed by the period as yyyyMM. A null org
     * puts "null" in the key, and a null period leaves the tail empty.
     */
    private String getOutputTaxCacheKey(Long orgId) {
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        return CACHE_OUTPUT_TAX_AMOUNT + orgId + "_" + (taxPeriod == null ? "" : DateUtils.format(taxPeriod, "yyyyMM"));
    }

    /**
     * Prefers the org's tax number and falls back to the tax org's; returns "" when neither gives
     * one.
     */
    private String getTaxNo() {
        Long orgId = this.getCurrentOrgId();
        Long taxOrgId = this.getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo) && taxOrgId != null) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }

    /**
     * Id of the org field, or null when it is empty.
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
     * 获取已抵扣发票信息汇总,并存入缓存
     */
    private void getDeductedInvoiceSum() {
        // Sums counts and amounts from three ReadyDeductConfirmService queries (confirmed
        // selections, ordinary manual selections, other manual selections) for the org, tax org
        // and period. The sums are cached for refreshSumData. An empty map adds nothing, and map
        // values are parsed from their string forms.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        ReadyDeductConfirmService readyDeductConfirmService = new ReadyDeductConfirmService();
        Long orgId = this.getCurrentOrgId();
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);

        BigDecimal deductedTaxAmount = BigDecimal.ZERO;
        int deductedCount = 0;
        //获取 已选择确认的发票信息（可抵扣）
        Map<String, Object> taxDeductSumMap =
                readyDeductConfirmService.queryDeductSelected(orgId, this.getTaxOrgId(), taxNo, taxPeriod, null);
        if (!CollectionUtils.isEmpty(taxDeductSumMap)) {
            // 已抵扣数量
            deductedCount += Integer.parseInt(taxDeductSumMap.get("deduct_selected_num") + "");
            // 已抵扣金额
            deductedTaxAmount =
                    deductedTaxAmount.add(new BigDecimal(taxDeductSumMap.get("deduct_selected_amount") + ""));
        }

        // 手工勾选的发票信息（普票）
        Map<String, Object> ordinarySumMap = readyDeductConfirmService
                .queryDeductCalcOrdinary(orgId, this.getTaxOrgId(), taxNo, taxPeriod, "1");
        if (!CollectionUtils.isEmpty(ordinarySumMap)) {
            // 已抵扣数量
            deductedCount += Integer.parseInt(ordinarySumMap.get("calc_ordinary_deduct_num") + "");
            // 已抵扣金额
            deductedTaxAmount =
                    deductedTaxAmount.add(new BigDecimal(ordinarySumMap.get("calc_ordinary_deduct_amount") + ""));
        }
        // 手工勾选的发票信息（其他）
        Map<String, Object> otherTransportSumMap = readyDeductConfirmService
                .queryDedutCalcOthers(orgId, this.getTaxOrgId(), taxPeriod, "1");
        if (!CollectionUtils.isEmpty(otherTransportSumMap)) {
            // 已抵扣数量
            deductedCount += Integer.parseInt(otherTransportSumMap.get("calc_others_deduct_num") + "");
            // 已抵扣金额
            deductedTaxAmount =
                    deductedTaxAmount.add(new BigDecimal(otherTransportSumMap.get("calc_others_deduct_amount") + ""));
        }
        this.getView().getPageCache().put(CACHE_DEDUCTED_COUNT, String.valueOf(deductedCount));
        this.getView().getPageCache().put(CACHE_DEDUCTED_TAX_AMOUNT, String.valueOf(deductedTaxAmount));
    }

    /**
     * 绘制饼状图
     * @param gxdkCount int
     * @param bgxdkCount int
     * @param leftCount int
     */
    private void drawPieChart(int gxdkCount, int bgxdkCount, int leftCount) {
        // Redraws the pie with three slices: deductible, non-deductible and remaining counts. When
        // the control cannot be found, a tip is shown and nothing is drawn.
        PieChart pieChart = this.getControl("piechartap");
        if (pieChart == null) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("找不到Piechartap标识，无法绘制饼图。", "ReadyDudectSelectPlugin_19",
                                    "imc-rim-formplugin", new Object[0]));
            return;
        }

        if (pieChart != null) {
            pieChart.clearData();
        }
        PieSeries pieSeries =
                pieChart.createPieSeries(ResManager.loadKDString("所有可抵扣发票", "ReadyDudectSelectPlugin_20",
                        "imc-rim-formplugin", new Object[0]));
        pieChart.setShowTitle(Boolean.FALSE);
        pieChart.setShowTooltip(Boolean.TRUE);
        pieSeries.setRadius("40%", "70%");
        Map<String, Object> itemStyleMap = new HashMap<>(3);
        itemStyleMap.put("borderRadius", 10);
        itemStyleMap.put("borderColor", "#fff");
        itemStyleMap.put("borderWidth", 1);
        pieSeries.setPropValue("itemStyle", itemStyleMap);

        Map<String, Object> labelItem = new HashMap<>();
        Map<String, Object> label = new HashMap<>(1);
        label.put("label", labelItem);
        labelItem.put("show", Boolean.TRUE);
        labelItem.put("fontSize", "40");
        labelItem.put("fontWeight", "bold");
        pieSeries.setPropValue("emphasis", label);

        ItemValue item1 = new ItemValue(
                ResManager.loadKDString("当期预抵扣", "ReadyDudectSelectPlugin_21", "imc-rim-formplugin",
                        new Object[0]), gxdkCount, "#40A9FF");
        ItemValue item2 = new ItemValue(
                ResManager.loadKDString("当期不抵扣", "ReadyDudectSelectPlugin_22", "imc-rim-formplugin",
                        new Object[0]), bgxdkCount, "#FFA940");
        ItemValue item3 = new ItemValue(
                ResManager.loadKDString("剩余发票", "ReadyDudectSelectPlugin_23", "imc-rim-formplugin",
                        new Object[0]), leftCount, "#91CC75");
        pieSeries.setData(new ItemValue[] {item1, item2, item3});
        pieChart.refresh();
    }

    /**
     * 绘制堆叠柱状图
     * @param currentSaleTax 销项金额
     * @param leftTax 留底金额
     * @param inputTaxDeductAmount 进项金额
     * @param payTaxAmount 应纳税额
     */
    private void drawCustomChart(BigDecimal currentSaleTax, BigDecimal leftTax, BigDecimal inputTaxDeductAmount,
            BigDecimal payTaxAmount) {
        // Redraws both bar charts. The first shows the sale tax alone; the second stacks the
        // carried-over, input and payable amounts under one "total" stack. Nulls are drawn as 0,
        // both charts must exist, and the four amounts are also written to model fields.
        BarChart barchart1 = this.getControl("barchartap1");
        BarChart barchart2 = this.getControl("barchartap2");
        if (ObjectUtils.isEmpty(barchart1) || ObjectUtils.isEmpty(barchart2)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("找不到图表的标识", "ReadyDudectSelectPlugin_24", "imc-rim-formplugin",
                                    new Object[0]));
            return;
        }
        barchart1.clearData();
        barchart2.clearData();
        if (currentSaleTax == null) {
            currentSaleTax = BigDecimal.ZERO;
        }
        if (leftTax == null) {
            leftTax = BigDecimal.ZERO;
        }
        if (inputTaxDeductAmount == null) {
            inputTaxDeductAmount = BigDecimal.ZERO;
        }
        if (payTaxAmount == null) {
            payTaxAmount = BigDecimal.ZERO;
        }
        barchart1.setShowLegend(Boolean.FALSE);
        barchart2.setShowLegend(Boolean.FALSE);
        barchart1.setShowTooltip(Boolean.TRUE);
        // 设置tooltip为true
        barchart2.setShowTooltip(Boolean.TRUE);
        barchart1.setLegendVertical(Boolean.FALSE); // 设置图例位置
        barchart2.setLegendVertical(Boolean.FALSE); // 设置图例位置
        // Tooltip的控制配置
        barchart1.addTooltip("confine", Boolean.TRUE);
        barchart2.addTooltip("confine", Boolean.TRUE);
        Axis categoryAxis = createCategoryAxis(barchart1,
                ResManager.loadKDString("左", "ReadyDudectSelectPlugin_25", "imc-rim-formplugin",
                        new Object[0]), true);
        categoryAxis.setCategorys(new String[] {ResManager.loadKDString("预估当期销项税额",
                "ReadyDudectSelectPlugin_26", "imc-rim-formplugin", new Object[0])});

        createValueAxis(barchart1
                , ResManager.loadKDString("左", "ReadyDudectSelectPlugin_25", "imc-rim-formplugin",
                        new Object[0]), false);
        BarSeries barSeries =
                barchart1.createBarSeries(ResManager.loadKDString("预估当期销项税额",
                        "ReadyDudectSelectPlugin_26", "imc-rim-formplugin", new Object[0]));
        barSeries.setItemColor("#9F69E2");
        barSeries.setAnimationDuration(2000);
        barSeries.setData(new Number[] {currentSaleTax, null});
        barSeries.setType(ChartType.bar);
        barSeries.setStack("total");
        barSeries.setBarWidth("48px");
        Map<String, Object> emphasis = new HashMap<>();
        emphasis.put("focus", "series");
        barSeries.setPropValue("emphasis", emphasis);
        Axis categoryAxis2 = createCategoryAxis(barchart2,
                ResManager.loadKDString("右", "ReadyDudectSelectPlugin_27", "imc-rim-formplugin",
                        new Object[0]), true);
        categoryAxis2.setCategorys(new String[] {ResManager.loadKDString("当期预抵扣进项税额",
                "ReadyDudectSelectPlugin_28", "imc-rim-formplugin", new Object[0])});
        // X轴为类目轴，Y轴为数值轴
        createValueAxis(barchart2,
                ResManager.loadKDString("右", "ReadyDudectSelectPlugin_27", "imc-rim-formplugin",
                        new Object[0]), false);
        // 新建系列,创建柱状图系列1，并设置颜色，动画
        BarSeries barSeries1 = barchart2.createBarSeries(
                ResManager.loadKDString("上期留底税额", "ReadyDudectSelectPlugin_29", "imc-rim-formplugin",
                        new Object[0]));
        barSeries1.setItemColor("#6682F5");
        barSeries1.setAnimationDuration(2000); // 动画持续时间
        barSeries1.setData(new Number[] {leftTax});
        barSeries1.setType(ChartType.bar);
        barSeries1.setStack("total");
        // 高亮效果设置
        emphasis = new HashMap<>(1);
        emphasis.put("focus", "series");
        barSeries1.setPropValue("emphasis", emphasis);
        barSeries1.setBarWidth("48px");
        // 创建柱状图系列2
        BarSeries barSeries2 = barchart2.createBarSeries(
                ResManager.loadKDString("当期预抵扣进项税额", "ReadyDudectSelectPlugin_28",
                        "imc-rim-formplugin", new Object[0]));
        barSeries2.setItemColor("#FFC53D");
        barSeries2.setAnimationDuration(2000); // 动画持续时间
        barSeries2.setData(new Number[] {inputTaxDeductAmount});
        barSeries2.setType(ChartType.bar);
        barSeries2.setStack("total");
        barSeries2.setPropValue("emphasis", emphasis);
        barSeries2.setBarWidth("48px");

        // 创建柱状图系列3
        BarSeries barSeries3 =
                barchart2.createBarSeries(ResManager.loadKDString("预估当期应纳税额", "ReadyDudectSelectPlugin_30",
                        "imc-rim-formplugin", new Object[0]));
        barSeries3.setItemColor("#F57582");
        barSeries3.setAnimationDuration(2000);
        barSeries3.setData(new Number[] {payTaxAmount});
        barSeries3.setType(ChartType.bar);
        barSeries3.setStack("total");
        barSeries3.setPropValue("emphasis", emphasis);
        barSeries3.setBarWidth("48px");
        // 提示框按坐标轴触发，显示阴影指示器
        barchart1.addTooltip("trigger", "axis");
        barchart2.addTooltip("trigger", "axis");
        Map<String, Object> axisPointer = new HashMap<>(1);
        axisPointer.put("type", "shadow");
        barchart1.addTooltip("axisPointer", axisPointer);
        barchart2.addTooltip("axisPointer", axisPointer);
        // 给界面模型设值
        this.getModel().setValue("current_sale_tax", currentSaleTax);
        this.getModel().setValue("pay_tax_amount", payTaxAmount);
        this.getModel().setValue("input_tax_amount", inputTaxDeductAmount);
        this.getModel().setValue("left_tax", leftTax);
        this.getView().updateView("barchartap1");
        this.getView().updateView("barchartap2");
        barchart1.refresh();
        barchart2.refresh();
    }

    /**
     * 设置图标轴类目显示效果
     * @param chart 哪个图
     * @param name 名字
     * @param isX 是否是横轴
     * @return 轴
     */
    private Axis createCategoryAxis(Chart chart, String name, boolean isX) {
        // Creates an x or y category axis that is hidden.
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.category);
        } else {
            axis = chart.createYAxis(name, AxisType.category);
        }
        axis.setPropValue("show", false);
        return axis;
    }

    /**
     * 设置图标轴数值显示效果
     * @param chart 哪个图
     * @param name 名字
     * @param isX 是否是横轴
     * @return 轴
     */
    private Axis createValueAxis(Chart chart, String name, boolean isX) {
        // Creates an x or y value axis that is hidden and has a minimum of 0.
        Axis axis = null;
        if (isX) {
            axis = chart.createXAxis(name, AxisType.value);
        } else {
            axis = chart.createYAxis(name, AxisType.value);
        }
        axis.setPropValue("show", false);
        axis.setPropValue("min", 0);
        return axis;
    }

    /**
     * Localized name of a project id; any other id gives "".
     */
    protected String getProjectName(String project) {
        switch (project) {
            case PROJECT_1:
                return ResManager
                        .loadKDString("已入账", "ReadyDudectSelectPlugin_31", "imc-rim-formplugin", new Object[0]);
            case PROJECT_2:
                return ResManager
                        .loadKDString("已提报", "ReadyDudectSelectPlugin_32", "imc-rim-formplugin", new Object[0]);
            case PROJECT_3:
                return ResManager
                        .loadKDString("已签收", "ReadyDudectSelectPlugin_33", "imc-rim-formplugin", new Object[0]);
            case PROJECT_4:
                return ResManager
                        .loadKDString("可抵扣", "ReadyDudectSelectPlugin_34", "imc-rim-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Id of the taxorg field, or null when it is empty.
     */
    private Long getTaxOrgId() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        Long taxOrgId = null;
        if (taxorg != null) {
            taxOrgId = taxorg.getLong("id");
        }
        return taxOrgId;
    }

    /**
     * 设置列表汇总信息
     * @param entryentity String
     * @param awsType String
     * @param effectiveTaxAmount BigDecimal
     * @param invoiceAmount BigDecimal
     * @param totalTaxAmount BigDecimal
     * @param totalAmount BigDecimal
     */
    private void setListSummaryData(String entryentity, String awsType, BigDecimal effectiveTaxAmount,
            BigDecimal invoiceAmount, BigDecimal totalTaxAmount, BigDecimal totalAmount) {
        // Writes a grid's summary row: the effective tax, invoice amount and total tax sums under
        // that grid's field names, plus total_amount only for types "10", "9", "16" and "20".
        Map<String, Object> map = new HashMap<>();
        map.put(EFFECTIVE_TAX_AMOUNT_FIELD + awsType, effectiveTaxAmount);
        map.put("invoice_amount" + awsType, invoiceAmount);
        map.put("total_tax_amount" + awsType, totalTaxAmount);
        if ("10".equals(awsType) || "9".equals(awsType) || "16".equals(awsType) ||
                "20".equals(awsType)) {
            map.put("total_amount" + awsType, totalAmount);
        }
        ViewUtil.setSummaryData(this, entryentity, map);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Opens details for a clicked link. Voucher number links open the voucher view.
        // invoice_no, sequence_no and eticket_no links open the invoice view when
        // InvoiceOperateFactory returns a service for the field's base name. Each needs the
        // clicked row to exist.
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.contains(fieldName, "vouch_no")) {
            EntryGrid entryGrid = (EntryGrid)hyperLinkClickEvent.getSource();
            String entryKey = entryGrid.getEntryKey();
            String awsType = DeductEntityEnum.getCodeByName(entryKey);
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
            if (null == entryRowEntity) {
                return;
            }
            String serialNo = entryRowEntity.getString("serial_no" + awsType);
            // The callback id "openInvoice" brings the voucher data back to closedCallBack, which
            // shows its details.
            OpenVoucherDetailService.openVoucherViewBySerialNo(this, serialNo, "openInvoice");
        }
        if (StringUtils.contains(fieldName, "invoice_no")) {
            // 截取前10位
            String fieldName1 = fieldName.substring(0, 10);
            // The first 10 characters of a key like "invoice_no10" are "invoice_no", the base name
            // without the type code.
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName1, null, this);
            if (service != null) {
                EntryGrid entryGrid = (EntryGrid)hyperLinkClickEvent.getSource();
                String entryKey = entryGrid.getEntryKey();
                String awsType = DeductEntityEnum.getCodeByName(entryKey);
                int rowIndex = hyperLinkClickEvent.getRowIndex();
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (null == entryRowEntity) {
                    return;
                }
                String serialNo = entryRowEntity.getString("serial_no" + awsType);
                OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
            }
        }
        if (StringUtils.contains(fieldName, "sequence_no")) {
            // 截取前11位
            String fieldName1 = fieldName.substring(0, 11);
            // "sequence_no" has 11 characters, so "sequence_no9" gives "sequence_no".
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName1, null, this);
            if (service != null) {
                EntryGrid entryGrid = (EntryGrid)hyperLinkClickEvent.getSource();
                String entryKey = entryGrid.getEntryKey();
                String awsType = DeductEntityEnum.getCodeByName(entryKey);
                int rowIndex = hyperLinkClickEvent.getRowIndex();
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (null == entryRowEntity) {
                    return;
                }
                String serialNo = entryRowEntity.getString("serial_no" + awsType);
                OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
            }
        }
        if (StringUtils.contains(fieldName, "eticket_no")) {
            // 截取前10位
            String fieldName1 = fieldName.substring(0, 10);
            // The first 10 characters of "eticket_no10" give "eticket_no".
            InvoiceOperateService service = InvoiceOperateFactory.newInstance(fieldName1, null, this);
            if (service != null) {
                EntryGrid entryGrid = (EntryGrid)hyperLinkClickEvent.getSource();
                String entryKey = entryGrid.getEntryKey();
                String awsType = DeductEntityEnum.getCodeByName(entryKey);
                int rowIndex = hyperLinkClickEvent.getRowIndex();
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entryKey, rowIndex);
                if (null == entryRowEntity) {
                    return;
                }
                String serialNo = entryRowEntity.getString("serial_no" + awsType);
                OpenInvoiceDetailService.openEditViewBySerialNo(this, serialNo);
            }
        }
    }
}
