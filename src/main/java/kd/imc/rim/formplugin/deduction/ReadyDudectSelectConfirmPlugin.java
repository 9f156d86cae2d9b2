/*
 * Drives a form that shows, per organization and tax number, the counts and amounts of invoices
 * pre-selected or selected for deduction, non-deduction, refund and pending calculation, and
 * submits the selection confirmation. queryReadyConfirmList fills the grid and stores each row's
 * invoice ids in the page cache, as comma-joined strings under a category prefix plus an org id.
 * hyperLinkClick and forwardInvoiceList read those keys to open a filtered invoice list, and
 * selectConfirmInvoice reads them to build the per-tax-number request. Confirmation may first log
 * tax accounts in, possibly through an account dialog answered in closedCallBack, and
 * showResultNew re-queries the grid afterwards.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.ReadyDeductConfirmService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.license.LicenseListPlugin;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.RimProgressOperateService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * 已预勾选确认
 */
public class ReadyDudectSelectConfirmPlugin extends LicenseListPlugin implements HyperLinkClickListener {

    /**
     * Used only to log how many ids a drill-down list is filtered by.
     */
    private static Log logger = LogFactory.getLog(ReadyDudectSelectConfirmPlugin.class);

    /**
     * Key of the entry grid holding one row per organization and tax number; the same key is used
     * for the grid control, its rows in the model and the hyperlink listener.
     */
    private static final String RIM_READY_DUDECT_CONFIRM = "entryentity";

    /**
     * Values written to the row field is_selected1; selectConfirmInvoice only submits rows holding
     * IS_SELECTED_YES, which queryReadyConfirmList sets when any pre-selected id list for that row
     * is non-empty.
     */
    private static final String IS_SELECTED_YES = "1";

    private static final String IS_SELECTED_NO = "0";

