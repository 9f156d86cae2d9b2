/*
 * Form plugin for a deduction configuration bill. It builds a filter grid over electronic-invoice
 * fields and keeps the grid's condition as JSON in the custom_config_tag field. It also starts an
 * asynchronous recalculation of deductible tax for the configured organization. On load,
 * beforeBindData defines the grid's columns and afterBindData restores the saved condition into
 * them; on save, beforeDoOperation copies the grid's condition back into the field. A
 * recalculation starts only after a Yes confirmation: a batch number goes into the page cache, a
 * worker thread runs the recalc service, and each 'dialog' custom event polls a shared cache entry
 * keyed by that batch number until it reports finished.
 */
package kd.imc.rim.formplugin.deduction;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.invoice.deduction.OrdinaryDeductRecalcService;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;

/**
 * Holds only static constants; all working data lives in the model, the view and the page cache,
 * so every handler reads and writes through them.
 */
public class DeductConfigPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(DeductConfigPlugin.class);

    /**
     * Key of the filter grid control; iniFilterGrid looks the same control up by the identical
     * literal.
     */
    private static final String FILTERGRIDAP = "filtergridap";
    /**
     * Model field that stores the filter condition as a JSON string; setFilterGrid reads it, while
     * initSetFilter and saveFilterToText write it.
     */
    private static final String KEY_FILTER = "custom_config_tag";

    // 普通抵扣计算-重算
    private static final String BTN_RECALC = "recalc_his_data";
    // 普通抵扣计算-规则引擎类
    private static final String KEY_ORDINARY_CALC_RULE = "ordinary_calc_rule";
    // 普通抵扣计算-进度条
    private static final String PROGRESSBAR = "progressbar_rscontrol";
    // 普通抵扣计算-二次确认
    private static final String CONFIRM_RECALC = "confirm_recalc";
    // 普通抵扣计算-重算批次号
    private static final String CACHE_RECALC_BATCH = "recalc_batch_no";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks arrive in itemClick, while bar_reset and the recalc button arrive in
        // click.
        this.addItemClickListeners(new String[] {"tbmain"});
        Button buttonap = this.getView().getControl("bar_reset");
        buttonap.addClickListener(this);
        // 普通抵扣计算-重算
        Button recalcBtn = this.getView().getControl(BTN_RECALC);
        // getControl can return null for this key, so the listener is added only when the button
        // is found on the form.
        if (recalcBtn != null) {
            recalcBtn.addClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill gets a generated number and the default filter JSON; the grid itself is
        // filled from that JSON later, in afterBindData.
        initNumber();
        initSetFilter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Defines the grid's columns before binding; afterBindData then loads the stored condition
        // into this same grid.
        iniFilterGrid();
        super.beforeBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Same reset as the bar_reset branch of click: default filter JSON, default begin dates
        // and identity values, then the grid is reloaded from the new JSON.
        if ("barreset".equals(evt.getItemKey())) {
            // 重置配置
            initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            // setValue only changes the model field, so the grid must be refreshed from it
            // explicitly or it keeps showing the old rows.
            setFilterGrid();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every bind, so the grid always shows whatever JSON the model currently holds.
        setFilterGrid();
        super.afterBindData(e);
    }

    /**
     * Missing or blank JSON leaves the grid untouched; otherwise the text is deserialized into a
     * FilterCondition and pushed into the grid.
     */
    private void setFilterGrid() {
        Object filterObj = this.getModel().getValue(KEY_FILTER);
        FilterCondition filterCondition = null;
        if (!StringUtils.isBlank(filterObj)) {
            filterCondition = SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTERGRIDAP);
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copied bill keeps the source's settings but gets a freshly generated number.
        initNumber();
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // bar_reset repeats the toolbar reset; the recalc button only asks for confirmation, and
        // the work itself starts in confirmCallBack.
        Control control = (Control)evt.getSource();
        if ("bar_reset".equals(control.getKey())) {
            // 重置配置
            initSetFilter();
            this.getModel().setValue("air_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("train_begin_date", DateUtils.parseDate("2019-04-01"));
            this.getModel().setValue("air_person_identity", "1");
            this.getModel().setValue("train_person_identity", "1");
            setFilterGrid();
        } else if (BTN_RECALC.equals(control.getKey())) {
            // 点击重算按钮时
            this.getView().showConfirm(ResManager.loadKDString(
                    "确认后将对开票日期在2026-01-01及以后的未勾选的发票进行可抵扣税额的重算，确认是否继续？",
                    "DeductConfigPlugin_8", "imc-rim-formplugin", new Object[0]), "",
                MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(CONFIRM_RECALC), null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the CONFIRM_RECALC callback id and a Yes result are required; answering No, or a
        // confirm from another dialog, starts nothing.
        if (CONFIRM_RECALC.equals(messageBoxClosedEvent.getCallBackId())
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // 点击确认开始重算
            startRecalc();
        }
    }

    /**
     * Order matters: resolve the organization, store the batch number in the page cache, submit
     * the worker, then open the progress dialog that polls by that batch number.
     */
    private void startRecalc() {
        // 获取使用组织
        List<Long> orgIds = getCurrentConfigOrgIds();
        // With no positive organization id nothing is submitted and no batch number is stored, so
        // no polling follows.
        if (CollectionUtils.isEmpty(orgIds)) {
            // 未获取到组织提示
            this.getView().showTipNotification(ResManager.loadKDString("未获取到当前配置的生效组织。",
                "DeductConfigPlugin_9", "imc-rim-formplugin", new Object[0]));
            return;
        }
        // 生成批次号
        String batchNo = UUID.randomUUID();
        // dialogProcess reads this entry to know which progress record to poll; removing it ends
        // the polling.
        this.getPageCache().put(CACHE_RECALC_BATCH, batchNo);
        // The caller's request context is captured here and set again inside the worker, so the
        // service runs with this request's context on another thread.
        RequestContext ctx = RequestContext.get();
        // 启动异步线程执行重算流程
        ThreadPools.executeOnceIncludeRequestContext("OrdinaryDeductRecalc", () -> {
            RequestContext.set(ctx);
            // dialogProcess looks for this batch's progress under the cache key
            // ordinary_recalc_progress: followed by batchNo.
            OrdinaryDeductRecalcService ordinaryDeductRecalcService = new OrdinaryDeductRecalcService();
            ordinaryDeductRecalcService.recalc(orgIds, batchNo);
        });
        // 开启进度条
        this.startProgress(ResManager.loadKDString("历史发票重算中", "DeductConfigPlugin_10",
            "imc-rim-formplugin", new Object[0]));
    }

    /**
     * Returns at most one id, chosen in priority order: the bill's createorg, then useorg, then
     * the current request's organization. A value counts only when it is non-null and positive,
     * and the list is empty when none qualifies. Example: createorg 0 and useorg 123 give [123].
     */
    private List<Long> getCurrentConfigOrgIds() {
        List<Long> orgIds = new ArrayList<>(1);
        Long createOrg = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("createorg"));
        if (createOrg != null && createOrg > 0) {
            orgIds.add(createOrg);
            return orgIds;
        }
        Long useOrg = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("useorg"));
        if (useOrg != null && useOrg > 0) {
            orgIds.add(useOrg);
            return orgIds;
        }
        // Falls back to the context's organization only when neither bill field holds a positive
        // id.
        Long curOrg = RequestContext.get().getOrgId();
        if (curOrg != null && curOrg > 0) {
            orgIds.add(curOrg);
        }
        return orgIds;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only the 'dialog' event is handled; each one triggers a single progress check.
        if ("dialog".equals(e.getEventName())) {
            // 定时刷新进度
            dialogProcess();
        }
    }

    /**
     * 进度条
     */
    private void dialogProcess() {
        // No batch number means no recalc is tracked for this page, so the dialog is closed and
        // nothing is read.
        String batchNo = this.getPageCache().get(CACHE_RECALC_BATCH);
        if (StringUtils.isEmpty(batchNo)) {
            stopProgress();
            return;
        }

        String cacheStr = CacheHelper.get("ordinary_recalc_progress:" + batchNo);
        // An empty cache entry is treated as not yet reported: the dialog stays open and the next
        // event checks again.
        if (StringUtils.isEmpty(cacheStr)) {
            return;
        }

        // The cached value is JSON with finished, errMsg, total and success; fastjson's
        // getBooleanValue and getIntValue return false and 0 for missing keys.
        JSONObject progress = JSONObject.parseObject(cacheStr);
        if (progress.getBooleanValue("finished")) {
            stopProgress();
            // A non-empty errMsg takes precedence over the counts; for example, total 10 and
            // success 8 with no errMsg produce a completion message showing 10 and 8.
            String errMsg = progress.getString("errMsg");
            if (StringUtils.isNotEmpty(errMsg)) {
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("重算异常：%s", "DeductConfigPlugin_11",
                        "imc-rim-formplugin", new Object[0]),
                    errMsg));
            } else {
                this.getView().showSuccessNotification(String.format(
                    ResManager.loadKDString("重算完成，共处理%1$s张，成功%2$s张。",
                        "DeductConfigPlugin_12", "imc-rim-formplugin", new Object[0]),
                    progress.getIntValue("total"), progress.getIntValue("success")));
            }
            // Both entries are cleared only once finished is true, so a later event finds no batch
            // number and simply closes the dialog.
            CacheHelper.remove("ordinary_recalc_progress:" + batchNo);
            this.getPageCache().remove(CACHE_RECALC_BATCH);
        }
    }

    /**
     * Does nothing if the form lacks the progress control; the description is the only text passed
     * to the dialog.
     */
    private void startProgress(String description) {
        CustomControl customControl = (CustomControl)this.getView().getControl(PROGRESSBAR);
        if (customControl != null) {
            DialogService service = new DialogService(customControl);
            service.show("1", new String[] {description}, 1000);
        }
    }

    /**
     * Mirrors startProgress and is likewise a no-op when the control is missing.
     */
    private void stopProgress() {
        CustomControl customControl = (CustomControl)this.getView().getControl(PROGRESSBAR);
        if (customControl != null) {
            DialogService service = new DialogService(customControl);
            service.hide();
        }
    }

    /**
     * The number is FPY, then today's date as yyyyMMdd, then nextInt(99) padded to two digits;
     * nextInt(99) yields 0 to 98, so for example a draw of 7 appends 07.
     */
    private void initNumber() {
        // 获取当前日期并格式化
        String date = DateUtils.formatDate(new Date(), "yyyyMMdd");
        // 使用安全随机数生成器
        String random = String.format("%02d", new SecureRandom().nextInt(99));
        // 构建编号
        String number = "FPY" + date + random;
        // 设置编号
        this.getModel().setValue("number", number);
    }

    /**
     * Writes the default condition into the model only; callers refresh the grid themselves with
     * setFilterGrid, and a new bill relies on afterBindData for that.
     */
    private void initSetFilter() {
        // 初始设置筛选项
        String filter =
            "{\"filterRow\":[{\"id\":\"2C7TJVLNV67G\",\"leftBracket\":\"((\",\"compareType\":\"65\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+96\",\"value\":\"2019-04-01\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8EDL4EE65R\",\"leftBracket\":\"\",\"compareType\":\"36\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2D10Z\",\"value\":\"2026-01-01\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"2C7TJVLNV67H\",\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+97\",\"value\":\"*运输服务*\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"2C7TJVLNV67J\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2D11+\",\"value\":\"国际\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8EDL4EG8ZL\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+98\",\"value\":\"货物·\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"2C7TJVLNV67K\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\")\",\"logic\":\"1\",\"value\":[{\"id\":\"5KE1CIG2D11/\",\"value\":\"港澳台\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3Y8Y\",\"leftBracket\":\"(\",\"compareType\":\"105\",\"fieldName\":\"special_type_mark\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+99\",\"value\":\"12\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5KE1CIG2D110\",\"leftBracket\":\"\",\"compareType\":\"36\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"))\",\"logic\":\"1\",\"value\":[{\"id\":\"5KE1CIG2B+9=\",\"value\":\"2026-01-01\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8J7M29NP+C\",\"leftBracket\":\"(((\",\"compareType\":\"65\",\"fieldName\":\"invoice_date\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2D111\",\"value\":\"2026-01-01\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKP\",\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+9A\",\"value\":\"*运输服务*\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKQ\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2D112\",\"value\":\"货物\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKR\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+9B\",\"value\":\"港澳台\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKS\",\"leftBracket\":\"\",\"compareType\":\"58\",\"fieldName\":\"items.goods_name\",\"rightBracket\":\")\",\"logic\":\"1\",\"value\":[{\"id\":\"5KE1CIG2D113\",\"value\":\"国际\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKT\",\"leftBracket\":\"(\",\"compareType\":\"105\",\"fieldName\":\"special_type_mark\",\"rightBracket\":\"))\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+9C\",\"value\":\"12\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKU\",\"leftBracket\":\"(\",\"compareType\":\"9\",\"fieldName\":\"travelerlist.traveler\",\"rightBracket\":\"\",\"logic\":\"1\",\"value\":[{\"id\":\"5KE1CIG2D114\",\"value\":\"\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"},{\"id\":\"5K8K5FPH3XKV\",\"leftBracket\":\"\",\"compareType\":\"59\",\"fieldName\":\"remark\",\"rightBracket\":\"))\",\"logic\":\"0\",\"value\":[{\"id\":\"5KE1CIG2B+9D\",\"value\":\"出行人\"}],\"baseDataIds\":[],\"lock\":false,\"isv\":\"\"}],\"forList\":false}";
        // The text is a serialized FilterCondition: filterRow entries, each with a field name,
        // compareType id, value list, bracket strings and a logic flag, grouped by brackets over
        // invoice_date, items.goods_name, special_type_mark, travelerlist.traveler and remark.
        getModel().setValue("custom_config_tag", filter);
    }

    /**
     * Builds an in-memory entity type that carries only the fields the grid may filter on, turns
     * each property into a filter column, and narrows each column's compare types.
     */
    private void iniFilterGrid() {
        // 过滤条件控件
        FilterGrid filterGrid = this.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition filterCondition = filterGridState.getFilterCondition();
        // Rows are cleared here so the grid's content comes only from the JSON loaded in
        // afterBindData.
        filterCondition.getFilterRow().clear();

        // The entity is not read from metadata; its properties are added by hand below, so only
        // those fields appear as filter columns.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAppId("rim");
        mainEntity.setMainOrg("org");
        mainEntity.setExtendName("rim_inv_electric");
        mainEntity.setFromDatabase(BusinessDataServiceHelper.newDynamicObject("rim_inv_electric"));
        mainEntity.setDBRouteKey("taxc");

        DateProp dateProp = new DateProp();
        dateProp.setName("invoice_date");
        dateProp.setDisplayName(new LocaleString(ResManager.loadKDString("开票日期", "DeductConfigPlugin_0",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(dateProp);

        TextProp textProp = new TextProp();
        textProp.setName("items.goods_name");
        textProp.setDisplayName(new LocaleString(ResManager.loadKDString("商品名称", "DeductConfigPlugin_1",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp);

        TextProp textProp1 = new TextProp();
        textProp1.setName("saler_name");
        textProp1.setDisplayName(new LocaleString(ResManager.loadKDString("销方名称", "DeductConfigPlugin_2",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp1);

        TextProp textProp2 = new TextProp();
        textProp2.setName("remark");
        textProp2.setDisplayName(new LocaleString(ResManager.loadKDString("备注", "DeductConfigPlugin_4",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp2);

        TextProp textProp3 = new TextProp();
        textProp3.setName("travelerlist.traveler");
        textProp3.setDisplayName(new LocaleString(ResManager.loadKDString("出行人", "DeductConfigPlugin_5",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp3);

        TextProp textProp4 = new TextProp();
        textProp4.setName("travelerlist.cardno");
        textProp4.setDisplayName(new LocaleString(ResManager.loadKDString("有效身份证件号", "DeductConfigPlugin_6",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp4);

        TextProp textProp5 = new TextProp();
        textProp5.setName("travelerlist.transporttype");
        textProp5.setDisplayName(new LocaleString(ResManager.loadKDString("交通工具类型", "DeductConfigPlugin_7",
            "imc-rim-formplugin", new Object[0])));
        mainEntity.addProperty(textProp5);

        ComboProp specialMark = new ComboProp();
        specialMark.setName("special_type_mark");
        specialMark.setDisplayName(new LocaleString(ResManager.loadKDString("特定业务类型",
            "DeductConfigPlugin_3", "imc-rim-formplugin", new Object[0])));
        List<ValueMapItem> combos = Lists.newArrayList();
        // One combo item per enum constant, with the code as value and the name as label, so
        // special_type_mark rows compare against these codes.
        for (SpecialTypeMarkEnum stme : SpecialTypeMarkEnum.values()) {
            ValueMapItem item = new ValueMapItem();
            item.setValue(stme.getCode());
            item.setName(new LocaleString(stme.getName()));
            combos.add(item);
        }
        specialMark.setComboItems(combos);
        mainEntity.addProperty(specialMark);

        DataEntityPropertyCollection mainPros = mainEntity.getProperties();
        List<Map<String, Object>> filterColumns = new ArrayList<>(8);
        for (IDataEntityProperty property : mainPros) {
            // Each added property is cast to IFieldHandle so it can build its own filter field and
            // column description.
            IFieldHandle handle = (IFieldHandle)property;
            FilterField filterField = handle.createFilterField(mainEntity, property.getName());
            Map<String, Object> filterColumn = filterField.createFilterColumn(true);
            if (filterColumn != null) {
                List<CompareTypeDto> compareTypes = (List<CompareTypeDto>)filterColumn.get("compareTypes");
                List<CompareTypeDto> finalCompareTypes = removeSomeTypes(property.getName(), compareTypes);
                // If trimming leaves no compare types, the column keeps its full original list
                // instead of an empty one.
                if (!CollectionUtils.isEmpty(finalCompareTypes)) {
                    // 只去掉某些条件
                    filterColumn.put("compareTypes", finalCompareTypes);
                }
            }
            filterColumns.add(filterColumn);
        }
        // 筛选控件添加筛选列
        filterGrid.setFilterColumns(filterColumns);
        // The grid is bound to rim_inv_electric, the same name set as the in-memory entity's
        // extend name.
        filterGrid.setEntityNumber("rim_inv_electric");
    }

    /**
     * Builds and returns a new list of allowed compare types for one field; the input list is only
     * read.
     */
    private List<CompareTypeDto> removeSomeTypes(String propertyName, List<CompareTypeDto> compareTypes) {
        List<CompareTypeDto> finalCollect = new ArrayList<>(16);
        for (CompareTypeDto dto : compareTypes) {
            String id = dto.getId();
            // Ids containing a hyphen are dropped for every field.
            if (id.indexOf('-') >= 0) {
                continue;
            }
            // These six ids are dropped for every field, invoice_date included.
            if ("25".equals(id) || "73".equals(id) || "8".equals(id) || "26".equals(id) || "79".equals(id)
                || "69".equals(id)) {
                continue;
            }

            // invoice_date keeps every remaining id, including the four removed below for other
            // fields.
            if (("invoice_date").equals(propertyName)) {
                finalCollect.add(dto);
                continue;
            }

            // Every field other than invoice_date also loses these four ids; for example, id 36
            // survives for invoice_date but not for items.goods_name.
            if ("21".equals(id) || "36".equals(id) || "19".equals(id) || "65".equals(id)) {
                continue;
            }

            finalCollect.add(dto);
        }
        return finalCollect;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing the rule hides the recalc button, and afterDoOperation shows it again only
        // after a successful save, so the button is not offered while the rule change is unsaved.
        if (e.getProperty() != null && KEY_ORDINARY_CALC_RULE.equals(e.getProperty().getName())) {
            // 修改了抵扣规则引擎
            this.getView().setVisible(Boolean.FALSE, BTN_RECALC);
        }
    }

    /**
     * 按钮操作执行前触发该事件
     *
     * @param evt
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        // Only the save operation is handled here, matched ignoring case.
        FormOperate oprate = (FormOperate)evt.getSource();
        String operationKey = oprate.getOperateKey();
        // The grid's condition is copied into custom_config_tag before the save runs, so the saved
        // bill carries the rows as edited in the grid rather than the last loaded JSON.
        if (StringUtils.equalsIgnoreCase("save", operationKey)) {
            FilterCondition filterCondition = getFilter();
            // 获取控件值后保存
            saveFilterToText(filterCondition);
        }
        super.beforeDoOperation(evt);
    }

    /**
     * 按钮操作执行后触发该事件
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // The button reappears only when an operation result exists and reports success; a failed
        // save leaves it hidden.
        if (StringUtils.equalsIgnoreCase("save", evt.getOperateKey()) && evt.getOperationResult() != null
            && evt.getOperationResult().isSuccess()) {
            this.getView().setVisible(Boolean.TRUE, BTN_RECALC);
        }
    }

    /**
     * 获取控件值
     */
    private FilterCondition getFilter() {
        // 过滤条件控件
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTERGRIDAP);
        // Returns the grid's current condition object, which saveFilterToText then serializes.
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        return condition;
    }

    /**
     * 保存数据
     */
    private String saveFilterToText(FilterCondition filterCondition) {
        // A null condition writes null to the field, which clears any stored filter JSON.
        String filter = null;
        if (filterCondition != null) {
            filter = SerializationUtils.toJsonString(filterCondition);
        }
        getModel().setValue(KEY_FILTER, filter);
        return filter;
    }
}
