/*
 * Lets a user match invoice detail lines to inbound stock detail lines by hand, using a custom
 * front-end control that this plugin feeds with data and that sends events back.
 * afterCreateNewData pushes the initial payload to the control. The save and finish buttons only
 * ask the control for its current selection, which comes back as a customEvent of the same name.
 * customEvent handles search filtering, match-degree calculation, and save or finish. Save and
 * finish drop discount lines and ask for confirmation when either side has more than one line.
 * Page-cache entries carry a pending payload across that dialog and keep the reduced unmatched
 * data after each save-and-continue.
 */
package kd.imc.rim.formplugin.billmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.utils.BillMatchDegreeUtil;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.formplugin.billmatch.opreate.BillMatchService;

/**
 * <h1>手工匹配</h1>
 */
public class HandMatchPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(HandMatchPlugin.class);
    /**
     * Serves three roles: the key of the finish control in click, a value stored under BUTTON, and
     * a case in the confirmCallBack switch.
     */
    private static final String FINISH_BUTTON = "finish";
    /**
     * Callback id bound to the multi-line confirmation dialog; confirmCallBack acts only on
     * results carrying this id.
     */
    private static final String NOT_ONE_TO_ONE = "notOne2One";
    /**
     * Page-cache key for the serialized event payload waiting on the multi-line confirmation;
     * confirmCallBack reads it back.
     */
    private static final String CUSTOM_DATA = "customData";
    /**
     * Page-cache key recording which action (finish or save-and-continue) is waiting on the
     * confirmation, so confirmCallBack knows where to resume.
     */
    private static final String BUTTON = "button";
    /**
     * Only a marker stored under BUTTON for the saveMatch path; no control with this key is
     * registered in this plugin.
     */
    private static final String SAVE_CONTINUE_BUTTON = "save_continue";

    /** 缓存：刷新数据 */
    private static final String CACHE_REFRESH_DATA = "cache_refresh_data";

    /**
     * Reads the opener's "data" custom parameter, which must be a JSONObject or the cast fails.
     * The null check guards only the view-mode test; data is passed on to the title and control
     * unchanged either way.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 进入页面时带入全量数据
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 取页面传入参数
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 报文数据
        JSONObject data = (JSONObject)customParams.get("data");
        // In view mode both action buttons are hidden, so the page can only browse, search and
        // compute match degrees.
        if(data != null && "view".equals(data.getString("type"))){
            // 查看类型页面 保存按钮和全部完成按钮不展示
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"finish"});
        }
        logger.info("开始进入手工匹配页面返回给前端的数据：{}", data);
        // 传信息到 title
        BillMatchService.setShowTitleInfo(data);
        // Every push to the control goes to customcontrolap with this page id plus an action name;
        // "init" carries the full initial payload.
        BillMatchService.openCustom(data, "init",
                this.getControl("customcontrolap"), this.getView().getPageId());
    }

    /**
     * Only btnok and finish get click listeners here; everything from the custom control arrives
     * through customEvent instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 保存按钮
        Button saveButton = this.getControl("btnok");
        saveButton.addClickListener(this);
        // 完成按钮
        Button finashButton = this.getControl("finish");
        finashButton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // 获取点击的控件对象
        Control control = (Control)evt.getSource();

        // 保存
        if("btnok".equals(control.getKey())) {
            // 验证用户权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_HAND_SAVE, "btnok");

            // Saves nothing itself: it sends "saveMatch" with no data to the control, which
            // replies with a saveMatch custom event carrying the selected lines. The permission
            // check above runs first.
            BillMatchService.openCustom(null, "saveMatch",
                    this.getControl("customcontrolap"), this.getView().getPageId());
        }

        // 完成
        if(FINISH_BUTTON.equals(control.getKey())) {
            // 验证用户权限
            PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_BILL_MATCH_HAND_FINISH, "finish");

            // Same round trip as save: the control answers with a "finish" custom event holding
            // the current selection.
            BillMatchService.openCustom(null, "finish",
                    this.getControl("customcontrolap"), this.getView().getPageId());
        }
    }

    /**
     * Dispatches on the event name sent by the control. Each branch rebuilds the payload, updates
     * the title through setShowTitleInfo, and pushes it back with openCustom under the same name.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // 获取自定义事件触发的参数
        String eventName = e.getEventName();

        // Logs the raw JSON text from the control before any parsing, so malformed payloads still
        // show up in the log.
        logger.info("前端返回的数据手工匹配：{}", e.getEventArgs());

        // 搜索按钮 重新构造带搜索条件的前端传参 之后重新初始化页面
        if("search".equals(eventName)){
            // 获取页面传入参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 检查数据是否需要刷新（保存并继续）
            refeshCustomParam(customParams);
            // 报文数据
            JSONObject data = (JSONObject)customParams.get("data");
            // 取初始没匹配的入库单明细
            JSONArray unmatchedInstock = data.getJSONArray("instockBill");
            // 取前端返回参数
            JSONObject dataFromPage = JSON.parseObject(e.getEventArgs());
            // 取前端返回 搜索框填的值
            String searchValue = dataFromPage.getString("searchValue");
            // An empty search restores the whole unmatched stock list. After a save-and-continue,
            // refeshCustomParam has already swapped in the reduced list, so it stays reduced.
            if(StringUtils.isEmpty(searchValue)){
                // Only instockBill is replaced; the invoices and other fields sent by the control
                // are echoed back as they came.
                dataFromPage.put("instockBill", unmatchedInstock);
                BillMatchService.setShowTitleInfo(dataFromPage);
                // 打开自定义控件
                BillMatchService.openCustom(dataFromPage, "search",
                        this.getControl("customcontrolap"), this.getView().getPageId());
                return;
            }

            // If the unmatched list is null or empty, the filter returns null, and instockBill is
            // then sent to the control as null.
            JSONArray searchResult = filterWithLikeSearchCaseInsensitive(unmatchedInstock, searchValue);
            // 搜索结果放到自定义参数里
            dataFromPage.put("instockBill", searchResult);

            // 传信息到 title
            BillMatchService.setShowTitleInfo(dataFromPage);

            // 打开自定义控件
            BillMatchService.openCustom(dataFromPage, "search",
                    this.getControl("customcontrolap"), this.getView().getPageId());

        // 计算匹配度
        }else if("countMatch".equals(eventName)){

            // 页面返回的参数：invoicesData、instockBill
            String eventArgs = e.getEventArgs();
            // countMatch carries the invoice and stock lines currently chosen on the page. An
            // empty or unparsable-to-null payload is ignored without a message.
            JSONObject data = JSON.parseObject(eventArgs);
            if(data == null || data.isEmpty()){
                return;
            }

            // 取页面的发票列表和入库单列表
            JSONArray invoicesData = data.getJSONArray("invoicesData");
            JSONArray instockData = data.getJSONArray("instockBill");
            // A match degree needs at least one entry on each side; otherwise the event is dropped
            // silently.
            if(invoicesData == null || invoicesData.size() == 0 ||
                    instockData == null || instockData.size() == 0){
                return;
            }

            // 获取页面传入参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // supplier传的是规则id
            String supplierId = (String)customParams.get("matchRule");
            // The matchRule custom parameter must be a numeric string. Long.parseLong throws
            // NumberFormatException on null or non-numeric text, and this sits outside the try
            // below.
            Long supplierIdLong = Long.parseLong(supplierId);
            // 查询规则详细
            DynamicObject matchRule = BillMatchRuleUtil.getBillMatchRule(supplierIdLong);

            // 实时计算匹配度
            try {
                // The same data object is then sent to the control, so whatever realTimeMatch
                // records in it reaches the page. On an exception the user gets a 3-second tip and
                // the control is not refreshed.
                BillMatchDegreeUtil.realTimeMatch(invoicesData, instockData, data, matchRule, false);
            } catch (Exception ex) {
                logger.info("计算匹配度异常：{}", ex);
                this.getView().showTipNotification(ex.getMessage(), 3000);
                return;
            }

            // 传信息到title
            BillMatchService.setShowTitleInfo(data);

            // 打开自定义控件
            BillMatchService.openCustom(data, "countMatch",
                    this.getControl("customcontrolap"), this.getView().getPageId());

            // 保存匹配
        }else if("saveMatch".equals(eventName)){
            // 刷新页面：由于【保存并继续】操作刷新页面的参数
            // 取传入参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            // 检查数据是否需要刷新（保存并继续）
            refeshCustomParam(customParams);

            // 原始数据
            JSONObject dataOriginal = (JSONObject)customParams.get("data");
            // Without original page data there is nothing to subtract matched lines from, so the
            // save is abandoned silently.
            if(dataOriginal == null || dataOriginal.isEmpty()){
                return;
            }

            // 页面返回的参数：invoicesData、instockBill
            String eventArgs = e.getEventArgs();
            JSONObject data = JSON.parseObject(eventArgs);
            if(data == null || data.isEmpty()){
                // An empty payload means nothing was selected on the page, so the user is asked to
                // pick stock lines first.
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的入库单明细后再匹配。", "BillMatchService_44", "imc-rim-formplugin"), 3000);
                return;
            }
            JSONArray invoicesData = data.getJSONArray("invoicesData");

            //过滤掉折扣行
            invoicesData = filterDiscountType(invoicesData);

            JSONArray instockBill = data.getJSONArray("instockBill");

            // Counts item lines across all entries on each side, not the number of invoices or
            // stock bills.
            boolean notOne2OneFlag = notOne2One(invoicesData, instockBill);

            // The confirmation is asynchronous, so the payload and the pending action are stored
            // in the page cache for confirmCallBack to resume.
            if (notOne2OneFlag) {
                // 弹出确认框
                getPageCache().put(CUSTOM_DATA, SerializationUtils.toJsonString(data));
                getPageCache().put(BUTTON, SAVE_CONTINUE_BUTTON);
                notOne2OneNotify();
            } else {
                // Exactly one line or fewer on each side goes straight to saving without a prompt.
                clickSaveContinue(data, customParams);
            }


            // 完成匹配
        }else if("finish".equals(eventName)){
            // 页面返回的参数：invoicesData、instockBill
            String eventArgs = e.getEventArgs();
            // Finish mirrors saveMatch, but needs no original page data because it hands the
            // result to the parent instead of refreshing the page.
            JSONObject data = JSON.parseObject(eventArgs);
            if(data == null || data.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的入库单明细后再匹配。", "BillMatchService_44", "imc-rim-formplugin"), 3000);
                return;
            }
            JSONArray invoicesData = data.getJSONArray("invoicesData");

            //过滤掉折扣行
            invoicesData = filterDiscountType(invoicesData);

            JSONArray instockBill = data.getJSONArray("instockBill");

            boolean notOne2OneFlag = notOne2One(invoicesData, instockBill);

            // Same multi-line rule as save, but BUTTON records FINISH_BUTTON so the confirmation
            // resumes in clickFinish.
            if (notOne2OneFlag) {
                // 弹出确认框
                getPageCache().put(CUSTOM_DATA, SerializationUtils.toJsonString(data));
                getPageCache().put(BUTTON, FINISH_BUTTON);
                notOne2OneNotify();
            } else {
                clickFinish(data);
            }
        }
    }

    /**
     * Makes later handlers see the page after its last save-and-continue. If the cache holds
     * reduced data, it replaces customParams "data"; with nothing cached, parseObject yields null
     * and the parameters stay as they are.
     */
    private void refeshCustomParam(Map<String, Object> customParams) {
        String refreshDataStr = getPageCache().get(CACHE_REFRESH_DATA);
        JSONObject refreshData = JSONObject.parseObject(refreshDataStr);
        if (refreshData != null) {
            customParams.put("data", refreshData);
        }
    }

    /**
     * <h2>点击完成</h2>
     * @param  data :
     */
    private void clickFinish(JSONObject data) {
        // matchingDegree must be present and numeric in the payload; new BigDecimal throws on null
        // or non-numeric text.
        BigDecimal finalMatchDegree = new BigDecimal(data.getString("matchingDegree"));
        JSONArray invoicesData = data.getJSONArray("invoicesData");
        //过滤掉折扣行
        invoicesData = filterDiscountType(invoicesData);
        JSONArray instockBill = data.getJSONArray("instockBill");
        // 当前页面数据 返回列表
        Map<String, Object> invoiceAndInstockBill = new HashMap<>(4);
        invoiceAndInstockBill.put("invoicesData", invoicesData);
        invoiceAndInstockBill.put("instockBill", instockBill);
        invoiceAndInstockBill.put("save", "1");
        invoiceAndInstockBill.put("finalMatchDegree", finalMatchDegree);
        // The parent gets the discount-free invoice lines, the stock lines, save flag "1" and the
        // degree as a BigDecimal, then this page closes.
        this.getView().returnDataToParent(invoiceAndInstockBill);
        this.getView().close();
    }

    /**
     * <h2>点击保存并继续</h2>
     * @param  data:
     * @param  customParams:
     */
    private void clickSaveContinue(JSONObject data, Map<String, Object> customParams) {
        // 保存后页面只保留没匹配上的部分
        // 初始数据
        JSONObject dataOriginal = (JSONObject)customParams.get("data");

        // Same precondition as clickFinish: the payload must carry a numeric matchingDegree.
        BigDecimal finalMatchDegree = new BigDecimal(data.getString("matchingDegree"));
        JSONArray invoicesData = data.getJSONArray("invoicesData");
        //过滤掉折扣行
        invoicesData = filterDiscountType(invoicesData);
        JSONArray instockBill = data.getJSONArray("instockBill");

        // 判断发票明细行去重后是否多于一条
        boolean notSingleInvoiceItem = checkUniqueKeys(dataOriginal);
        if(notSingleInvoiceItem){
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等", "BillMatchService_93", "imc-rim-formplugin")));
            try {
                // Persists the discount-free selection with save flag "1". Any exception is
                // reported, the loading mask is cleared, and the page keeps its current data.
                BillMatchService.saveMatch(invoicesData, instockBill, "1", finalMatchDegree);
            } catch (Exception e) {
                logger.info("保存匹配异常：{}", e);
                this.getView().showTipNotification(e.getMessage(), 3000);
                this.getView().hideLoading();
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BillMatchService_43", "imc-rim-formplugin"));

            // Subtracts the selection from the original data in place, so customParams "data" and
            // refreshData are the same object. The unfiltered payload is used, so selected
            // discount lines disappear too. Example: invoice S with columns 1,2,3 and a selection
            // of S column 1 leaves S with 2,3.
            JSONObject refreshData = clean(data, dataOriginal);
            JSONArray invArray = refreshData.getJSONArray("invoicesData");

            // 保存后 没有未匹配明细 则直接关闭
            if(0 == invoiceItemsNum(invArray)){
                this.getView().hideLoading();
                this.getView().close();

                // 正常处理
            }else{
                // 还有未匹配明细 保存完后刷新数据（不关闭）
                customParams.put("data", refreshData);
                // 用于继续点击保存按钮触发的数据 [cache_refresh_data]
                getPageCache().put(CACHE_REFRESH_DATA, SerializationUtils.toJsonString(refreshData));
                // 打开自定义控件
                BillMatchService.openCustom(refreshData, "refresh",
                        this.getControl("customcontrolap"), this.getView().getPageId());
                this.getView().hideLoading();
            }
        }else{
            // 当前页面数据 返回列表
            Map<String, Object> invoiceAndInstockBill = new HashMap<>(4);
            // With a single distinct original invoice line the save is left to the parent: the
            // same map as clickFinish is returned and the page closes.
            invoiceAndInstockBill.put("invoicesData", invoicesData);
            invoiceAndInstockBill.put("instockBill", instockBill);
            invoiceAndInstockBill.put("save", "1");
            invoiceAndInstockBill.put("finalMatchDegree", finalMatchDegree);
            this.getView().returnDataToParent(invoiceAndInstockBill);
            this.getView().close();
        }

    }

    /**
     * <h2>是否多行匹配</h2>
     * @param  invoicesData:
     * @param  instockBill:
     * @return boolean
     */
    private boolean notOne2One(JSONArray invoicesData, JSONArray instockBill) {
        // 判断前端传入参数
        int invoiceItemsNum = invoiceItemsNum(invoicesData);
        // invoiceItemsNum works on any array whose entries have an items array, so it also counts
        // stock lines.
        int instockBillNum = invoiceItemsNum(instockBill);

        // 判断是否是一条发票明细对应一条入库单明细
        if (invoiceItemsNum <= 1 && instockBillNum <= 1) {
            // 正常处理
            return false;
        }
        return true;
    }


    /**
     * <h2>规则校验-多行匹配</h2>
     * @return void
     */
    private void notOne2OneNotify() {
        // Relabels the Yes and No buttons with localized confirm and cancel texts, keyed by their
        // MessageBoxResult values.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "BillMatchService_10", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "BillMatchService_9", "imc-rim-formplugin"));

        // Only shows the dialog; the chosen action runs later in confirmCallBack, matched by the
        // NOT_ONE_TO_ONE callback id.
        this.getView().showConfirm(ResManager.loadKDString("发票明细行和入库单明细行为多行匹配关系，请确认是否保存？", "BillMatchService_94", "imc-rim-formplugin"),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                // 绑定回调标识
                new ConfirmCallBackListener(NOT_ONE_TO_ONE), btnNameMaps);
    }

    /**
     * Runs only when the user confirms the multi-line dialog. Choosing No leaves the cached
     * payload in place, and the next multi-line event overwrites it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 回调标识id
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 判断是哪个确认框
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && NOT_ONE_TO_ONE.equals(callBackId)) {
            // 获取页面传入参数
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 检查数据是否需要刷新（保存并继续）
            refeshCustomParam(customParams);

            // The payload cached by customEvent before the dialog; clickFinish and
            // clickSaveContinue re-filter its discount lines themselves.
            String datastr = getPageCache().get(CUSTOM_DATA);
            JSONObject data = JSONObject.parseObject(datastr);

            // BUTTON must already be cached, because a switch on a null String throws
            // NullPointerException. Unknown values fall through to default and do nothing.
            String button = getPageCache().get(BUTTON);
            switch (button){
                case FINISH_BUTTON:
                    clickFinish(data);
                    break;
                case SAVE_CONTINUE_BUTTON:
                    clickSaveContinue(data, customParams);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * <h2>item的总数量</h2>
     * @param  invArr  :
     * @return int
     */
    private static int invoiceItemsNum(JSONArray invArr) {
        // Sums the item counts over all entries. Example: entries with 3 and 2 items give 5. Each
        // entry must have an items array, or items.size() fails.
        int num = 0;
        for(int i = 0; i < invArr.size(); i++){
            JSONObject inv = invArr.getJSONObject(i);
            JSONArray items = inv.getJSONArray("items");
            num += items.size();
        }
        return num;
    }

    /**
     * <h2>判断发票明细行（serialNo:column）去重后是否多于一条</h2>
     * @param  root  :
     * @return boolean
     */
    private static boolean checkUniqueKeys(JSONObject root) {
        // Builds serialNo:column keys so repeated lines collapse. Example: serial S with columns 1
        // and 1 gives one key and false; columns 1 and 2 give two keys and true.
        JSONArray invArr = root.getJSONArray("invoicesData");

        Set<String> keySet = new HashSet<>(8);
        // 遍历每个元素并处理
        for(int i = 0; i < invArr.size(); i++){
            JSONObject inv = invArr.getJSONObject(i);
            String serial = inv.getString("serialNo");
            JSONArray items = inv.getJSONArray("items");
            for(int j = 0; j < items.size(); j++){
                String col = items.getJSONObject(j).getString("column");
                keySet.add(serial + ":" + col);
            }
        }

        // An empty invoicesData also gives false, which sends clickSaveContinue to the
        // return-to-parent branch.
        return keySet.size() > 1;
    }

    /*
     清理规则：
        从 data 中删除 rule 里出现的入库单明细和发票明细
        明细为空的入库单、发票单一并删除
     */
    public static JSONObject clean(JSONObject rule, JSONObject data) {

        // Keys pair the owning document id with the line's column. The same column under different
        // bills or invoices stays distinct, while duplicates in the rule collapse.
        Set<String> instockKeys = new HashSet<>();            // instockBillId:column
        Set<String> invoiceKeys = new HashSet<>();

        // Step 1: 提取 instockKeys
        JSONArray ruleInstockArr = rule.getJSONArray("instockBill");
        // Collects the keys of every stock line in the selection (the rule argument); these are
        // what get stripped from data.
        for (int i = 0; i < ruleInstockArr.size(); i++) {
            JSONObject bill = ruleInstockArr.getJSONObject(i);
            String billId = bill.getString("instockBillId");
            JSONArray items = bill.getJSONArray("items");
            for (int j = 0; j < items.size(); j++) {
                String col = items.getJSONObject(j).getString("column");
                instockKeys.add(billId + ":" + col);
            }
        }

        // Step 1: 提取 invoiceKeys
        JSONArray ruleInvoiceArr = rule.getJSONArray("invoicesData");
        // Invoice keys use serialNo instead of a bill id, matching checkUniqueKeys.
        for (int i = 0; i < ruleInvoiceArr.size(); i++) {
            JSONObject inv = ruleInvoiceArr.getJSONObject(i);
            String serial = inv.getString("serialNo");
            JSONArray items = inv.getJSONArray("items");
            for (int j = 0; j < items.size(); j++) {
                String col = items.getJSONObject(j).getString("column");
                invoiceKeys.add(serial + ":" + col);
            }
        }

        // Step 2: 处理 data.instockBill
        JSONArray dataInstockArr = data.getJSONArray("instockBill");
        // Iterator removal edits data's arrays in place while walking them. A bill left with no
        // items, including one that was already empty, is dropped.
        Iterator<Object> billIt = dataInstockArr.iterator();
        while (billIt.hasNext()) {
            JSONObject bill = (JSONObject) billIt.next();
            String billId = bill.getString("instockBillId");
            JSONArray items = bill.getJSONArray("items");
            Iterator<Object> it = items.iterator();
            while (it.hasNext()) {
                JSONObject item = (JSONObject) it.next();
                String key = billId + ":" + item.getString("column");
                if (instockKeys.contains(key)) {
                    it.remove();
                }
            }
            if (items.isEmpty()) {
                billIt.remove();
            }
        }

        // Step 3: 处理 data.invoicesData
        JSONArray dataInvoiceArr = data.getJSONArray("invoicesData");
        // Same pass for invoices: matched lines go, then invoices with no remaining lines go. The
        // caller relies on this to detect that nothing is left to match.
        Iterator<Object> invIt = dataInvoiceArr.iterator();
        while (invIt.hasNext()) {
            JSONObject inv = (JSONObject) invIt.next();
            String serial = inv.getString("serialNo");
            JSONArray items = inv.getJSONArray("items");
            Iterator<Object> it = items.iterator();
            while (it.hasNext()) {
                JSONObject item = (JSONObject) it.next();
                String key = serial + ":" + item.getString("column");
                if (invoiceKeys.contains(key)) {
                    it.remove();
                }
            }
            if (items.isEmpty()) {
                invIt.remove();
            }
        }

        // Returns the same data object it was given, now reduced; the rule argument is not
        // modified.
        return data;
    }


    /**
     * <h2>从 JSONArray 中过滤掉 items 中存在 discountType=1 的明细，并移除空的 items.</h2>
     * @param  jsonArray : 原始的 JSONArray
     * @return JSONArray : 过滤后的新 JSONArray
     */
    public static JSONArray filterDiscountType(JSONArray jsonArray) {
        // Builds a new top-level array and new items arrays, but the item objects themselves are
        // shared with the input.
        JSONArray result = new JSONArray();

        // 遍历 jsonArray 中的每个元素
        jsonArray.forEach(obj -> {
            JSONObject invoice = (JSONObject) obj;
            JSONArray items = invoice.getJSONArray("items"); // 获取当前元素下的 items 数组
            JSONArray filteredItems = new JSONArray(); // 存放过滤后的 items

            // An entry with a null items array yields no lines and is therefore dropped from the
            // result.
            if (items != null) {
                // 遍历 items 数组中的每个明细对象
                items.stream()
                        .filter(itemObj -> {
                            JSONObject item = (JSONObject) itemObj;
                            String discountType = item.getString("discountType");
                            // Compared as text, so a numeric 1 read through getString also counts.
                            // Example: items with discountType 0 and 1 keep one line; an entry
                            // with only type 1 lines is dropped.
                            return !"1".equals(discountType); // 过滤掉 discountType 为 1 的
                        })
                        .forEach(filteredItems::add); // 将符合条件的明细加入到新的 items 数组中
            }

            // 如果过滤后的 items 不为空，则将更新后的元素添加到结果集中
            if (!filteredItems.isEmpty()) {
                // 创建一个新的 JSONObject，复制除 "items" 字段之外的其他字段
                JSONObject newInvoice = new JSONObject();
                // Copies every field except items, so the caller's entry keeps its full item list.
                invoice.keySet().stream()
                        .filter(key -> !"items".equals(key))
                        .forEach(key -> newInvoice.put(key, invoice.get(key)));

                // 将过滤后的 filteredItems 作为新的 items 字段
                newInvoice.put("items", filteredItems);

                // 将新的 JSONObject 添加到结果中
                result.add(newInvoice);
            }
        });

        return result;
    }


    /**
     * 根据入库单信息, 模糊 (like) 过滤符合条件的数据，返回匹配的入库单 JSONArray.
     * 入库单号匹配时返回整张入库单，否则对items列表中的明细进行like 搜索，大小写不敏感（包含匹配）
     * 明细匹配的列包括：orderId和materialName
     * <p>
     * 如果无符合要求的，返回empty的JSONArray；入参列表为空时返回null
     *
     * @param unmatchedInstock 未匹配的入库单列表
     * @param searchValue      搜索的值
     * @return 符合过滤条件的入库单
     */
    public static JSONArray filterWithLikeSearchCaseInsensitive(JSONArray unmatchedInstock, String searchValue) {
        // 参数校验
        if (unmatchedInstock == null || unmatchedInstock.size() == 0) {
            // Returns null, not an empty array, for null or empty input; the search branch then
            // sends instockBill as null.
            return null;
        }

        // 统一将搜索值转换为小写
        String searchLower = searchValue.toLowerCase();

        // 存储符合要求的入库单数据
        JSONArray result = new JSONArray();

        for (int i = 0; i < unmatchedInstock.size(); i++) {
            JSONObject originalBill = unmatchedInstock.getJSONObject(i);
            JSONArray items = originalBill.getJSONArray("items");
            String instockBillNo = originalBill.getString("instockBillNo");

            // 获取入库单单号(单号直接匹配)
            boolean billMatched = instockBillNo != null && instockBillNo.toLowerCase().contains(searchLower);
            if (billMatched) {
                result.add(originalBill.clone());
                continue;
            }

            // 入库单内的item 如果有匹配的 则该入库单匹配
            // 保存当前入库单中的符合过滤条件的明细
            JSONArray matchedItems = new JSONArray();

            // 遍历当前入库单中的items数组
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                boolean itemMatched = false;

                // 检查items明细中字段是否包含搜索字段
                String orderId = item.getString("orderId");
                // orderId is tested first; materialName is checked only when orderId misses, so
                // each line is added at most once.
                if (orderId != null && orderId.toLowerCase().contains(searchLower)) {
                    itemMatched = true;
                }

                if (!itemMatched) {
                    String materialName = item.getString("materialName");
                    if (materialName != null && materialName.toLowerCase().contains(searchLower)) {
                        itemMatched = true;
                    }
                }

                // 如果明细符合条件, 加入到匹配列表
                if (itemMatched) {
                    matchedItems.add(item);
                }
            }

            // 如果当前入库单下有匹配的明细，则创建一个新的入库单对象并填充属性和过滤后的items
            if (!matchedItems.isEmpty()) {
                // Example: searching "ab" on a bill whose number lacks it, with lines orderId
                // "AB-1" and materialName "steel", keeps only the first line.
                JSONObject newBill = new JSONObject();

                // 复制原始入库单对象除items外的所有属性
                originalBill.keySet().stream()
                        .filter(key -> !"items".equals(key))
                        .forEach(key -> newBill.put(key, originalBill.get(key)));

                // 替换items为过滤后的结果
                newBill.put("items", matchedItems);

                // 将匹配的入库单对象加入到结果集
                result.add(newBill);
            }
        }

        // Bills with no bill-number hit and no matching line are omitted, so a search with no hits
        // returns an empty array.
        return result;
    }

}