    /**
     * Target container key for the invoice list opened by forwardInvoiceList.
     */
    private static final String KEY_DATA_FLEX = "data_flex";
    private static final String[] AUTHENTICATE_FLAG_LIST = {"1", "2", "3", "4"};
    /**
     * 初始化
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Hooks the grid's hyperlink cells to hyperLinkClick, the toolbar items of toolbarap1 to
     * itemClick and the query button to click; without these the drill-down, confirm and query
     * actions would not reach this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl(RIM_READY_DUDECT_CONFIRM);
        entryGrid.addHyperClickListener(this);
        //工具栏事件
        addItemClickListeners("toolbarap1");
        //查询事件
        addClickListeners("query_button");
    }

    /**
     * Opens the invoices behind a clicked count cell. Each category has a plain field for
     * pre-selected invoices and a field ending in 1 for selected ones. The filter object carries
     * the first day of the tax period, the org id and the tax org id. The category decides the
     * invoice type given to forwardInvoiceList: null for ordinary invoices and ordinary refunds,
     * the customs payment code or the withholding code otherwise.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        DynamicObject dynamicObject = getView().getModel().getEntryEntity(RIM_READY_DUDECT_CONFIRM).get(event.getRowIndex());
        String deductNum = dynamicObject.getString("selected_deduct_num");
        String unDeductNum = dynamicObject.getString("selected_undeduct_num");
        String customDeductNum = dynamicObject.getString("custom_selected_num");
        String customUnDeductNum = dynamicObject.getString("custom_undeduct_num");
        String withholdDeductNum = dynamicObject.getString("withhold_selected_num");
        String withholdUnDeductNum = dynamicObject.getString("withhold_undeduct_num");
        String selectedDrawbackNum = dynamicObject.getString("selected_drawback_num");
        String selectedDrawbackNum1 = dynamicObject.getString("selected_drawback_num1");
        String customDrawbackNum = dynamicObject.getString("custom_drawback_num");
        String customDrawbackNum1 = dynamicObject.getString("custom_drawback_num1");

        String deductNum1 = dynamicObject.getString("selected_deduct_num1");
        String unDeductNum1 = dynamicObject.getString("selected_undeduct_num1");
        String customDeductNum1 = dynamicObject.getString("custom_selected_num1");
        String customUnDeductNum1 = dynamicObject.getString("custom_undeduct_num1");
        String withholdDeductNum1 = dynamicObject.getString("withhold_selected_num1");
        String withholdUnDeductNum1 = dynamicObject.getString("withhold_undeduct_num1");

        String readyCalcNum = dynamicObject.getString("ready_calc_num");
        // 待计算选中张数列值
        String readyCalcNum1 = dynamicObject.getString("ready_calc_num1");
        String fieldName = event.getFieldName();
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        // The row's orgid1 is read only when the header org is set; with an empty header org,
        // orgId stays null and forwardInvoiceList falls back to taxOrgId, which is the key
        // queryReadyConfirmList used for that row's cache entries.
        DynamicObject org = null;
        if (getView().getModel().getValue("org") != null) {
            org = (DynamicObject) dynamicObject.get("orgid1");
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null,  taxOrgId = taxOrg == null ? null :taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tax_period", DateUtils.getFirstDateOfMonth(taxPeriod));
        jsonObject.put("org", orgId);
        jsonObject.put("tax_org", taxOrgId);

        // Branches are tested in order and the first field name whose count is not the string "0"
        // wins; a click on a cell showing 0, or on a field not listed, opens nothing.
        if (("selected_deduct_num".equals(fieldName) && !"0".equals(deductNum))
                || ("selected_deduct_num1".equals(fieldName) && !"0".equals(deductNum1))) {
            // 预勾选抵扣发票
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId,  null);
        } else if (("selected_undeduct_num".equals(fieldName) && !"0".equals(unDeductNum))
                || ("selected_undeduct_num1".equals(fieldName) && !"0".equals(unDeductNum1))) {
            // 预勾选不抵扣发票
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId,  null);
        } else if (("custom_selected_num".equals(fieldName) && !"0".equals(customDeductNum))
                || ("custom_selected_num1".equals(fieldName) && !"0".equals(customDeductNum1))) {
            // 预勾选海关缴款部分抵扣
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId,  InputInvoiceTypeEnum.HGJKS.getCode());
        } else if (("custom_undeduct_num".equals(fieldName) && !"0".equals(customUnDeductNum))
                || ("custom_undeduct_num1".equals(fieldName) && !"0".equals(customUnDeductNum1))) {
            // 预勾选海关缴款不抵扣
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.HGJKS.getCode());

        } else if (("withhold_selected_num".equals(fieldName) && !"0".equals(withholdDeductNum))
                || ("withhold_selected_num1".equals(fieldName) && !"0".equals(withholdDeductNum1))) {
            // 预勾选代扣代缴抵扣
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        }else if (("withhold_undeduct_num".equals(fieldName) && !"0".equals(withholdUnDeductNum))
                || ("withhold_undeduct_num1".equals(fieldName) && !"0".equals(withholdUnDeductNum1))) {
            // 预勾选代扣代缴不抵扣
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.WITHHOLDING.getCode());
        }else if (("selected_drawback_num".equals(fieldName) && !"0".equals(selectedDrawbackNum))
                || ("selected_drawback_num1".equals(fieldName) && !"0".equals(selectedDrawbackNum1))) {
            //预勾选增值税退税
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, null);
        }else if (("custom_drawback_num".equals(fieldName) && !"0".equals(customDrawbackNum))
                || ("custom_drawback_num1".equals(fieldName) && !"0".equals(customDrawbackNum1))) {
            //预勾选海关缴款书退税
            forwardInvoiceList(jsonObject, fieldName, orgId, taxOrgId, InputInvoiceTypeEnum.HGJKS.getCode());
        }else if (("ready_calc_num".equals(fieldName) && !"0".equals(readyCalcNum))
                || ("ready_calc_num1".equals(fieldName) && !"0".equals(readyCalcNum1))) {
            // Pending-calculation counts open the invoice query form instead of the list, passing
            // the filters through customParams rather than through an id filter.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("rim_invoice_query_main");
            Map<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("querytype", "readyselect_taxdeduction");
            // 查询条件中不需要,单据类型对应为空
            customParams.put("invoicetype", 0L);
            customParams.put("goupanddown", "1");
            // transport_deduction marks which column was clicked: "1" for ready_calc_num1 and "2"
            // for ready_calc_num.
            jsonObject.put("transport_flag", "1");
            // 表单中的数据处理
            if ("ready_calc_num1".equals(fieldName)) {
                jsonObject.put("transport_deduction", "1");
            } else {
                jsonObject.put("transport_deduction", "2");
            }
            customParams.put("filters", jsonObject);
            showParameter.setShowTitle(false);
            showParameter.setCustomParams(customParams);
            showParameter.setCaption(
                    ResManager.loadKDString("旅客运输抵扣", "ReadyDudectSelectConfirmPlugin_36", "imc-rim-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 跳转到发票列表
     * @param fieldName 字段名称
     * @param orgId 组织ID
     * @param invoiceType 发票类型，为空时表示普通发票
     */
    private void forwardInvoiceList(JSONObject jsonObject, String fieldName, Long orgId, Long taxOrgId, Long invoiceType) {
        // Builds and opens the invoice list for one clicked count. The invoice type and the field
        // name pick a querytype, an invoicetype and two page-cache keys, one for pre-selected ids
        // and one for selected ids. Both keys end with the org id, or with the tax org id when the
        // org is null, matching how queryReadyConfirmList stored them. Only one of the two id
        // strings is finally used, chosen by whether the field name contains 1.
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("rim_invoice");
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("goupanddown", "1");
        String ids = "";
        String selectIds = "";
        // 优先使用核算组织
        Long cacheKey = orgId != null ? orgId : taxOrgId;
        // A null invoice type covers ordinary invoices, split into the refund fields and the
        // deduct/undeduct fields.
        if (invoiceType == null) {
            // 标识不是海关缴款单和代扣代缴的逻辑
            if ("selected_drawback_num1".equals(fieldName) || "selected_drawback_num".equals(fieldName)) {
                // 是退税的逻辑
                customParams.put("querytype", "drawback");
                ids = this.getView().getPageCache().get("drawback_ready_deduct_cache_" + cacheKey);
                selectIds = this.getView().getPageCache().get("drawback_select_deduct_cache_" + cacheKey);
            } else {
                // 不是退税的逻辑
                customParams.put("querytype", "selected_deduct_num".equals(fieldName) || "selected_deduct_num1".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
                // Each ternary only has to be right for the suffix that will use its result: ids
                // is read for the plain field names and selectIds for names ending in 1. For
                // example, selected_deduct_num1 makes ids hold the undeduct cache, but that value
                // is discarded because the 1 suffix picks selectIds, which here holds
                // select_deduct.
                ids = "selected_deduct_num".equals(fieldName) ? this.getView().getPageCache().get("ready_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("ready_undeduct_cache_" + cacheKey);
                selectIds = "selected_deduct_num1".equals(fieldName) ? this.getView().getPageCache().get("select_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("select_undeduct_cache_" + cacheKey);
            }
            customParams.put("invoicetype", 0L);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            // 标识是海关缴款单的逻辑
            if ("custom_drawback_num".equals(fieldName) || "custom_drawback_num1".equals(fieldName)) {
                customParams.put("querytype", "drawback");
                ids = this.getView().getPageCache().get("drawback_custom_ready_deduct_cache_" + cacheKey);
                selectIds = this.getView().getPageCache().get("drawback_custom_deduct_cache_" + cacheKey);
            } else {
                customParams.put("querytype", "custom_selected_num".equals(fieldName) || "custom_selected_num1".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
                ids = "custom_selected_num".equals(fieldName) ? this.getView().getPageCache().get("custom_ready_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("custom_ready_undeduct_cache_" + cacheKey);
                selectIds = "custom_selected_num1".equals(fieldName) ? this.getView().getPageCache().get("custom_select_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("custom_select_undeduct_cache_" + cacheKey);
            }
            customParams.put("invoicetype", InputInvoiceTypeEnum.HGJKS.getCode());
        } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            // Withholding has no refund variant, so only deduct and undeduct keys are read here.
            customParams.put("querytype", "withhold_selected_num".equals(fieldName) || "withhold_selected_num1".equals(fieldName) ? "readyselect_deduction" : "readyselect_undeduction");
            ids = "withhold_selected_num".equals(fieldName) ? this.getView().getPageCache().get("withhold_ready_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("withhold_ready_undeduct_cache_" + cacheKey);
            selectIds = "withhold_selected_num1".equals(fieldName) ? this.getView().getPageCache().get("withhold_select_deduct_cache_" + cacheKey) : this.getView().getPageCache().get("withhold_select_undeduct_cache_" + cacheKey);
            customParams.put("invoicetype", InputInvoiceTypeEnum.WITHHOLDING.getCode());
        }
        // The whole filter object goes to the list as the filters custom parameter, alongside
        // querytype, invoicetype and goupanddown.
        customParams.put("filters", jsonObject);
        List<QFilter> filters = new ArrayList<>(4);
        List<Long> idReadyList = Lists.newArrayList();
        List<Long> idSelectList = Lists.newArrayList();
        // Cached values are comma-joined ids written by listToString; a missing or empty entry
        // leaves the list empty, and Long.parseLong throws NumberFormatException on any
        // non-numeric piece.
        if (!StringUtils.isEmpty(ids)) {
            String[] split = ids.split(",");
            for (String s : split) {
                idReadyList.add(Long.parseLong(s));
            }
        }
        if (!StringUtils.isEmpty(selectIds)) {
            String[] split = selectIds.split(",");
            for (String s : split) {
                idSelectList.add(Long.parseLong(s));
            }
        }
        List<Long> idlist = Lists.newArrayList();
        // 以1结尾的字段取勾选后的数据，其余取预勾选的数据
        if (fieldName.contains("1")) {
            idlist.addAll(idSelectList);
        } else {
            idlist.addAll(idReadyList);
        }
        // An id filter is added only when the chosen list has ids; with none, this method puts no
        // id restriction on the list.
        if (!CollectionUtils.isEmpty(idlist)) {
             QFilter filter = new QFilter("id", "in",  idlist);
             filters.add(filter);
        }
        logger.info("预勾选确认穿透idlist:{}", idlist.size());
        listFilterParameter.setQFilters(filters);
        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // 设置页面标题
        if (invoiceType == null) {
            if ("selected_drawback_num1".equals(fieldName) || "selected_drawback_num".equals(fieldName)) {
                showParameter.setCaption(ResManager.loadKDString("增值税退税勾选", "ReadyDudectSelectConfirmPlugin_51", "imc-rim-formplugin", new Object[0]));
            } else {
                showParameter.setCaption("selected_deduct_num".equals(fieldName) || "selected_deduct_num1".equals(fieldName) ? ResManager.loadKDString("抵扣勾选","ReadyDudectSelectConfirmPlugin_37", "imc-rim-formplugin", new Object[0]) : ResManager.loadKDString("不抵扣勾选", "ReadyDudectSelectConfirmPlugin_38", "imc-rim-formplugin", new Object[0]));
            }
        } else {
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                if ("custom_drawback_num".equals(fieldName) || "custom_drawback_num1".equals(fieldName)) {
                    showParameter.setCaption(ResManager.loadKDString("海关缴款书退税勾选", "ReadyDudectSelectConfirmPlugin_52", "imc-rim-formplugin", new Object[0]));
                } else {
                    showParameter.setCaption("custom_selected_num".equals(fieldName) || "custom_selected_num1".equals(fieldName) ? ResManager.loadKDString("海关缴款书抵扣勾选", "ReadyDudectSelectConfirmPlugin_39", "imc-rim-formplugin", new Object[0]) : ResManager.loadKDString("海关缴款书不抵扣勾选", "ReadyDudectSelectConfirmPlugin_40", "imc-rim-formplugin", new Object[0]));
                }
            } else {
                if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                    showParameter.setCaption("withhold_selected_num".equals(fieldName) || "withhold_selected_num1".equals(fieldName) ? ResManager.loadKDString("增值税代扣代缴完税凭证抵扣勾选", "ReadyDudectSelectConfirmPlugin_49", "imc-rim-formplugin", new Object[0]) : ResManager.loadKDString("增值税代扣代缴完税凭证不抵扣勾选", "ReadyDudectSelectConfirmPlugin_50", "imc-rim-formplugin", new Object[0]));
                }
            }
        }

        showParameter.setListFilterParameter(listFilterParameter);
        // Opens inside the data_flex container as a new main tab.
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Initial load: sets the header org from the request context, sets the tax org only when
     * TenantUtils returns an id greater than 0, then sets the tax period and queries the grid. The
     * order matters: setTaxPeriod resolves the tax number from the org and tax org already in the
     * model, and queryReadyConfirmList reads the tax_period that setTaxPeriod writes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ViewUtil.hideToolbar(this, "exit");
        //获取登录的组织
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org",orgId);
        Long taxOrgId;
        Long taxOrgIdByOrgId = TenantUtils.getTaxOrgId(orgId);
        // A result of 0 or less leaves taxorg unset and passes null to the query, so only the org
        // drives it.
        if (taxOrgIdByOrgId > 0) {
            taxOrgId = taxOrgIdByOrgId;
            this.getModel().setValue("taxorg",taxOrgId);
        } else {
            taxOrgId = null;
        }
        this.setTaxPeriod();
        this.queryReadyConfirmList(orgId, taxOrgId);
    }
    /**
     * Sets tax_period for the tax number of the current org, or of the tax org when the org yields
     * none. A deduct service for the tax number's deduction type is asked for the tax period
     * before the cached period is read. When getSkssq gives an empty string the first day of the
     * current month is used; otherwise the year-month string is parsed as yyyyMM. Whether the
     * field can be edited follows updateSkssq for that tax number.
     */
    private void setTaxPeriod() {
        String taxNo = getTaxNo();
        String dkType = DeductionConstant.getDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForDeduct(dkType, this.getCurrentOrgId(), this);
        // newInstanceForDeduct may return null, and then only the cached period or the current
        // month is used.
        if (deductService != null) {
            deductService.getTaxPeriod(taxNo);
        }
        String skssq = DeductionConstant.getSkssq(taxNo);
        Date taxPeriod = DateUtils.getFirstDateOfMonth(new Date());
        if (StringUtils.isNotEmpty(skssq)) {
            taxPeriod = DateUtils.stringToDate(skssq, "yyyyMM");
        }
        if (DeductionConstant.updateSkssq(taxNo)) {
            this.getView().setEnable(true, new String[]{"tax_period"});
        } else {
            this.getView().setEnable(false, new String[]{"tax_period"});
        }
        this.getModel().setValue("tax_period", taxPeriod);
    }

    /**
     * Changing org or taxorg re-derives the tax period and re-queries the grid. On an org change
     * the tax org is replaced with the one TenantUtils maps to the new org; clearing the org keeps
     * the existing tax org, so the query then runs on the tax org alone.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            this.setTaxPeriod();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId=null;
            if (org != null) {
                orgId = org.getLong("id");
                Long taxOrgId = TenantUtils.getTaxOrgId(orgId);
                // beginInit and endInit keep this programmatic taxorg change from raising its own
                // propertyChanged, which would run setTaxPeriod and the query a second time;
                // updateView then pushes the value to the page because it was set in init mode.
                this.getModel().beginInit();
                this.getModel().setValue("taxorg", taxOrgId);
                this.getModel().endInit();
                this.getView().updateView();
            }
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = taxOrg==null ? null : taxOrg.getLong("id");
            this.queryReadyConfirmList(orgId, taxOrgId);
        } else if ("taxorg".equals(name)) {
            this.setTaxPeriod();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId=null;
            if (org != null) {
                orgId = org.getLong("id");
            }
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            Long taxOrgId = taxOrg==null ? null : taxOrg.getLong("id");
            this.queryReadyConfirmList(orgId, taxOrgId);
        }
    }

    /**
     * Toolbar actions: select_confirm checks the confirm permission and then submits;
     * export_button only checks the export permission here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Date taxPeriod = (Date)this.getModel().getValue("tax_period");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Long orgId = null;
        if (org != null) {
            orgId = org.getLong("id");
        }
        if ("select_confirm".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SELECT_CONFIRM, "select_confirm");
            selectConfirmInvoice(orgId, taxPeriod);
        }else if ("export_button".equals(itemKey)) {
            PermissionUtils.checkPermission(this, RimPermItemEnum.ITEM_DERIVE, "export_button");
        }

    }

    /**
     * The query button re-runs the grid query with the header org and tax org; other buttons are
     * ignored.
     */
    @Override
    public void click(EventObject evt) {
        Button button = (Button)evt.getSource();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null,taxOrgId=taxOrg ==null ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        if (button != null && "query_button".equals(button.getKey())) {
            this.queryReadyConfirmList(orgId, taxOrgId);
        }

    }

    /**
     * Handles three callbacks by action id. deduct_login_ready_select goes to an operation service
     * built with the same action id and result callback as the one started at the end of
     * selectConfirmInvoice. rim_progress_window goes to the progress service.
     * choose_account_callback receives the accounts picked in the dialog opened by
     * selectConfirmInvoice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        String actionId = closedCallBackEvent.getActionId();

        if ("deduct_login_ready_select".equals(actionId)) {
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_ready_select", 0L, this, this::showResultNew);
            service.closedCallBack(closedCallBackEvent);
        }

        if ("rim_progress_window".equals(actionId)) {
            RimProgressOperateService rimProgressOperateService = new RimProgressOperateService(actionId, this);
            rimProgressOperateService.closedCallBack(closedCallBackEvent);
        }
        if ("choose_account_callback".equals(actionId)) {
            // No return data ends the flow without any login or submit.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The return data is read as a JSON object keyed by tax number, each value optionally
            // carrying specifiedAccount.
            JSONObject selectedAccounts = JSONObject.parseObject((String) SerializationUtils.toJsonString(closedCallBackEvent.getReturnData()));
            // 逐个税号使用所选账号登录
            for (String taxNo : selectedAccounts.keySet()) {
                JSONObject accountInfo = selectedAccounts.getJSONObject(taxNo);
                String specAccount = accountInfo != null ? accountInfo.getString("specifiedAccount") : null;
                // Tax numbers without a chosen account are skipped. A successful login stores the
                // account under specifiedAccount:<taxNo>, which selectConfirmInvoice later reads
                // to skip the dialog and to copy the account into the request.
                if (StringUtils.isNotEmpty(specAccount)) {
                    NewEtaxDeductService newService = new NewEtaxDeductService(getCurrentOrgId());
                    JSONObject loginResult = newService.login(taxNo, specAccount, "select_confirm", this);
                    if (ResultContant.isSuccess(loginResult)) {
                        getPageCache().put("specifiedAccount:" + taxNo, specAccount);
                        continue;
                    }
                    // A failure whose code and description both match NEED_LOGIN shows no
                    // notification; any other failure shows its description. Either way the loop
                    // stops and the confirmation is not resubmitted.
                    if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                        getView().showErrorNotification(loginResult.getString("description"));
                    }
                    return;
                }
            }
            // 账号登录完成后继续提交勾选确认
            Date taxPeriod = (Date) this.getModel().getValue("tax_period");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId= (org != null) ? org.getLong("id") : null;
            selectConfirmInvoice(orgId, taxPeriod);
        }

    }

    /**
     * 查询已预勾选确认列表数据
     * @param orgId
     */
    private void queryReadyConfirmList(Long orgId, Long taxOrgId) {
        // Rebuilds the grid and the page-cache id lists. The grid is cleared before any check, so
        // an early return leaves it empty. With an org id the rows come from that org and its
        // child orgs; without one, a single row is built from the tax org's tax number and the org
        // column is retitled to tax organization. Each org with a tax number gets deduct, undeduct
        // and calculation figures for the tax period, one grid row, and a reset and refill of its
        // cache keys.
        Date taxPeriod = (Date) this.getModel().getValue("tax_period");
        //先清空发票列表
        this.getModel().deleteEntryData(RIM_READY_DUDECT_CONFIRM);
        if(ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)){
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空", "ReadyDudectSelectConfirmPlugin_41", "imc-rim-formplugin", new Object[0]));
            return;
        }
        List<Map<String, String>> businessOrgIdList = null;
        String orgFieldName = ResManager.loadKDString("核算组织", "ReadyDudectSelectConfirmPlugin_42", "imc-rim-formplugin", new Object[0]);

        // Entries are read below by the keys orgId, name and taxNo.
        if (!ObjectUtils.isEmpty(orgId)) {
            // 获取当前组织及下级组织核算组织信息
            businessOrgIdList = TenantUtils.queryChildOrgList(orgId, taxOrgId);
        } else {
            //若核算组织为空，则只显示税务组织税号的数据
            businessOrgIdList = new ArrayList<>(2);
            // This map has no orgId or name, so businessOrgId stays null below and an empty tax
            // number reports that both are missing.
            Map<String,String> orgMap = new HashMap<>(2);
            orgMap.put("taxNo", TenantUtils.getTaxNoByOrgId(taxOrgId));
            businessOrgIdList.add(orgMap);
            orgFieldName = ResManager.loadKDString("税务组织","ReadyDudectSelectConfirmPlugin_43","imc-rim-formplugin",new Object[0]);
        }
        // The orgid1 column caption is set before the empty-list check, so it follows the current
        // mode even when no rows are added.
        EntryGrid entryGrid = this.getControl(RIM_READY_DUDECT_CONFIRM);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            if ("orgid1".equals(fieldKey)) {
                fieldEdit.setCaption(new LocaleString(orgFieldName));
                break;
            }
        }

        //获取的组织集合为空
        if(CollectionUtils.isEmpty(businessOrgIdList)) {
            return;
        }
        ReadyDeductConfirmService rdcs = new ReadyDeductConfirmService();
        //循环核算组织，获取每个核算组织的已预勾选确认数据
        for (Map<String, String> map : businessOrgIdList) {
            Long businessOrgId = null;
            // A missing or empty orgId leaves businessOrgId null, and that null is passed as it is
            // to the service calls.
            if (!ObjectUtils.isEmpty(map.get("orgId"))) {
                businessOrgId = Long.valueOf(map.get("orgId"));
            }
            String name = MapUtils.getString(map, "name", "");
            String taxNo = map.get("taxNo");
            // An org without a tax number is skipped with a tip, and the loop goes on with the
            // later orgs.
            if(StringUtils.isEmpty(taxNo)) {
                if(StringUtils.isNotEmpty(name)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("组织[%1$s]税号为空", "ReadyDudectSelectConfirmPlugin_33", "imc-rim-formplugin", new Object[0]), name));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("组织和税号都为空", "ReadyDudectSelectConfirmPlugin_44", "imc-rim-formplugin", new Object[0]));
                }
                continue;
            }
            // The row's org id, used as orgid1, as the cache-key suffix and for the current tax
            // amounts: the tax org id when no org is chosen, otherwise the business org id.
            // hyperLinkClick and selectConfirmInvoice rebuild the same value to find these keys.
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : businessOrgId;
            //获取当前核算组织下已预勾选确认的数据条数
            Map<String, Object> deductMap = rdcs.getDeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            Map<String, Object> unDeductMap = rdcs.getUndeductNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);
            Map<String, Object> calcMap = rdcs.getCalcNumAndAmount(businessOrgId, taxOrgId, taxNo, taxPeriod);

