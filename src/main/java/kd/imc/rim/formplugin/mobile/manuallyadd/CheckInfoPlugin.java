/*
 * Drives a mobile detail form for one checked invoice, which is passed in as the custom parameter
 * invoice_info. On creation it shows or hides the amount, code and check-code fields by invoice
 * type, fills the model, reads the stored expense status and styles the status tags. The invoice
 * JSON is also cached in the page cache under "invoiceInfo" plus the page id, so callbacks that
 * run later can read it again. Clicking confirm_add pushes the invoice id, its total amount and
 * its linked attachment ids to the home page selection, then closes this form or chains to another
 * one. Camera uploads save attachments, link them to the invoice serial number and add rows to
 * attach_entity, while closed callbacks edit or delete those rows.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.ImageList;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.h5.H5InvoiceListService;
import kd.imc.rim.common.h5.H5PluginService;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.file.InvoiceAttachCaremaService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.MobileIndexMinUtils;
import kd.imc.rim.formplugin.fpzs.FpzsAttachService;
import kd.imc.rim.formplugin.mobile.home.operate.AbstractOperateService;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * Registers itself in registerListener as the click, upload and cell-click listener, so every
 * handler here works on the same model, view and page cache.
 */
public class CheckInfoPlugin extends AbstractFormPlugin implements UploadListener, AttachmentMarkListener, CellClickListener {
    /**
     * LOG
     **/
    private static Log LOGGER = LogFactory.getLog(CheckInfoPlugin.class);
    /**
     * 控件key confirm_add
     */
    private static final String CONFIRM_ADD = "confirm_add";
    /**
     * Key of the image list whose uploads and removals change the invoice's full-ticket snapshot;
     * upload and remove ignore events from any other control.
     */
    private static final String IMAGE_UPLOAD = "image_upload";
    /**
     * Key of the card entry that lists attachments, one row per attachment id.
     */
    private static final String ATTACH_ENTITY = "attach_entity";
    /**
     * 查看全票按钮
     */
    private static final String FULLTICKET_BUTTON = "fullticket_button";

    /**
     * Hides the seven tag controls before initView runs, so that showIcon styles at most three of
     * them afterwards; the custom upload control is set up before the model is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_type_tag", "check_status_tag", "expense_status_tag", "invoice_status_tag", "authenticate_status_tag", "original_status_tag", "modify_status_tag"});
        InvoiceAttachCaremaService attachService = new InvoiceAttachCaremaService();
        CustomControl customcontrol = (CustomControl) this.getControl("customcontrolap");
        attachService.initH5AttachUpload(Boolean.FALSE, customcontrol, "add_attach");
        this.initView();
    }

    /**
     * Returns early when invoice_info is absent or empty, so no field is filled and the page cache
     * key read by closedCallBack and showAttachDetail is never written.
     */
    private void initView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        String showAttach = (String) customParams.get("showAttach");

        if (ObjectUtils.isEmpty(invoiceInfo)) {
            return;
        }

        // The invoice class is initialised on the JSON and written to the form before the
        // type-based visibility rules below are applied.
        InvoiceClassService.getInstance().initInvoiceClass(invoiceInfo);
        InvoiceClassService.getInstance().setValueInvoiceClass(this, invoiceInfo);

        // Each branch compares an enum code with invoiceType through equals on the code, so a null
        // type fails every test and falls through to the final else.
        Long invoiceType = invoiceInfo.getLong("invoiceType");

