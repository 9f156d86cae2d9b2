package kd.imc.rim.formplugin.fpzs;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the invoice-collection main page. It listens for row clicks, uploads and tab
 * switches, and hands the collected invoices and attachments back to the calling bill.
 */
public class FpzsMainPlugin extends LicenseFormPlugin  implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    private Map<String, String> traceMap;

    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "\u53d1\u7968\u67e5\u9a8c\u6a21\u677f.xlsx";
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/fpy_icon_pdf.png";
    private static final String OPERATE_ENTRY = "operate_entry";
    private static final String OPERATE_ENTRY1 = "operate_entry1";
    private static final String OPERATE_ENTRY_ATTACH = "operate_entry_attach";
    private static final String OPERATE_TYPE = "operate_type";
    private static final String FLEX_INIT = "flex_init";
    private static final String ALL_INVOICE = "all_invoice";
    private static final String ADVCONAP_IMPORT = "advconap_import";
    private static final String ADVCONAP_ERROR = "advconap_error";
    private static final String ATTACH_PANNEL = "attach_panel";
    private static final String ADVCONAP_ATTACH = "advconap_attach";
    private static final String ATTACH_GRID_ENTRY = "attach_grid_entry";
    private static final String ATTACH_CARD_ENTRY = "attach_card_entry";
    private static final String TOOLBARAP_IMPORT = "toolbarap_import";
    private static final String TOOLBARAP_ERROR = "toolbarap_error";
    private static final String TOOLBARAP_ATTACH = "toolbarap_attach";
    private static final String DELETE_IMPORT = "del_import";
    private static final String EDIT_CLASS = "edit_class";
    private static final String DELETE_ERROR = "del_error";
    private static final String DELETE_ATTACH = "del_attach";
    private static final String CLEAR_IMPORT = "clear_import";
    private static final String CLEAR_ERROR = "clear_error";
    private static final String CLEAR_ATTACH = "clear_attach";
    private static final String CHOOSE_ATTACH_TYPE = "choose_attach_type";
    private static final String ADD_ATTACH = "add_attach";
    private static final String UPLOAD_INVOICE_ATTACH = "upload_invoice_attach";
    private static final String UPLOAD_INVOICE_ATTACH2 = "upload_invoice_attach2";
    private static final String INVOICE_CARD_ENTRY = "invoice_card_entry";
    private static final String ERROR_INVOICE_CARD_ENTRY = "error_invoice_card_entry";
    private static final String RADIO_FLEX = "radio_flex";
    private static final String INVOICE_SWITCH_FLEX = "flexpanelap131";
    private static final String RADIO_GROUP = "radiogroup";
    private static final String EXCEL_DOWNLOAD = "excel_download";
    private static final String BTN_IMPORT = "btn_import";
    private static final String TAB_INVOICE = "tab_invoice";
    private static final String TAB_ATTACH = "tab_attach";
    private static final String TAB_OVERSEA = "tab_oversea";
    private static final String LIST_ATTACH_BUTTON = "list_attach_button";
    private static final String CARD_ATTACH_BUTTON = "pic_attach_button";
    private static final String LIST_INVOICE_BUTTON = "list_invoice_button";
    private static final String CARD_INVOICE_BUTTON = "card_invoice_button";
    private static final String ATTACH_EDIT_BUTTON = "attach_edit_button";
    private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(Arrays.asList(new String[]{"import_filter_msg",
            "import_red_msg", "import_yellow_msg"}));
    private static final List<String> ERROR_MSG_LIST = new ArrayList<>(Arrays.asList(new String[]{"error_filter_msg",
            "error_red_msg", "error_yellow_msg"}));
    private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";
    private static final String ERROR_INVOICE_LIST = "error";
    private static final String IMPORT_INVOICE_LIST = "import";
    private static final String format = "###,##0.00";
    private static final String RETURN_DATA_TO_PARENT = "returnDataToParent";
    private static final String CLICK_X_CALL_BACK_KEY = "clickX";

    /**
     * Closing can be vetoed. For any bill type except "personTicket", if data was not yet returned
     * to the parent and there is cached invoice data or at least one attachment row, the close is
     * cancelled and a confirm dialog opens with callback key "clickX".
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The poll-time cache entry is removed before the veto check, so it is gone even when the
        // close is cancelled.
        String timeCache = "PollAwsTime" + this.getView().getPageId();
        CacheHelper.remove(timeCache);
        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        
        if (!"personTicket".equals(billType)) {
            Object flag = this.getPageCache().get(RETURN_DATA_TO_PARENT);
            // The flag is "1" only after submitToBill has returned data to the parent, so a close
            // after a successful submit skips the confirm.
            if (!"1".equals(flag) && (!dataJson.isEmpty() || attachTotal > 0)) {
                String msg = ResManager.loadKDString("关闭后发票及附件信息将不会更新到单据，确认关闭？",
                        "FpzsMainPlugin_168", "imc-rim-formplugin");
                this.showDeleteConfirm(msg, CLICK_X_CALL_BACK_KEY);
                e.setCancel(true);
                return;
            }
        }
        // The invoice cache is cleared only when the close goes ahead, so a cancelled close keeps
        // the collected invoices.
        if(!dataJson.isEmpty()) {
            FpzsMainService.removeInvoiceDataCache(this.getView().getPageId());
        }
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(OPERATE_ENTRY);
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getView().getControl(OPERATE_ENTRY1);
        entryGrid1.addRowClickListener(this);
        EntryGrid entryGridAttach = (EntryGrid) this.getView().getControl(OPERATE_ENTRY_ATTACH);
        entryGridAttach.addRowClickListener(this);

        Button excelDownload = (Button) this.getView().getControl(EXCEL_DOWNLOAD);
        excelDownload.addClickListener(this);
        Button importButton = (Button) this.getView().getControl(BTN_IMPORT);
        importButton.addClickListener(this);
        Button uploadFile = (Button) this.getView().getControl("upload_file");
        uploadFile.addUploadListener(this);
        Button uploadInvoiceAttach = (Button) this.getView().getControl(UPLOAD_INVOICE_ATTACH);
        uploadInvoiceAttach.addUploadListener(this);
        
        Button uploadInvoiceAttachUnimport = (Button) this.getView().getControl(UPLOAD_INVOICE_ATTACH2);
        uploadInvoiceAttachUnimport.addUploadListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        this.addItemClickListeners(TOOLBARAP_IMPORT, TOOLBARAP_ERROR, TOOLBARAP_ATTACH, "toolbarap_submit");
        this.addClickListeners(LIST_ATTACH_BUTTON, CARD_ATTACH_BUTTON, LIST_INVOICE_BUTTON, CARD_INVOICE_BUTTON,
                "buttonap");

        Toolbar toolbar = this.getControl(TOOLBARAP_ATTACH);
        // The attachment toolbar may be absent from the form, so its upload listener is added only
        // when the control exists.
        if( toolbar != null) {
            toolbar.addUploadListener(this);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // The value stored under "add_attach" is a serial number, and the entry keyed by that
        // serial number is removed, not "add_attach" itself.
        IPageCache pageCache = new PageCache(this.getView().getPageId());
        String serialNo = pageCache.get(ADD_ATTACH);
        if (!StringUtils.isEmpty(serialNo)) {
            pageCache.remove(serialNo);
            return;
        }
    }
    @Override
    public void afterUpload(UploadEvent evt) {
    	String callbackKey = evt.getCallbackKey();
    	 if(callbackKey != null) {
    		if("add_attach".equals(callbackKey)) {
    			return;
    		}
    		if(callbackKey.startsWith("upload_invoice_attach")) {
    			return;
    		}
    	 }
    }

    @Override
    public void click(EventObject evt) {
        Control properties = (Control) evt.getSource();
        String clickKey = properties.getKey();
        if (EXCEL_DOWNLOAD.equals(clickKey)) {
            if (InvoiceConfigUtils.isZhCn()) {
                // Chinese locale gets the localized template name; every other locale gets the
                // English file.
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("buttonap".equals(clickKey)) {
            checkClose();
        } else if (BTN_IMPORT.equals(clickKey)) {
            submitToBill();
        } else if (LIST_ATTACH_BUTTON.equals(clickKey)) {
            // List mode is the absence of the cache key and card mode is the value "card", so
            // removing the key switches back to list.
            this.getView().getPageCache().remove("attach_list_model");
            showAttachModel();
        } else if (CARD_ATTACH_BUTTON.equals(clickKey)) {
            this.getView().getPageCache().put("attach_list_model", "card");
            showAttachModel();
        } else if (LIST_INVOICE_BUTTON.equals(clickKey)) {
            this.getView().getPageCache().remove("invoice_list_model");
            showInvoiceModel();
        } else if (CARD_INVOICE_BUTTON.equals(clickKey)) {
            this.getView().getPageCache().put("invoice_list_model", "card");
            showInvoiceModel();
        } else if (ADD_ATTACH.equals(properties.getKey())) {
            this.getPageCache().remove(ADD_ATTACH);
            showAttachUpload();
        }
    }

    private void checkClose(){
        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        // Any value other than "0", including an unset config, closes the page without checking
        // invoices.
        if(!"0".equals(verifySaveFlag)){
            this.getView().close();
            return;
        }
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        // The list cache is deleted before filtering, even when the check below keeps the page
        // open.
        FpzsMainService.deleteListCache(getView().getPageId());
        JSONArray invoiceData = new JSONArray();

        for (String key : dataJson.keySet()) {
            JSONObject invoice = dataJson.getJSONObject(key);
            // Invoices rejected by isFilter and empty entries do not count toward the importable
            // set.
            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }

            invoiceData.add(invoice);
        }
        if (invoiceData.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无符合条件的发票可导入，请检查发票是否合规。",
                    "FpzsMainPlugin_164", "imc-rim-formplugin"), 3000);
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("操作成功","ClassInvoiceService_4",
                "imc-rim-formplugin"), 3000);
        this.getView().close();
    }

    private void submitToBill() {
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        Object linkKey = param.get("linkKey");
        int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        JSONObject returnData = new JSONObject();
        JSONArray attachData = new JSONArray();
        String billId = "billId";
        // billId falls back to the literal "billId" only when the parameter map is empty. A
        // non-empty map without "billId" leaves it null.
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");
        String showBillData = (String) param.get("showBillData");
        // updateType is "1" by default and "0" when the bill data is shown ("showBillData" = "1").
        returnData.put("updateType", "1");
        if ("1".equals(showBillData)) {
            returnData.put("updateType", "0");
        }
        // attachCacheArray is persisted and cached for push, while attachData is what the caller
        // receives. The two carry different field sets per row.
        JSONArray attachCacheArray = new JSONArray();
        for (int i = 0; i < attachTotal; i++) {
            String serialNo = ((String) this.getModel().getValue("serial_no3", i));
            String attachId = ((String) this.getModel().getValue("attachid", i));
            JSONObject attach = new JSONObject(true);
            attach.put("serialNo", serialNo);
            attach.put("attachId",attachId);
            attach.put("attachType", (String) this.getModel().getValue("attach_type", i));
            String attachName = (String) this.getModel().getValue("attach_name", i);
            attach.put("attachName",attachName);
            String fileExtension  = (String) this.getModel().getValue("file_extension", i);
            attach.put("fileExtension", fileExtension);
            // Name and extension are joined with a dot, e.g. "scan" and "pdf" give "scan.pdf".
            attach.put("originalFileName", attachName+'.'+fileExtension);
            attach.put("attachNo", (String) this.getModel().getValue("attach_no", i));
            attach.put("attachUrl", (String) this.getModel().getValue("attach_path", i));
            attach.put("remark", (String) this.getModel().getValue("attach_remark", i));
            attach.put("attachIcon", (String) this.getModel().getValue("attach_icon", i));
            attach.put("uploadDate", this.getModel().getValue("upload_date", i));
            this.getModel().getValue("attach_category_grid");
            this.getModel().getValue("attach_categoryid");
            attach.put("expenseId",billId);
            DynamicObject  categoryGrid = (DynamicObject) this.getModel().getValue("attach_category_grid",i);
            // The category id is added only when a category is set on the row.
            if(categoryGrid != null) {
            	attach.put("attachCategory",categoryGrid.getLong("id"));
            }
            attachCacheArray.add(attach);
            JSONObject dataJson = new JSONObject();
            dataJson.put("serialNo", serialNo);
            dataJson.put("attachId", attachId);
            dataJson.put("attachUrl" , (String) this.getModel().getValue("attach_path", i));
            dataJson.put("attachType" , (String) this.getModel().getValue("attach_type", i));
            dataJson.put("attachNo" , (String) this.getModel().getValue("attach_no", i));
            dataJson.put("attachName" , (String) this.getModel().getValue("attach_name", i));
            dataJson.put("remark" , (String) this.getModel().getValue("attach_remark", i));
            dataJson.put("attachSize", this.getModel().getValue("attach_size", i));
            dataJson.put("attachIcon", this.getModel().getValue("attach_icon", i));
            dataJson.put("uploadDate", this.getModel().getValue("upload_date", i));

            attachData.add(dataJson);
        }
        attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);

        returnData.put("attachData", attachData);

        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        FpzsMainService.deleteListCache(this.getView().getPageId());
        JSONArray invoiceData = new JSONArray();
        JSONArray invoiceVerifyData = new JSONArray();
        JSONArray serialNos = new JSONArray();
        for (String key : dataJson.keySet()) {
            JSONObject invoice = dataJson.getJSONObject(key);
            // Every invoice, including filtered and empty ones, goes into the verify result. Only
            // the ones passing the filter are imported.
            invoiceVerifyData.add(invoice);
            String serialNo = invoice.getString("serialNo");
            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }

            // The HTML validation message is kept only for the "expense_pc" resource.
            if (!"expense_pc".equals(param.get("resource"))) {
                invoice.remove("validateMessage_html");
            }
            serialNos.add(serialNo);
            invoiceData.add(invoice);

        }
        saveVerifyResult(invoiceVerifyData);

        ExpenseRelationService ers = new ExpenseRelationService();
        String fileBagNo;
        String billType = (String) param.get("billType");
        // The file bag is looked up by billType when one is given, otherwise by entityId.
        if (StringUtils.isEmpty(billType)) {
            fileBagNo = ers.queryFileBagNo(billId, entityId);
        } else {
            fileBagNo = ers.queryFileBagNo(billId, billType);
        }
        boolean fileBagEmpty = StringUtils.isEmpty(fileBagNo);
        boolean isShowBillData = "1".equals(param.get("showBillData"));

        // Submitting stops only when there is no file bag, no attachment, no importable invoice,
        // and the bill data is not shown. Any one of these is enough to continue.
        if (fileBagEmpty && attachTotal < 1 && invoiceData.isEmpty() && !isShowBillData) {
            this.getView().showTipNotification(ResManager.loadKDString("无符合条件的导入数据，请检查：是否已采集发票附件或文件袋；采集的发票是否合规。",
                    "FpzsMainPlugin_108", "imc-rim-formplugin"), 3000);
            return;
        }
        removeItem(invoiceData, param);

        // Classification runs only for a non-empty invoice list.
        if(!invoiceData.isEmpty()) {
            List<Map<String, Object>> invoiceList = new ArrayList<>(invoiceData.size());
            for (int i = 0; i < invoiceData.size(); i++) {
                invoiceList.add(invoiceData.getJSONObject(i));
            }
            InvoiceClassService.getInstance().initInvoiceClassBySerialNo(invoiceList);
        }
        
        returnData.put("invoiceData", invoiceData);
        Object pushType = param.get("pushType");
        logger.info("发票助手导入单据的数据:{}",returnData);
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手导入单据", "FpzsMainPlugin_109", "imc-rim-formplugin"),
                String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")), returnData.toJSONString());
        // In show-bill-data mode the pushed serial numbers and attachments are cached for the bill
        // as well as returned.
        if (isShowBillData) {
            FpzsMainService.cacheFpzsPushInvoices(billId, entityId, resource, serialNos);
            attachQueryService.cacheFpzsPushAttachs(billId, entityId, resource, attachCacheArray);
        }

        // A push type means the data goes out through a channel instead of returnDataToParent.
        // This page is not closed on that path, and the returned flag is not set.
        if (pushType != null) {

            // Without a linkKey there is no target for the push, so nothing is sent and the page
            // stays open.
            if (ObjectUtils.isEmpty(linkKey)) {
                logger.info("发票助手导入单据的linkKey为空:{}-{}", String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")));
                return;
            }

            FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
            if ("socket".equals(pushType.toString())) {
                MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
            } else if ("poll".equals(pushType.toString())) {
                // Poll consumers read the payload from "rim_push:" plus the linkKey, which expires
                // after 2 × 60 = 120 seconds.
                CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 60 * 2);
            } else if ("custom".equals(pushType)) {
                FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
                OpenCloseCallBackUrlUtils.pushDataToCustom(this, "custom_push", linkKey.toString(), returnData.toJSONString());
            }

            String closedCallBackUrl = (String) param.get("closedCallBackUrl");
            // The close callback URL is opened when a URL is supplied or when openType is "2".
            if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(param.get("openType"))) {
                OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", param);
            }
        } else {
            // Auto-fill runs before the data is returned to the parent.
            InvoiceAutoFillBillService iafbs = new InvoiceAutoFillBillService();
            iafbs.autoFill(this.getView(), returnData);
            this.getView().returnDataToParent(returnData);
            // The flag must be set before close() so that beforeClosed sees "1" and does not
            // cancel the close with the confirm dialog.
            this.getPageCache().put(RETURN_DATA_TO_PARENT, "1");
            this.getView().close();
        }

    }
}