            // An empty map from getCurrentTaxAmount leaves sales tax, sales amount and
            // carried-over tax at zero, so the payable amount is then minus the deduct and pending
            // amounts and the rate stays 0.
            Map<String, BigDecimal> currentTaxAmount = DeductionConstant.getCurrentTaxAmount(org, taxPeriod);
            //当前销项发票税额
            BigDecimal currentSale = BigDecimal.ZERO;
            //当前销售发票金额
            BigDecimal saleAmount = BigDecimal.ZERO;
            //上期结转税额
            BigDecimal lastTaxAmount = BigDecimal.ZERO;
            if (currentTaxAmount.size() > 0) {
                //当前销项发票税额
                currentSale = currentTaxAmount.get("sale_tax_amount");
                //当前销售发票金额
                saleAmount = currentTaxAmount.get("sale_amount");
                //上期结转税额
                lastTaxAmount = currentTaxAmount.get("surplus_tax_amount");
            }
            //已勾选待抵扣税额
            BigDecimal deductAmount = (BigDecimal) deductMap.get("selected_deduct_amount");
            //待计算税额
            BigDecimal calcAmount = (BigDecimal) calcMap.get("ready_calc_amount");
            //本期应纳税额=当前销项发票税额-当前已勾选待抵扣税额-待计算的发票的税额（待计算）-上期留抵税额
            BigDecimal readyCurrentPayamount = currentSale.subtract(deductAmount).subtract(calcAmount).subtract(lastTaxAmount);
            // The rate is the payable amount as a percentage of the sales amount, rounded half up
            // to two places, and stays 0 unless both are positive. Example: sales tax 1300, deduct
            // 500, pending 100 and carried-over 200 give a payable of 500; with a sales amount of
            // 10000 that is 500 × 100 / 10000 = 5.00, shown as 5.00%.
            BigDecimal readyCurrentTaxrate = BigDecimal.ZERO;
            if (readyCurrentPayamount.compareTo(BigDecimal.ZERO) > 0
                    && saleAmount.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal readyCurrentPayamountPer = readyCurrentPayamount.multiply(new BigDecimal("100"));
                readyCurrentTaxrate = readyCurrentPayamountPer.divide(saleAmount, 2, BigDecimal.ROUND_HALF_UP);
            }

