/*
 * Backs an invoice query list page. It reads "querytype" and "invoicetype" from the form's custom
 * parameters and uses them to pick a list configuration, build the columns and filter fields, add
 * query conditions and fill the toolbar. The organisation scope is kept in the page cache under
 * current_org_id: filter initialisation, setFilter and search clicks write it, and getCurrentOrg
 * reads it to give each toolbar, upload, callback and confirm handler its organisation.
 * beforePackageData fetches extra per-row fields by serial number and caches them as JSON, which
 * packageData reads per cell along with its encryption and currency precision rules.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.CustomConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.DeductOperateService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 查询 - 查询列表
 */
public class InvoiceListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 日志
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceListPlugin.class);

    private List<QFilter> filters = null;

    /**
     * Page cache key under which beforePackageData stores the per-serial-number detail JSON.
     * loadBodyObject reads it back when the in-memory copy was built for another page.
     */
    private static String CACHE_DYNAMIC_DATA = "DYNAMIC_DATA";

    /**
     * Page cache key holding a JSON array of organisation ids. getCurrentOrg takes its first
     * element, and filterContainerInit, setFilter and filterContainerSearchClick rewrite it
     * whenever the organisation scope changes.
     */
    private static String CACHE_CURRENT_ORG = "current_org_id";

    /**
     * In-memory copy of the detail JSON: one object per serial number, plus a "pageId" entry
     * naming the view it was built for, so packageData can tell whether it may be reused.
     */
    private JSONObject bodyObject = null;

    /**
     * Loaded lazily by getListConfig and reused for the life of this plugin instance. Nothing
     * resets it, so it reflects the custom parameters seen on first access.
     */
    private ListConfig listConfig = null;

    /**
     * Registers this plugin as the upload listener of the main toolbar, so uploads started from
     * toolbar items arrive in afterUpload.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //-上传按钮
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts from the login organisation. If the user lacks all-organisation permission on
        // rim_invoice and the permitted list is non-empty but does not contain it, the first
        // permitted organisation is used instead. For example, login org 5 with permitted [8, 9]
        // gives 8.
        Long org = RequestContext.get().getOrgId();

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

        if (!isAdmin && !CollectionUtils.isEmpty(hasPermOrgs) && !hasPermOrgs.contains(org)) {
            org = hasPermOrgs.get(0);
        }

        // The toolbar builder takes a list of organisations; on a new page it gets only the single
        // organisation chosen above.
        List<Long> orgs = new ArrayList<>(1);
        orgs.add(org);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns an absent parameter into the text "null", and that text is passed
        // on to the toolbar builder as is.
        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        Toolbar toolbar = this.getControl("toolbarap");
        // 加载工具栏
        if (invoiceType != null && queryType != null) {
            InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar, orgs);
        }

        // 隐藏关闭菜单
        ViewUtil.hideToolbar(this, "close");
    }


    /**
     * Toolbar clicks go to the extension service first, and the plugin acts only when
     * beforeItemClick returns true. "close" and "refresh" are handled here. Every other key goes
     * to the operation service that the factory creates for that key and the current organisation.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();

        // 创建并调用工具栏点击扩展
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        if (ekService.beforeItemClick(key, this)) {

            // Before closing, "close" is returned to the parent view so that a parent which opened
            // this list for selection can react to it.
            if ("close".equals(evt.getItemKey())) {
                // 被单据选择引用，关闭时回退
                getView().returnDataToParent("close");
                getView().close();
            } else if ("refresh".equals(evt.getItemKey())) {
                //如果是个人归集界面的刷新 则需要关闭界面再打开
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String querytype = (String) customParams.get("querytype");
                // Only the person_ticket page handles refresh here: it returns "refresh" to its
                // parent and closes itself. Refresh on other query types does nothing in this
                // method.
                if ("person_ticket".equals(querytype)) {
                    getView().returnDataToParent("refresh");
                    getView().close();
                }
            } else {
                // The factory may return null for a key it has no service for; such clicks are
                // ignored.
                InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
                if (operateService != null) {
                    operateService.operate();
                }
            }
        }
    }

    /**
     * The upload's callback key chooses the operation service through the same factory used for
     * toolbar clicks, so the service that started the upload also handles its result.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String key = evt.getCallbackKey();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.afterUpload(evt);
        }
    }

    /**
     * Hooks beforeCreateListColumns onto the bill list control, so the configured dynamic columns
     * are merged in before the list builds its columns.
     */
    @Override
    public void initialize() {
        BillList billlist = this.getControl("billlistap");
        billlist.addCreateListColumnsListener(this::beforeCreateListColumns);
    }

    /**
     * 弹框回调，按功能分别处理
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // The action id decides the handler. deduct_login_select gets a
        // DeductSelectLoginOperateService that is handed showResult as its callback. The three
        // listed deduction ids each get a fresh DeductOperateService. Any other id goes to the
        // factory, and an unknown id is ignored.
        String key = closedCallBackEvent.getActionId();

        // 抵扣弹框的单独回调
        if ("deduct_login_select".equals(key)) {
            InvoiceOperateService service = new DeductSelectLoginOperateService(key, getCurrentOrg(), this, this::showResult);
            service.closedCallBack(closedCallBackEvent);
        }
        // 抵扣的几个独立功能单独处理
        else if ("tax_login_check".equals(key) || "dispatchSelectTaskCall".equals(key) || "choose_account_callback".equals(key)) {
            InvoiceOperateService service = new DeductOperateService(key, getCurrentOrg(), this);
            service.closedCallBack(closedCallBackEvent);
        } else {

            InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
            if (operateService != null) {
                operateService.closedCallBack(closedCallBackEvent);
            }

        }

    }

    /**
     * Callback given to the deduction login selection service; it shows the result selection
     * dialog through DeductionUtils.
     */
    private void showResult(String title) {
        DeductionUtils.showResultSelect(this);
    }

    /**
     * The message box callback id picks the operation service through the factory. Confirmations
     * with ids the factory does not know are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        InvoiceOperateService operateService = InvoiceOperateFactory.newInstance(key, getCurrentOrg(), this);
        if (operateService != null) {
            operateService.confirmCallBack(messageBoxClosedEvent);
        }
    }


    /**
     * 创建动态列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        // Configured columns are appended after the event's existing columns. The merged list is
        // then filtered by custom show settings and by hidden keys, and deduplicated by field key.
        // When the configuration yields no columns, the event is left untouched and no decimal key
        // list is cached.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));

        // The keys listed in hideColumn seed the set of seen keys below, so any column with such a
        // key counts as already added and is dropped.
        List<String> hideList = this.getHideColumnList();
        ListConfig config = getListConfig();
        List<IListColumn> list = ListConfigUtil.getListColumn(config);
        if (!CollectionUtils.isEmpty(list)) {
            List<IListColumn> existsList = e.getListColumns();

            //父页面为 rim_tax_recorded_list 时，移除 invoice_info 列
            IFormView parentView = this.getView().getParentView();
            // When the parent page is rim_tax_recorded_list, the invoice_info column is filtered
            // out. collect builds a new list, so the event's own list is not modified by this
            // step.
            if (parentView != null && "rim_tax_recorded_list".equals(parentView.getEntityId())) {
                existsList = existsList.stream().filter(t -> !"invoice_info".equals(t.getListFieldKey())).collect(Collectors.toList());
            }

            if (!CollectionUtils.isEmpty(existsList)) {
                // Existing columns come first, so when an existing and a configured column share a
                // field key, the existing one is kept.
                existsList.addAll(list);
            } else {
                existsList = list;
            }

            Set<String> set = new HashSet<>(4);
            if (null != hideList) {
                set.addAll(hideList);
            }
            List<IListColumn> newList = new ArrayList<>(16);

            Set<String> decimalListColumns = new HashSet<>();

            // Only AbstractListColumn instances can make it into the new list; any other
            // IListColumn implementation is dropped.
            for (IListColumn column : existsList) {
                if (column instanceof AbstractListColumn) {

                    AbstractListColumn ab = (AbstractListColumn) column;
                    String fieldKey = ab.getListFieldKey();
                    // The custom show setting is looked up with the list field key before it falls
                    // back to the column key. A column whose custom config has isShow false is
                    // skipped entirely.
                    if (!isShow(config.getCustomColumns(), fieldKey)) {
                        continue;
                    }
                    if (StringUtils.isEmpty(fieldKey)) {
                        fieldKey = ab.getKey();
                    }
                    // 判断是否已经添加过了
                    if (set.add(fieldKey)) {
                        newList.add(column);
                    }
                    // Decimal columns are recorded by key. packageData later reads this set to
                    // decide which cells get currency-based precision formatting.
                    if (ab instanceof DecimalListColumn) {
                        decimalListColumns.add(fieldKey);
                    }
                }
            }
            // 重置列
            e.setListColumns(newList);
            // Stored under a key built from both parameters, e.g. querytype "ticket_pool" and
            // invoicetype "0" give "ticket_pool_0", with a comma-joined list of decimal field keys
            // as its value.
            getView().getPageCache().put(queryType + "_" + invoiceType, String.join(",", decimalListColumns));
        }
    }

    /**
     * 设置列表查询条件
     */
    public void setFilter(SetFilterEvent e) {
        // Conditions are added straight into the event's own filter list, so everything appended
        // below applies to the list query.
        List<QFilter> filters = e.getQFilters();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        if ("ticket_pool".equals(queryType)) {
            // On ticket_pool pages, when the organisation parameter invoicepool_show_down is off,
            // a row is excluded only when its resource is one of the listed source names and its
            // collect_type also equals the PC_SHUIPAN code. The two conditions are joined with or,
            // so a row passes if either one fails.
            boolean isShowDown = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "invoicepool_show_down");
            if (!isShowDown) {
                List<String> resourceList = Lists.newArrayList();
                resourceList.add("税盘");
                resourceList.add(CollectTypeEnum.PC_SHUIPAN.getName());
                resourceList.add(CollectTypeEnum.PC_SHUIPAN.getName());
                resourceList.add("电子税局下载");
                resourceList.add("乐企下载");
                QFilter resourceFilter = new QFilter("resource", "not in", resourceList).or(new QFilter("collect_type", "!=", CollectTypeEnum.PC_SHUIPAN.getCode()));
                filters.add(resourceFilter);
            }
        }

        // Filters passed in by a parent page, as a JSON object. When it is present, organisation
        // and tax organisation conditions are taken from it.
        JSONObject parentsFilters = (JSONObject) customParams.get("filters");
        // Defaults to the current organisation and ends up as the organisation written to the
        // query log at the end of this method.
        Long orgId = getCurrentOrg();
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            // A single "org" and an "orgIds" list can both be present. In that case both
            // conditions are added, the cached list is overwritten by orgIds, and orgId becomes
            // its first element.
            orgId = parentsFilters.getLong("org");
            if (orgId != null) {
                QFilter qFilter = new QFilter("org", "=", orgId);
                filters.add(qFilter);
                //设置下全局，供弹窗使用
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(orgId);
                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }

            List<Long> orgIds = getParentsOrgIds("org");
            if (orgIds != null && !orgIds.isEmpty()) {
                orgId = orgIds.get(0);
                QFilter qFilter = new QFilter("org", "in", orgIds);
                filters.add(qFilter);
                //设置下全局，供弹窗使用
                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
            }
            // Tax organisation conditions mirror the organisation ones, from tax_org and
            // taxOrgIds, but they do not touch the cached organisation.
            Long taxOrg = parentsFilters.getLong("tax_org");
            if (taxOrg != null) {
                QFilter taxFilter = new QFilter("tax_org", "=", taxOrg);
                filters.add(taxFilter);
            }
            List<Long> taxOrgIds = getParentsOrgIds("tax_org");
            if (!CollectionUtils.isEmpty(taxOrgIds)) {
                QFilter taxFilter = new QFilter("tax_org", "in", taxOrgIds);
                filters.add(taxFilter);
            }
        }

        // Each purpose-specific query type excludes the other two deduction_purpose codes.
        // deduction drops 2 and 3, undeduction drops 1 and 3, and drawback drops 1 and 2; their
        // readyselect variants behave the same way.
        if ("deduction".equals(queryType) || "readyselect_deduction".equals(queryType)) {
            List<String> deductionPurposeList = new ArrayList<>(2);
            deductionPurposeList.add("2");
            deductionPurposeList.add("3");
            QFilter purposeFilter = new QFilter("deduction_purpose", "not in", deductionPurposeList);
            filters.add(purposeFilter);
        } else if ("undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            List<String> deductionPurposeList = new ArrayList<>(2);
            deductionPurposeList.add("1");
            deductionPurposeList.add("3");
            QFilter purposeFilter = new QFilter("deduction_purpose", "not in", deductionPurposeList);
            filters.add(purposeFilter);
        } else if ("drawback".equals(queryType)) {
            List<String> deductionPurposeList = new ArrayList<>(2);
            deductionPurposeList.add("1");
            deductionPurposeList.add("2");
            QFilter purposeFilter = new QFilter("deduction_purpose", "not in", deductionPurposeList);
            filters.add(purposeFilter);
        }
        if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            // For taxdeduction pages, all three conditions must hold at once: deduction_flag "1",
            // transport_deduction one of 0, 1 or 2, and the given agric_handle_status value.
            QFilter qFilter = new QFilter("deduction_flag", "=", "1")
                    .and("transport_deduction", "in", new String[]{"0", "1", "2"})
                    .and("agric_handle_status", "=", "");
            filters.add(qFilter);
        }
        //个人归集以当前用户过滤
        if ("person_ticket".equals(queryType)) {
            // Long.parseLong throws NumberFormatException if the user id in the request context is
            // not numeric.
            long currentUserId = Long.parseLong(RequestContext.get().getUserId());
            QFilter qFilters = new QFilter("collect_user_entry.collect_user", "=", currentUserId);
            filters.add(qFilters);
        }

        // 创建并调用查询过滤扩展
        InvoiceQueryEkService ekService = EkServiceFactory.getInvoiceQueryEkService();
        // Extension filters are appended last, after all built-in conditions, and are skipped when
        // the extension returns none.
        List<QFilter> custFilters = ekService.createFilters(customParams);
        if (!CollectionUtils.isEmpty(custFilters)) {
            filters.addAll(custFilters);
        }
        // 临时存放一下
        List<String> cacheFilters = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            cacheFilters.add(filter.toSerializedString());
        }
        getPageCache().put("filters", SerializationUtils.toJsonString(cacheFilters));
        // 添加查询日志
        InvoiceOperateService.saveQueryLog(this, String.valueOf(queryType), orgId);
    }


    public void filterContainerInit(FilterContainerInitArgs event) {

        // Replaces the filter panel's common columns with a merge of the event's columns and the
        // configured ones. Then, for the query types listed below, it sets organisation choices
        // and defaults on org and tax_org filter fields.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");

        // A non-blank invoicetype is converted to Long; Long.valueOf throws NumberFormatException
        // on non-numeric text.
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType) ? Long.valueOf(invoiceType + "") : null;

        ListConfig listConfig = getListConfig();
        // The check_status filter is shown only when the show_uncheck config is neither blank nor
        // "0".
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }

        if (listConfig != null) {
            List<FilterColumn> listFileterColumn = listConfig.getListFilterColumn();
            List<FilterColumn> listCommonFilterColumns = event.getCommonFilterColumns();
            Map<String, CustomConfig> customFilters = listConfig.getCustomFilters();
            if (!CollectionUtils.isEmpty(listFileterColumn)) {
                List<FilterColumn> newList = new ArrayList<>(listFileterColumn.size());
                // 不显示未查验时，移除查验状态过滤项
                FilterColumn removeFilterColumn = null;
                if (!needShow) {
                    for (int i = 0; i < listFileterColumn.size(); i++) {
                        if (!ObjectUtils.isEmpty(listFileterColumn.get(i)) && "check_status".equals(listFileterColumn.get(i).getFieldName())) {
                            removeFilterColumn = listFileterColumn.get(i);
                            break;
                        }
                    }
                }

                // filterColumn ends as the last common column. Its entity type, context and entry
                // entity are copied onto each configured column. When there are no common columns,
                // the configured ones are not added at all.
                FilterColumn filterColumn = null;
                Set<String> filterColumnSet = new HashSet<>(16);
                if (!CollectionUtils.isEmpty(listCommonFilterColumns)) {
                    for (FilterColumn column : listCommonFilterColumns) {
                        filterColumn = column;
                        boolean add = false;
                        if (column instanceof CommonBaseDataFilterColumn) {
                            // The invoice_type.name base data filter is kept only on ticket_pool
                            // or person_ticket pages showing all invoice types. Other base data
                            // filters and all non-base-data filters are kept.
                            if ("invoice_type.name".equals(column.getFieldName())) {
                                if (InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoicetypeLong) && ("ticket_pool".equals(queryType)
                                        || "person_ticket".equals(queryType))) {
                                    add = true;
                                }
                            } else {
                                add = true;
                            }
                        } else {
                            add = true;
                        }
                        // The custom show setting is checked before the duplicate check, so a
                        // hidden column does not reserve its field name.
                        if (!isShow(customFilters, column.getFieldName())) {
                            continue;
                        }
                        // Common columns are added before configured ones, so for a shared field
                        // name the common column is kept.
                        if (add && filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                if (filterColumn != null) {
                    for (FilterColumn column : listFileterColumn) {
                        if (!isShow(customFilters, column.getFieldName())) {
                            continue;
                        }
                        column.setEntityType(filterColumn.getEntityType());
                        column.setContext(filterColumn.getContext());
                        column.setEntryEntity(filterColumn.getEntryEntity());
                        if (filterColumnSet.add(column.getFieldName())) {
                            newList.add(column);
                        }
                    }
                }
                if (removeFilterColumn != null) {
                    newList.remove(removeFilterColumn);
                }
                // The event's list is cleared and refilled in place, because that list object is
                // what the filter container uses.
                listCommonFilterColumns.clear();
                listCommonFilterColumns.addAll(newList);
            }
            if (!CollectionUtils.isEmpty(listCommonFilterColumns) && (
                    "deduction".equals(queryType)
                            || "undeduction".equals(queryType)
                            || "taxdeduction".equals(queryType)
                            || "readyselect_deduction".equals(queryType)
                            || "readyselect_undeduction".equals(queryType)
                            || "readyselect_taxdeduction".equals(queryType)
                            || "current_period".equals(queryType)
                            || "ticket_pool".equals(queryType)
                            || "person_ticket".equals(queryType)
            )) {
                // Resolves the organisation used as the default for org filter fields. It starts
                // from getCurrentOrg, checks it against the user's permitted organisations, and
                // lets parent filters override it.
                Long org = getCurrentOrg();

                List<Long> orgIds = new ArrayList<>(1);

                if (org != null) {

                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
                    boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();

                    // If the user is not an admin and org is not permitted, org switches to the
                    // first permitted organisation and orgIds stays empty. Otherwise orgIds gets
                    // the original org.
                    if (!isAdmin && !hasPermOrgs.contains(org)) {
                        if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                            org = hasPermOrgs.get(0);
                        }
                    } else {
                        orgIds.add(org);
                    }
                }


                Long taxOrg = null;
                JSONObject parentsFilters = (JSONObject) customParams.get("filters");

                if (!ObjectUtils.isEmpty(parentsFilters)) {
                    // Parent filters override org and taxOrg outright; a key missing from the
                    // parent filters leaves the variable null.
                    org = parentsFilters.getLong("org");
                    taxOrg = parentsFilters.getLong("tax_org");
                }


                for (FilterColumn filterColumn : listCommonFilterColumns) {
                    String fieldName = filterColumn.getFieldName();
                    // Matched by prefix, so both "org" and longer names such as "org.id" are
                    // handled. Field names starting with "tax_org" do not start with "org" and
                    // take the tax branch.
                    if (fieldName.startsWith("org") || fieldName.startsWith("tax_org")) {
                        if (filterColumn instanceof CommonFilterColumn) {
                            List<ComboItem> combos = null;
                            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                            if (fieldName.startsWith("tax_org")) {
                                combos = getOrgComboItem("tax_org");
                            } else {
                                combos = getOrgComboItem("org");
                            }
                            // Org and tax_org filters are made multi-select. Combo items are set
                            // only when getOrgComboItem returns a list; null means
                            // all-organisation permission with no parent list.
                            commonFilterColumn.setMulti(true);
                            if (combos != null) {
                                commonFilterColumn.setComboItems(combos);
                                // An empty choice list gets an empty default and no cache update.
                                if (combos.isEmpty()) {
                                    commonFilterColumn.setDefaultValue("");
                                    continue;
                                }
                                if (fieldName.startsWith("org")) {
                                    if (org != null) {
                                        commonFilterColumn.setDefaultValue(org + "");
                                        // The cache receives orgIds. It already holds the
                                        // permitted current organisation when there was one;
                                        // otherwise it is filled with org here.
                                        if (orgIds.isEmpty()) {
                                            orgIds.add(org);
                                        }
                                        getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                    } else {
                                        commonFilterColumn.setDefaultValue(null);
                                    }
                                } else if (fieldName.startsWith("tax_org") && taxOrg != null) {
                                    commonFilterColumn.setDefaultValue(taxOrg + "");
                                }
                            } else {
                                // Without combo items, the default is still set, but the cached
                                // value is orgIds as it stands, which may be an empty array.
                                if (fieldName.startsWith("org")) {
                                    if (org != null) {
                                        commonFilterColumn.setDefaultValue(org + "");
                                        getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                                    } else {
                                        commonFilterColumn.setDefaultValue(null);
                                    }
                                } else if (fieldName.startsWith("tax_org") && taxOrg != null) {
                                    commonFilterColumn.setDefaultValue(taxOrg + "");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Limits the choices of F7 selectors in the filter panel. Invoice type selectors get only
        // the types allowed for this query, and org or tax_org selectors get the parent page's
        // ids, or else the user's permitted organisations.
        String field = args.getFieldName();
        if (field.startsWith("invoice_type.id")) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String queryType = String.valueOf(customParams.get("querytype"));
            String invoiceType = Optional.ofNullable(customParams.get("invoicetype"))
                    .map(String::valueOf).orElse(null);
            List<Long> invoiceTpyes = InvoiceOperateService.getF7InvoiceTypes(queryType, invoiceType);
            if (!CollectionUtils.isEmpty(invoiceTpyes)) {
                QFilter idsFilter = new QFilter("id", "in", invoiceTpyes);
                args.addCustomQFilter(idsFilter);
            }
        }
        if (field.startsWith("org") || field.startsWith("tax_org")) {
            // Tax organisation selectors pass orgFuncId 40 when the tenant uses the new tax
            // organisation, otherwise 10.
            if (field.indexOf("tax") >= 0) {
                if (TenantUtils.useNewTaxOrg()) {
                    args.addCustomParam("orgFuncId", "40");
                } else {
                    args.addCustomParam("orgFuncId", "10");
                }
            }
            // Parent-supplied ids take priority. Without them, the permission result restricts the
            // choices unless it is null or grants all organisations, in which case no filter is
            // added.
            List<Long> parentsOrgIds = getParentsOrgIds(field);
            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                QFilter idsFilter = new QFilter("id", "in", parentsOrgIds);
                args.addCustomQFilter(idsFilter);
            } else {
                HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
                if (result == null || result.hasAllOrgPerm()) {
                    return;
                }
                QFilter idsFilter = new QFilter("id", "in", result.getHasPermOrgs());
                args.addCustomQFilter(idsFilter);
            }

        }
    }

    /**
     * Returns the parent page's "orgIds" array for types starting with "org" and "taxOrgIds" for
     * types starting with "tax_org", as Longs. It returns null when the type is empty, no parent
     * filters exist, or the array is absent.
     */
    private List<Long> getParentsOrgIds(String type) {
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject parentsFilters = (JSONObject) customParams.get("filters");
        if (!ObjectUtils.isEmpty(parentsFilters)) {
            if (type.startsWith("org")) {
                JSONArray orgIds = parentsFilters.getJSONArray("orgIds");
                return orgIds != null ? orgIds.toJavaList(Long.class) : null;
            } else if (type.startsWith("tax_org")) {
                JSONArray taxOrgIds = parentsFilters.getJSONArray("taxOrgIds");
                return taxOrgIds != null ? taxOrgIds.toJavaList(Long.class) : null;
            }
        }
        return null;
    }

    /**
     * 点击查询
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Works out the new organisation scope from the org.id entry of the custom filter and
        // stores it in the page cache. It then rebuilds the toolbar items for those organisations.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
        if (customFiterList != null) {

            for (Map<String, List<Object>> customFiter : customFiterList) {
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames != null && fieldNames.size() != 0 && "org.id".equals(fieldNames.get(0))) {

                    List<Object> orgIds = customFiter.get("Value");
                    // The selection counts as empty when the value list is empty or its first
                    // value's text is empty.
                    boolean orgEmpty = CollectionUtils.isEmpty(orgIds);
                    if (!CollectionUtils.isEmpty(orgIds)) {
                        orgEmpty = StringUtils.isEmpty(orgIds.get(0).toString());
                    }

                    List<Long> parentsOrgIds = this.getParentsOrgIds("org.id");

                    // With all-organisation permission, an empty selection falls back to the
                    // parent ids or clears the cache, and a selection is stored as is. Without it,
                    // an empty selection falls back to the parent ids or to all permitted
                    // organisations, and in that last case org_empty is set to "1". A selection is
                    // stored and clears the flag.
                    if (hasPermOrgResult.hasAllOrgPerm()) {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                getPageCache().remove(CACHE_CURRENT_ORG);
                            }
                        } else {
                            getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                        }
                    } else {
                        if (orgEmpty) {
                            if (!CollectionUtils.isEmpty(parentsOrgIds)) {
                                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(parentsOrgIds));
                            } else {
                                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
                                this.getPageCache().put("org_empty", "1");
                            }
                        } else {
                            getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(orgIds));
                            this.getPageCache().remove("org_empty");
                        }
                    }
                }
            }
        } else {
            // With no custom filter at all, admins have the cached organisation removed, and other
            // users get their permitted list.
            if (hasPermOrgResult.hasAllOrgPerm()) {
                getPageCache().remove(CACHE_CURRENT_ORG);
            } else {
                getPageCache().put(CACHE_CURRENT_ORG, SerializationUtils.toJsonString(hasPermOrgResult.getHasPermOrgs()));
            }
        }
        // 重置默认勾选
        Toolbar toolbar = this.getControl("toolbarap");
        // 默认勾选组织发生了改变
        String currentOrgStr = getPageCache().get(CACHE_CURRENT_ORG);
        String orgEmpty = getPageCache().get("org_empty");
        List<Long> orgs = new ArrayList<>(1);
        // When nothing is cached or org_empty is "1", the toolbar uses the login organisation.
        // Otherwise the cached JSON array is parsed by stripping brackets and quotes and splitting
        // on commas, e.g. ["101","102"] gives [101, 102]. Any parse failure falls back to the
        // login organisation.
        if (StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "").split(","))
                        .map(String::trim).filter(s -> !StringUtils.isEmpty(s)).map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String queryType = String.valueOf(customParams.get("querytype"));
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        // Removes the items the service lists for this query and invoice type, plus item_import
        // and item_org, then adds items again for the new organisation list.
        List<String> items = InvoiceOperateService.getToolItems(queryType, invoiceType);
        items.add("item_import");
        items.add("item_org");
        toolbar.deleteControls(items.toArray(new String[]{}));
        InvoiceOperateService.addToolItems(queryType, invoiceType, toolbar, orgs);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Runs once per page of list data, before cells are formatted. It collects each row's
        // serial number, queries the configured extra fields from the entity of that row's invoice
        // type, and keeps the formatted values keyed by serial number.
        ListModel listModel = (ListModel) e.getSource();
        DynamicObjectCollection collect = listModel.getQueryResult().getCollection();
        JSONObject bodyMap = new JSONObject();
        // The page id is stored with the data so that loadBodyObject can tell whether an in-memory
        // copy belongs to this view.
        bodyMap.put("pageId", this.getView().getPageId());
        if (collect != null) {
            long start = System.currentTimeMillis();
            ListConfig listConfig = this.getListConfig();
            if (listConfig != null) {
                List<ColumnConfig> columnList = listConfig.getListColumn();
                // Maps each referenced field to its display format; columns missing either the ref
                // field or the format are left out.
                Map<String, String> columnForamtMap = new HashMap<>();
                for (ColumnConfig column : columnList) {
                    if (!StringUtils.isEmpty(column.getRefField()) && !StringUtils.isEmpty(column.getDisplayFormatString())) {
                        columnForamtMap.put(column.getRefField(), column.getDisplayFormatString());
                    }
                }

                Collection<String> values = listConfig.getRefMap().values();
                DynamicProperty serialProperty = collect.getDynamicObjectType().getProperty("serial_no");
                DynamicProperty invoiceTypeProperty = collect.getDynamicObjectType().getProperty("invoice_type");
                // Detail lookup runs only when the rows carry both serial_no and invoice_type and
                // the config references at least one field.
                if (serialProperty != null && invoiceTypeProperty != null && !CollectionUtils.isEmpty(values)) {
                    String selectFields = String.join(",", values);
                    // serial_no is appended when the field text does not contain it, because query
                    // results are matched back to rows by it.
                    if (selectFields.indexOf("serial_no") < 0) {
                        selectFields += ",serial_no";
                    }
                    Map<String, List<String>> serialMap = new HashMap<>(8);
                    // Serial numbers are grouped by the entity of each row's invoice type, so rows
                    // of two invoice types lead to two queries, one per entity.
                    for (DynamicObject obj : collect) {
                        String serialNo = obj.getString("serial_no");
                        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));

                        String entity = InputInvoiceTypeEnum.getEntity(invoice_type);

                        List<String> list = serialMap.get(entity);
                        if (list == null) {
                            list = new ArrayList<>(8);
                        }
                        list.add(serialNo);

                        serialMap.put(entity, list);
                    }
                    for (Map.Entry<String, List<String>> entry : serialMap.entrySet()) {
                        QFilter filter2 = new QFilter("serial_no", "in", entry.getValue());

                        String entity = entry.getKey();
                        try {
                            // One query per entity. If a query fails, it is logged and the rows of
                            // that entity simply get no detail values.
                            DynamicObjectCollection bodyCollect = QueryServiceHelper.query(entry.getKey(), selectFields, new QFilter[]{filter2});
                            if (bodyCollect != null) {
                                String[] fields = selectFields.split(",");
                                for (DynamicObject body : bodyCollect) {
                                    String serialNo = body.getString("serial_no");
                                    JSONObject bodyJson = new JSONObject();
                                    for (String field : fields) {
                                        // Each selected field is formatted by dataFormat, using
                                        // the display format mapped to that field name, if there
                                        // is one.
                                        bodyJson.put(field, dataFormat(body.get(field), columnForamtMap.get(field), entry.getKey(), field));
                                    }
                                    // Results are keyed by serial number, so a later record with
                                    // the same serial number replaces an earlier one.
                                    bodyMap.put(serialNo, bodyJson);
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.info("全票池查询明细错误" + entity + ":" + selectFields);
                        }

                    }
                }
            }
            LOGGER.info("全票池查询明细耗时：" + (System.currentTimeMillis() - start));
        }
        // Both the in-memory copy and the page cache are replaced, even when there were no rows
        // and the data holds only the page id.
        bodyObject = bodyMap;
        getPageCache().put(CACHE_DYNAMIC_DATA, bodyMap.toJSONString());
    }

    private Object dataFormat(Object value, String formatStr, String entityName, String field) {
        // A null value is returned as is. A string is first replaced by its combo item caption
        // when the entity's field defines one. Otherwise the format applies only to dates and
        // BigDecimals.
        if (value == null) {
            return value;
        }
        if (value instanceof String) {
            String comboItemName = MetadataUtil.getComboItemName(entityName, field, String.valueOf(value));
            if (StringUtils.isNotEmpty(comboItemName)) {
                return comboItemName;
            }
        }

        if (StringUtils.isEmpty(formatStr)) {
            return value;
        } else if (value instanceof Date) {
            return DateUtils.format((Date) value, formatStr);
        } else if (value instanceof BigDecimal) {
            // DecimalFormat uses the configured pattern, e.g. "#,##0.00" turns 1234.5 into
            // "1,234.50". Values of other types, and strings without a caption, are returned
            // unchanged.
            DecimalFormat decimalFormat = new DecimalFormat(formatStr);
            return decimalFormat.format(value);
        } else {
            return value;
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Called for each cell. The resource column is mapped to its old source name and returns
        // at once. Other columns may take referenced detail values and encryption from the list
        // config, then currency precision on ticket pool and personal pages.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        if ("resource".equals(key)) {
            String resource = (String) e.getFormatValue();
            e.setFormatValue(CollectTypeConstant.getOldResouceName(resource));
            return;
        }
        ListConfig listConfig = this.getListConfig();
        if (listConfig != null) {
            // A column in the ref map shows the referenced field from the detail JSON of its row's
            // serial number. When no JSON exists for that serial number, the cell keeps its value.
            String refKey = listConfig.getRefMap().get(key);
            boolean encrypt = listConfig.getEncryptFieldSet().contains(key);
            if (StringUtils.isNotEmpty(refKey)) {
                DynamicObject rowData = e.getRowData();
                String serial_no = rowData.getString("serial_no");
                // Makes sure bodyObject belongs to this page before use, reloading it from the
                // page cache when this instance holds another page's data or none.
                loadBodyObject();
                JSONObject json = bodyObject.getJSONObject(serial_no);
                if (json != null) {
                    if (encrypt) {
                        e.setFormatValue(InvoiceConvertService.encrypt(json.get(refKey)));
                    } else {
                        e.setFormatValue(json.get(refKey));
                    }
                }
            } else {
                // Columns without a reference are encrypted in place when listed in the config's
                // encrypt set.
                if (encrypt) {
                    e.setFormatValue(InvoiceConvertService.encrypt(e.getFormatValue()));
                }
            }
        }

        //格式化数据精度只针对全票池和个人归集
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String invoiceType = String.valueOf(customParams.get("invoicetype"));
        String queryType = String.valueOf(customParams.get("querytype"));
        // Precision formatting applies only on ticket_pool and person_ticket pages whose
        // invoicetype is the all-invoices code or a type that contains a currency id.
        if (("ticket_pool".equals(queryType) || "person_ticket".equals(queryType))
                && (InputInvoiceTypeEnum.ALL_INVOICE.getCode().toString().equals(invoiceType)
                || InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()))) {
            // The decimal column keys cached by beforeCreateListColumns under the same query type
            // and invoice type key.
            String decimalColListStr = getView().getPageCache().get(queryType + "_" + invoiceType);
            if (StringUtils.isNotEmpty(decimalColListStr)) {
                List<String> decimalColList = Arrays.asList(decimalColListStr.split(","));
                if (decimalColList.contains(key)) {
                    DynamicObject rowData = e.getRowData();
                    boolean haveCurrencyid = CommonUtils.dynamicObjectContainsProperty(rowData, "currencyid");
                    // Rows without a currencyid property keep their current value.
                    if (!haveCurrencyid) {
                        return;
                    }
                    long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(rowData.get("currencyid"));
                    Integer amtPrecision = CurrencyUtils.getAmtPrecision(currencyId);
                    // A currency precision of 2, or none, leaves the value as it is. For any other
                    // precision, the raw amount is formatted with the pattern built for that
                    // precision.
                    if (null != amtPrecision && 2 != amtPrecision) {
                        BigDecimal amount = rowData.getBigDecimal(key);
                        String format = CurrencyUtils.getDeliFormatByPrecision(amtPrecision);
                        String result = BigDecimalUtil.format(amount, format);
                        e.setFormatValue(result);
                    }
                }
            }
        }
    }

    private void loadBodyObject() {
        String pageId = this.getView().getPageId();
        // The in-memory data is reused only when it carries this view's page id. Otherwise it is
        // reloaded from the cache, or started empty, and stamped with the page id.
        if (bodyObject != null && pageId.equals(bodyObject.get("pageId"))) {
            return;
        } else {
            String cachData = getPageCache().get(CACHE_DYNAMIC_DATA);
            if (StringUtils.isNotEmpty(cachData)) {
                bodyObject = JSONObject.parseObject(cachData);
            } else {
                bodyObject = new JSONObject();
            }
            bodyObject.put("pageId", pageId);
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    private ListConfig getListConfig() {
        // Returns the cached config, or loads it once from the current query type and invoice
        // type.
        if (this.listConfig != null) {
            return this.listConfig;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = customParams.get("querytype");
        Object invoiceType = customParams.get("invoicetype");
        this.listConfig = loadListConfig(String.valueOf(queryType), String.valueOf(invoiceType));
        return this.listConfig;
    }

    /**
     * Protected, so a subclass can supply its own list configuration for a query type and invoice
     * type.
     */
    protected ListConfig loadListConfig(String queryType, String invoiceType) {
        if (queryType != null) {
            return ListConfigUtil.getListConfig(queryType, invoiceType);
        }
        return null;
    }

    @Override
    public void chat(ChatEvent e) {
        // The chat event is cancelled after the base handling.
        super.chat(e);
        e.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // The default hyperlink action is cancelled. The clicked field name picks a service from
        // the factory, with no organisation, and the service acts on the list's current selected
        // row.
        args.setCancel(true);

        InvoiceOperateService service = InvoiceOperateFactory.newInstance(args.getFieldName(), null, this);
        if (service != null) {
            HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
            BillList list = (BillList) hyperEvt.getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            service.operate(currentSelectedRowInfo);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // The default double-click action is cancelled. The row is handled by the invoice detail
        // service, as if its invoice_no link had been clicked.
        evt.setCancel(true);

        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();

        InvoiceOperateService service = new InvoiceDetailHyperLinkService("invoice_no", this);
        service.operate(currentListSelectedRow);
    }

    private Long getCurrentOrg() {
        // The cached value may be a JSON array or a plain number. An empty array such as "[]"
        // counts as unset and gives the login organisation. For an array, the first element is
        // used, e.g. ["101","102"] gives 101. Plain text such as "101" is parsed as a long.
        String org = this.getPageCache().get(CACHE_CURRENT_ORG);
        if (org != null && StringUtils.isNotEmpty(StringUtil.stripChar(StringUtil.stripChar(org, '['), ']'))) {
            Object orgObj = JSONObject.parse(org);
            if (orgObj instanceof List) {
                List<Object> orgList = (List) orgObj;
                return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
            }
            return Long.parseLong(org);
        }
        return RequestContext.get().getOrgId();
    }

    protected List<ComboItem> getOrgComboItem(String type) {
        // Builds the choices for an org or tax_org filter field. The result is cached per type
        // under "orgListCache" plus the type; the marker "hasAllOrgPerm" makes later calls return
        // null at once.
        String orgListCache = "orgListCache";
        String orgListCacheString = getPageCache().get(orgListCache + type);
        if ("hasAllOrgPerm".equals(orgListCacheString)) {
            return null;
        }

        List<Map<String, String>> orgList = new ArrayList<>();
        if (orgListCacheString == null) {

            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_invoice", "47150e89000000ac");
            List<Long> parentsOrgIds = this.getParentsOrgIds(type);


            ORM orm = ORM.create();
            // Users without all-organisation permission get their permitted organisations from
            // bos_org_structure. For tax_org, the view number is 40 or 10_taxc, depending on
            // whether the new tax organisation is in use. Parent ids, when given, narrow this list
            // further.
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                orgList = new ArrayList<>();
                QFilter idQFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                if ("tax_org".equals(type)) {
                    if (TenantUtils.useNewTaxOrg()) {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "40"));
                    } else {
                        idQFilter = idQFilter.and(new QFilter("view.number", "=", "10_taxc"));
                    }
                }
                DynamicObjectCollection col = orm.query("bos_org_structure", "org.id as id,org.name as name,parent.id", new QFilter[]{idQFilter});
                for (DynamicObject org : col) {
                    if (org == null) {
                        continue;
                    }
                    Long pkValue = (Long) org.getPkValue();
                    if (CollectionUtils.isEmpty(parentsOrgIds) || parentsOrgIds.contains(pkValue)) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", String.valueOf(pkValue));
                        map.put("name", org.getString("name"));
                        orgList.add(map);
                    }
                }
            } else {
                // Admins with no parent ids get the marker and null. With parent ids, they get
                // exactly those organisations from bos_org.
                if (CollectionUtils.isEmpty(parentsOrgIds)) {
                    getPageCache().put(orgListCache + type, "hasAllOrgPerm");
                    return null;
                } else {
                    QFilter idFilter = new QFilter("id", "in", parentsOrgIds);
                    DynamicObjectCollection col = orm.query("bos_org", "id,name", idFilter.toArray());
                    orgList = new ArrayList<>();
                    for (DynamicObject org : col) {
                        if (org == null) {
                            continue;
                        }
                        Map<String, String> map = new HashMap<>();
                        map.put("id", String.valueOf(org.getPkValue()));
                        map.put("name", org.getString("name"));
                        orgList.add(map);
                    }
                }
            }
            // The list is cached as JSON of id and name maps; later calls deserialize it instead
            // of querying again.
            getPageCache().put(orgListCache + type, SerializationUtils.toJsonString(orgList));
        } else {
            orgList = (List<Map<String, String>>) SerializationUtils.fromJsonString(orgListCacheString, orgList.getClass());
        }
        // The login organisation is swapped to the front of the choices, e.g. [A, B, C] with login
        // C gives [C, B, A]. Nothing moves when it is already first or absent.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            index++;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a successful generate or delete voucher operation, the selection is cleared and
        // the list refreshed so that the changed rows are reloaded.
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        boolean isVoucherOperate = ("generatevoucher".equals(operateKey) || "deletevoucher".equals(operateKey)) && operationResult.isSuccess();
        if (isVoucherOperate) {
            BillList billlist = this.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Voucher operations check permission on the organisations of all selected invoices. If
        // the check fails, its message, or a default one, is shown for 2000 ms and the operation
        // is cancelled. With no selection, no check is made.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        boolean opt = "generatevoucher".equals(operateKey) || "deletevoucher".equals(operateKey)
                || "previewvoucher".equals(operateKey) || "tracevoucher".equals(operateKey);
        if (opt) {
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            if (!CollectionUtils.isEmpty(selectCollection)) {
                QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "org", new QFilter[]{filte});
                // Organisation ids are read from rim_invoice for the selected primary keys and
                // passed on as a list, duplicates included.
                long[] orgIds = invoiceCollection.stream().mapToLong(m -> m.getLong("org")).toArray();

                List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
                Pair<String, Boolean> permissionPair = InvoiceOperateService.checkMustAllPermission(operateKey, collect);
                if (!permissionPair.getRight()) {
                    if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                        this.getView().showTipNotification(permissionPair.getLeft(), 2000);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("无权限，请联系管理员。",
                                "InvoiceListPlugin_1", "imc-rim-formplugin", new Object[0]), 2000);
                    }
                    args.setCancel(true);
                }
            }

        }
    }

    /**
     * 是否显示字段
     */
    private boolean isShow(Map<String, CustomConfig> listColumnMap, String fieldKey) {
        // A field without custom config is shown. Otherwise its CustomConfig decides.
        if (listColumnMap != null && listColumnMap.get(fieldKey) != null) {
            return listColumnMap.get(fieldKey).isShow();
        }
        return true;
    }

    /**
     * 获取列表要隐藏的字段
     */
    private List<String> getHideColumnList() {
        // Splits the hideColumn parameter on commas and skips empty pieces, e.g. "a,,b" gives [a,
        // b]. A missing parameter gives an empty list.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> hideList = new ArrayList<>(8);

        String hideColumn = (String) customParams.get("hideColumn");
        if (StringUtils.isNotEmpty(hideColumn)) {
            String[] columns = hideColumn.split(",");
            for (String column : columns) {
                if (StringUtils.isNotEmpty(column)) {
                    hideList.add(column);
                }
            }
        }
        return hideList;
    }

}
