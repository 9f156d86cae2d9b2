/*
 * Runs a mobile form for adding an invoice by hand, where the user types the code, number, date
 * and an amount or check code, or uploads photos through a camera control. propertyChanged picks
 * which amount and check-code fields to show. It does this either by classifying the typed code
 * and number, or, when the user's organization has check type "2", from an explicit invoice-type
 * selector. Pressing next_step reads those same fields, calls the matching checkInvoice variant
 * and, on success, opens rim_mobile_check_info with the returned invoice. closedCallBack passes
 * what the child forms return up to this form's parent and closes it.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

import org.apache.commons.lang.StringUtils;

public class ManuallyAddPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(ManuallyAddPlugin.class);

    /**
     * One collector instance per plugin instance, shared by click and checkInvoiceByLeqi for every
     * check call.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
    private static final String CAMERA_BUTTON = "camera_button";
    private static final String NEXT_STEP = "next_step";
    private final String COLUMN_INVOICE_TYPE = "invoice_type";
    private final String COLUMN_DIGITAL_SIGN = "digital_sign";
    private final String COLUMN_INVOICE_CODE = "invoice_code";
    private final String COLUMN_INVOICE_NO = "invoice_no";
    private final String COLUMN_INVOICE_DATE = "invoice_date";
    private final String COLUMN_INVOICE_AMOUNT = "invoice_amount";
    private final String COLUMN_TOTAL_AMOUNT1 = "total_amount1";
    private final String COLUMN_CHECK_CODE_5 = "check_code5";
    private final String COLUMN_CHECK_CODE_6 = "check_code6";
    private final String COLUMN_EPINFO_CHECK_TYPE = "epinfo.check_type";
    /**
     * Values written to and compared with the digital_sign field; initNormalView resets it to "0",
     * and checkInvoiceByLeqi treats only "1" as set.
     */
    private final String TRUE_FALG = "1";
    private final String FALSE_FLAG = "0";
    /**
     * Value of the organization's epinfo.check_type that isLeqiChannel compares against; a match
     * switches both the layout logic and the check logic to the invoice-type-selector path.
     */
    private final String leqiChannelType = "2";
    private final String awsChannelType = "1";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons get click listeners, but click acts only on next_step; uploaded photos
        // reach this plugin through customEvent as the cameraUpload event.
        super.registerListener(e);
        // 绑定拍照按钮及下一步按钮的点击事件
        this.addClickListeners(CAMERA_BUTTON, NEXT_STEP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Binds the H5 upload control to CAMERA_BUTTON before the field layout is set up by
        // initView.
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        // 获取自定义控件
        CustomControl customcontrol = this.getControl("customcontrolap");
        // 初始化移动端拍照控件
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, CAMERA_BUTTON);

        // When the caller passed a "resource" parameter, the whole parameter map is kept in the
        // page cache as JSON under fpzs_param_cache.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams != null && customParams.get("resource") != null) {
            JSONObject businessParam = new JSONObject(customParams);
            getView().getPageCache().put("fpzs_param_cache", businessParam.toJSONString());
        }

        //手工录入初始化界面
        initView();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // Raw JSON text sent by the H5 camera control; it is logged before parsing.
        String eventArgs = e.getEventArgs();
        // Only cameraUpload is handled; any other custom event name is ignored.
        if ("cameraUpload".equals(e.getEventName())) {
            LOGGER.info("手工采集拍照上传数据：" + eventArgs);
            // A payload without fileArray yields a null array, which is still forwarded to the
            // upload list form.
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            // showAttach stays null when the form has no custom parameters, and is then forwarded
            // as null.
            Object showAttach = null;
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                showAttach = customParams.get("showAttach");
            }
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            // The child's parameters start from the map FpzsMainService builds for this page id.
            // fileArray and showAttach are added to it, and then the common H5 parameters from
            // this form's own custom parameters are merged in.
            Map<String, Object> formParams = FpzsMainService.getCustomParam(getView().getPageId());
            formParams.put("fileArray", fileArray);
            formParams.put("showAttach", showAttach);
            showParameter.setFormId("rim_h5_inv_upload_list");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            H5PluginService.setCommonParam(formParams, customParams);
            FpzsAnonymousUserService.addEventCode(formParams, getView().getPageId());

            showParameter.setCustomParams(formParams);
            // The "manuslly_list" action id is what closedCallBack uses to forward the upload list
            // result to the parent.
            showParameter.setCloseCallBack(new CloseCallBack(this, "manuslly_list"));
            getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // actionId tells which child form closed: "manuslly_list" for the upload list,
        // "closeCurrent" for the check-info form.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Checked before the action id, so either child returning "import" or "cancel" ends this
        // form too and passes that string up.
        if ("import".equals(returnData) || "cancel".equals(returnData)) {
            // 关闭页面并回传关闭标示
            getView().returnDataToParent(closedCallBackEvent.getReturnData());
            getView().close();
        } else if (StringUtils.equals(actionId, "closeCurrent")) {
            // The check-info result is forwarded only when it is a JSONObject with a non-empty
            // invoiceData entry; in every other case this form just closes without returning data.
            if (returnData instanceof JSONObject && !ObjectUtils.isEmpty(((JSONObject) returnData).get("invoiceData"))) {
                getView().returnDataToParent(returnData);
                getView().close();
            } else {
                getView().close();
            }
        } else if (StringUtils.equals(actionId, "manuslly_list")) {
            // The upload list's return value goes to the parent unchanged, even when it is null.
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    /**
     * 初始化手工录入界面
     */
    private void initView() {
        // 初始化置空
        getModel().setValue(COLUMN_INVOICE_CODE, "");
        // Code and number start as empty strings rather than null, so later toString calls on them
        // and valFlag's null test on the code hold from the first event.
        getModel().setValue(COLUMN_INVOICE_NO, "");
        // 默认展示成交金额，隐藏车价合计、电子票总金额、手机号、冠字号码
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_AMOUNT);
        // Every amount and check-code field starts hidden except invoice_amount, and
        // propertyChanged reveals the right ones once the invoice kind is known.
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, "total_amount");
	    getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);
        // The type selector is shown only in the check-type-"2" mode, where initLeqiViewFromValue
        // lays out the fields from the chosen type instead of from code and number.
        if (isLeqiChannel()) {
            getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_TYPE);
        } else {
            getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_TYPE);
        }
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);

        // 初始化金额型
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        // Amount fields are cleared so a check can never pick up a stale value from a field the
        // user cannot see.
        getModel().setValue("motor_amount", "");
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");

    }

    /**
     * Run on every type change in selector mode, so the digital_sign flag always starts at "0".
     * initDigitalInvoiceView then reveals it for the two paper types only.
     */
    private void initNormalView() {
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);
        getModel().setValue(COLUMN_DIGITAL_SIGN, FALSE_FLAG);
    }

    /**
     * Shows the flag without resetting it; its only caller runs initNormalView first, so the
     * visible flag starts at "0".
     */
    private void initDigitalInvoiceView() {
        getView().setVisible(Boolean.TRUE, COLUMN_DIGITAL_SIGN);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Code and number are read on every property change, not only when one of them changed.
        String propertyName = e.getProperty().getName();
        Object invoiceCodeObj = getModel().getValue(COLUMN_INVOICE_CODE);
        Object invoiceNoObj = getModel().getValue(COLUMN_INVOICE_NO);
        // Only edits to the code or number re-layout the form in classification mode; edits to
        // amounts or dates leave it as it is.
        Boolean proFlag = StringUtils.equals(COLUMN_INVOICE_CODE, propertyName) || StringUtils.equals(COLUMN_INVOICE_NO, propertyName);
        // The code only has to be non-null, so an empty code with a typed number still reaches the
        // classifier.
        Boolean valFlag = invoiceCodeObj != null && invoiceNoObj!= null && !"".equals(invoiceNoObj) ;
        // Only a non-empty number is needed to test for the 20-character form.
        Boolean eleFlag = invoiceNoObj!= null && !"".equals(invoiceNoObj) ;
        // In selector mode proFlag is ignored because initLeqiViewFromValue filters on the
        // property name itself.
        if (isLeqiChannel()){
            initLeqiViewFromValue(propertyName);
        }else if (proFlag && eleFlag && invoiceNoObj.toString().length() == 20) {
            initElectricView();
        } else if (proFlag && valFlag) {
            // toString is safe here because valFlag already proved both values non-null.
            String invoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
            String invoiceNo = getModel().getValue(COLUMN_INVOICE_NO).toString();
            // The code and number are classified together into a type string, and the branches
            // below group those strings.
            String invoiceType= InvoiceConvertUtils.checkInvoiceType(invoiceCode,invoiceNo);
            // Types "1", "3", "5" and "15" share the ordinary group, split only by whether the
            // code is a blockchain code. A type string outside every branch leaves the previous
            // layout unchanged.
            if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType) ||"15".equals(invoiceType)){
                if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo) || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
                    // 发票代码为区块链发票代码 特殊展示成交金额
                    initBlockChainView();
                } else {
                    // 普通发票 展示校验码6位，无成交金额
                    initOrdinaryView();
                }
            }else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {//特殊发票
                // Types "2" and "4" are shown with invoice_amount only.
                initSpecialView();
            }else if ("12".equals(invoiceType)) {//机动车
                initMotorView();
            }else if ("13".equals(invoiceType)) {//二手车
                initUsedcarView();
            }else if ("25".equals(invoiceType)) {//金融
                initFinancialView();
            }
        }
    }

    /**
     * Shows check_code6 plus total_amount1, the two values click's type-"25" branch sends to
     * checkInvoice.
     */
    private void initFinancialView(){
        // 展示校验码6位及电子票总金额
        getView().setVisible(Boolean.TRUE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        // 隐藏机打发票识别码
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);
        getView().setVisible(Boolean.TRUE, COLUMN_TOTAL_AMOUNT1);
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, "total_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_AMOUNT);
	    getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        // 清空成交金额、电子票总金额、车价合计、手机号、冠字号码
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
        getModel().setValue("motor_amount", "");
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
      getModel().setValue(COLUMN_CHECK_CODE_5, "");
    }

    /**
     * Handles two triggers, a type selection and a code edit; number edits change nothing in this
     * mode.
     */
    private void initLeqiViewFromValue(String propertyName) {
        // A cleared selector (null value) leaves the layout untouched.
        if (COLUMN_INVOICE_TYPE.equals(propertyName) && getModel().getValue(COLUMN_INVOICE_TYPE) != null) {
            String inputInvoiceTypeCode =  getModel().getValue(COLUMN_INVOICE_TYPE).toString();
            InputInvoiceTypeEnum inputInvoiceTypeEnum= InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCode);
            // Resets and hides digital_sign first, so only the paper branches below turn it back
            // on.
            initNormalView();
            // Electric types take the same layout as the 20-character number path, with the code
            // hidden and cleared.
            if (InputInvoiceTypeEnum.isEleInvoice(inputInvoiceTypeEnum.getCode())) {
                initElectricView();
            } else {
                if (InputInvoiceTypeEnum.isOrdinaryInvoiceByType(inputInvoiceTypeEnum)) {
                    // Relies on the code being non-null, which initView's empty-string default
                    // secures.
                    String inputInvoiceCode =getModel().getValue(COLUMN_INVOICE_CODE).toString();
                    // Of the ordinary types, only ORDINARY_ELECTRON with a blockchain code uses
                    // the amount plus check_code5 layout. ORDINARY_PAPER with any code gets the
                    // check_code6 layout.
                    if (InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum&& InvoiceConvertUtils.isBlockchain(inputInvoiceCode)) {
                        // 发票代码为区块链发票代码 特殊展示成交金额
                        initBlockChainView();
                    } else {
                        // 普通发票 展示校验码6位，无成交金额
                        initOrdinaryView();
                        // Must come after initOrdinaryView, which hides digital_sign; reversing
                        // the order would leave the flag hidden.
                        if (InputInvoiceTypeEnum.ORDINARY_PAPER == inputInvoiceTypeEnum) {
                            initDigitalInvoiceView();
                        }
                    }
                } else {
                    // Every type that is neither electric nor ordinary falls to the special
                    // layout.
                    initSpecialView();
                    // Same ordering rule as above: initSpecialView hides digital_sign first, then
                    // SPECIAL_PAPER shows it again.
                    if (InputInvoiceTypeEnum.SPECIAL_PAPER == inputInvoiceTypeEnum) {
                        initDigitalInvoiceView();
                    }
                }
            }
        } else if (COLUMN_INVOICE_CODE.equals(propertyName)) {
            String inputInvoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
            Object inputInvoiceTypeCodeObj = getModel().getValue(COLUMN_INVOICE_TYPE);
            if (inputInvoiceTypeCodeObj != null) {
                // A code edit with no type chosen yet leaves the layout alone, since the type
                // branch will lay it out when one is picked.
                InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCodeObj.toString());
                if (InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum) {
                    if (InvoiceConvertUtils.isBlockchain(inputInvoiceCode)) {
                        // 发票代码为区块链发票代码 特殊展示成交金额
                        initBlockChainView();
                    } else {
                        // 普通发票 展示校验码6位，无成交金额
                        initOrdinaryView();
                    }
                }
            }
        }
    }

    /**
     * Shows check_code6, the value both ordinary-check paths send with a null amount.
     */
    private void initOrdinaryView() {
        // 普通发票 展示校验码6位，无成交金额
        getView().setVisible(Boolean.TRUE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        // 隐藏机打发票识别码
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);
        // Hides and clears every other amount and check-code field, matching the fields the
        // ordinary check does not read.
        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, "total_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_AMOUNT);
	    getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);

        // 清空成交金额、电子票总金额、车价合计、手机号、冠字号码
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
        getModel().setValue("motor_amount", "");
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
	    getModel().setValue(COLUMN_CHECK_CODE_5, "");
    }

    /**
     * Shows check_code5 and invoice_amount, the pair the blockchain branches send to checkInvoice;
     * check_code6 is hidden and cleared.
     */
    private void initBlockChainView() {
        // 展示手机号及成交金额
        getView().setVisible(Boolean.TRUE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_AMOUNT);
        getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        // 隐藏机打发票识别码
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);

        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, "total_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);

        // 清空电子票总金额、机动车车价合计、二手车车价合计、校验码6位
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
        getModel().setValue("motor_amount", "");
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");

    }

    /**
     * Shows invoice_amount alone, which the special-invoice checks send with no check code.
     */
    private void initSpecialView() {
        // 展示成交金额
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_AMOUNT);
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        // 隐藏机打发票识别码
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);
        // 隐藏电子票总金、机动车车价合计、二手车车价合计、手机号、校验码6位
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);
	    getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.FALSE, "total_amount");


        // 清空电子票总金额、机动车车价合计、二手车车价合计、手机号、校验码6位
        getModel().setValue("motor_amount", "");
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
	    getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
    }

    /**
     * 初始化全电票view
     */
    private void initElectricView() {
        // 展示电子票总金额
        getView().setVisible(Boolean.TRUE, COLUMN_TOTAL_AMOUNT1);
        // 隐藏机打发票识别码
        getView().setVisible(Boolean.FALSE, COLUMN_DIGITAL_SIGN);
        // 隐藏机动车车价合计、二手车车价合计、成交金额、手机号、冠字号码、发票代码
        getView().setVisible(Boolean.FALSE, "motor_amount");
        // The electric check is called with an empty code and total_amount1, so every other amount
        // field and the code are hidden here.
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_AMOUNT);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_CODE);
        getView().setVisible(Boolean.FALSE, "total_amount");


        // 清空机动车车价合计、二手车车价合计、成交金额、手机号、冠字号码、发票代码
        getModel().setValue("motor_amount", "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        // Clearing the code also keeps the classification path from later reading a leftover code
        // for this invoice.
        getModel().setValue(COLUMN_INVOICE_CODE, "");
        getModel().setValue("total_amount", "");

    }

    /**
     * 初始化机动车view
     */
    private void initMotorView() {
        // 展示机动车车价合计
        getView().setVisible(Boolean.TRUE, "motor_amount");
        // The code stays visible, and motor_amount is the value click's type-"12" branch sends.
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getModel().setValue("motor_amount", "");
        // 隐藏电子票总金额、二手车车价合计、成交金额、手机号、冠字号码
        getView().setVisible(Boolean.FALSE, "total_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_AMOUNT);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);

        // 清空电子票总金额、二手车车价合计、成交金额、手机号、冠字号码
        getModel().setValue("total_amount", "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
    }

    /**
     * 初始化二手车view
     */
    private void initUsedcarView() {
        // 展示二手车车价合计
        getView().setVisible(Boolean.TRUE, "total_amount");
        // The code stays visible, and total_amount is the value click's type-"13" branch sends.
        getView().setVisible(Boolean.TRUE, COLUMN_INVOICE_CODE);
        getModel().setValue("total_amount", "");
        // 隐藏电子票总金额、机动车车价合计、成交金额、手机号、冠字号码
        getView().setVisible(Boolean.FALSE, "motor_amount");
        getView().setVisible(Boolean.FALSE, COLUMN_INVOICE_AMOUNT);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_5);
        getView().setVisible(Boolean.FALSE, COLUMN_CHECK_CODE_6);
        getView().setVisible(Boolean.FALSE, COLUMN_TOTAL_AMOUNT1);

        // 清空电子票总金额、机动车车价合计、成交金额、手机号、冠字号码
        getModel().setValue("motor_amount", "");
        getModel().setValue(COLUMN_INVOICE_AMOUNT, "");
        getModel().setValue(COLUMN_CHECK_CODE_5, "");
        getModel().setValue(COLUMN_CHECK_CODE_6, "");
        getModel().setValue(COLUMN_TOTAL_AMOUNT1, "");
    }

    @Override
    public void click(EventObject eventObject) {
        // The base click handling runs first, then only the next_step control triggers a check.
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();

        if (StringUtils.equals(control.getKey(), NEXT_STEP)) {
            // 获取发票信息：
            String invoice_code = (String) getModel().getValue(COLUMN_INVOICE_CODE);
            // The code and number are cast to String. check_code5 and check_code6 below use
            // toString, so they must be non-null, which initView's empty defaults secure.
            String invoice_no = (String) getModel().getValue(COLUMN_INVOICE_NO);
            Date invoice_date = (Date) getModel().getValue(COLUMN_INVOICE_DATE);
            // 成交金额
            BigDecimal invoice_amount = (BigDecimal) getModel().getValue(COLUMN_INVOICE_AMOUNT);
	        // 冠字号码 手机号码
            String check_code5 = getModel().getValue(COLUMN_CHECK_CODE_5).toString();
            // 校验码6位
            String check_code6 = getModel().getValue(COLUMN_CHECK_CODE_6).toString();
            // 机动车车价合计
            BigDecimal motor_amount = (BigDecimal) getModel().getValue("motor_amount");
            // 二手车车价合计
            BigDecimal total_amount = (BigDecimal) getModel().getValue("total_amount");
            // 电子发票总金额
            BigDecimal etotal_amount = (BigDecimal) getModel().getValue(COLUMN_TOTAL_AMOUNT1);

            // Only the number is required up front; the code, date and amounts are passed as read,
            // and checkInvoice's result decides whether they suffice.
            if (StringUtils.isEmpty(invoice_no)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入发票号码。", "ManuallyAddPlugin_1", "imc-rim-formplugin"));
                return;
            }

            // 格式化开票日期
            String dateStr = DateUtils.format(invoice_date, "yyyyMMdd");
            // 组装采集参数
            Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
            // indexPageId comes from the parameters this form was opened with and is handed on
            // unchanged to the check-info form.
            String indexPageId = (String) parentCustomParams.get("indexPageId");
            // The collection parameters are built for the H5_HANDWORK collect type, and their
            // resource entry is then replaced with the mobile manual-add label.
            JSONObject businessParam = FpzsMainService.getBusinessParam(parentCustomParams, CollectTypeEnum.H5_HANDWORK.getCode());
            businessParam.put("resource", ResManager.loadKDString("移动端手工添加", "ManuallyAddPlugin_0", "imc-rim-formplugin"));
            // If the classified type matches no branch below, this stays an empty object and goes
            // to the success test as is.
            JSONObject checkResultJson = new JSONObject();
            // Selector mode builds its own arguments from the chosen type, so none of the field
            // values read above are used on that path.
            if (isLeqiChannel()) {
                checkResultJson = checkInvoiceByLeqi();
            } else if (invoice_no.length() == 20) {
                checkResultJson = invoiceCollectService.checkInvoice("", invoice_no, null, dateStr, etotal_amount, "", businessParam);
            } else {
            	//根据发票代码和号码判断发票类型
                String invoiceType= InvoiceConvertUtils.checkInvoiceType(invoice_code,invoice_no);
            	//转换为系统发票类型
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                // 普通发票
                if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType) ||"15".equals(invoiceType)) {
                    // Blockchain codes are checked by amount plus check_code5; other ordinary
                    // invoices send a null amount and check_code6.
                    if (InvoiceConvertUtils.isBlockChainType(invoice_code, invoice_no) || InvoiceConvertUtils.isYunNanBlockchain(invoice_code, invoice_no)) {
                        // 发票代码为区块链发票代码 调用成交金额校验的查验接口
                        checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, invoice_amount, check_code5, businessParam);
                    } else {
                        // 普通发票 调用校验码校验的查验接口
                        checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, null, check_code6, businessParam);
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {//特殊发票
                    // 特殊发票 调用成交金额校验的查验接口
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, invoice_amount, null, businessParam);

                } else if ("12".equals(invoiceType)) {//机动车
                    // 调用机动车车价合计校验的查验接口
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, motor_amount, null, businessParam);

                } else if ("13".equals(invoiceType)) {//二手车
                    // 调用二手车车价合计校验的查验接口
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, total_amount, null, businessParam);
                }else if ("25".equals(invoiceType)) {//金融
                    // 调用总金额及校验码校验的查验接口
                    checkResultJson = invoiceCollectService.checkInvoice(invoice_code, invoice_no, invoice_type, dateStr, etotal_amount, check_code6, businessParam);
                }
            }

            // The full result is logged before the success test, so failed checks are recorded
            // too.
            LOGGER.info("移动端手工添加发票查验结果：" + checkResultJson);
            //处理错误
            if (!ResultContant.isSuccess(checkResultJson)) {
                // The service's description text is shown as is, and the form stays open for
                // correction.
                this.getView().showErrorNotification(checkResultJson.getString("description"));
                return;
            }

            // mainId comes from the top level of the result and is copied into the invoice data
            // passed to the next form.
            JSONObject invoice = checkResultJson.getJSONObject("data");
            //mainId
            Long mainId = checkResultJson.getLong("mainId");
            invoice.put("mainId", mainId);

            String serialNo =  invoice.getString("serialNo");

            // Preset to null so the key exists even when no file row matches the serial number.
            invoice.put("snapshotUrl",null);
            QFilter filter = new QFilter("serial_no", "=", serialNo);
            // The snapshot URL is looked up in rim_invoice_file by the serial_no returned with the
            // invoice.
            DynamicObject object =  QueryServiceHelper.queryOne("rim_invoice_file","snapshot_url",new QFilter[] {filter});
            if(!ObjectUtils.isEmpty(object)){
                invoice.put("snapshotUrl",object.get("snapshot_url"));
            }

            // showAttach is forwarded the same way as in the camera path, and stays null without
            // custom parameters.
            Object showAttach = null;
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (customParams != null) {
                showAttach = customParams.get("showAttach");
            }

            // 发票信息存入页面缓存
            getView().getPageCache().put("mobileCheckInvoiceInfo", invoice.toJSONString());
            // Unlike the camera path, the child's parameters start from a new map, not from
            // FpzsMainService.getCustomParam.
            Map<String, Object> formParams = Maps.newHashMap();
            formParams.put("invoice_info", invoice);
            formParams.put("indexPageId", indexPageId);
            formParams.put("showAttach", showAttach);
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            showParameter.setFormId("rim_mobile_check_info");
            FpzsAnonymousUserService.addEventCode(formParams,getView().getPageId());
            showParameter.setCustomParams(formParams);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            // "closeCurrent" makes closedCallBack forward the check-info result only when it
            // carries invoiceData.
            CloseCallBack closeCallBack = new CloseCallBack(this, "closeCurrent");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);

        }

    }

    /**
     * Finds the organization whose check type decides the form mode.
     */
    private DynamicObject getDefaultOrgOfUser4Mobile() {
        final String orgTableName = "bdm_org";
        final String id = "id";

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The orgId parameter may arrive as Integer or Long, and getOrgId turns any other value
        // into the request's current organization.
        Object orgIdObj = customParams.get("orgId");
        Long orgId = getOrgId(orgIdObj);
        // 按组织id查询组织
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgTableName, id, new QFilter(id, "=", orgId).toArray());
        if (obj == null) {
            return null;
        }
        // The second load, by primary key, fetches the full record so epinfo.check_type can be
        // read. Each call therefore costs two loads, and propertyChanged calls this on every
        // property change.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), orgTableName);
    }

    private boolean isLeqiChannel() {
        DynamicObject defaultOrgOfUser = getDefaultOrgOfUser4Mobile();
        // True only when the organization is found and its check type equals "2"; for example, a
        // check type of "1" or an empty one falls back to classification by code and number.
        return defaultOrgOfUser != null && !kd.imc.rim.common.utils.StringUtils.isEmpty(defaultOrgOfUser.getString(COLUMN_EPINFO_CHECK_TYPE)) && leqiChannelType.equals(defaultOrgOfUser.getString(COLUMN_EPINFO_CHECK_TYPE));
    }

    /**
     * Returns the check result in the same JSON shape click tests, including a local error result
     * when no type is chosen.
     */
    private JSONObject checkInvoiceByLeqi() {
        JSONObject result = new JSONObject();
        Object inputInvoiceTypeCodeObj = this.getModel().getValue(COLUMN_INVOICE_TYPE);
        if (inputInvoiceTypeCodeObj == null || StringUtils.isEmpty(inputInvoiceTypeCodeObj.toString())) {
            // An empty selector yields errcode 4006 with a localized message, without calling the
            // service.
            result.put("errcode", "4006");
            result.put("description", ResManager.loadKDString("发票类型不能为空", "CheckContant_24",
                    "imc-rim-common"));
            return result;
        }
        String inputInvoiceTypeCode = inputInvoiceTypeCodeObj.toString();
        // The code and number are read with toString, so both must be non-null, which initView's
        // empty strings secure.
        String inputInvoiceCode = this.getModel().getValue(COLUMN_INVOICE_CODE).toString();
        String inputInvoiceNo = this.getModel().getValue(COLUMN_INVOICE_NO).toString();
        Object digitalSignValue = this.getModel().getValue(COLUMN_DIGITAL_SIGN);
        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCode);
        String invoiceDate = "";
        // A date that is not a Date, such as null, is sent as an empty string instead of being
        // formatted.
        Object invoiceDateValue = this.getModel().getValue(COLUMN_INVOICE_DATE);
        if (invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        // The digital-sign flag is sent only for ORDINARY_PAPER and SPECIAL_PAPER, and is true
        // only when the field holds "1"; for every other type it stays false.
        boolean digitalSignFlag = false;
        if (digitalSignValue != null && (InputInvoiceTypeEnum.ORDINARY_PAPER == inputInvoiceTypeEnum || InputInvoiceTypeEnum.SPECIAL_PAPER == inputInvoiceTypeEnum)) {
            digitalSignFlag = TRUE_FALG.equals(digitalSignValue.toString());
        }
        Map<String, Object> parentCustomParams = getView().getFormShowParameter().getCustomParams();
        JSONObject businessParam = FpzsMainService.getBusinessParam(parentCustomParams, CollectTypeEnum.H5_HANDWORK.getCode());
        businessParam.put("resource", ResManager.loadKDString("移动端手工添加", "ManuallyAddPlugin_0", "imc-rim-formplugin"));
        LOGGER.info("手工录入采集参数：" + businessParam);
        // Electric types send an empty code, total_amount1 and an empty check code, matching
        // initElectricView's fields.
        if (InputInvoiceTypeEnum.isEleInvoice(inputInvoiceTypeEnum.getCode())) {//全电发票
            result = invoiceCollectService.checkInvoice("", inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, (BigDecimal) this.getModel().getValue(COLUMN_TOTAL_AMOUNT1), "", businessParam);
        } else {
            // 普通发票
            if (InputInvoiceTypeEnum.isOrdinaryInvoiceByType(inputInvoiceTypeEnum)) {
                // ORDINARY_ELECTRON with a blockchain code sends invoice_amount and check_code5 to
                // the variant without the digital-sign argument.
                if (InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum && InvoiceConvertUtils.isBlockchain(inputInvoiceCode)) {
                    // 发票代码为区块链发票代码 调用成交金额校验的查验接口
                    result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, (BigDecimal) this.getModel().getValue(COLUMN_INVOICE_AMOUNT), this.getModel().getValue(COLUMN_CHECK_CODE_5).toString(), businessParam);
                } else {
                    // All other ordinary types send check_code6 and a null amount to the variant
                    // that also takes the digital-sign flag.
                    result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, null, this.getModel().getValue(COLUMN_CHECK_CODE_6).toString(), businessParam,digitalSignFlag);
                }
            } else {
                // 特殊发票 调用成交金额校验的查验接口
                result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, (BigDecimal) this.getModel().getValue(COLUMN_INVOICE_AMOUNT), null, businessParam,digitalSignFlag);
            }
        }
        return result;
    }


    /**
     * Widens an Integer and keeps a Long. Anything else falls back to the request's current
     * organization: null, or the string "123", which does not become organization 123.
     */
    private Long getOrgId(Object orgId) {
        if (orgId instanceof Integer) {
            return ((Integer) orgId).longValue();
        } else if (orgId instanceof Long) {
            return (Long) orgId;
        } else {
            return RequestContext.get().getOrgId();
        }
    }

}