            int row = getModel().createNewEntryRow(RIM_READY_DUDECT_CONFIRM);
            this.getModel().setValue("tax_no", taxNo, row);
            this.getModel().setValue("orgid1", org, row);
            // These counts are cast straight to int, so the service maps must hold Integer values
            // under these keys.
            int selected_deduct_num = (int) deductMap.get("selected_deduct_num");
            int selected_undeduct_num = (int) unDeductMap.get("selected_undeduct_num");
            int selected_deduct_num1 = (int) deductMap.get("selected_deduct_num1");
            int selected_undeduct_num1 = (int) unDeductMap.get("selected_undeduct_num1");

            int custom_selected_num = (int) deductMap.get("custom_selected_num");
            int custom_undeduct_num = (int) unDeductMap.get("custom_undeduct_num");
            int custom_selected_num1 = (int) deductMap.get("custom_selected_num1");
            int custom_undeduct_num1 = (int) unDeductMap.get("custom_undeduct_num1");

            this.getModel().setValue("selected_deduct_num", selected_deduct_num, row);
            this.getModel().setValue("selected_deduct_amount", deductMap.get("selected_deduct_amount"), row);

            this.getModel().setValue("custom_selected_num", custom_selected_num, row);
            this.getModel().setValue("custom_deduct_amount", deductMap.get("custom_selected_amount"), row);