        // For SPECIAL_ELECTRON, ELECTRIC_SPECIAL and SPECIAL_PAPER, only invoice_amount is shown
        // among the amount fields and the check code is hidden; ELECTRIC_SPECIAL also hides
        // invoice_code.
        if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_amount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"total_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"check_code"});
            if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_code"});
            }
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"total_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"check_code"});
        } else if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"total_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"total_amount"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"check_code"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"total_amount1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_amount"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"check_code"});
            // ELECTRIC_ORDINARY and MOTOR_ELE_INVOICE hide the code and check code and show
            // invoice_amount again, which the lines just above had hidden; the later setVisible
            // call is the one that holds.
            if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoiceType)
            ) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_code"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_amount"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"check_code"});
            } else if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(invoiceType)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_code"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"total_amount1"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"check_code"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"total_amount"});
            }
        }
        // 回填
        this.getModel().setValue("invoice_amount", invoiceInfo.get("invoiceAmount"));
        // invoice_amount and invoice_amount1 get the same invoiceAmount, and total_amount and
        // total_amount1 below share totalAmount, so whichever field the branch above left visible
        // shows the value.
        this.getModel().setValue("invoice_amount1", invoiceInfo.get("invoiceAmount"));
        // The invoice code is only written for types that isEleInvoice rejects; for the other
        // types the field keeps its empty value.
        if (!InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            this.getModel().setValue("invoice_code", invoiceInfo.get("invoiceCode"));
        }

        // A showAttach value of "0" hides both attachment panels; a missing value or any other
        // value leaves them visible.
        if (!StringUtils.isEmpty(showAttach) && "0".equals(showAttach)) {
            this.getView().setVisible(false, new String[]{"flexpanelap111"});
            this.getView().setVisible(false, new String[]{"inv_attach"});
        }
        this.getModel().setValue("invoice_no", invoiceInfo.get("invoiceNo"));
        this.getModel().setValue("buyer_name", invoiceInfo.get("buyerName"));
        this.getModel().setValue("check_code", invoiceInfo.get("checkCode"));

        // The date is formatted as yyyy-MM-dd only when it is present; fastjson's getDate converts
        // the stored value to a Date first, and without a value invoice_date is set to null.
        Object invoiceDateObj = invoiceInfo.get("invoiceDate");
        String invoiceDateStr = null;
        if (invoiceDateObj != null) {
            Date invoiceDate = invoiceInfo.getDate("invoiceDate");
            invoiceDateStr = DateUtils.format(invoiceDate, "yyyy-MM-dd");
        }
        this.getModel().setValue("invoice_date", invoiceDateStr);
        this.getModel().setValue("total_amount", invoiceInfo.get("totalAmount"));
        this.getModel().setValue("total_amount1", invoiceInfo.get("totalAmount"));

        this.getModel().setValue("invoice_type", invoiceInfo.get("invoiceType"));
        QFilter codeFilter = new QFilter("invoice_code", "=", invoiceInfo.get("invoiceCode"));
        QFilter noFilter = new QFilter("invoice_no", "=", invoiceInfo.get("invoiceNo"));
        // queryOne returns the single stored invoice for this code and number pair, or null when
        // there is none.
        DynamicObject invoiceData = QueryServiceHelper.queryOne("rim_invoice", "expense_status", new QFilter[]{codeFilter, noFilter});
        // Default used for the tag when no stored invoice is found; in that case the model's
        // expense_status field is left unset.
        String expense_status = "1";
        if (!ObjectUtils.isEmpty(invoiceData)) {
            this.getModel().setValue("expense_status", invoiceData.getString("expense_status"));
            expense_status = invoiceData.getString("expense_status");
        }
        // The check status comes from the passed JSON while the expense status comes from the
        // database, so the tags mix both sources.
        String checkStatus = invoiceInfo.getString("checkStatus");
        showIcon(invoiceType, checkStatus, expense_status);

        // Caches the full invoice JSON under a key built from the page id; the select_class
        // callback and showAttachDetail parse it back from here rather than from the custom
        // params.
        this.getView().getPageCache().put("invoiceInfo" + this.getView().getPageId(), invoiceInfo.toJSONString());
    }


    /**
     * Builds one style per tag kind from the same three-entry map. A tag is styled only when
     * createTagStyle returns a non-empty map, so a value without a style leaves its tag hidden as
     * afterCreateNewData set it. foreColor is passed for both of the last two arguments.
     */
    private void showIcon(Long invoiceType, String checkStatus, String expense_status) {
        H5InvoiceListService h5InvoiceListService = new H5InvoiceListService(this);
        Map<String, Object> tagTypeMap = new HashMap<>(3);
        tagTypeMap.put("invoice_type", invoiceType);
        tagTypeMap.put("check_status", checkStatus);
        tagTypeMap.put("expense_status", expense_status);
        Map<String, String> invoiceTypeTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "invoice_type");
        Map<String, String> checkStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "check_status");
        Map<String, String> expenseStatusTagStyle = h5InvoiceListService.createTagStyle(tagTypeMap, "expense_status");
        if (!CollectionUtils.isEmpty(invoiceTypeTagStyle)) {
            h5InvoiceListService.setTagStyle("invoice_type_tag", invoiceTypeTagStyle.get("text"), invoiceTypeTagStyle.get("backColor"), invoiceTypeTagStyle.get("foreColor"), invoiceTypeTagStyle.get("foreColor"));
        }
        if (!CollectionUtils.isEmpty(expenseStatusTagStyle)) {
            h5InvoiceListService.setTagStyle("expense_status_tag", expenseStatusTagStyle.get("text"), expenseStatusTagStyle.get("backColor"), expenseStatusTagStyle.get("foreColor"), expenseStatusTagStyle.get("foreColor"));
        }
        if (!CollectionUtils.isEmpty(checkStatusTagStyle)) {
            h5InvoiceListService.setTagStyle("check_status_tag", checkStatusTagStyle.get("text"), checkStatusTagStyle.get("backColor"), checkStatusTagStyle.get("foreColor"), checkStatusTagStyle.get("foreColor"));
        }

    }

    /**
     * One click listener covers five controls plus the more button, and click dispatches on the
     * control key, so a key added here also needs a branch there; the three fullticket keys share
     * one branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"confirm_add", "fullticket_button", "fullticket_label", "fullticket_picture", "flex_invoice_class"});
        ImageList image = (ImageList) this.getView().getControl("image_upload");
        image.addUploadListener(this);

        CardEntry cardEntry = (CardEntry) this.getControl("attach_entity");
        cardEntry.addCellClickListener(this);

        Button moreButton = (Button) this.getControl("more");
        moreButton.addClickListener(this);
    }

    /**
     * invoice_info is read fresh from the custom params on each click; only the confirm_add branch
     * checks it for emptiness, and the full-ticket branch reads from it directly.
     */
    public void click(EventObject eventObject) {
        super.click(eventObject);
        Control control = (Control) eventObject.getSource();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 发票信息
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        // Confirm needs both invoice_info and indexPageId; if either is missing, an error
        // notification is shown and nothing is pushed.
        if (StringUtils.equals(control.getKey(), CONFIRM_ADD)) {
            String indexPageId = (String) customParams.get("indexPageId");
            LOGGER.info("查验详情发票信息：" + invoiceInfo + ",首页id" + indexPageId);
            if (ObjectUtils.isEmpty(invoiceInfo) || StringUtils.isEmpty(indexPageId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票信息为空或未获取到首页ID。", "CheckInfoPlugin_0", "imc-rim-formplugin"));
                return;
            }
            // mainId and totalAmount make up the selection entry; new BigDecimal parses a string
            // such as "123.45" but throws on null or on text that is not a number.
            Long mainId = invoiceInfo.getLong("mainId");
            String totalAmount = invoiceInfo.getString("totalAmount");
            // 带回首页参数
            Map<Long, BigDecimal> invoiceIds = new LinkedHashMap<>(8);
            Map<Long, Long> currencyIds = new HashMap<>(8);
            invoiceIds.put(mainId, new BigDecimal(totalAmount));
            currencyIds.put(mainId, CurrencyUtils.FpzsMainService_100_id);
            // 附件
            String serialNo = invoiceInfo.getString("serialNo");
            // Attachment ids come from rim_attach_relation rows whose relation_id equals the
            // serial number; without a serial number the list stays empty.
            List<Long> attachIds = Lists.newArrayList();
            if (!StringUtils.isEmpty(serialNo)) {
                QFilter qFilter = new QFilter("relation_id", "=", serialNo);
                DynamicObjectCollection idds = QueryServiceHelper.query("rim_attach_relation", "attach_id", new QFilter[]{qFilter});
                if (!CollectionUtils.isEmpty(idds)) {
                    idds.stream().forEach(f -> attachIds.add(f.getLong("attach_id")));
                }
            }
            LOGGER.info("带回首页参数invoiceIds：" + invoiceIds + ",attachIds:" + attachIds);
            // Adds the invoice and its attachments to the selection of the page named by
            // indexPageId.
            AbstractOperateService.addSelected(indexPageId, invoiceIds, attachIds, currencyIds);
            //自动勾选
            if (MobileIndexMinUtils.mobileIndex(this.getView()) != null) {
                // When mobileIndex finds a home view, the same selection is also added under the
                // indexPageId cached for this page; if none is cached yet, this page's own id is
                // stored and used, so later confirms reuse it.
                Map<String, Object> params = FpzsMainService.getCustomParam(this.getView().getPageId());
                String indexPageId2 = (String) params.get("indexPageId");
                if (StringUtils.isBlank(indexPageId2)) {
                    indexPageId2 = this.getView().getPageId();
                    params.put("indexPageId", indexPageId2);
                    FpzsMainService.cacheCustomParam(this, JSONObject.toJSONString(params));
                }
                AbstractOperateService.addSelected(indexPageId2, invoiceIds, attachIds, currencyIds);
            }

            // The parent form id and page id decide whether a two-level chain closes. If the
            // parent form id starts with rim and the grandparent form is rim_inv_collect_mobile,
            // the parent view and this view both close and nothing further runs.
            String parentViewId = this.getView().getFormShowParameter().getParentFormId();
            String parentPageId = this.getView().getFormShowParameter().getParentPageId();
            //如果为归集二维码或者多发票拍照进入下一个任务
            if (StringUtils.isNotBlank(parentViewId) && parentViewId.startsWith("rim")) {
                IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
                String parentViewParentViewId = parentView.getFormShowParameter().getParentFormId();

                //如果为归集二维码，返回二维码查验页面
                if (StringUtils.isNotBlank(parentViewParentViewId) && StringUtils.equals("rim_inv_collect_mobile", parentViewParentViewId)) {
                    parentView.close();
                    this.getView().close();
                    return;
                }
            }
            // Otherwise, when a home view is present, the push_pc operation runs; without one,
            // this form simply closes.
            if (MobileIndexMinUtils.mobileIndex(this.getView()) != null) {
                AbstractOperateService operate = AbstractOperateService.newInstance("push_pc", this);
                operate.operate();
            } else {
                this.getView().close();
            }
        } else if (StringUtils.equals(control.getKey(), FULLTICKET_BUTTON) || StringUtils.equals(control.getKey(), "fullticket_picture") || StringUtils.equals(control.getKey(), "fullticket_label")) {
            // The full-ticket view uses snapshotUrl from the passed JSON first and falls back to
            // the rim_invoice_file row with the same serial number; an error is shown only when
            // both are empty.
            String fileUrl = invoiceInfo.getString("snapshotUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                String serialNo = invoiceInfo.getString("serialNo");
                QFilter filter = new QFilter("serial_no", "=", serialNo);
                DynamicObject object = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter[]{filter});
                if (object != null) {
                    fileUrl = object.getString("snapshot_url");
                }
                if (StringUtils.isEmpty(fileUrl)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("发票暂无全票面信息。", "CheckInfoPlugin_1", "imc-rim-formplugin"));
                    return;
                }
            }
            // Opens rim_mobile_check_fulltick as a floating form with fileUrl, the event code for
            // this page and the common params copied from this form's custom params.
            MobileFormShowParameter showParameter = new MobileFormShowParameter();
            Map<String, Object> param = Maps.newHashMap();
            param.put("fileUrl", fileUrl);
            showParameter.setFormId("rim_mobile_check_fulltick");
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
            FpzsAnonymousUserService.addEventCode(param, this.getView().getPageId());

            H5PluginService.setCommonParam(param, this.getView().getFormShowParameter().getCustomParams());
            showParameter.setCustomParams(param);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(control.getKey(), "more")) {
            // Opens the attachment menu as a modal form for the current attach_entity row.
            // attachid is read from the model at that row, so a row with a numeric id must be
            // current. The close callback id rim_h5_attach_operate sends the result to
            // dealAttachCallback.
            MobileFormShowParameter moreForm = new MobileFormShowParameter();
            moreForm.setFormId("rim_h5_attach_operate");
            moreForm.getOpenStyle().setShowType(ShowType.Modal);
            Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
            Map<String, Object> customerParam = new HashMap(3);
            FpzsAnonymousUserService.addEventCode(customerParam, getView().getPageId());
            customerParam.put("attachId", id);
            customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex("attach_entity"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_operate");
            moreForm.setCloseCallBack(closeCallBack);
            moreForm.setCustomParams(customerParam);
            this.getView().showForm(moreForm);
        } else if (StringUtils.equals(control.getKey(), "flex_invoice_class")) {
            // Opens the invoice class picker; closedCallBack handles the action id select_class
            // through the same class service.
            InvoiceClassService.getInstance().openSelect(this);
        }
    }

    /**
     * Attachment forms go to dealAttachCallback. For other actions, the return data is checked
     * before the action id, so a return of import or cancel passes that value to the parent and
     * closes this form, even when the action is select_class.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("rim_h5_attach_operate".equals(closedCallBackEvent.getActionId())
                || "rim_h5_attach_detail".equals(closedCallBackEvent.getActionId())) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            dealAttachCallback(returnData);
        } else {
            if ("import".equals(closedCallBackEvent.getReturnData())
                    || "cancel".equals(closedCallBackEvent.getReturnData())) {

                this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
                this.getView().close();
            } else if ("select_class".equals(closedCallBackEvent.getActionId())) {
                // The invoice is read back from the page cache that initView wrote, and its mainId
                // is passed to the class service along with the event.
                JSONObject invoice = JSON.parseObject(this.getView().getPageCache().get("invoiceInfo" + this.getView().getPageId()));
                InvoiceClassService.getInstance().selectCloseCallBack(this, closedCallBackEvent, invoice.getLong("mainId"));
            }
        }
    }

    /**
     * 处理附件详情回调
     *
     * @param returnData
     */
    private void dealAttachCallback(JSONObject returnData) {
        // Null or empty return data, as when the child form closes without returning anything, is
        // ignored; so is a missing type.
        if (ObjectUtils.isEmpty(returnData)) {
            return;
        }
        String operateType = returnData.getString("type");
        if (StringUtils.isEmpty(operateType)) {
            return;
        }
        // rowIndex is unboxed from the JSON, so it must be present whenever a type is set; it is
        // the row index the child form received when it was opened.
        int rowIndex = returnData.getInteger("rowIndex");
        switch (operateType) {
            case "cancel":

                break;
            // edit writes the returned name and remark back into that row of the model only.
            case "edit":
                String attachName = returnData.getString("attach_name");
                String remark = returnData.getString("remark");
                this.getView().getModel().setValue("attach_name", attachName, rowIndex);
                this.getView().getModel().setValue("remark", remark, rowIndex);
                break;
            // delete removes the row from attach_entity only; the uploaded_attach set in the page
            // cache still holds that attachment id.
            case "delete":
                this.getView().getModel().deleteEntryRow("attach_entity", rowIndex);
                this.getView().showSuccessNotification(ResManager.loadKDString("附件删除成功。", "CheckInfoPlugin_2", "imc-rim-formplugin"));
                break;
            default:
                this.getView().showErrorNotification(ResManager.loadKDString("不支持的附件操作类型", "CheckInfoPlugin_3", "imc-rim-formplugin"));
        }
    }

    /**
     * Handles only the cameraUpload event. For each file whose status is success, it saves the
     * file as an attachment, links it to the invoice serial number with relation_type 3 unless
     * that link already exists, and appends a row. Files with any other status are skipped without
     * notice.
     */
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        if ("cameraUpload".equals(e.getEventName())) {
            String serialNo = invoiceInfo.getString("serialNo");
            JSONObject uploadData = JSON.parseObject(eventArgs);
            JSONArray fileArray = uploadData.getJSONArray("fileArray");
            JSONObject fileJson;
            String urlPath;
            String name;
            for (int i = 0; i < fileArray.size(); i++) {
                fileJson = fileArray.getJSONObject(i);
                if ("success".equals(fileJson.getString("status"))) {
                    urlPath = fileJson.getString("url");
                    name = fileJson.getString("name");
                    DynamicObject dynamicObject = FpzsAttachService.saveAttach(name, urlPath, this);
                    if (!ObjectUtils.isEmpty(dynamicObject)) {
                        String attachid = dynamicObject.getString("id");
                        // The existence check covers attachment id, serial number and relation
                        // type together, so a repeated event for the same attachment does not save
                        // a second relation.
                        QFilter relationFilter = new QFilter("attach_id", "=", attachid).and("relation_id", "=", serialNo).and("relation_type", "=", "3");
                        DynamicObject relationObject = QueryServiceHelper.queryOne("rim_attach_relation", "attach_id, relation_type", relationFilter.toArray());
                        if (ObjectUtils.isEmpty(relationObject)) {
                            relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                            relationObject.set("attach_id", attachid);
                            relationObject.set("relation_type", "3");
                            relationObject.set("relation_id", serialNo);
                            ImcSaveServiceHelper.save(new DynamicObject[]{relationObject});
                        }
                        this.setAttachValue(dynamicObject);
                    }
                }
            }
        }
    }

    /**
     * uploaded_attach in the page cache is a JSON set of attachment id strings. An id already in
     * the set returns without adding a row, so saving the same attachment twice yields one row.
     * The updated set is written back only after the new row has been filled.
     */
    private void setAttachValue(DynamicObject dynamicObject) {
        if (ObjectUtils.isEmpty(dynamicObject)) {
            return;
        }
        String uploadedAttachStr = this.getPageCache().get("uploaded_attach");
        Set<String> uploadedAttachList = new HashSet(8);
        String attachId = dynamicObject.getString("id");
        if (StringUtils.isNotBlank(uploadedAttachStr)) {
            uploadedAttachList = (Set) SerializationUtils.fromJsonString(uploadedAttachStr, Set.class);
            if (uploadedAttachList.contains(attachId)) {
                return;
            }
        }
        uploadedAttachList.add(attachId);
        int rowIndex = this.getModel().createNewEntryRow("attach_entity");
        this.getModel().setValue("attachid", attachId, rowIndex);
        this.getModel().setValue("attach_url", dynamicObject.getString("attach_url"), rowIndex);
        this.getModel().setValue("attach_name", dynamicObject.getString("attach_name"), rowIndex);
        this.getModel().setValue("create_time", dynamicObject.getDate("create_time"), rowIndex);
        this.getModel().setValue("remark", dynamicObject.getString("remark"), rowIndex);


        // The preview image URL is derived by the attachment service from the saved attachment
        // object.
        String iconImage = FpzsAttachService.getPreviewIconFullUrl(dynamicObject);

        this.getModel().setValue("attach_image", iconImage, rowIndex);
        this.getPageCache().put("uploaded_attach", SerializationUtils.toJsonString(uploadedAttachList));
    }

    /**
     * Only the first URL of an image_upload event is used. The file is read from the attachment
     * file service and stored under the invoice directory plus this page id and its file name, for
     * example a URL ending in /a.jpg gives a.jpg. The new path is then saved as the invoice
     * snapshot. Any failure is logged and not rethrown, and the stream is closed in finally.
     */
    public void upload(UploadEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        String serialNo = invoiceInfo.getString("serialNo");
        Control source = (Control) evt.getSource();
        String pageId = this.getView().getPageId();
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = null;
        try {
            Object[] urls = evt.getUrls();
            if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
                String url = urls[0].toString();
                inputStream = service.getInputStream(url);
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                String urlPath = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + pageId + "/" + fileName, fileName, inputStream);
                LOGGER.info("查验详情发票图片路径：" + urlPath);
                invoiceInfo.put("snapshotUrl", urlPath);
                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                invoiceSaveService.saveFileSync("", serialNo, invoiceInfo, true);
            }
        } catch (Exception e) {
            LOGGER.info("文件上传异常：", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.info("文件流关闭异常：", e);
                }
            }
        }

    }

    /**
     * Removing the image deletes every rim_invoice_file row with this serial number; removals from
     * other controls are ignored.
     */
    public void remove(UploadEvent event) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject invoiceInfo = (JSONObject) customParams.get("invoice_info");
        String serialNo = invoiceInfo.getString("serialNo");
        Control source = (Control) event.getSource();
        if (StringUtils.equals(source.getKey(), IMAGE_UPLOAD)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            DeleteServiceHelper.delete("rim_invoice_file", new QFilter[]{serialNoFilter});
        }
    }

    /**
     * A click on any cell of the card entry opens the detail form for the attachment at the
     * current row, reading attachid the same way as the more button.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        Long id = Long.parseLong(this.getModel().getValue("attachid").toString());
        this.showAttachDetail(id);
    }

    /**
     * The serial number comes from the cached invoice JSON, not from the custom params. The row
     * index passed along lets the returned data reach this row in dealAttachCallback through the
     * rim_h5_attach_detail callback.
     */
    private void showAttachDetail(Long id) {
        MobileFormShowParameter showAttachEditForm = new MobileFormShowParameter();
        showAttachEditForm.setFormId("rim_h5_attach_detail");
        showAttachEditForm.getOpenStyle().setShowType(ShowType.Floating);
        JSONObject customerParam = new JSONObject();
        JSONObject invoiceInfo = JSON.parseObject(this.getView().getPageCache().get("invoiceInfo" + this.getView().getPageId()));

        customerParam.put("id", id);
        customerParam.put("serialNo", invoiceInfo.getString("serialNo"));
        customerParam.put("rowIndex", this.getModel().getEntryCurrentRowIndex("attach_entity"));

        LOGGER.info("当前附件ID：" + id + ",当前ROW：" + this.getModel().getEntryCurrentRowIndex("attach_entity"));

        FpzsAnonymousUserService.addEventCode(customerParam, getView().getPageId());
        // 传入公共参数
        H5PluginService.setCommonParam(customerParam, this.getView().getFormShowParameter().getCustomParams());
        showAttachEditForm.setCustomParams(customerParam);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_h5_attach_detail");
        showAttachEditForm.setCloseCallBack(closeCallBack);
        this.getView().showForm(showAttachEditForm);
    }

    /**
     * Double clicks are ignored; a single click already opens the attachment detail through
     * cellClick.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
}