            this.getModel().setValue("withhold_selected_num", deductMap.get("withhold_selected_num"), row);
            this.getModel().setValue("withhold_deduct_amount", deductMap.get("withhold_selected_amount"), row);

            this.getModel().setValue("selected_deduct_num1", selected_deduct_num1, row);
            this.getModel().setValue("selected_deduct_amount1", deductMap.get("selected_deduct_amount1"), row);

            this.getModel().setValue("custom_selected_num1", custom_selected_num1, row);
            this.getModel().setValue("custom_deduct_amount1", deductMap.get("custom_selected_amount1"), row);

            this.getModel().setValue("withhold_selected_num1", deductMap.get("withhold_selected_num1"), row);
            this.getModel().setValue("withhold_deduct_amount1", deductMap.get("withhold_selected_amount1"), row);

            this.getModel().setValue("selected_undeduct_num", selected_undeduct_num, row);
            this.getModel().setValue("selected_undeduct_amount", unDeductMap.get("selected_undeduct_amount"), row);

            this.getModel().setValue("custom_undeduct_num", custom_undeduct_num, row);
            this.getModel().setValue("custom_undeduct_amount", unDeductMap.get("custom_undeduct_amount"), row);

            this.getModel().setValue("withhold_undeduct_num", unDeductMap.get("withhold_undeduct_num"), row);
            this.getModel().setValue("withhold_undeduct_amount", unDeductMap.get("withhold_undeduct_amount"), row);

            this.getModel().setValue("withhold_undeduct_num1", unDeductMap.get("withhold_undeduct_num1"), row);
            this.getModel().setValue("withhold_undeduct_amount1", unDeductMap.get("withhold_undeduct_amount1"), row);

            this.getModel().setValue("selected_undeduct_num1", selected_undeduct_num1, row);
            this.getModel().setValue("selected_undeduct_amount1", unDeductMap.get("selected_undeduct_amount1"), row);

            this.getModel().setValue("custom_undeduct_num1", custom_undeduct_num1, row);
            this.getModel().setValue("custom_undeduct_amount1", unDeductMap.get("custom_undeduct_amount1"), row);

            this.getModel().setValue("selected_drawback_amount", deductMap.get("selected_drawback_amount"), row);
            this.getModel().setValue("selected_drawback_num", deductMap.get("selected_drawback_num"), row);

            this.getModel().setValue("custom_drawback_amount", deductMap.get("custom_drawback_amount"), row);
            this.getModel().setValue("custom_drawback_num", deductMap.get("custom_drawback_num"), row);

            this.getModel().setValue("selected_drawback_amount1", deductMap.get("selected_drawback_amount1"), row);
            this.getModel().setValue("selected_drawback_num1", deductMap.get("selected_drawback_num1"), row);

            this.getModel().setValue("custom_drawback_amount1", deductMap.get("custom_drawback_amount1"), row);
            this.getModel().setValue("custom_drawback_num1", deductMap.get("custom_drawback_num1"), row);

            this.getModel().setValue("ready_calc_num", calcMap.get("ready_calc_num"), row);

            this.getModel().setValue("ready_calc_amount", calcMap.get("ready_calc_amount"), row);

            this.getModel().setValue("ready_calc_num1", calcMap.get("ready_calc_num1"), row);

            this.getModel().setValue("ready_calc_amount1", calcMap.get("ready_calc_amount1"), row);

            this.getModel().setValue("ready_current_salesamount", currentSale, row);

            this.getModel().setValue("ready_current_payamount", readyCurrentPayamount, row);

            this.getModel().setValue("ready_current_taxrate", readyCurrentTaxrate.toString() + "%", row);

            //创建一个缓存，list转成contact的字符串存到cache缓存里面。
            this.getView().getPageCache().remove("ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("select_deduct_cache_" + org);

            this.getView().getPageCache().remove("ready_undeduct_cache_" + org);
            this.getView().getPageCache().remove("select_undeduct_cache_" + org);
            this.getView().getPageCache().remove("ready_calc_cache_" + org);
            this.getView().getPageCache().remove("custom_ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("custom_select_deduct_cache_" + org);
            this.getView().getPageCache().remove("custom_ready_undeduct_cache_" + org);
            this.getView().getPageCache().remove("custom_select_undeduct_cache_" + org);
            this.getView().getPageCache().remove("withhold_ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("withhold_select_deduct_cache_" + org);
            this.getView().getPageCache().remove("withhold_ready_undeduct_cache_" + org);
            this.getView().getPageCache().remove("withhold_select_undeduct_cache_" + org);

            this.getView().getPageCache().remove("drawback_ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("drawback_select_deduct_cache_" + org);
            this.getView().getPageCache().remove("drawback_custom_ready_deduct_cache_" + org);
            this.getView().getPageCache().remove("drawback_custom_deduct_cache_" + org);

            // is_selected1 becomes yes when any pre-selected list (ids, customIds, withholdIds,
            // drawbackIds, customDrawbackIds or the calculation ids) is non-empty; the
            // selected-only lists are cached but do not set it.
            String isSelected = IS_SELECTED_NO;
            if (!ObjectUtils.isEmpty(deductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("selectIds")));

            }
            if (!ObjectUtils.isEmpty(deductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("custom_ready_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customSelectIds"))) {
                this.getView().getPageCache().put("custom_select_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("customSelectIds")));

            }
            if (!ObjectUtils.isEmpty(deductMap.get("withholdIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("withhold_ready_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("withholdIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("withholdSelectIds"))) {
                this.getView().getPageCache().put("withhold_select_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("withholdSelectIds")));

            }

            if (!ObjectUtils.isEmpty(unDeductMap.get("customIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("custom_ready_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("customIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("customSelectIds"))) {
                this.getView().getPageCache().put("custom_select_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("customSelectIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("withholdIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("withhold_ready_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("withholdIds")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("withholdSelectIds"))) {
                this.getView().getPageCache().put("withhold_select_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("withholdSelectIds")));
            }

            if (!ObjectUtils.isEmpty(deductMap.get("drawbackIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("drawback_ready_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("drawbackIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("drawbackSelectIds"))) {
                this.getView().getPageCache().put("drawback_select_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("drawbackSelectIds")));

            }
            if (!ObjectUtils.isEmpty(deductMap.get("customDrawbackIds"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("drawback_custom_ready_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("customDrawbackIds")));
            }
            if (!ObjectUtils.isEmpty(deductMap.get("customDrawbackSelectIds"))) {
                this.getView().getPageCache().put("drawback_custom_deduct_cache_" + org, this.listToString((List<Long>) deductMap.get("customDrawbackSelectIds")));
            }

            if (!ObjectUtils.isEmpty(unDeductMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(unDeductMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_undeduct_cache_" + org, this.listToString((List<Long>) unDeductMap.get("selectIds")));
            }
            if (!ObjectUtils.isEmpty(calcMap.get("ids"))) {
                isSelected = IS_SELECTED_YES;
                this.getView().getPageCache().put("ready_calc_cache_" + org, this.listToString((List<Long>) calcMap.get("ids")));
            }
            if (!ObjectUtils.isEmpty(calcMap.get("selectIds"))) {
                this.getView().getPageCache().put("select_calc_cache_" + org, this.listToString((List<Long>) calcMap.get("selectIds")));
            }
            if (IS_SELECTED_YES.equals(isSelected)) {
                this.getModel().setValue("is_selected1", IS_SELECTED_YES, row);
            } else {
                this.getModel().setValue("is_selected1", IS_SELECTED_NO, row);
            }

        }
    }

    /**
     * Submits the selection confirmation for all flagged rows. Each row with is_selected1 yes adds
     * its org to a per-tax-number entry in cacheJson and its cached pre-selected ids to
     * invoiceIds; cacheJson is stored under deduct_tax_no. In manual choose mode, tax numbers of
     * deduction type 4 need a logged-in account first, chosen by dialog when more than one is
     * available. The operation then starts and the ids are logged.
     */
    private void selectConfirmInvoice(Long orgId, Date taxPeriod) {
        Long taxOrgId = getTaxOrgId();
        // Same precondition as the query: the org and the tax org may not both be empty.
        if (ObjectUtils.isEmpty(orgId) && ObjectUtils.isEmpty(taxOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("核算组织和税务组织不能同时为空","ReadyDudectSelectConfirmPlugin_41","imc-rim-formplugin",new Object[0]));
            return;
        }

        new ReadyDeductConfirmService();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(RIM_READY_DUDECT_CONFIRM);
        //查询预勾选的数据
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可勾选的发票。","ReadyDudectSelectConfirmPlugin_45","imc-rim-formplugin",new Object[0]));
            return;
        }
        JSONObject cacheJson = new JSONObject();
        StringBuilder invoiceIds = new StringBuilder();
        entryEntity.forEach(dynamicObject -> {
            Long bodyOrg = dynamicObject.getLong("orgid1.id");
            String orgName = dynamicObject.getString("orgid1.name");
            String taxNo = dynamicObject.getString("tax_no");
            // Rebuilds the cache-key suffix the same way queryReadyConfirmList chose it, so rows
            // built from a tax org alone find their keys under the tax org id.
            Long org = ObjectUtils.isEmpty(orgId) ? taxOrgId : bodyOrg;
            String isSelected = dynamicObject.getString("is_selected1");
            if (IS_SELECTED_YES.equals(isSelected)) {
                String deductIds = this.getView().getPageCache().get("ready_deduct_cache_" + org);
                String unDeductIds = this.getView().getPageCache().get("ready_undeduct_cache_" + org);
                String customDeductIds = this.getView().getPageCache().get("custom_ready_deduct_cache_" + org);
                String customUnDeductIds = this.getView().getPageCache().get("custom_ready_undeduct_cache_" + org);
                String withholdDeductIds = this.getView().getPageCache().get("withhold_ready_deduct_cache_" + org);
                String withholdUnDeductIds = this.getView().getPageCache().get("withhold_ready_undeduct_cache_" + org);
                String drawbackDeductIds = this.getView().getPageCache().get("drawback_ready_deduct_cache_" + org);
                String drawbackCustomDeductIds = this.getView().getPageCache().get("drawback_custom_ready_deduct_cache_" + org);
                String calcIds = this.getView().getPageCache().get("ready_calc_cache_" + org);
                // Appends this row's nine cached id strings, comma-separated and including the
                // calculation ids, for the log written by saveLog.
                if (invoiceIds.length() > 0) invoiceIds.append(',');
                invoiceIds.append(deductIds).append(',').append(unDeductIds).append(',')
                        .append(customDeductIds).append(',').append(customUnDeductIds).append(',')
                        .append(calcIds).append(',').append(withholdDeductIds).append(',')
                        .append(withholdUnDeductIds).append(',').append(drawbackDeductIds).append(',')
                        .append(drawbackCustomDeductIds);
                // noLogin is true when none of the eight id categories other than the calculation
                // ids has a cached entry for this row.
                boolean noLogin = StringUtils.isEmpty(deductIds) && StringUtils.isEmpty(unDeductIds) && StringUtils.isEmpty(customDeductIds)
                        && StringUtils.isEmpty(customUnDeductIds) && StringUtils.isEmpty(withholdDeductIds) && StringUtils.isEmpty(withholdUnDeductIds)
                        && StringUtils.isEmpty(drawbackDeductIds) && StringUtils.isEmpty(drawbackCustomDeductIds);
                // Rows sharing a tax number merge into one entry: noLogin is ANDed so it stays
                // true only if it holds for every such row, and each row's org is appended to
                // orgIds. Example: two rows for one tax number, one with only calculation ids and
                // one with deduct ids, give noLogin false and two orgIds entries.
                JSONObject taxObj = cacheJson.getJSONObject(taxNo);
                if (taxObj == null) {
                    taxObj = new JSONObject();
                    // 数据组装
                    taxObj.put("noLogin", noLogin);
                    taxObj.put("taxPeriod", taxPeriod);
                } else {
                    taxObj.put("noLogin", noLogin && taxObj.getBooleanValue("noLogin"));
                }
                JSONArray orgIds = taxObj.getJSONArray("orgIds");
                if (orgIds == null) {
                    orgIds = new JSONArray();
                }
                JSONObject orgObj = new JSONObject();
                orgObj.put("orgId", org);
                orgObj.put("orgName", orgName);
                orgIds.add(orgObj);
                taxObj.put("orgIds", orgIds);
                cacheJson.put(taxNo, taxObj);
            }
        });
        // 将每个税号缓存的指定登录账户填入 cacheJson
        if (cacheJson.size() > 0) {
            for (String taxNo : cacheJson.keySet()) {
                // Accounts cached from earlier logins are copied into each tax number's entry
                // before the object is serialized to deduct_tax_no.
                String specAccount = getPageCache().get("specifiedAccount:" + taxNo);
                if (StringUtils.isNotEmpty(specAccount)) {
                    cacheJson.getJSONObject(taxNo).put("specifiedAccount", specAccount);
                }
            }
            getPageCache().put("deduct_tax_no", cacheJson.toJSONString());
            getPageCache().put("deduct_title", ResManager.loadKDString("发票勾选确认", "ReadyDudectSelectConfirmPlugin_46", "imc-rim-formplugin", new Object[0]));
            // 手动选择模式下，对需要查询的税号进行指定账号配置
            if (DeductInvoiceOperateService.isManualChooseMode()) {
                // 筛选出抵扣类型为4的税号
                List<String> rpaTaxNos = new ArrayList<>();
                for (String taxNo : cacheJson.keySet()) {
                    if ("4".equals(DeductionConstant.getDkType(taxNo))) {
                        rpaTaxNos.add(taxNo);
                    }
                }
                if (!rpaTaxNos.isEmpty()) {
                    // 检查是否全部已选择并登录
                    boolean allCached = true;
                    for (String taxNo : rpaTaxNos) {
                        if (StringUtils.isBlank(getPageCache().get("specifiedAccount:" + taxNo))) {
                            allCached = false; // 只要有一个未选，allCached = false
                            break;             // break去判断有几个账号
                        }
                    }
                    // When every such tax number already has a cached account, each is logged in
                    // again in turn and the first failure stops the submit.
                    if (allCached) {
                        // 全部已选则直接登录
                        boolean loginOk = true;
                        for (String taxNo : rpaTaxNos) {
                            String rpaAccount = getPageCache().get("specifiedAccount:" + taxNo);
                            NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(getCurrentOrgId());
                            JSONObject loginResult = newEtaxDeductService.login(taxNo, rpaAccount, "select_confirm", this);
                            if (!ResultContant.isSuccess(loginResult)) {
                                // Same rule as in closedCallBack: a NEED_LOGIN code and
                                // description together suppress the error notification, any other
                                // failure shows it, and both end the submit here.
                                if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                                    getView().showErrorNotification(loginResult.getString("description"));
                                }
                                loginOk = false;
                                break;
                            }
                        }
                        if (!loginOk) {
                            return;
                        }
                        // 全部登录成功，继续后续操作（不return）
                    } else {
                        // 批量查询税号-账号映射
                        Map<String, List<JSONObject>> accountMap = AllEleAuthUtil.getAllAvailableInputAccounts(rpaTaxNos);
                        // 检查是否需要弹窗
                        boolean needDialog = false;
                        for (String taxNo : rpaTaxNos) {
                            if (StringUtils.isNotBlank(getPageCache().get("specifiedAccount:" + taxNo))) {
                                continue;
                            }
                            List<JSONObject> accounts = accountMap.get(taxNo);
                            if (accounts != null && accounts.size() > 1) {
                                needDialog = true;
                                break;
                            }
                        }
                        if (needDialog) {
                            // customParams: 仅传递本次需要选择的税号及其可选账号列表
                            JSONObject taxNoInfos = new JSONObject();
                            Map<String, List<JSONObject>> dialogAccountMap = new HashMap<>(4);
                            for (String taxNo : rpaTaxNos) {
                                if (StringUtils.isNotBlank(getPageCache().get("specifiedAccount:" + taxNo))) continue;
                                taxNoInfos.put(taxNo, new JSONObject());
                                List<JSONObject> accounts = accountMap.get(taxNo);
                                if (accounts != null) {
                                    dialogAccountMap.put(taxNo, accounts);
                                }
                            }
                            Map<String, Object> customParams = new HashMap<>(4);
                            customParams.put("taxNoInfos", taxNoInfos);
                            customParams.put("accountMap", dialogAccountMap);
                            ViewUtil.openDialog(this, null, customParams, "rim_choose_e_account_list", "choose_account_callback");
                            return;
                        }
                        // 未选账号且只有一个可用账号的税号直接登录
                        for (String taxNo : rpaTaxNos) {
                            if (StringUtils.isNotBlank(getPageCache().get("specifiedAccount:" + taxNo))) continue;
                            List<JSONObject> accounts = accountMap.get(taxNo);
                            if (accounts != null && accounts.size() == 1) {
                                // 自动添加指定账号
                                String account = accounts.get(0).getString("account");
                                NewEtaxDeductService newEtaxDeductService = new NewEtaxDeductService(getCurrentOrgId());
                                JSONObject loginResult = newEtaxDeductService.login(taxNo, account, "select_confirm", this);
                                if (ResultContant.isSuccess(loginResult)) {
                                    getPageCache().put("specifiedAccount:" + taxNo, account);
                                } else {
                                    if (!ErrorType.NEED_LOGIN.getCode().equals(loginResult.getString("errcode")) || !ErrorType.NEED_LOGIN.getName().equals(loginResult.getString("description"))) {
                                        getView().showErrorNotification(loginResult.getString("description"));
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Starts the confirmation operation with showResultNew as its result callback, then
            // logs the serial numbers of the submitted invoices.
            InvoiceOperateService service = InvoiceOperateFactory.newInstance("deduct_login_ready_select", 0L, this, this::showResultNew);
            service.operate();
            this.saveLog(invoiceIds.toString());
        } else {
            // 没有已预勾选的数据
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有完成预勾选的数据，请预勾选发票后再确认勾选。", "ReadyDudectSelectConfirmPlugin_47","imc-rim-formplugin",new Object[0]));
        }
    }

    /**
     * Writes an app log entry listing the serial numbers of the invoices just submitted. The
     * comma-joined ids are converted with BigDecimalUtil, only positive values are kept and
     * duplicates collapse in the set; if no invoice matches, nothing is logged. The log is tied to
     * the request context's org, not the header org.
     */
    private void saveLog(String invoiceIds) {
        Set<Long> mainIdSet = Arrays.stream(invoiceIds.split(",")).map(id -> BigDecimalUtil.transDecimal(id).longValue()).filter(id->id>0).collect(Collectors.toSet());
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice","serial_no",new QFilter("id", "in",mainIdSet).toArray());
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        List<String> serialNos = collection.stream().map(dy -> dy.getString("serial_no")).collect(Collectors.toList());

        String logContent = String.format(ResManager.loadKDString("本次操作发票流水号：%1$s", "ReadyDudectSelectPlugin_39", "imc-rim-formplugin", new Object[0]),
                String.join(",", serialNos));
        AppLogInfo logInfo = ILogHelper.buildLogInfo(this,
                ResManager.loadKDString("提交勾选确认", "ReadyDudectSelectPlugin_42", "imc-rim-formplugin", new Object[0]),
                logContent,
                "rim_ready_dudect_confirm",
                RequestContext.get().getOrgId());
        // 保存日志
        ILogHelper.saveLog(logInfo);
    }

    /**
     * Puts the title under deduct_title, the same key written before the operation, leaves the
     * display to DeductionUtils and queries the grid again.
     */
    private void showResultNew(String title) {
        getPageCache().put("deduct_title", title);
        DeductionUtils.showResultReadySelectConfirm(this);
        // Re-queries with the header org and tax org read through getCurrentOrgId and getTaxOrgId,
        // so the grid and the cached id lists reflect the state after the operation.
        this.queryReadyConfirmList(getCurrentOrgId(), getTaxOrgId());
    }

    /**
     * Shows an operation result stored as JSON under operation_result, clears the loop-login
     * cache, then re-queries the grid. A success without a message gives one success notification
     * with the title and success count; other successes go through the branches below. A failure
     * shows its description, or a generic failure text when no result is cached, since parsing
     * null yields null.
     */
    private void showResult(String title) {
        String resultCache = this.getPageCache().get("operation_result");
        DeductionConstant.removeLoopLoginCache(this.getPageCache());
        JSONObject result = JSONObject.parseObject(resultCache);
        if (ResultContant.isSuccess(result)) {
            //成功
            String message = result.getString("message");
            Integer failNum = result.getInteger("failNum");
            Integer successNum = result.getInteger("successNum");
            if (StringUtils.isEmpty(message)) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("操作成功:%1$s成功%2$s份", "ReadyDudectSelectConfirmPlugin_34", "imc-rim-formplugin", new Object[0]), title, successNum));
            } else {
                String[] messages = message.split(ViewUtil.LINE_SEPARATOR);
                // Example: message "a" with successNum 0 gives a tip; "a" and "b" on two lines, or
                // any success at all, give the operation result dialog with one warning per line.
                if (successNum == 0 && messages.length == 1) {
                    this.getView().showTipNotification(message);
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage("");
                    for (String msg : messages) {
                        OperateErrorInfo errorInfo = new OperateErrorInfo();
                        errorInfo.setLevel(ErrorLevel.Warning);
                        errorInfo.setMessage(msg);
                        errorInfo.setTitle(title);
                        operationResult.addErrorInfo(errorInfo);
                    }
                    operationResult.setShowMessage(false);
                    // billCount is successes plus failures and successPkIds holds the indices 0 to
                    // successNum − 1, so successNum 2 and failNum 1 give 2 successes out of 3 in
                    // the dialog.
                    operationResult.setBillCount(successNum + failNum);
                    List<Object> successPkIds = new ArrayList<>(successNum);
                    for (int i = 0; i < successNum; i++) {
                        successPkIds.add(i);
                    }
                    operationResult.setSuccessPkIds(successPkIds);
                    this.getView().showOperationResult(operationResult, title);
                }
            }
        } else {
            //失败
            String description;
            if (result != null) {
                description = String.format(ResManager.loadKDString("操作失败:%1$s", "ReadyDudectSelectConfirmPlugin_35", "imc-rim-formplugin", new Object[0]), result.getString("description"));
            } else {
                description = ResManager.loadKDString("操作失败", "ReadyDudectSelectConfirmPlugin_48","imc-rim-formplugin", new Object[0]);
            }
            this.getView().showTipNotification(description);

        }
        //重新查询待勾选数据
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        Long orgId = null,taxOrgId=taxOrg==null ? null : taxOrg.getLong("id");
        if (org != null) {
            orgId = org.getLong("id");
        }
        //查询核算组织及包含下级的核算组织
        this.queryReadyConfirmList(orgId, taxOrgId);
    }

    /**
     * list转成string
     */
    private String listToString(List<Long> list) {
        // Joins ids with commas and no spaces, the format forwardInvoiceList splits; [11, 22, 33]
        // gives "11,22,33" and an empty list gives an empty string.
        StringBuilder sb = new StringBuilder(2);
        boolean flag = false;
        for (Long id : list) {
            if (flag)
                sb.append(',');
            else
                flag = true;
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Returns the header org id, or null when no org is chosen.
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
     * Returns the header tax org id, or null when none is chosen.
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
     * Prefers the org's tax number and falls back to the tax org's only when the org gives an
     * empty one; with neither set the result is the empty string.
     */
    private String getTaxNo() {
        Long orgId = getCurrentOrgId();
        Long taxOrgId = getTaxOrgId();
        String taxNo = "";
        if (orgId != null) {
            taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        }
        if (StringUtils.isEmpty(taxNo) && taxOrgId != null) {
            taxNo = TenantUtils.getTaxNoByTaxOrgId(taxOrgId);
        }
        return taxNo;
    }
}
