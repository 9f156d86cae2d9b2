/*
 * Drives a page that collects invoices and attachments from local uploads, a scanner, pushed
 * messages and child forms, and hands them back to a bill. Recognized invoices live in the page's
 * invoice data cache, a JSON object keyed by serial number. FpzsMainService.isFilter splits that
 * cache into an importable group and a filtered group, and the counts, totals, card entries and
 * list panels all follow that split. Each attachment is held both as a pair of rows at the same
 * index in attach_grid_entry and attach_card_entry, and as an entry in a page attachment cache.
 * Most changes end in showFlex, which picks the panels for the stored tab and then recomputes the
 * totals. submitToBill builds the return payload and then either pushes it by socket, poll cache
 * or custom callback, or returns it to the parent view and closes the page.
 */
package kd.imc.rim.formplugin.fpzs;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.url.UrlService;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.fpzs.InvoiceClassService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyStatisticsService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.multitenant.service.AbstractFpzsPluginService;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.service.InvoiceAutoFillBillService;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.OpenCloseCallBackUrlUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.fpzs.operate.FpzsOperateService;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * One instance handles every event of the page. initialize and registerListener register it as the
 * row-click, upload, click and tab-select listener on the page's own controls.
 */
public class FpzsMainPlugin extends LicenseFormPlugin  implements RowClickEventListener, UploadListener, TabSelectListener {

    private static Log logger = LogFactory.getLog(FpzsMainPlugin.class);
    /**
     * Trace ids already seen for local uploads, each mapped to "1". customEvent uses this map so
     * that upload events sharing one request trace start scannerProcess only once. The map is
     * created on first use and cleared before adding when it already holds more than one id, so it
     * never holds more than two.
     */
    private Map<String, String> traceMap;

    /**
     * Folder and file name passed to ExcelHelper.downloadTemplate when InvoiceConfigUtils.isZhCn
     * holds. Other locales download invoicecheck.xlsx from the same folder.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "\u53d1\u7968\u67e5\u9a8c\u6a21\u677f.xlsx";
    private static final String ATTACH_PDF_ICON_NAME = "fpy_icon_pdf.png";
    private static final String ATTACH_PDF_ICON_URL = "/rim/attach/fpy_icon_pdf.png";
    /**
     * Control, entry and field keys of the form. Many handlers below write the same keys as string
     * literals, so renaming a key in the form means changing both the constant and every literal
     * that repeats it.
     */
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
    /**
     * Panel that showInvoiceFlex makes visible and showAttachFlex hides, together with radio_flex.
     */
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
	/**
	 * Tag children of each importable card. showTipsTag shows the one matching the row's error
	 * level and hides the other two, so a card shows at most one tag.
	 */
	private static final List<String> IMPORT_MSG_LIST = new ArrayList<>(Arrays.asList("import_filter_msg",
			"import_red_msg", "import_yellow_msg"));

	/**
	 * Tag children of each filtered card, handled by showTipsTag the same way as the importable
	 * list.
	 */
	private static final List<String> ERROR_MSG_LIST = new ArrayList<>(Arrays.asList("error_filter_msg",
			"error_red_msg", "error_yellow_msg"));
    private static final String PAGE_COMPANY_INVOICE = "rim_fpzs_company_invoice";
    /**
     * Table-type suffixes. getTableId appends them to the page id, and deleteCardInvoiceRow,
     * getSelectedCardInvoice and clearInvoiceTable recognize the table again with endsWith or
     * indexOf.
     */
    private static final String ERROR_INVOICE_LIST = "error";
    private static final String IMPORT_INVOICE_LIST = "import";
    /**
     * Amount pattern: 1234.5 is shown as 1,234.50. calculationSum writes the same pattern as a
     * literal and only replaces it for a single currency whose precision is not 2.
     */
    private static final String format = "###,##0.00";
    /**
     * Page-cache flag set to "1" once data has been returned to the parent or the user has
     * confirmed closing. While it is "1", beforeClosed lets the page close without asking again.
     */
    private static final String RETURN_DATA_TO_PARENT = "returnDataToParent";
    /**
     * Callback id of the close prompt. confirmCallBack matches it as the literal "clickX".
     */
    private static final String CLICK_X_CALL_BACK_KEY = "clickX";

    /**
     * Runs on every close attempt. For any billType other than personTicket, the close is
     * cancelled and a Yes/No prompt shown when the page still holds cached invoices or attachment
     * rows and nothing has been returned yet. A Yes in confirmCallBack sets the returned flag and
     * closes again, and that second attempt passes this check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The poll-time entry for this page is dropped before any other check, so it is removed
        // even when the close is then cancelled.
        String timeCache = "PollAwsTime" + this.getView().getPageId();
        CacheHelper.remove(timeCache);
        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        
        if (!"personTicket".equals(billType)) {
            Object flag = this.getPageCache().get(RETURN_DATA_TO_PARENT);
            if (!"1".equals(flag) && (!dataJson.isEmpty() || attachTotal > 0)) {
                String msg = ResManager.loadKDString("关闭后发票及附件信息将不会更新到单据，确认关闭？",
                        "FpzsMainPlugin_168", "imc-rim-formplugin");
                this.showDeleteConfirm(msg, CLICK_X_CALL_BACK_KEY);
                e.setCancel(true);
                return;
            }
        }
        // Reached only when the page really closes, so the page's invoice cache is discarded only
        // when the page goes away.
        if(!dataJson.isEmpty()) {
            FpzsMainService.removeInvoiceDataCache(this.getView().getPageId());
        }
    }

    /**
     * Hooks this plugin to the three operation grids for row clicks, to the template and import
     * buttons for clicks, and to the three upload buttons. Each control is cast and used directly,
     * so each of these keys must exist on the form.
     */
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

    /**
     * The tab, toolbars and buttons registered here route to tabSelected, itemClick and click. The
     * attachment toolbar is looked up with a null guard, so the form may leave it out.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        this.addItemClickListeners(TOOLBARAP_IMPORT, TOOLBARAP_ERROR, TOOLBARAP_ATTACH, "toolbarap_submit");
        this.addClickListeners(LIST_ATTACH_BUTTON, CARD_ATTACH_BUTTON, LIST_INVOICE_BUTTON, CARD_INVOICE_BUTTON,
                "buttonap", ADD_ATTACH);

        Toolbar toolbar = this.getControl(TOOLBARAP_ATTACH);
        if( toolbar != null) {
            toolbar.addUploadListener(this);
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // A direct upload is linked to no invoice, so a pending invoice link ("add_attach", the
        // serial number of the invoice an earlier upload was meant for) is dropped.
        IPageCache pageCache = new PageCache(this.getView().getPageId());
        String serialNo = pageCache.get(ADD_ATTACH);
        if (!StringUtils.isEmpty(serialNo)) {
            pageCache.remove(ADD_ATTACH);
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

    /**
     * Dispatches button clicks by control key. The list and card buttons first write the chosen
     * view into the page cache, where a missing entry means list mode, and only then re-render.
     * getSelectedRows, getInvoiceCardSerialNo, getCurrentAttachIndex and operateCustomTable read
     * that entry later.
     */
    @Override
    public void click(EventObject evt) {
        Control properties = (Control) evt.getSource();
        String clickKey = properties.getKey();
        if (EXCEL_DOWNLOAD.equals(clickKey)) {
            // The template file follows the UI language. The file named by TEMPLATE_NAME is used
            // when isZhCn holds, otherwise invoicecheck.xlsx.
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("buttonap".equals(clickKey)) {
            checkClose();
        } else if (BTN_IMPORT.equals(clickKey)) {
            submitToBill();
        } else if (LIST_ATTACH_BUTTON.equals(clickKey)) {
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
            // Clears any invoice serial left by a card's add-attachment action, so files uploaded
            // from this button are not linked to an invoice.
            this.getPageCache().remove(ADD_ATTACH);
            showAttachUpload();
        }
    }

    /**
     * Close-button handler. When the verify_save config is anything but "0", the page closes at
     * once. With "0", it closes only if at least one cached invoice is neither filtered nor empty;
     * otherwise it shows a tip and stays open.
     */
    private void checkClose(){
        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        if(!"0".equals(verifySaveFlag)){
            this.getView().close();
            return;
        }
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        FpzsMainService.deleteListCache(getView().getPageId());
        JSONArray invoiceData = new JSONArray();

        for (String key : dataJson.keySet()) {
            JSONObject invoice = dataJson.getJSONObject(key);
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

    /**
     * Builds the payload returned to the calling bill. The payload holds every attachment row, the
     * importable invoices, and an updateType of "1", or "0" when the caller asked to show existing
     * bill data. Attachments are registered to the bill before any check. Verify results are saved
     * for every cached invoice, filtered ones included. The method stops with a tip when there is
     * no file bag, no attachment row, no importable invoice and bill-data mode is off.
     */
    private void submitToBill() {
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        Object linkKey = param.get("linkKey");
        int attachTotal = this.getModel().getEntryRowCount(ATTACH_GRID_ENTRY);
        JSONObject returnData = new JSONObject();
        JSONArray attachData = new JSONArray();
        // Cache key used when the page was opened without custom params is the literal "billId".
        // When params are present, their billId replaces it, and that value may be null.
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        AttachQueryService attachQueryService = new AttachQueryService();
        String entityId = (String) param.get("entityId");
        String resource = (String) param.get("resource");
        String showBillData = (String) param.get("showBillData");
        returnData.put("updateType", "1");
        if ("1".equals(showBillData)) {
            returnData.put("updateType", "0");
        }
        JSONArray attachCacheArray = new JSONArray();
        // Each attachment row yields two shapes. attachCacheArray gets the camel-case fields plus
        // expenseId and the category id, for AttachQueryService. attachData gets the fields of the
        // returned payload. Example: attach_name "a" with file_extension "pdf" gives
        // originalFileName "a.pdf".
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
            // Rows without a category leave attachCategory out of the cached entry.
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
        // Runs before the emptiness check below, so attachments are registered to the bill even
        // when the method then returns with a tip.
        attachQueryService.addFpzsAttach(billId, entityId, resource, attachCacheArray);

        returnData.put("attachData", attachData);

        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        FpzsMainService.deleteListCache(this.getView().getPageId());
        JSONArray invoiceData = new JSONArray();
        JSONArray invoiceVerifyData = new JSONArray();
        JSONArray serialNos = new JSONArray();
        // invoiceVerifyData receives every cached invoice for verify statistics. Only entries that
        // pass isFilter and are not empty reach invoiceData and serialNos.
        for (String key : dataJson.keySet()) {
            JSONObject invoice = dataJson.getJSONObject(key);
            invoiceVerifyData.add(invoice);
            String serialNo = invoice.getString("serialNo");
            if (FpzsMainService.isFilter(invoice) || invoice.isEmpty()) {
                continue;
            }

            // The HTML validation message stays only for the expense_pc resource; every other
            // caller receives the invoice without it.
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

        // Example: no file bag, zero attachment rows, every invoice filtered and bill-data mode
        // off gives the tip and returns with nothing sent.
        if (fileBagEmpty && attachTotal < 1 && invoiceData.isEmpty() && !isShowBillData) {
            this.getView().showTipNotification(ResManager.loadKDString("无符合条件的导入数据，请检查：是否已采集发票附件或文件袋；采集的发票是否合规。",
                    "FpzsMainPlugin_108", "imc-rim-formplugin"), 3000);
            return;
        }
        // Item lines of some invoices are removed according to removeItem before class
        // initialization and sending.
        removeItem(invoiceData, param);

        if(!invoiceData.isEmpty()) {
            List<Map<String, Object>> invoiceList = new ArrayList<>(invoiceData.size());
            for (int i = 0; i < invoiceData.size(); i++) {
                invoiceList.add(invoiceData.getJSONObject(i));
            }
            // Invoice classes are initialized for the importable invoices by serial number before
            // the payload is logged and sent.
            InvoiceClassService.getInstance().initInvoiceClassBySerialNo(invoiceList);
        }
        
        returnData.put("invoiceData", invoiceData);
        Object pushType = param.get("pushType");
        logger.info("发票助手导入单据的数据:{}",returnData);
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("发票助手导入单据", "FpzsMainPlugin_109", "imc-rim-formplugin"),
                String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")), returnData.toJSONString());
        // In bill-data mode, the pushed serial numbers and attachments are cached under the bill
        // key. removeDeletedInvoiceCache and refreshAttachKeyCache later remove entries from these
        // caches by the same key.
        if (isShowBillData) {
            FpzsMainService.cacheFpzsPushInvoices(billId, entityId, resource, serialNos);
            attachQueryService.cacheFpzsPushAttachs(billId, entityId, resource, attachCacheArray);
        }

        // A pushType means the caller receives the data outside this view. "socket" sends it
        // through MsgSendFactory on the linkKey channel. "poll" writes it to CacheHelper under
        // rim_push:<linkKey> for 120 seconds. "custom" hands it to OpenCloseCallBackUrlUtils.
        // Without a linkKey nothing is pushed and the method returns.
        if (pushType != null) {

            if (ObjectUtils.isEmpty(linkKey)) {
                logger.info("发票助手导入单据的linkKey为空:{}-{}", String.valueOf(param.get("billId")), String.valueOf(param.get("billNo")));
                return;
            }

            FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
            if ("socket".equals(pushType.toString())) {
                MsgSendFactory.getSender().send(linkKey.toString(), returnData.toJSONString());
            } else if ("poll".equals(pushType.toString())) {
                CacheHelper.put("rim_push:" + linkKey, returnData.toJSONString(), 60 * 2);
            } else if ("custom".equals(pushType)) {
                FpzsMainService.clearPushInvoiceHtmlMsg(returnData);
                OpenCloseCallBackUrlUtils.pushDataToCustom(this, "custom_push", linkKey.toString(), returnData.toJSONString());
            }

            // After a push, a callback URL is opened when closedCallBackUrl is set or openType is
            // "2". This branch does not close the page itself.
            String closedCallBackUrl = (String) param.get("closedCallBackUrl");
            if (StringUtils.isNotEmpty(closedCallBackUrl) || "2".equals(param.get("openType"))) {
                OpenCloseCallBackUrlUtils.openCloseCallBackUrl(this, "custom_open_url", param);
            }
        } else {
            // Without pushType, the data goes back to the parent view. The returned flag is set
            // before close, so beforeClosed does not ask for confirmation.
            InvoiceAutoFillBillService iafbs = new InvoiceAutoFillBillService();
            iafbs.autoFill(this.getView(), returnData);
            this.getView().returnDataToParent(returnData);
            this.getPageCache().put(RETURN_DATA_TO_PARENT, "1");
            this.getView().close();
        }

    }

    /**
     * Builds the initial layout. It hides the lists and panels, initializes the scanner control
     * and caches the custom params. It then shows the invoice, oversea and attachment tabs
     * according to FpzsMainService.showOperateFpzs. Example: invoice false, oversea false and
     * attach true hides the invoice panel, shows tab_attach with flexpanelap11 and activates
     * tab_attach. With no permission at all, an error is shown and radio_flex is hidden.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        getView().setVisible(Boolean.FALSE, "all_invoice");
        getView().setVisible(false, "advconap_import");
        getView().setVisible(false, "advconap_error");
        getView().setVisible(false, "attach_panel");
        getView().setVisible(false, "flexpanelap11", "flexpanelap14");
        getView().setVisible(Boolean.FALSE, "attach_panel");
        getView().setVisible(Boolean.FALSE, "flexpanelap12");
        getView().setVisible(Boolean.FALSE, "edit_class");

        progressBarVisible(false, null);
        CustomControl scannerControl = getControl("custom_scanner");
        // 初始化扫描仪
        ScannerService.init(scannerControl, this.getView().getPageId());

        JSONObject customParam = FpzsMainService.cacheCustomParam(this);
        String billType = customParam.getString("billType");
        // A missing billType is treated as "fpzs" for the permission checks below.
        if (StringUtils.isEmpty(billType)) {
            billType = "fpzs";
        }
        // personTicket pages show flexpanelap12 and the edit_class item, and hide flexpanelap6.
        if ("personTicket".equals(billType)) {
            getView().setVisible(Boolean.TRUE, "flexpanelap12");
            getView().setVisible(Boolean.FALSE, "flexpanelap6");
            getView().setVisible(Boolean.TRUE, "edit_class");
        }
        Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
        Long userId = FpzsMainService.getUserId(customParam);
        Boolean showOversea = FpzsMainService.showOperateFpzs(this, billType, "tab_oversea", orgId, userId);
        // The oversea flag is cached as the text "true" or "false". calculationSum reads it to
        // choose the totals text without the currency unit.
        getView().getPageCache().put("showOversea", showOversea + "");
        Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, "tab_invoice", orgId, userId);
        Boolean showAttach = FpzsMainService.showOperateFpzs(this, billType, "tab_attach", orgId, userId);
        // All tabs and panels are hidden first. Each block below then only turns on what its
        // permissions allow and picks the active tab; the activeTab conditions exclude each other.
        getView().setVisible(Boolean.FALSE, "tab_invoice", "tab_oversea", "tab_attach", "flexpanelap11", "flexpanelap1", "flexpanelap14");
        // 是否设置发票tab
        Boolean isInvoiceFlex = false;
        Tab invoiceTab = getView().getControl("tabap");
        if (showInvoice) {
            getView().setVisible(Boolean.TRUE, "tab_invoice");
            getView().setVisible(Boolean.TRUE, "flexpanelap1");
            isInvoiceFlex = true;
            invoiceTab.activeTab("tab_invoice");
        }
        if (showOversea) {
            getView().setVisible(Boolean.TRUE, "tab_oversea");
            getView().setVisible(Boolean.TRUE, "flexpanelap1");
            getView().setVisible(Boolean.FALSE, "labelap5", "labelap8");
            isInvoiceFlex = true;
        }
        if (!showInvoice && showAttach) {
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
            getView().setVisible(Boolean.TRUE, "flexpanelap11");
        }
        // The attachment tab appears next to an invoice or oversea tab. When neither is shown, the
        // later block shows tab_attach together with flexpanelap11.
        if (isInvoiceFlex && showAttach) {
            getView().setVisible(Boolean.TRUE, "tab_attach");
        }
        if (!showInvoice && !showAttach && showOversea) {
            getView().setVisible(Boolean.FALSE, "tab_invoice");
            getView().setVisible(Boolean.FALSE, "tab_attach");
            getView().setVisible(Boolean.TRUE, "flexpanelap14");
        }
        if (!isInvoiceFlex && showAttach) {
            getView().setVisible(Boolean.TRUE, "tab_attach");
            getView().setVisible(Boolean.TRUE, "flexpanelap11");
        }
        if (!showInvoice && showOversea) {
            invoiceTab.activeTab("tab_oversea");
        }
        if (!showInvoice && !showOversea && showAttach) {
            invoiceTab.activeTab("tab_attach");
        }
        if (!showInvoice && !showAttach && !showOversea) {
            getView().showErrorNotification(ResManager.loadKDString("没有发票采集权限，请联系管理员。",
                    "FpzsMainPlugin_115", "imc-rim-formplugin", new Object[0]));
            getView().setVisible(Boolean.FALSE, "radio_flex");
        }
        String billId = customParam.getString("billId");
        // With showBillData "1" and a bill id, loading is deferred by a 100 ms client callback,
        // which clientCallBack handles after this event has finished.
        if ("1".equals(customParam.getString("showBillData")) && StringUtils.isNotEmpty(billId)) {
            this.getView().addClientCallBack("showBillData", 100);
        }
    }

    /**
     * Toolbar dispatcher. Delete and clear items only open a Yes/No prompt; confirmCallBack maps
     * each prompt's callback id to the real work. bar_excel and bar_import repeat the button paths
     * of click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        if ("del_import".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中发票吗？",
                    "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]),"delete_import_invoice_List");
        } else if ("del_error".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中发票吗？",
                    "FpzsMainPlugin_110", "imc-rim-formplugin", new Object[0]),"delete_error_invoice_List");
        } else if ("del_attach".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定删除选中附件吗？",
                    "FpzsMainPlugin_111", "imc-rim-formplugin", new Object[0]), "del_attach");
        } else if ("clear_import".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空可导入发票列表吗？",
                    "FpzsMainPlugin_112", "imc-rim-formplugin", new Object[0]), "clear_import_invoice_List");
        } else if ("clear_error".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空不可导入发票列表吗？",
                    "FpzsMainPlugin_113", "imc-rim-formplugin", new Object[0]), "clear_error_invoice_List");
        } else if ("clear_attach".equals(item)) {
            showDeleteConfirm(ResManager.loadKDString("确定清空当前列表吗？",
                    "FpzsMainPlugin_114", "imc-rim-formplugin", new Object[0]), "clear_attach");
        } else if ("choose_attach_type".equals(item)) {
            showAttachTypeBase();
        } else if ("bar_excel".equals(item)) {
            boolean isZhcn = InvoiceConfigUtils.isZhCn();
            if (isZhcn) {
                ExcelHelper.downloadTemplate(this, "templates", "发票查验模板.xlsx");
            } else {
                ExcelHelper.downloadTemplate(this, "templates", "invoicecheck.xlsx");
            }
        } else if ("bar_import".equals(item)) {
            this.submitToBill();
        } else if ("edit_class".equals(item)) {
            // edit_class stays disabled while the custom table gathers the selected rows.
            // editClass enables it again when the datagrid_editClass event arrives.
            getView().setEnable(false, "edit_class");
            operateCustomTable("import", "editClass");
        }
    }


    /**
     * Each of the three operation grids keeps its operate type in its own field: operate_type,
     * operate_type1 or operate_type_attach. The type is stored in the page cache before operate
     * runs, because later scanner events read it to tell an attachment scan
     * (operate_attach_scanner) from an invoice scan. A type with no service does nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("operate_entry".equals(key) || "operate_entry_attach".equals(key) || "operate_entry1".equals(key)) {
            Integer selectRow = evt.getRow();
            String operateType = (String) this.getModel().getValue("operate_type", selectRow);
            if ("operate_entry_attach".equals(key)) {
                operateType = (String) this.getModel().getValue("operate_type_attach", selectRow);
            } else if ("operate_entry1".equals(key)) {
                operateType = (String) this.getModel().getValue("operate_type1", selectRow);
            }
            FpzsOperateService service = FpzsOperateService.newInstance(this, operateType);
            if (service != null) {
                this.getView().getPageCache().put("operate_type", operateType);
                service.operate();
            }

        }
    }

    /**
     * Front-end event dispatcher. pushData and onMessage carry pushed data. scanner_* events come
     * from the scanner control. datagrid_* events come from the custom invoice tables.
     * uploadfile_upload comes from local upload. interval drives polling for pushed messages.
     * dialog continues either the bill-data load or the scanner progress. pushData/onMessage and
     * onError are tested separately from the else-if chain.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if ("pushData".equals(eventName)
                || "onMessage".equals(eventName)) {
            dealWebSoceketMsag(eventArgs);
        }
        if ("onError".equals(eventName)) {
            // Drops the linkkey page-cache entry and shows the error text for 10 seconds.
            getView().getPageCache().remove("linkkey");
            getView().showTipNotification(eventArgs, 10000);
        }
        if ("scanner_fail".equals(eventName)) {
            // When ScannerService.scannerFail returns true, progress is refreshed the same way as
            // after an upload finishes.
            boolean isLogin = ScannerService.scannerFail(this, eventArgs);
            if (isLogin) {
                scannerProcess("uploadFinish");
            }
        } else if ("scanner_success".equals(eventName)) {
            if (!StringUtils.isEmpty(eventArgs)) {
                JSONObject json = JSON.parseObject(eventArgs);
                JSONObject data = json.getJSONObject("data");
                String url = data.getString("url");
                String name = data.getString("name");
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传成功：" + operateType + "," + url + "," + name);
                // Scans made for invoices go to recognition with a PC_SCANNER business param.
                // Scans made from the attachment operation are stored as attachments instead.
                if (!"operate_attach_scanner".equals(operateType)) {
                    String pageId = this.getView().getPageId();
                    JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_SCANNER.getCode());
                    businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
                    if (StringUtils.isEmpty(businessParam.getString("billType"))) {
                        businessParam.put("billType", "fpzs");
                    }
                    ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name,
                            businessParam, FpzsMainService.getCustomParam(this));
                } else {
                    try {
                        JSONArray upload = new JSONArray();
                        JSONObject urlInfo = new JSONObject();
                        urlInfo.put("url", url);
                        urlInfo.put("name", name);
                        urlInfo.put("resource", "scanner");
                        upload.add(urlInfo);
                        String pageId = this.getView().getPageId();
                        Boolean lockFlag = Boolean.FALSE;
                        // Attachment updates for one page are serialized by a distributed lock
                        // named after the page. Up to 30 tries of 500 ms each (200 * 1000 / 400)
                        // wait about 15 seconds before the upload is reported as failed.
                        try (DLock l = DLock.create("updateAttachView" + pageId, ResManager.loadKDString(
                                "更新附件页面锁", "FpzsMainPlugin_116", "imc-rim-formplugin", new Object[0]))) {
                            for (int i = 0; i < 30; i++) {
                                if (l.tryLock(200 * 1000 / 400)) {
                                    try {
                                        updateAttachView(upload);
                                        lockFlag = Boolean.TRUE;
                                    } finally {
                                        l.unlock();
                                    }
                                    break;
                                }
                            }
                        }
                        // lockFlag stays false only when all 30 tries missed the lock. An
                        // exception inside updateAttachView goes to the outer catch instead.
                        if (!lockFlag) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("附件上传失败：%1$s。",
                                    "FpzsMainPlugin_117", "imc-rim-formplugin", new Object[0]), name));
                        }
                    } catch (Exception exception) {
                        logger.error("扫描仪上传附件失败", exception);
                        this.getView().showErrorNotification(ResManager.loadKDString("附件上传失败",
                                "FpzsMainPlugin_118", "imc-rim-formplugin", new Object[0]));
                    }
                }
            }
        } else if ("scanner_uploadFinish".equals(e.getEventName())) {
            // Progress is refreshed only when uploadFinish returns false and the scan was not an
            // attachment scan.
            boolean isLogin = ScannerService.uploadFinish(eventArgs);
            if (!isLogin) {
                String operateType = this.getView().getPageCache().get("operate_type");
                logger.info("扫描仪上传结束：" + operateType);
                if (!"operate_attach_scanner".equals(operateType)) {
                    scannerProcess("uploadFinish");
                }
            }
        } else if ("datagrid_deleteRow".equals(e.getEventName())) {
            deleteInvoiceRow(eventArgs);
        } else if ("datagrid_clearTable".equals(eventName)) {
            clearInvoiceTable(eventArgs);
        } else if ("datagrid_click".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String rowkey = json.getString("rowkey");
            if ("viewInvoice".equals(clickkey)) {
                showInvoiceEdit(rowkey);
            } else if ("addAttach".equals(clickkey)) {
                // The row's serial is kept so the next upload links its files to that invoice in
                // updateAttachView.
                this.getPageCache().put("add_attach", rowkey);
                showAttachUpload();
            }
        } else if ("dialog".equals(eventName)) {
            JSONObject jsonObject = JSON.parseObject(eventArgs);
            // A dialog event whose dialogId is showBillData loads the next batch of bill data; any
            // other dialog refreshes the scanner progress.
            if (null != jsonObject && "showBillData".equals(jsonObject.getString("dialogId"))) {
                showBillDataProcess();
            } else {
                scannerProcess("dialog");
            }
        } else if ("uploadfile_upload".equals(eventName)) {
            // 本地上传
            JSONObject json = JSON.parseObject(eventArgs);
            String status = json.getString("status");
            String name = json.getString("name");
            String errcode = json.getString("errcode");
            String description = json.getString("description");
            // errcode 40002 is reported as an unsupported file type even when status is success.
            if ("success".equals(status) && !"40002".equals(errcode)) {
                String url = json.getString("url");
                String pageId = this.getView().getPageId();
                logger.info("uploadfile_upload{},{}", pageId, RequestContext.get().getTraceId());
                JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
                businessParam.put("uploadIndex", ScannerService.getUploadIndex(json));
                if (StringUtils.isEmpty(businessParam.getString("billType"))) {
                    businessParam.put("billType", "fpzs");
                }
                ScannerService.recognitionInvoice("fpzs", this.getView().getPageId(), url, name,
                        businessParam, FpzsMainService.getCustomParam(this));
                // Several upload events can share a trace id, and only the first one seen per
                // trace starts scannerProcess. Example: files a and b under trace T call
                // scannerProcess once. Trace U then calls it again and the map holds T and U.
                // Trace V clears the map before adding V.
                String traceId = RequestContext.get().getTraceId();
                if (traceMap == null || traceMap.get(traceId) == null) {
                    scannerProcess("upload");
                }
                if (traceMap == null) {
                    traceMap = new HashMap<>(16);
                } else if (traceMap.size() > 1) {
                    traceMap.clear();

                }
                traceMap.put(traceId, "1");
            } else if ("40002".equals(errcode)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败,不支持的文件类型",
                        "FpzsMainPlugin_119", "imc-rim-formplugin", new Object[0]), name));
            } else {
                if (StringUtils.isEmpty(description)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件：%1$s上传失败",
                            "FpzsMainPlugin_120", "imc-rim-formplugin", new Object[0]), name));
                } else {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("文件“%1$s”上传失败:%2$s",
                            "FpzsMainPlugin_121", "imc-rim-formplugin", new Object[0]), name, description));
                }
            }
        } else if ("interval".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String type = json.getString("eventName");
            String linkKey = json.getString("linkKey");
            // Polling: when the timer reports pooling with a linkKey, a message cached for that
            // key is handled as a push, and the entry is then removed.
            if (!StringUtils.isEmpty(linkKey) && "pooling".equals(type)) {
                String cache = ScannerService.getPushMsgFormCache(linkKey);
                if (!StringUtils.isEmpty(cache)) {
                    dealWebSoceketMsag(cache);
                    CacheHelper.remove(linkKey);
                }
            }
        } else if ("datagrid_editClass".equals(eventName)) {
            this.editClass(eventArgs);
        } else if ("showMsg".equals(eventName)) {
            String msg = eventArgs;
            this.getView().showTipNotification(msg);
        } else if ("view_detail".equals(eventName)) {
            JSONObject json = JSON.parseObject(eventArgs);
            String taxNo = json.getString("taxNo");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("rim_black_list_view");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxNo", taxNo);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles a pushed message. Text that fails to parse, or has no data object, is ignored. With
     * a resource and ids, invoices and attachments that are already stored are shown by id.
     * Otherwise the payload is raw data that AbstractFpzsPluginService stores first: invoices with
     * their files, then attachments for the page's rim_user. Only then are they shown. The
     * qrCodePage entry is removed after either branch.
     */
    public void dealWebSoceketMsag(String eventArgs) {
        logger.info("onMessage:{}", eventArgs);
        JSONObject result = null;
        try {
            result = JSON.parseObject(eventArgs);
        } catch (Exception ex) {
            return;
        }
        if (null == result) {
            return;
        }
        String resource = result.getString("resource");
        JSONObject data = result.getJSONObject("data");
        if (null == data) {
            return;
        }
        JSONArray invoiceData = data.getJSONArray("invoiceData");
        JSONArray attachIds = data.getJSONArray("attachIds");
        // Example: resource "x" with attachIds [5] and no invoiceData only updates the attachment
        // list. Without a resource, the WEIXIN path below runs even if ids are present.
        if (!StringUtils.isEmpty(resource) && (!CollectionUtils.isEmpty(attachIds) || !CollectionUtils.isEmpty(invoiceData))) {
            List<Long> invoiceIds = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(invoiceData)) {
                for (int i = 0; i < invoiceData.size(); i++) {
                    invoiceIds.add(invoiceData.getLong(i));
                }
                showSelectInvoice(invoiceIds, null, null);
            }
            // 解析附件信息
            updateAttachList(ListUtils.parseLongList(attachIds));
        } else {
            String pageId = this.getView().getPageId();
            JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.WEIXIN.getCode());
            AbstractFpzsPluginService service = AbstractFpzsPluginService.newInstance();
            // 推送的发票数据解析入库
            try {
                JSONObject pushResult = service.dealWxPushInvoiceDataWithFile(invoiceData, data.getJSONArray("fids"), businessParam);

                List<Long> invoiceIds = new ArrayList<>();
                // 发票
                JSONArray invoiceIdArray = pushResult == null ? null : pushResult.getJSONArray("invoiceIds");
                if (invoiceIdArray != null) {
                    for (int i = 0; i < invoiceIdArray.size(); i++) {
                        invoiceIds.add(invoiceIdArray.getLong(i));
                    }
                }
                List<String> uploadFileSerials = new ArrayList<>();
                JSONArray serialArray = pushResult == null ? null : pushResult.getJSONArray("uploadFileSerials");
                if (serialArray != null) {
                    for (int i = 0; i < serialArray.size(); i++) {
                        String serial = serialArray.getString(i);
                        if (StringUtils.isNotEmpty(serial)) {
                            uploadFileSerials.add(serial);
                        }
                    }
                }
                // 融合发票/电子文件展示
                showSelectInvoice(invoiceIds, null, null, uploadFileSerials);
            } catch (KDException e) {
                this.getView().showTipNotification(e.getMessage());
            }
            JSONArray attachmentDatas = data.getJSONArray("attachmentData");
            // 保存附件
            List<Long> newAttachIds = service.saveAwsAttach(attachmentDatas, BigDecimalUtil.transDecimal(FpzsMainService.getCustomParam(this).get("rim_user")).longValue());
            // 解析附件信息
            updateAttachList(newAttachIds);
        }
        this.getView().getPageCache().remove("qrCodePage");
    }

    /**
     * Stores the selected tab for showFlex. For the invoice and oversea tabs, it checks permission
     * for that tab again, hiding the tab and showing the attachment panel when access is denied.
     * It then adds or removes the custom_upload area according to the upload permission read from
     * pc_config_tag. The attachment tab goes straight to showFlex.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tab = tabSelectEvent.getTabKey();
        getPageCache().put("tabSelect", tab);

        String entityId = getView().getEntityId();
        if (tab.equalsIgnoreCase("tab_invoice")
                || tab.equalsIgnoreCase("tab_oversea")) {
            JSONObject customParam = FpzsMainService.cacheCustomParam(this);
            String billType = customParam.getString("billType");
            Long orgId = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
            Long userId = FpzsMainService.getUserId(customParam);
            Boolean showInvoice = FpzsMainService.showOperateFpzs(this, billType, tab, orgId, userId);
            if (!showInvoice) {
                getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap11"});
                getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            }
            if (!showInvoice && "tab_invoice".equals(tab)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tab_invoice"});
            } else if (!showInvoice && "tab_oversea".equals(tab)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tab_oversea"});
            }
            JSONObject pcConfigMap = FpzsMainService.getOperateConfigMap(billType, "pc_config_tag", orgId);
            String invoiceUploadType = (String) pcConfigMap.get("operate_upload");
            // Permission items come from FpzsConstant.createPermMap under the same keys used for
            // the config values.
            String invoiceUploadPermItem = (String) FpzsConstant.createPermMap().get("operate_upload");
            String overseaUploadType = (String) pcConfigMap.get("pc_oversea_file_upload");
            String overseaUploadPermItem = (String) FpzsConstant.createPermMap().get("pc_oversea_file_upload");
            Boolean allowInvoiceUpload = FpzsMainService.getPermissionResult(invoiceUploadType, invoiceUploadPermItem, entityId, orgId, userId);
            Boolean allowOverseaUpload = FpzsMainService.getPermissionResult(overseaUploadType, overseaUploadPermItem, entityId, orgId, userId);
            CustomControl uploadControl = (CustomControl) this.getControl("custom_upload");
            // On the oversea tab, the upload area is initialized for oversea files or removed when
            // not allowed. On the invoice tab, it is only removed when not allowed.
            if (allowOverseaUpload && tab.equalsIgnoreCase("tab_oversea")) {
                String title = FpzsConstant.getOperateTip(ResManager.loadKDString("选取本地文件，支持上传图片、PDF格式的发票", "FpzsConstant_19",
                        "imc-rim-common"), "pc_oversea_file_upload");
                ScannerService.initUpload(uploadControl, true, title, "pc_oversea_file_upload");
            } else if (!allowOverseaUpload && tab.equalsIgnoreCase("tab_oversea")) {
                ScannerService.removeUpload(uploadControl);
            }
            if (allowInvoiceUpload && tab.equalsIgnoreCase("tab_invoice")) {
                String s = "";
            } else if (!allowInvoiceUpload && tab.equalsIgnoreCase("tab_invoice")) {
                ScannerService.removeUpload(uploadControl);
            }
        }
        showFlex();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change of the list radio redraws with no new ids. showTipRefresh then renders from the
        // cache, and showFlex applies the new radio value to the panels.
        IDataEntityProperty proper = e.getProperty();
        // 展示发票列表单选框数据
        if ("radiogroup".equals(proper.getName())) {
            showSelectInvoice(null, null, null);

        }
    }

    /**
     * Card-button operations. The serial comes from the current card row only in card mode, since
     * getInvoiceCardSerialNo returns null otherwise. Upload operations still open the upload form
     * without a link; view operations need a serial.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 上传附件
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("upload_attach".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                getPageCache().put("add_attach", serialNo);
            }
            showAttachUpload();
        }
        if ("upload_attach_unimport".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                getPageCache().put("add_attach", serialNo);
            }
            showAttachUpload();
        }
        if ("invoice_view".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                showInvoiceEdit(serialNo);
            }
        }
        if ("invoice_view_unimport".equals(operateKey)) {
            String serialNo = getInvoiceCardSerialNo("error_invoice_card_entry");
            if (StringUtils.isNotEmpty(serialNo)) {
                showInvoiceEdit(serialNo);
            }
        }

        // delete_attach removes the current grid row and also deletes its stored attachment.
        if ("delete_attach".equals(operateKey)) {
            deleteCurrentEntry("attach_grid_entry");
        }
        if ("edit_attach".equals(operateKey)) {
            showAttachEdit();
        }
    }

    /**
     * Routes child-form results by action id. The event is then passed to FpzsOperateService for
     * that id, so an id handled here may also be handled there. Only the empty attachment-list
     * selection returns before that dispatch.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Every branch but the attachment upload needs non-null return data. A child form closed
        // without data otherwise only reaches the FpzsOperateService dispatch at the end.
        if (returnData != null && "rim_fpzs_company_invoice".equals(actionId)) {
            //弹出企业发票选择列表，返回业务表的主键id
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
            showSelectInvoice(invoiceIds, null, null);
            //添加个人文件
            String isPerson = (String) returnDataMap.get("isPerson");
            // isPerson "1" also pulls in the attachments linked to the chosen invoices.
            if ("1".equals(isPerson)) {
                addPersonalAttach(invoiceIds);
            }

        } else if (returnData != null && "rim_fpzs_attach_list".equals(actionId)) {
            //弹出已上传附件，返回业务表的主键ids
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // 回填附件信息
            Object[] attachIds = (Object[]) (Object[]) returnDataMap.get("attachIds");
            // An empty selection returns here, before the FpzsOperateService dispatch at the end.
            if (ObjectUtils.isEmpty(attachIds)) {
                return;
            }
            updateAttachList(ListUtils.parseLongList(attachIds));

            int attachCount = getModel().getEntryRowCount("attach_grid_entry");
            // 展示附件展示区域
            showAttachFlex(attachCount);
        } else if (returnData != null && ("rim_inv_collect_enter".equals(actionId)
                || "rim_inv_oversea_enter".equals(actionId))) {

            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            if (null != returnDataMap.get("invoiceIds")) {
                List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
                showSelectInvoice(invoiceIds, null, null);
                // overseaDBFlag only adds a tip; the returned ids are shown either way.
                if (returnDataMap.get("overseaDBFlag") != null) {
                    getView().showTipNotification(ResManager.loadKDString("该发票已被使用，不支持覆盖录入，系统保留原有数据。", "FpzsMainPlugin_172",
                            "imc-rim-formplugin"));
                }
            }
        } else if (returnData != null && "rim_fpzs_attach_edit".equals(actionId)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            updateAttachData(returnDataMap);
        } else if (returnData != null && "rim_inv_collect_edit".equals(actionId)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            logger.info("修改结果：" + SerializationUtils.toJsonString(returnData));
            updateInvoiceData(returnDataMap);

        } else if (returnData != null && "rim_san_gun".equals(actionId)) {
            //扫描枪采集，返回业务表的主键id
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            List<Long> invoiceIds = (List<Long>) returnDataMap.get("invoiceIds");
            showSelectInvoice(invoiceIds, null, null);

        } else if (returnData != null && "retryCallback".equals(actionId)) {
            //1主表id 2未校验id 3其余发票
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // Retry results without successData count as none retried.
            Object successDataObj = returnDataMap.get("successData");
            JSONArray successData = successDataObj == null ? new JSONArray() : JSONArray.parseArray(successDataObj.toString());
            logger.info("发票助手采集重试处理完毕:" + successData);
            if (successData.size() > 0) {
                List<Long> invoiceIds = new ArrayList<>(8);
                List<Long> uncheckInvoiceIds = new ArrayList<>(8);
                JSONArray showInvoiceArray = new JSONArray();

                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    String mainId = invoice.getString("mainId");
                    String unCheckId = invoice.getString("unCheckId");
                    // Each retried file is sorted by the id it carries. unCheckId takes precedence
                    // over mainId, and an entry with neither is passed on whole as an
                    // already-built row.
                    if (StringUtils.isNotEmpty(unCheckId)) {
                        uncheckInvoiceIds.add(Long.valueOf(unCheckId));
                    } else if (StringUtils.isNotEmpty(mainId)) {
                        invoiceIds.add(Long.valueOf(mainId));
                    } else {
                        showInvoiceArray.add(invoice);
                    }
                }
                showSelectInvoice(invoiceIds, uncheckInvoiceIds, showInvoiceArray);
            }

        } else if ("rim_attach_upload".equals(actionId)) {
            //弹出附件上传框，返回附件上传链接信息
            Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
            // The attach tab is activated before the view is updated, so the new uploads show on
            // the visible tab. Closed without files, the pending invoice link is dropped.
            if (returnDataMap == null || ObjectUtils.isEmpty(returnDataMap.get("uploadUrls"))) {
                this.getPageCache().remove(ADD_ATTACH);
            } else {
                String uploadUrlsStr = SerializationUtils.toJsonString(returnDataMap.get("uploadUrls"));
                JSONArray uploadUrls = JSONArray.parseArray(uploadUrlsStr);
                Tab tabAp = (Tab) this.getControl("tabap");
                tabAp.activeTab("tab_attach");
                updateAttachView(uploadUrls);
            }
        } else if (returnData != null && "bdm_attach_type".equals(actionId)) {
            //弹出附件选择类别面板，返回附件类别主键id
            Long selectedRows = (Long) returnData;
            modifyAttachType(selectedRows);
        } else if (null != returnData && "editclass_callback".equals(actionId)) {
            Map<String, Object> callBackReturn = (Map<String, Object>) returnData;
            // The ids from the class picker are shown with isShowTips false, so no "already in
            // list" tip appears.
            JSONArray mainIds = (JSONArray) callBackReturn.get("mainIds");
            JSONArray uncheckIds = (JSONArray) callBackReturn.get("uncheckIds");
            JSONArray showArray = new JSONArray();
            if (!CollectionUtils.isEmpty(mainIds)) {
                for (Object mainId : mainIds) {
                    JSONObject obj = new JSONObject();
                    obj.put("mainId", mainId);
                    showArray.add(obj);
                }
            }
            if (!CollectionUtils.isEmpty(uncheckIds)) {
                for (Object uncheckId : uncheckIds) {
                    JSONObject obj = new JSONObject();
                    obj.put("unCheckId", uncheckId);
                    showArray.add(obj);
                }
            }

            showTipRefresh(showArray, false);
        }

        FpzsOperateService service = FpzsOperateService.newInstance(this, actionId);
        if (service != null) {
            service.closedCallBack(closedCallBackEvent);
        }
    }

    /**
     * Every branch acts only on Yes; No or closing the box leaves the page unchanged. The callback
     * ids come from showDeleteConfirm and beginEdit.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult boxResult = messageBoxClosedEvent.getResult();
        if ("downJsScanner".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                ScannerService.downJsScanner(this);
            }
        } else if ("del_attach".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                deleteEntryData("attach_grid_entry", false);
            }
        } else if ("clear_attach".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                deleteEntryData("attach_grid_entry", true);
            }
        } else if ("clear_import_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("import", "clearTable");
            }
        } else if ("clear_error_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("error", "clearTable");
            }
        } else if ("delete_import_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("import", "deleteRow");
            }
        } else if ("delete_error_invoice_List".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                operateCustomTable("error", "deleteRow");
            }
        } else if ("editclass_callback".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Second step of editing invoice classes. The ids beginEdit stored in the page
                // cache are read back here because the confirm box carries no data.
                FormShowParameter param = new FormShowParameter();
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setFormId("rim_chose_invoice_class");
                CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
                param.setCloseCallBack(closeCallBack);
                String cacheMainIds = getView().getPageCache().get("cache_mainIds");
                String cacheUncheckIds = getView().getPageCache().get("cache_uncheckIds");
                JSONArray mainIds = JSONArray.parseArray(cacheMainIds);
                JSONArray uncheckIds = JSONArray.parseArray(cacheUncheckIds);
                param.setCustomParam("mainIds", mainIds);
                param.setCustomParam("uncheckIds", uncheckIds);
                FpzsAnonymousUserService.addEventCode(param, getView().getPageId());
                getView().showForm(param);
            }
        } else if ("clickX".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(boxResult)) {
                // The flag is set first so that the close below passes beforeClosed without a
                // second prompt.
                getPageCache().put("returnDataToParent", "1");
                this.getView().close();
            }
        }
    }


    /**
     * @Description 清空已导入或未导入发票列表
     * @Return void
     * @Param [eventArgs]
     **/
    private void clearInvoiceTable(String eventArgs) {
        // A table id containing "error" clears the filtered list; any other id clears the
        // importable list. Matching invoices leave the data cache, their serials leave the bill's
        // pushed-invoice cache, and their data goes to verify statistics.
        JSONObject json = JSON.parseObject(eventArgs);
        String tableId = json.getString("tableId");
        String tableType = tableId.indexOf("error") >= 0 ? "error" : "import";

        //剩余列表结果缓存
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        JSONArray invoiceVerifyData2 = new JSONArray();
        List<String> deleteSerialNos = new ArrayList<>(16);
        if (dataJson != null) {
            // Removal goes through the iterator so the cached object can be changed while it is
            // walked.
            Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                String key = entry.getKey();
                JSONObject obj = dataJson.getJSONObject(key);
                Boolean filterFlag = FpzsMainService.isFilter(obj);
                String serialNo = obj.getString("serialNo");
                //按表格类型移除对应列表的发票
                if ("error".equals(tableType) && filterFlag) {
                    invoiceVerifyData2.add(obj);
                    iterator.remove();
                    if (StringUtils.isNotEmpty(serialNo)) {
                        deleteSerialNos.add(serialNo);
                    }
                }
                if ("import".equals(tableType) && !filterFlag) {
                    invoiceVerifyData2.add(obj);
                    iterator.remove();
                    if (StringUtils.isNotEmpty(serialNo)) {
                        deleteSerialNos.add(serialNo);
                    }
                }
            }
            removeDeletedInvoiceCache(deleteSerialNos);

            // The trimmed object is written back to the page cache; the cleared invoices are gone
            // from later reads only after this write.
            saveInvoiceDataCache(dataJson.toJSONString());
            saveVerifyResult(invoiceVerifyData2);
            showFlex();
        }

    }

    /**
     * 获取选择行数据
     *
     * @param tableId 表格id
     * @return 发票数组
     */
    private JSONArray getSelectedCardInvoice(String tableId) {
        // Returns the serial numbers of the selected cards. The result is empty, after a tip, when
        // nothing is selected, and also empty for a table id ending in neither import nor error.
        JSONArray array = new JSONArray();
        if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("import")) {
            CardEntry importCardEntry = (CardEntry) this.getControl("invoice_card_entry");
            int[] importSelectedRows = importCardEntry.getSelectRows();
            if (importSelectedRows == null || importSelectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
                        2000);
                return array;
            }
            for (int i = 0; i < importSelectedRows.length; i++) {
                String serialNo = this.getModel().getValue("import_serial_no", importSelectedRows[i]).toString();
                array.add(serialNo);
            }
        } else if (StringUtils.isNotEmpty(tableId) && tableId.endsWith("error")) {
            CardEntry errorCardEntry = (CardEntry) this.getControl("error_invoice_card_entry");
            int[] errorSelectedRows = errorCardEntry.getSelectRows();
            if (errorSelectedRows == null || errorSelectedRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票", "FpzsMainPlugin_123", "imc-rim-formplugin"),
                        2000);
                return array;
            }
            for (int i = 0; i < errorSelectedRows.length; i++) {
                String serialNo = this.getModel().getValue("error_serial_no", errorSelectedRows[i]).toString();
                array.add(serialNo);
            }
        }
        return array;
    }

    /**
     * 影像识别页面卡片删除
     *
     * @param tableId 表格id
     * @param array   待删除发票流水号，为空时取选中行
     */
    private void deleteCardInvoiceRow(String tableId, JSONArray array) {
        // Only non-null rows advance the index counter i. Rows are matched by serial against array
        // and removed in a single deleteEntryRows call per entry.
        if (array == null || array.size() == 0) {
            array = getSelectedCardInvoice(tableId);
        }
        DynamicObjectCollection invoiceCardDatas = this.getModel().getEntryEntity("invoice_card_entry");
        DynamicObjectCollection errorInvoiceCardDatas = this.getModel().getEntryEntity("error_invoice_card_entry");
        if (!CollectionUtils.isEmpty(invoiceCardDatas) && StringUtils.isNotEmpty(tableId)
                && tableId.endsWith("import")) {
            List<Integer> importIndexList = new ArrayList<>(invoiceCardDatas.size());
            int i = 0;
            for (DynamicObject invoiceCardData : invoiceCardDatas) {
                if (null == invoiceCardData) {
                    continue;
                }
                String importSerialNo = invoiceCardData.getString("import_serial_no");
                if (array.size() > 0 && array.contains(importSerialNo)) {
                    importIndexList.add(i);
                }
                i++;
            }
            if (!CollectionUtils.isEmpty(importIndexList)) {
                int[] importIndex = new int[importIndexList.size()];
                for (int m = 0; m < importIndex.length; m++) {
                    importIndex[m] = importIndexList.get(m);
                }
                this.getView().getModel().deleteEntryRows("invoice_card_entry", importIndex);
            }
        }
        if (!CollectionUtils.isEmpty(errorInvoiceCardDatas) && StringUtils.isNotEmpty(tableId)
                && tableId.endsWith("error")) {
            List<Integer> errorIndexList = new ArrayList<>(errorInvoiceCardDatas.size());
            int i = 0;
            for (DynamicObject errorInvoiceCardData : errorInvoiceCardDatas) {
                if (null == errorInvoiceCardData) {
                    continue;
                }
                if (array.contains(errorInvoiceCardData.getString("error_serial_no"))) {
                    errorIndexList.add(i);
                }
                i++;
            }
            if (!CollectionUtils.isEmpty(errorIndexList)) {
                int[] errorIndex = new int[errorIndexList.size()];
                for (int m = 0; m < errorIndex.length; m++) {
                    errorIndex[m] = errorIndexList.get(m);
                }
                this.getView().getModel().deleteEntryRows("error_invoice_card_entry", errorIndex);
            }
        }
    }

    /**
     * 删除发票
     */
	private void deleteInvoiceRow(String eventArgs) {
		// Handles a delete from the custom table. The serials in rows leave the cache first, then
		// their card rows go, then the panels are redrawn.
		JSONObject json = JSON.parseObject(eventArgs);
		String tableId = json.getString("tableId");
		JSONArray array = new JSONArray();
		array = json.getJSONArray("rows");
		if (CollectionUtils.isEmpty(array)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择需要删除的发票","FpzsMainPlugin_123", "imc-rim-formplugin", new Object[0]),2000);
			return;
		}

		updateInvoiceCache(array);

		deleteCardInvoiceRow(tableId, array);

		showFlex();
	}

    /**
     * 更新发票缓存
     */
	private void updateInvoiceCache(JSONArray array) {

		// Each serial in array is looked up and removed by key, and serials with data are
		// collected for the bill's pushed-invoice cache.
		JSONObject dataJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

		JSONArray invoiceVerifyData = new JSONArray();

		if (dataJson != null) {
			List<String> deleteSerialNos = new ArrayList<>(array.size());
			for (int i = 0; i < array.size(); i++) {
				// 将列表中删除的发票从缓存中也删除
				JSONObject removeInvoice = dataJson.getJSONObject(array.getString(i));
				invoiceVerifyData.add(removeInvoice);
				if (removeInvoice != null) {
					String serialNo = removeInvoice.getString("serialNo");
					if (StringUtils.isNotEmpty(serialNo)) {
						deleteSerialNos.add(serialNo);
					}
				}

				dataJson.remove(array.getString(i));
			}

			removeDeletedInvoiceCache(deleteSerialNos);

			// Only a non-empty remainder has its sequence numbers checked again by
			// VerifyService.verifySequenceNo and the grid redrawn; an empty one is simply saved.
			if (!dataJson.isEmpty()) {
				this.getView().getPageId();
				Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
				VerifyService.verifySequenceNo(customParam, dataJson);
				FpzsMainService.updateInvoiceGrid(this, dataJson);
			}
			saveInvoiceDataCache(dataJson.toJSONString());
			saveVerifyResult(invoiceVerifyData);
		}

	}

    /**
     * 获得发票卡片发票编号
     */
	private String getInvoiceCardSerialNo(String invoiceEntry) {
		// Returns null unless the invoice view is in card mode. Otherwise it reads the serial of
		// the entry's current row from import_serial_no or error_serial_no; any other entry key
		// also gives null.
		String serialNo = null;
		String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
		if (StringUtils.isEmpty(invoiceModel) || !"card".equals(invoiceModel)) {
			return serialNo;
		}
		int rowIndex = this.getModel().getEntryCurrentRowIndex(invoiceEntry);

		if ("invoice_card_entry".equals(invoiceEntry)) {
			serialNo = this.getModel().getValue("import_serial_no", rowIndex).toString();
		} else if ("error_invoice_card_entry".equals(invoiceEntry)) {
			serialNo = this.getModel().getValue("error_serial_no", rowIndex).toString();
		}

		return serialNo;
	}

    /**
     * 获得选中行
     */
	private int[] getSelectedRows(String entryId) {
		// Only attach_grid_entry is supported. The selection comes from the grid in list mode and
		// from attach_card_entry in card mode; any other key gives null.
		if (StringUtils.isEmpty(entryId)) {
			return null;
		}
		int[] selectedAttachRows = null;
		if ("attach_grid_entry".equals(entryId)) {
			String attachModel = this.getView().getPageCache().get("attach_list_model");
			if (StringUtils.isEmpty(attachModel)) {
				EntryGrid entryGrid = getControl("attach_grid_entry");
				selectedAttachRows = entryGrid.getSelectRows();
			} else {
				CardEntry entryCard = getControl("attach_card_entry");
				selectedAttachRows = entryCard.getSelectRows();
			}
		}
		return selectedAttachRows;
	}

    /**
     * 修改附件分类
     */
	private void modifyAttachType(Long attachCategoryPk) {
		// Sets the chosen category on the selected attachments, both in rim_attach and on the grid
		// rows. Attachments whose stored category number is F014 keep their category and only
		// trigger a tip. The page attachment cache receives the new category for the changed ids,
		// so a redraw keeps it.
		int[] selectedAttachRows = this.getSelectedRows("attach_grid_entry");

		if (selectedAttachRows == null || selectedAttachRows.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据。","FpzsMainPlugin_124", "imc-rim-formplugin", new Object[0]));
			return;
		}
		List<Long> selectedAttachIds = new ArrayList<>(selectedAttachRows.length);
		for (int i = 0; i < selectedAttachRows.length; i++) {
			Long attachId = Long.parseLong(this.getModel().getValue("attachid", selectedAttachRows[i]).toString());
			selectedAttachIds.add(attachId);
		}
		QFilter attachFilter = new QFilter("id", "in", selectedAttachIds);
		DynamicObject[] attachObjs = BusinessDataServiceHelper.load("rim_attach", "id, update_time, attach_category", attachFilter.toArray());
		if (attachObjs == null || attachObjs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("暂无附件信息。","FpzsMainPlugin_125", "imc-rim-formplugin", new Object[0]));
			return;
		}
		JSONArray newAttachArray = new JSONArray();
		List<DynamicObject> listCategoryAttach = new ArrayList<>(8);
		for (DynamicObject attachObj : attachObjs) {
			JSONObject newAttachInfo = new JSONObject();
			String attachCategoryNumber = attachObj.getString("attach_category.number");
			if ("F014".equals(attachCategoryNumber)) {
				listCategoryAttach.add(attachObj);
			} else {
				attachObj.set("attach_category", attachCategoryPk);
				attachObj.set("update_time", new Date());
				newAttachInfo.put("id", attachObj.get("id"));
				newAttachInfo.put("attach_category", attachCategoryPk);
				newAttachArray.add(newAttachInfo);
			}
		}
		if (listCategoryAttach.size() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("销货清单附件类型不能修改。","FpzsMainPlugin_126", "imc-rim-formplugin", new Object[0]));
		}
		// All loaded objects are saved, including the F014 ones left unchanged.
		ImcSaveServiceHelper.update(attachObjs);

		updateAttachCache(newAttachArray);

		DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachCategoryPk, "bdm_attach_type");
		String simplifyName = attachTypeObj.getString("simplify_name");
		String attachId = attachTypeObj.getString("id");
		for (int i = 0; i < selectedAttachRows.length; i++) {
			DynamicObject categoryObj = (DynamicObject) this.getModel().getValue("attach_category_grid", selectedAttachRows[i]);
			// Rows without a category are updated. Rows with a category are updated unless its
			// number is F014.
			if (categoryObj == null) {
				this.getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				this.getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
				this.getModel().setValue("attach_categoryid", attachId, selectedAttachRows[i]);
				continue;
			}
			String attachCategoryNumber = categoryObj.getString("number");
			if (!"F014".equals(attachCategoryNumber)) {
				this.getModel().setValue("attach_category", simplifyName, selectedAttachRows[i]);
				this.getModel().setValue("attach_category_grid", attachId, selectedAttachRows[i]);
				this.getModel().setValue("attach_categoryid", attachId, selectedAttachRows[i]);
			}
		}
	}

    /**
     * 显示附件类型选择页面
     */
	private void showAttachTypeBase() {
		// Opens the category picker only if the selection holds at least one attachment not of
		// category F014. Example: three selected rows, all F014, give the tip. Two F014 rows and
		// one other open the form, and modifyAttachType later leaves the two F014 rows unchanged.
		String attachModel = this.getView().getPageCache().get("attach_list_model");
		int[] selectedRows = null;
		if (StringUtils.isEmpty(attachModel)) {
			EntryGrid entryGrid = getControl("attach_grid_entry");
			selectedRows = entryGrid.getSelectRows();
		} else {
			EntryGrid entryGrid = getControl("attach_card_entry");
			selectedRows = entryGrid.getSelectRows();
		}

		if (selectedRows == null || selectedRows.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要修改分类的附件。","FpzsMainPlugin_127", "imc-rim-formplugin", new Object[0]));
			return;
		}

		int listAttachCount = 0;
		for (int i = 0; i < selectedRows.length; i++) {
			int index = selectedRows[i];
			DynamicObject category = (DynamicObject) this.getModel().getValue("attach_category_grid", index);
			if (category != null) {
				String number = category.getString("number");
				if ("F014".equals(number)) {
					listAttachCount++;
				}
			}
		}

		if (listAttachCount == selectedRows.length) {
			this.getView().showTipNotification(ResManager.loadKDString("销货清单类型不能修改。","FpzsMainPlugin_128", "imc-rim-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId("rim_attachtype_select");
		FpzsAnonymousUserService.addEventCode(showParameter,this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "bdm_attach_type");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

    /**
     * 更新附件列表
     */
	private void updateAttachList(List<Long> attachIds) {
		// Loads attachment data for the ids through AbstractFpzsPluginService, together with the
		// serial numbers currently in the invoice cache. Null or empty ids do nothing.
		if(attachIds==null||attachIds.isEmpty()){
			return;
		}

		String pageId = this.getView().getPageId();
		JSONObject cache = FpzsMainService.getInvoiceDataCache(pageId);
		JSONArray attachArray = AbstractFpzsPluginService.newInstance().getFpzsAttachList(attachIds,cache.keySet());
		showAttach(attachArray);
	}

    /**
     * 插入附件
     */
	private void showAttach(JSONArray attachArray) {
		// Merges attachments into the grid by id. Existing rows only get their serial number
		// refreshed; new ids get new grid and card rows in the incoming order, kept by the ordered
		// JSONObject. The given array is also stored with FpzsMainService.cacheAttachList.
		JSONObject attachMap = new JSONObject(true);
		if (attachArray != null) {
			for (int i = 0; i < attachArray.size(); i++) {
				JSONObject attach = attachArray.getJSONObject(i);
				attachMap.put(attach.getString("id"), attach);
			}
		}
		FpzsMainService.cacheAttachList(this.getView().getPageId(), SerializationUtils.toJsonString(attachArray));
		int count = this.getModel().getEntryRowCount("attach_grid_entry");
		//附件表格中原有的附件
		for (int i = 0; i < count; i++) {
			String attachId = String.valueOf(this.getModel().getValue("attachid", i));
			JSONObject attach = attachMap.getJSONObject(attachId);
            if (attach != null && !StringUtils.isEmpty(attach.getString("serial_no"))) {
                this.getModel().setValue("serial_no3", attach.getString("serial_no"), i);
			}
			// Removing each existing id leaves only new ids for the loop below. Example: grid rows
			// 1 and 2 with incoming 2 and 3 add a row only for 3.
			attachMap.remove(attachId);
		}
		
		for (Map.Entry<String, Object> entry : attachMap.entrySet()) {
			JSONObject object = attachMap.getJSONObject(entry.getKey());
			this.updateAttachModel(object);
		}
		
		int attachCount = this.getModel().getEntryRowCount("attach_grid_entry");
		this.showAttachFlex(attachCount);
		calculationSum();
		showFlex();
	}

    /**
     * 更新附件数据模型
     */
	private void updateAttachModel(JSONObject attachObject) {
		// Adds one grid row and one card row for the attachment. Row i of both entries then
		// describes the same file, which deleteCurrentEntry, showAttachEdit and updateAttachData
		// rely on.
		int attachIndex = this.getModel().createNewEntryRow("attach_grid_entry");
		String attachType = attachObject.getString("attach_type");
		String fileExtension = attachObject.getString("file_extension");
		
		this.getModel().setValue("attach_no", attachObject.get("attach_no"), attachIndex);
		this.getModel().setValue("attach_type", attachType, attachIndex);
		this.getModel().setValue("attach_name", attachObject.get("attach_name"), attachIndex);
		
		Date uploadDate = attachObject.getDate("create_time");
		// A missing create_time falls back to the current time.
		uploadDate = Optional.ofNullable(uploadDate).orElseGet(() -> new Date());
		this.getModel().setValue("upload_date", uploadDate, attachIndex);
		this.getModel().setValue("attach_path", attachObject.get("attach_url"), attachIndex);
		this.getModel().setValue("original_name", attachObject.get("original_name"), attachIndex);
		this.getModel().setValue("attach_icon", attachObject.get("icon_url"), attachIndex);
		this.getModel().setValue("attach_no", attachObject.getString("attach_no"), attachIndex);
		this.getModel().setValue("attach_category_grid", attachObject.get("attach_category_id"), attachIndex);
		this.getModel().setValue("attach_categoryid", attachObject.get("attach_category_id"), attachIndex);
		this.getModel().setValue("attach_size", attachObject.get("attach_size"), attachIndex);
		this.getModel().setValue("file_extension", fileExtension, attachIndex);
        if (!StringUtils.isEmpty(attachObject.getString("serial_no"))) {
            this.getModel().setValue("serial_no3", attachObject.getString("serial_no"), attachIndex);
		}
		this.getModel().setValue("attachid", attachObject.getLong("id"), attachIndex);
		this.getModel().setValue("attach_remark", attachObject.getString("remark"), attachIndex);
		
		int attachCardIndex = this.getModel().createNewEntryRow("attach_card_entry");
		this.getModel().setValue("attach_category", attachObject.getString("attach_category_name"), attachCardIndex);
		this.getModel().setValue("attach_name_grid", attachObject.get("attach_name"), attachCardIndex);
		String iconUrl = attachObject.getString("icon_url");
		String attachUrl = attachObject.getString("attach_url");
		String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		this.getModel().setValue("attach_image_grid", imageUrl, attachCardIndex);
	}

	/**
     * 更新附件视图
     */
	private void updateAttachView(JSONArray uploadUrls) {
		// Turns upload results into attachments through afterCloseAttachUpload, linking them to
		// the invoice serial kept under add_attach when one is present. The key is cleared before
		// the service call, so the link applies to this upload only.
		if(CollectionUtils.isEmpty(uploadUrls)){
			return;
		}
		logger.info("附件上传请求参数:{}",uploadUrls);
		// 文件上传完成
		IPageCache pageCache = new PageCache(this.getView().getPageId());
		String serialNo = pageCache.get("add_attach"); // 导入关联的发票
		if (!StringUtils.isEmpty(serialNo)) {
			// 将缓存的发票流水号清除
			getPageCache().remove("add_attach");
		}
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		JSONArray attachArray = AbstractFpzsPluginService.newInstance().afterCloseAttachUpload(uploadUrls, customParam, serialNo);
		showAttach(attachArray);
	}

    /**
     * 添加关联附件(个人中心)
     */
	private void addPersonalAttach(List<Long> invoiceIds) {

		// Looks up the invoices' serial numbers and loads each invoice's attachments. Each serial
		// triggers its own updateAttachList and redraw.
		QFilter qFilter = new QFilter("id", "in", invoiceIds);
		DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());

		if (CollectionUtils.isEmpty(objects)) {
			return;
		}

		for (DynamicObject object : objects) {
			addPersonalAttach(object.getString("serial_no"));
		}

	}

	/**
     * 添加关联附件(个人中心)
     */
	private void addPersonalAttach(String serialNo) {

		AttachQueryService attachQueryService = new AttachQueryService();
		DynamicObject[] attachs = attachQueryService.getAttachsByInvoiceSerialNo(serialNo);
		if (attachs != null) {
			List<Long> result = new ArrayList<>(attachs.length);
			for (DynamicObject obj : attachs) {
				result.add(obj.getLong("id"));
			}
			updateAttachList(result);
		}

	}

	/**
     * 获取附件快照地址
     */
	private String getAttachSnapshotUrl(String attachType, String iconUrl, String attachUrl) {
		// Picks the card image. Types 1 and 4 use the cover icon; 5, 6, 7 and 8 use fixed icons
		// under the domain; 3 has no image; any other type uses the file's own download link.
		// Example: type 6 gives <domain>/icons/pc/label/fpy_excel_xls.png.
		String imageUrl;
		imageUrl = "";
		String domain = UrlService.getDomainContextUrl();
		if ("1".equals(attachType) || "4".equals(attachType)) {
			// 缩略图取封面图
			imageUrl = UrlServiceUtils.getDownloadUrl(iconUrl);
		} else if ("8".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_txt.png");
		} else if ("5".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_word_doc.png");
		} else if ("6".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_excel_xls.png");
		} else if ("7".equals(attachType)) {
			imageUrl = domain.concat("/icons/pc/label/fpy_ppt.png");
		} else if ("3".equals(attachType)) {
			imageUrl = "";
		} else {
			// 其他类型的文件取附件本身的下载地址
			imageUrl = UrlServiceUtils.getDownloadUrl(attachUrl);
		}
		return imageUrl;
	}

	/**
	 * Builds a new, not yet saved rim_attach object. It is stamped with the current user, the
	 * page's rim_user, a random attach_no and the other-attachment category.
	 */
	private DynamicObject newAttachDynamicObj() {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		DynamicObject attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
		attachObject.set("create_time", new Date());
		attachObject.set("update_time", new Date());
		attachObject.set("user", userId);
		attachObject.set("rim_user", customParam.get("rim_user"));
		String attachNo = UUID.randomUUID();
		attachObject.set("attach_no", attachNo);
		attachObject.set("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);

		return attachObject;
	}

	/**
     * 显示附件上传页面
     */
	private void showAttachUpload() {
		// Opens the upload form modally. Its result comes back to closedCallBack under
		// rim_attach_upload.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		showParameter.setFormId("rim_attach_upload");
		FpzsAnonymousUserService.addEventCode(showParameter,this.getView().getPageId());
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_attach_upload");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

    /**
     * 汇总选择的发票并刷新发票列表
     */
	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds,JSONArray invoiceArray) {
		return showSelectInvoice( invoiceIds,  unchekInvoiceIds,  invoiceArray ,null);
	}

	private Boolean showSelectInvoice(List<Long> invoiceIds, List<Long> unchekInvoiceIds,JSONArray invoiceArray, List<String> uploadFileSerials) {
		// Converts the id lists into the row shape showTipRefresh reads: {mainId} for verified
		// ids, {unCheckId} for unverified ones, then any already-built rows. Always returns true.
		JSONArray showArray = new JSONArray();
		if(!CollectionUtils.isEmpty(invoiceIds)){
			for(Long id:invoiceIds){
				JSONObject obj = new JSONObject();
				obj.put("mainId",id);
				showArray.add(obj);
			}
		}

		if(!CollectionUtils.isEmpty(unchekInvoiceIds)){
			for(Long id:unchekInvoiceIds){
				JSONObject obj = new JSONObject();
				obj.put("unCheckId",id);
				showArray.add(obj);
			}
		}

		if(!CollectionUtils.isEmpty(invoiceArray)){
			showArray.addAll(invoiceArray);
		}
		refreshInvoiceList(showArray,uploadFileSerials);
		return true;
		
	}
	
	private void refreshInvoiceList(JSONArray invoiceArray,List<String> uploadFileSerials) {
		showTipRefresh(invoiceArray, true, uploadFileSerials);
	}

	/**
	 * 刷新发票列表，根据参数决定是否提示刷新
	 */
	private void showTipRefresh(JSONArray invoiceArray, boolean isShowTips) {
		showTipRefresh(invoiceArray, isShowTips, null);
	}

	/**
	 * 刷新列表渲染
	 *
	 * @param invoiceArray
	 * @param isShowTips
	 * @param uploadFileSerials
	 */
	private void showTipRefresh(JSONArray invoiceArray, boolean isShowTips, List<String> uploadFileSerials) {

		//附件处理
		JSONArray attachArray = invoiceArray.stream().filter(f -> {
			JSONObject info = (JSONObject) f;
			String attach_no = info.getString("attach_no");
			if (StringUtils.isNotEmpty(attach_no)) {
				return true;
			}
			return false;
		}).collect(Collectors.toCollection(JSONArray::new));

		// Entries with an attach_no are attachments, not invoices. They are split out and removed
		// from invoiceArray so that cacheInvoiceList receives them separately. invoiceArray is
		// changed in place, so the caller's array loses those entries.
		invoiceArray.removeAll(attachArray);

		Map<String, Object> customParam = FpzsMainService.getCustomParam(this);
		if (!CollectionUtils.isEmpty(uploadFileSerials)) {
			// uploadFileSerials reaches cacheInvoiceList inside the custom-param map returned by
			// getCustomParam.
			customParam.put("uploadFileSerials", uploadFileSerials);
		}
		Pair<JSONObject, Boolean> cachePair = FpzsMainService.cacheInvoiceList(getView().getPageId(),
				customParam, invoiceArray, attachArray);

		JSONObject invoiceJson = cachePair.getLeft();
		// The left side of the pair is the invoice set to draw; an empty set leaves the grid and
		// cards as they are. The right side reports that some invoice was already listed and
		// drives the tip at the end.
		if (!ObjectUtils.isEmpty(invoiceJson)) {
			// 给识别结果 grid 填充值
			FpzsMainService.updateInvoiceGrid(this, invoiceJson);
			updateInvoiceCard(invoiceJson);
		}

		// 发票文件列表
		JSONObject data = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());

		Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();

		// Maps each attachment id listed under an invoice's attachList to that invoice's serial,
		// so each attachment row shows the invoice it belongs to.
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			JSONObject invoiceInfo = (JSONObject) entry.getValue();
			List<Map<String, Object>> attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
			if (attachList == null || attachList.size() == 0) {
				continue;
			}
			for (Map<String, Object> attachInfo : attachList) {
				String id = (String) attachInfo.get("id");
				attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
			}
		}

		JSONArray attachCache = FpzsMainService.getAttachDataCache(this.getView().getPageId());
		// The grid and cards are rebuilt from the page attachment cache only when that cache has
		// entries; an empty cache leaves the current rows.
		if (attachCache.size() != 0) {
			getModel().deleteEntryData("attach_grid_entry");
			getModel().deleteEntryData("attach_card_entry");
			for (Object attach : attachCache) {
				JSONObject attachJson = (JSONObject) attach;
				String id = attachJson.getString("id");
				for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
					if (id.equals(entry.getKey())) {
						attachJson.put("serial_no", entry.getValue());
					}
				}
				// 给附件种类置默认值
				handleAttachCategory(attachJson);
				// 给附件列表 grid 填充值
				int row = this.getModel().createNewEntryRow("attach_grid_entry");
				setAttachGridValue(attachJson, row);
				// 给附件列表 card 填充值
				int attachGridIndex = this.getModel().createNewEntryRow("attach_card_entry");
				String simplify_name = attachJson.getString("simplify_name");
				// 给附件种类渲染简称
				if (StringUtils.isEmpty(simplify_name)) {
					Long attachCategoryId = DynamicObjectUtil.getDynamicObjectLongValue(attachJson.get("attach_category"));
					DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(
							attachCategoryId, "bdm_attach_type");
					simplify_name = attachTypeObj.getString("simplify_name");
				}
				getModel().setValue("attach_category", simplify_name, attachGridIndex);
				this.getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);

				DynamicObject attachObj = BusinessDataServiceHelper.newDynamicObject("rim_attach");
				attachObj = DynamicObjectUtil.jsonToDynamicObject(attachJson, attachObj);
				String attachType = attachObj.getString("attach_type");
				String iconUrl = attachObj.getString("icon_url");
				String attachUrl = attachObj.getString("attach_url");

				String imageUrl = getAttachSnapshotUrl(attachType, iconUrl, attachUrl);

				this.getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
			}
		}

		showFlex();
		// 提示
		if (cachePair.getRight() && isShowTips) {
			this.getView().showSuccessNotification(ResManager.loadKDString("发票已存在列表", "FpzsMainPlugin_137"
					, "imc-rim-formplugin"));
		}
	}

	/**
	 * 给附件种类置默认值
	 *
	 * @param attachJson
	 */
	private void handleAttachCategory(JSONObject attachJson) {
		// Normalizes the category into attach_category. attach_category_id takes precedence, then
		// attach_category.id. With none of the three keys set, the other-attachment category id is
		// used, and an existing attach_category on its own is left unchanged.
		if (ObjectUtils.isEmpty(attachJson.get("attach_category")) &&
				ObjectUtils.isEmpty(attachJson.get("attach_category.id")) &&
				ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			attachJson.put("attach_category", AttachConstant.ATTACH_OTHER_CATEGORY_ID);
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category_id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category_id"));
		} else if (!ObjectUtils.isEmpty(attachJson.get("attach_category.id"))) {
			attachJson.put("attach_category", attachJson.getLong("attach_category.id"));
		}
	}

	/**
	 * 给卡片列表渲染发票消息提示
	 */
	private void updateInvoiceCard(JSONObject invoiceArray) {
		// Rebuilds both card entries from scratch. Each invoice goes to error_invoice_card_entry
		// when isFilter says it cannot be imported, otherwise to invoice_card_entry, with its
		// snapshot image and serial. showWarningAndEdit then sets its tags and buttons.
		this.getModel().deleteEntryData("invoice_card_entry");
		this.getModel().deleteEntryData("error_invoice_card_entry");
		if (!ObjectUtils.isEmpty(invoiceArray)) {
			int row = 0;
			for (Map.Entry<String, Object> entry : invoiceArray.entrySet()) {
				JSONObject obj = (JSONObject) entry.getValue();
				String invoiceType = obj.getString("invoiceType");
				String level = (String) obj.get("errorLevel");
				String snapshotUrl = obj.getString("snapshotUrl");
				String imageUrl = UrlServiceUtils.getDownloadUrl(snapshotUrl);
				String serialNo = obj.getString("serialNo");
				Boolean isFilter = FpzsMainService.isFilter(obj);
				if (isFilter) {
					row = this.getModel().createNewEntryRow("error_invoice_card_entry");
					this.getModel().setValue("error_invoice_card_image", imageUrl, row);
					this.getModel().setValue("error_serial_no", serialNo, row);
				} else {
					row = this.getModel().createNewEntryRow("invoice_card_entry");
					this.getModel().setValue("invoice_card_image", imageUrl, row);
					this.getModel().setValue("import_serial_no", serialNo, row);
				}
				showWarningAndEdit(isFilter, obj, row);
			}
		}
	}

	/**
	 * 创建告警提示
	 *
	 * @param entry
	 * @param verifyMessage
	 * @param index
	 * @param key
	 */
	private void createTips(String entry, String verifyMessage, int index, String key) {
		// Sets a hover tooltip on the child named key in card row index through the client proxy's
		// setCustomProperties. The visible tag text is empty and the message becomes the tooltip
		// content.
		ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);
		Map<String, Object> pmap = new HashMap<>(2);
		Map<String, Object> operateHoverPropMap = new HashMap<>(4);
		Map<String, Object> tips = new HashMap<>(2);
		tips.put("type", "text");
		if (verifyMessage != null && verifyMessage.endsWith("\r\n\t")) {
			// Only the missing-field text built in showWarningAndEdit ends in "\r\n\t"; that
			// separator is cut, every other message is passed on whole.
			verifyMessage = verifyMessage.substring(0, verifyMessage.length() - 3);
		}
		tips.put("content", new LocaleString(verifyMessage));
		tips.put("showIcon", Boolean.TRUE);
		operateHoverPropMap.put("tips", tips);
		operateHoverPropMap.put("text", "");
		pmap.put(key, operateHoverPropMap);
		client.invokeControlMethod(entry, "setCustomProperties", index, pmap);
	}

	/**
	 * 卡片列表根据校验规则渲染告警按钮
	 *
	 * @param isFilter
	 * @param invoiceObj
	 * @param index
	 */
	private void showWarningAndEdit(Boolean isFilter, JSONObject invoiceObj, int index) {
		// Builds one tooltip from verifyResult entries grouped by config: 0 into filterMsg, 1 into
		// redMsg, 2 into yellowMsg, each group starting with its heading. Groups are joined by
		// \r\n and messages inside a group by \r\n\t; entries with an empty msg are skipped.
		// Example: a config-1 "A" and config-2 "B" and "C" give <red heading>\r\n\tA\r\n<yellow
		// heading>\r\n\tB\r\n\tC.
		String entry = "invoice_card_entry";
		if (isFilter) {
			entry = "error_invoice_card_entry";
		}
		CardEntry cardEntry = this.getControl(entry);
		String level = (String) invoiceObj.get("errorLevel");
		String verifyResultHtml = invoiceObj.getString("validateMessage_html");
		String verifyMessage = invoiceObj.getString("validateMessage");

		// 获取告警信息的json
		JSONArray verifyResultArray = invoiceObj.getJSONArray("verifyResult");

		StringBuilder filterMsg = new StringBuilder();
		StringBuilder redMsg = new StringBuilder();
		StringBuilder yellowMsg = new StringBuilder();

		if (verifyResultArray != null && verifyResultArray.size() > 0) {
			for (int i = 0; i < verifyResultArray.size(); i++) {
				JSONObject verifyResult = verifyResultArray.getJSONObject(i);
				if (verifyResult == null) {
					continue;
				}
				String verifyLevel = verifyResult.getString("config");
				String msg = verifyResult.getString("msg");
				if ("0".equals(verifyLevel)) {
					if (StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
						filterMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin")).append("\r\n\t");
						filterMsg.append(msg);
					} else if (!StringUtils.isEmpty(filterMsg) && !StringUtils.isEmpty(msg)) {
						filterMsg.append("\r\n\t").append(msg);
					}
				} else if ("1".equals(verifyLevel)) {
					if (StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
						redMsg.append(ResManager.loadKDString("中度警示:", "FpzsMainPlugin_160", "imc-rim-formplugin")).append("\r\n\t");
						redMsg.append(msg);
					} else if (!StringUtils.isEmpty(redMsg) && !StringUtils.isEmpty(msg)) {
						redMsg.append("\r\n\t").append(msg);
					}
				} else if ("2".equals(verifyLevel)) {
					if (StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
						yellowMsg.append(ResManager.loadKDString("轻度提醒:", "FpzsMainPlugin_161", "imc-rim-formplugin")).append("\r\n\t");
						yellowMsg.append(msg);
					} else if (!StringUtils.isEmpty(yellowMsg) && !StringUtils.isEmpty(msg)) {
						yellowMsg.append("\r\n\t").append(msg);
					}
				}
			}
		}
		// allMsg is still empty when filterMsg is added, so the separator check matters only for
		// the second and third groups.
		StringBuilder allMsg = new StringBuilder();
		if (!StringUtils.isEmpty(filterMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(filterMsg);
		}
		if (!StringUtils.isEmpty(redMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(redMsg);
		}
		if (!StringUtils.isEmpty(yellowMsg)) {
			if (!StringUtils.isEmpty(allMsg)) {
				allMsg.append("\r\n");
			}
			allMsg.append(yellowMsg);
		}

		// errorLevel decides which single tag is shown and receives the tooltip. Any other or
		// missing level hides all three tags.
		if ("0".equals(level)) {
			if (isFilter) {
				// 发票必要字段缺失显示
				if (StringUtils.isEmpty(allMsg) && !StringUtils.isEmpty(verifyResultHtml) &&
						verifyResultHtml.contains(ResManager.loadKDString("发票必要字段缺失", "FpzsMainPlugin_141", "imc-rim-formplugin"))) {
					allMsg.append(ResManager.loadKDString("严重警示:", "FpzsMainPlugin_159", "imc-rim-formplugin")).append("\r\n\t")
							.append(ResManager.loadKDString("发票必要字段缺失，请编辑补全", "FpzsMainPlugin_142", "imc-rim-formplugin"))
							.append("\r\n\t");
				}
				createTips(entry, allMsg.toString(), index, "error_filter_msg");
				showTipsTag(isFilter, "error_filter_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_filter_msg");
				showTipsTag(isFilter, "import_filter_msg", index);
			}
		} else if ("1".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, "error_red_msg");
				showTipsTag(isFilter, "error_red_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_red_msg");
				showTipsTag(isFilter, "import_red_msg", index);
			}
		} else if ("2".equals(level)) {
			if (isFilter) {
				createTips(entry, allMsg.toString(), index, "error_yellow_msg");
				showTipsTag(isFilter, "error_yellow_msg", index);
			} else {
				createTips(entry, allMsg.toString(), index, "import_yellow_msg");
				showTipsTag(isFilter, "import_yellow_msg", index);
			}
		} else {
			showTipsTag(isFilter, "null", index);
		}
		// Editable invoices get the edit button and others the view button. The attachment upload
		// button is hidden only when the showAttachUpload page-cache entry is exactly "false".
		Boolean canEdit = FpzsMainService.canEdit(invoiceObj);
		String showAttachUpload = getPageCache().get("showAttachUpload");
		boolean allowAttachUpload = StringUtils.isEmpty(showAttachUpload) || !"false".equals(showAttachUpload);
		if (isFilter) {
			if (canEdit) {
				cardEntry.setChildVisible(true, index, new String[]{"error_edit_button"});
				cardEntry.setChildVisible(false, index, new String[]{"error_view_button"});
			} else {
				cardEntry.setChildVisible(false, index, new String[]{"error_edit_button"});
				cardEntry.setChildVisible(true, index, new String[]{"error_view_button"});
			}
			if(allowAttachUpload){
				cardEntry.setChildVisible(true, index, new String[]{"error_upload_attach"});
			}else{
				cardEntry.setChildVisible(false, index, new String[]{"error_upload_attach"});
			}
		} else {
			if (canEdit) {
				cardEntry.setChildVisible(true, index, new String[]{"import_edit_button"});
				cardEntry.setChildVisible(false, index, new String[]{"import_view_button"});
			} else {
				cardEntry.setChildVisible(false, index, new String[]{"import_edit_button"});
				cardEntry.setChildVisible(true, index, new String[]{"import_view_button"});
			}
			if(allowAttachUpload){
				cardEntry.setChildVisible(true, index, new String[]{"import_upload_attach"});
			}else{
				cardEntry.setChildVisible(false, index, new String[]{"import_upload_attach"});
			}
		}
	}

	/**
	 * 渲染卡片告警状态标签
	 *
	 * @param isFilter
	 * @param tagKey
	 * @param index
	 */
	private void showTipsTag(Boolean isFilter, String tagKey, int index) {
		// Shows tagKey and hides the other keys of the same list on that card. A key from neither
		// list, such as "null", hides all three.
		String entry = "invoice_card_entry";
		if (isFilter) {
			entry = "error_invoice_card_entry";
			CardEntry cardEntry = this.getControl(entry);
			for (String msgKey : ERROR_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, new String[]{msgKey});
				} else {
					cardEntry.setChildVisible(false, index, new String[]{msgKey});
				}
			}
		} else {
			CardEntry cardEntry = this.getControl(entry);
			for (String msgKey : IMPORT_MSG_LIST) {
				if (msgKey.equals(tagKey)) {
					cardEntry.setChildVisible(true, index, new String[]{msgKey});
				} else {
					cardEntry.setChildVisible(false, index, new String[]{msgKey});
				}
			}
		}
	}

	/**
	 * 弹出发票编辑页面
	 *
	 * @param serialNo
	 */
	private void showInvoiceEdit(String serialNo) {
		// Opens the invoice in rim_inv_collect_edit. The page cache is tried first; a serial that
		// is not cached is loaded from the stored detail. When neither yields data, the page
		// reports expired data. The form opens for editing with the edit caption when
		// FpzsMainService.canEdit allows it, otherwise as a preview.
		FormShowParameter param = new FormShowParameter();
		param.setCaption(ResManager.loadKDString("发票预览", "FpzsMainPlugin_143", "imc-rim-formplugin"));
		// 发票主表数据
		Map<String, Object> customParams = new HashMap<>(8);
		// 发票明细数据
		JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(this.getView().getPageId());
		JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
		if (ObjectUtils.isEmpty(invoiceJson)) {
			Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
			DynamicObject detail = mainDetailMap.get("detail");
			try {
				invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
			} catch (Exception e) {
				this.getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集。", "FpzsMainPlugin_144", "imc-rim-formplugin"), 5000);
				return;
			}
		}
		if (ObjectUtils.isEmpty(invoiceJson)) {
			this.getView().showTipNotification(ResManager.loadKDString("页面数据已过期，请重新采集。", "FpzsMainPlugin_144", "imc-rim-formplugin"), 5000);
			return;
		}
		setInvoiceFiled(invoiceJson);
		int invoiceIndex = 0;
		customParams.put("invoice", invoiceJson);
		customParams.put("row", invoiceIndex);
		if (FpzsMainService.canEdit(invoiceJson)) {
			customParams.put("editAllow", true);
			param.setCaption(ResManager.loadKDString("发票编辑", "FpzsMainPlugin_145", "imc-rim-formplugin"));
		}

		String pageId = this.getView().getPageId();
		// 全量覆盖所有的业务字段
		JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
		// The page's business params overwrite the same keys of the invoice, so org_id, rim_user
		// and the operate user id come from this page.
		invoiceJson.putAll(businessParam);
		invoiceJson.put("org_id", businessParam.getString("org_id"));
		invoiceJson.put("rim_user", businessParam.get("rim_user"));

		// 匿名用户使用
		FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());

		invoiceJson.put(InvoiceSaveConstant.OPERATE_USER_ID, businessParam.getString(InvoiceSaveConstant.OPERATE_USER_ID));

		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("rim_inv_collect_edit");
		CloseCallBack closeCallBack = new CloseCallBack(this, "rim_inv_collect_edit");
		param.setCloseCallBack(closeCallBack);
		getView().showForm(param);
	}

	/**
	 * 发票信息使用采集类型 置上
	 *
	 * @param invoiceJson
	 */
	private void setInvoiceFiled(JSONObject invoiceJson) {
		// Copies the stored collect_type of the invoice with this serial into the JSON. A blank
		// serial or an unknown invoice leaves the JSON unchanged, and the first row wins if
		// several share the serial.
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isBlank(serialNo)) {
			return;
		}

		QFilter qFilter = new QFilter("serial_no","=",serialNo);
		InvoiceQueryService invoiceQueryService = new InvoiceQueryService();
		DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type",qFilter);
		if (!CollectionUtils.isEmpty(collection)) {
			invoiceJson.put("collect_type",collection.get(0).getString("collect_type"));
		}
	}

    /**
     * Opens the attachment edit form for the current row. In card mode the index comes from
     * attach_card_entry but the data from attach_grid_entry, which works because both entries hold
     * the same attachment at the same index.
     */
    private void showAttachEdit() {
        FormShowParameter param = new FormShowParameter();

        Map<String, Object> customParams = new HashMap<>(8);
        int attachIndex = -1;
        String attachModel = getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        DynamicObject obj = getModel().getEntryRowEntity("attach_grid_entry", attachIndex);
        customParams.put("attach_name", obj.getString("attach_name"));
        customParams.put("attach_remark", obj.getString("attach_remark"));
        customParams.put("file_extension", obj.get("file_extension"));
        Date uploadDate = obj.getDate("upload_date");
        customParams.put("update_time", uploadDate);
        customParams.put("attach_type", obj.get("attach_type"));
        customParams.put("attachid", obj.getLong("attachid"));
        customParams.put("url", obj.getString("attach_path"));
        customParams.put("attach_category", obj.getString("attach_categoryid"));
        FpzsAnonymousUserService.addEventCode(customParams, getView().getPageId());
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_fpzs_attach_edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * Writes the edit form's result into the current row and the page attachment cache. The row
     * index is recomputed from the current view mode, so it must still be the row the form was
     * opened for.
     */
    private void updateAttachData(Map<String, Object> returnData) {
        int attachIndex = getCurrentAttachIndex();
        Object attachName = returnData.get("attach_name");
        Object remark = returnData.get("attach_remark");
        Object attachCategory = returnData.get("attach_category");
        getModel().setValue("attach_name", attachName, attachIndex);
        getModel().setValue("attach_type", returnData.get("attach_type"), attachIndex);
        getModel().setValue("attach_remark", remark, attachIndex);
        getModel().setValue("attach_category_grid", returnData.get("attach_category"), attachIndex);
        getModel().setValue("attach_category", returnData.get("attach_category_simplify"), attachIndex);
        getModel().setValue("attach_name_grid", returnData.get("attach_name"), attachIndex);
        getModel().setValue("attach_categoryid", returnData.get("attach_category"), attachIndex);

        JSONObject attachInfo = new JSONObject();
        attachInfo.put("attach_name", attachName);
        attachInfo.put("remark", remark);
        attachInfo.put("attach_category", attachCategory);
        attachInfo.put("attach_categoryid", attachCategory);
        attachInfo.put("attach_category_id", attachCategory);
        attachInfo.put("id", getModel().getValue("attachid", attachIndex));
        JSONArray updatedAttachArray = new JSONArray();
        updatedAttachArray.add(attachInfo);
        updateAttachCache(updatedAttachArray);
    }

    /**
     * 更新缓存附件文件信息
     *
     * @param newAttachArray
     */
    private void updateAttachCache(JSONArray newAttachArray) {
        // Applies changes by id. Only a non-empty name, remark or category overwrites the old
        // value, and the category is written under all three keys its readers use. The cache is
        // saved only when some id matched; an empty cache or empty change list does nothing.
        String pageId = getView().getPageId();
        JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
        if (attachDataCache == null || attachDataCache.size() == 0 || newAttachArray == null
                || newAttachArray.size() == 0) {
            return;
        }
        Boolean isUpdated = Boolean.FALSE;
        for (int i = 0; i < attachDataCache.size(); i++) {
            JSONObject oldAttachInfo = attachDataCache.getJSONObject(i);
            Long oldId = oldAttachInfo.getLong("id");
            for (int j = 0; j < newAttachArray.size(); j++) {
                JSONObject newAttachInfo = newAttachArray.getJSONObject(j);
                Long newId = newAttachInfo.getLong("id");
                if (!oldId.equals(newId)) {
                    continue;
                }
                String attachName = newAttachInfo.getString("attach_name");
                Long attachCategoryId = newAttachInfo.getLong("attach_category");
                String remark = newAttachInfo.getString("remark");
                if (!StringUtils.isEmpty(attachName)) {
                    oldAttachInfo.put("attach_name", attachName);
                }
                if (!StringUtils.isEmpty(remark)) {
                    oldAttachInfo.put("remark", remark);
                }
                if (!ObjectUtils.isEmpty(attachCategoryId)) {
                    oldAttachInfo.put("attach_category", attachCategoryId);
                    oldAttachInfo.put("attach_category_id", attachCategoryId);
                    oldAttachInfo.put("attach_categoryid", attachCategoryId);
                }
                isUpdated = Boolean.TRUE;
                break;
            }
        }
        if (isUpdated) {
            FpzsMainService.setAttachDataCache(pageId, attachDataCache.toJSONString());
        }
    }

    /**
     * Current row of the grid in list mode or of the card entry in card mode; the two entries
     * share indexes.
     */
    private int getCurrentAttachIndex() {
        String attachModel = getView().getPageCache().get("attach_list_model");
        int attachIndex = -1;
        if (StringUtils.isEmpty(attachModel)) {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_grid_entry");
        } else {
            attachIndex = getModel().getEntryCurrentRowIndex("attach_card_entry");
        }
        return attachIndex;
    }

    /**
     * Applies an edit result. The invoice keeps the old uploadSeq when that value is not negative,
     * is stored under its possibly new serial, and the old key is dropped when the serial changed.
     * Example: old "S1" with uploadSeq 3 edited to "S2" leaves only "S2" with uploadSeq 3. It is
     * then redrawn by unCheckId when present, else by mainId.
     */
    private void updateInvoiceData(Map<String, Object> returnData) {
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        // A missing cache starts as an empty object, so the edited invoice is still stored.
        if (dataJson == null) dataJson = new JSONObject();
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        // 保留原上传顺序
        if (oldInvoice != null) {
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            if (uploadSeq >= 0) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }

        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        saveInvoiceDataCache(dataJson.toJSONString());
        Long mainId = invoice.getLong("mainId");
        Long unCheckId = invoice.getLong("unCheckId");
        if (unCheckId != null) {
            showSelectInvoice(null, Stream.of(unCheckId).collect(Collectors.toList()), null);
        } else {
            showSelectInvoice(Stream.of(mainId).collect(Collectors.toList()), null, null);
        }
    }

    private void deleteCurrentEntry(String entryId) {
        int attachIndex = getModel().getEntryCurrentRowIndex(entryId);
        // Deleting from the attachment grid also deletes the stored rim_attach record, drops it from
        // the page's and the bill's attachment caches (so a redraw does not bring it back) and
        // deletes the card row at the same index, then recomputes the totals. Other entries only
        // lose the row.
        if ("attach_grid_entry".equals(entryId)) {
            Object attachid = getModel().getValue("attachid", attachIndex);
            if (attachid != null) {
                Long attachId = Long.valueOf(attachid.toString());
                QFilter deleteFilter = new QFilter("id", "=", attachId);
                DeleteServiceHelper.delete("rim_attach", deleteFilter.toArray());
                String pageId = getView().getPageId();
                FpzsMainService.setAttachDataCache(pageId, FpzsMainService.getAttachDataCache(pageId).stream()
                        .filter(f -> !attachid.toString().equals(((JSONObject) f).getString("id")))
                        .collect(Collectors.toCollection(JSONArray::new)).toJSONString());
                refreshAttachKeyCache(Arrays.asList(attachid.toString()));
            }
            getModel().deleteEntryRow(entryId, attachIndex);
            getModel().deleteEntryRow("attach_card_entry", attachIndex);
            calculationSum();
        } else {
            getModel().deleteEntryRow(entryId, attachIndex);
        }
    }

    /**
     * Shows a Yes/No confirm with its own button texts. The answer reaches confirmCallBack under
     * callBackId.
     */
    private void showDeleteConfirm(String confirmMsg, String callBackId) {
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin"));
        getView().showConfirm(confirmMsg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(callBackId), btnNameMaps);
    }


    /**
     * Deletes attachment rows, either all of them (clear) or the selected ones. For the grid,
     * relation records go and the bill's attachment cache is updated first, because
     * deleteAttachRelation reads ids and serials from rows that still exist. Unlike
     * deleteCurrentEntry, this path does not delete the rim_attach records.
     */
    private void deleteEntryData(String entryId, boolean clear) {
        String pageId = getView().getPageId();
        if (clear) {
            if ("attach_grid_entry".equals(entryId)) {
                List<String> deleteAttachIds = deleteAttachRelation(Boolean.TRUE, null);
                refreshAttachKeyCache(deleteAttachIds);
            }
            getModel().deleteEntryData(entryId);
            FpzsMainService.removeAttachDataCache(pageId);
        } else {
            EntryGrid entryGrid = getControl(entryId);
            int[] selectRows = entryGrid.getSelectRows();
            if ("attach_grid_entry".equals(entryId)) {
                // For the attachment grid the selection follows the view mode, so selections made
                // in card mode count.
                selectRows = getSelectedRows("attach_grid_entry");
            }
            if (selectRows == null || selectRows.length < 1) {
                getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin"), 2000);
            } else {
                List<String> deleteAttachIds = new ArrayList<>(selectRows.length);
                if ("attach_grid_entry".equals(entryId)) {
                    deleteAttachIds = deleteAttachRelation(Boolean.FALSE, selectRows);
                    refreshAttachKeyCache(deleteAttachIds);
                }
                getModel().deleteEntryRows(entryId, selectRows);
                //删除缓存里相关的文件信息
                JSONArray attachDataCache = FpzsMainService.getAttachDataCache(pageId);
                // Copied into a local that the lambda can capture. Each cache entry's id is read
                // through CommonUtils.getJsonValue with the keys attach_id and id.
                List<String> finalDeleteAttachIds = deleteAttachIds;
                JSONArray newAttachDataCache = attachDataCache.stream().filter(f -> {
                    JSONObject attachInfo = (JSONObject) f;
                    String attach_id = (String) CommonUtils.getJsonValue(attachInfo, String.class, new String[]{"attach_id", "id"});
                    if (!finalDeleteAttachIds.contains(attach_id)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toCollection(JSONArray::new));
                FpzsMainService.setAttachDataCache(pageId, newAttachDataCache.toJSONString());
            }
        }
        calculationSum();
    }

    /**
     * Removes deleted attachment ids from the bill's attachment cache in AttachQueryService, keyed
     * by billId, entityId and resource. Without custom params the literal key "billId" is used
     * with no entity or resource.
     */
    private void refreshAttachKeyCache(List<String> deleteAttachIds) {
        if (deleteAttachIds == null || deleteAttachIds.isEmpty()) return;
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";

        if (!CollectionUtils.isEmpty(param)) {
            Object billIdObj = param.get("billId");
            if (billIdObj != null) {
                billId = billIdObj.toString();
            }
            String entityId = (String) param.get("entityId");
            String resource = (String) param.get("resource");
            new AttachQueryService().removeFpzsAttachCache(billId, entityId, resource, deleteAttachIds);
        } else {
            new AttachQueryService().removeFpzsAttachCache(billId, null, null, deleteAttachIds);
        }
    }

    /**
     * Removes deleted serials from the pushed-invoice cache that submitToBill filled in bill-data
     * mode, using the same keying as refreshAttachKeyCache.
     */
    private void removeDeletedInvoiceCache(List<String> deleteSerialNos) {
        if (deleteSerialNos == null || deleteSerialNos.isEmpty()) return;
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        String entityId = null;
        String resource = null;
        if (!CollectionUtils.isEmpty(param)) {
            Object billIdObj = param.get("billId");
            if (billIdObj != null) {
                billId = billIdObj.toString();
            }
            entityId = (String) param.get("entityId");
            resource = (String) param.get("resource");
        }
        FpzsMainService.removeFpzsPushInvoices(billId, entityId, resource, deleteSerialNos);
    }

    /**
     * 删除附件关联关系
     *
     * @param isClear
     */
    private List<String> deleteAttachRelation(Boolean isClear, int[] selectRows) {
        // Collects attachment ids and linked invoice serials, either from every row (clear or no
        // selection) or from the selected rows. It then deletes rim_attach_relation records and
        // removes the matching card rows. The grid rows are left to the caller, which deletes them
        // afterwards so these reads still find them.
        List<String> deleteAttachIds = new ArrayList<>(16);
        List<String> deleteAttachSerialNos = new ArrayList<>(16);
        if (isClear || selectRows == null) {
            int count = getModel().getEntryRowCount("attach_grid_entry");
            for (int i = 0; i < count; i++) {
                DynamicObject dynamicObject = getView().getModel().getEntryEntity("attach_grid_entry").get(i);
                deleteAttachIds.add(dynamicObject.getString("attachid"));
                Object serialNoObj = getModel().getValue("serial_no3", i);
                if (serialNoObj != null && !"".equals(serialNoObj)) {
                    deleteAttachSerialNos.add(serialNoObj.toString());
                }
            }
        } else {
            for (int i = 0; i < selectRows.length; i++) {
                deleteAttachIds.add(getModel().getValue("attachid", selectRows[i]).toString());
                Object serialNoObj = getModel().getValue("serial_no3", selectRows[i]);
                if (serialNoObj != null && !"".equals(serialNoObj)) {
                    deleteAttachSerialNos.add(serialNoObj.toString());
                }
            }
        }
        Map<String, Object> param = FpzsMainService.getCustomParam(this);
        String billId = "billId";
        if (!CollectionUtils.isEmpty(param)) {
            billId = (String) param.get("billId");
        }
        // The three filters apply together, so a relation is deleted only if its type is "3" and
        // both its attachment id and invoice serial were collected. Rows without a serial add
        // nothing to the serial list.
        QFilter serialNoFilter = new QFilter("relation_id", "in", deleteAttachSerialNos);
        QFilter deleteFilter = new QFilter("attach_id", "in", deleteAttachIds);
        QFilter relationTypeFilter = new QFilter("relation_type", "=", "3");
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{deleteFilter, serialNoFilter, relationTypeFilter});
        if (isClear) {
            getModel().deleteEntryData("attach_card_entry");
        } else {
            getModel().deleteEntryRows("attach_card_entry", selectRows);
        }
        return deleteAttachIds;
    }

    /**
     * Redraws the panels for the tab stored by tabSelected, defaulting to tab_invoice, and then
     * recomputes the totals.
     */
    private void showFlex() {
        int attachCount = getModel().getEntryRowCount("attach_grid_entry");
        String tab = "tab_invoice";
        if (null != getPageCache().get("tabSelect")) {
            tab = getPageCache().get("tabSelect");
        }
        if (tab.equalsIgnoreCase("tab_invoice") || tab.equalsIgnoreCase("tab_oversea")) {
            showInvoiceFlex(tab);
        } else if (tab.equalsIgnoreCase("tab_attach")) {
            // 附件入口
            showAttachFlex(attachCount);
        } else if (tab.equalsIgnoreCase("tab_oversea")) {
            showInvoiceFlex(tab);
        }
        calculationSum();
    }

    /**
     * Counts importable and filtered invoices and shows the lists the radio value allows: "1"
     * both, "2" only importable, "3" only filtered, each only when it has entries. Example: 2
     * importable, 0 filtered and radio "3" hide both lists while all_invoice stays visible. With
     * no invoices at all, the empty-state panel and its description replace the lists.
     */
    private void showInvoiceFlex(String tab) {
        int importCount = 0;
        int errorCount = 0;
        JSONObject dataJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        logger.info("scannerProcess showFlex dataJson : " + dataJson);
        if (dataJson == null) {
            importCount = 0;
            errorCount = 0;
        } else {
            Set<String> keySet = dataJson.keySet();
            for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                JSONObject obj = dataJson.getJSONObject(key);
                if (FpzsMainService.isFilter(obj)) {
                    errorCount++;
                    continue;
                }
                importCount++;
            }
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入发票的方式。", "FpzsMainPlugin_149", "imc-rim-formplugin");
        String radioGroup = (String) getModel().getValue("radiogroup");
        getView().setVisible(false, new String[]{"flexpanelap11"});
        if ("tab_oversea".equals(tab)) {
            getView().setVisible(true, new String[]{"flexpanelap14"});
            getView().setVisible(false, new String[]{"flexpanelap1"});
        } else {
            getView().setVisible(true, new String[]{"flexpanelap1"});
            getView().setVisible(false, new String[]{"flexpanelap14"});
        }
        getView().setVisible(false, new String[]{"attach_panel"});
        getView().setVisible(true, new String[]{"radio_flex"});
        getView().setVisible(true, new String[]{"flexpanelap131"});
        getView().setVisible(true, new String[]{"all_invoice"});
        if (importCount > 0 && ("1".equals(radioGroup) || "2".equals(radioGroup))) {
            getView().setVisible(true, new String[]{"advconap_import"});
        } else {
            getView().setVisible(false, new String[]{"advconap_import"});
        }
        if (errorCount > 0 && ("1".equals(radioGroup) || "3".equals(radioGroup))) {
            getView().setVisible(true, new String[]{"advconap_error"});
        } else {
            getView().setVisible(false, new String[]{"advconap_error"});
        }
        if (importCount == 0 && errorCount == 0) {
            getView().setVisible(true, new String[]{"flex_init"});
            getView().setVisible(false, new String[]{"all_invoice"});
            getView().setVisible(false, new String[]{"advconap_import"});
            getView().setVisible(false, new String[]{"advconap_error"});
            getView().setVisible(false, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(false, new String[]{"flex_init"});
        }
        showInvoiceModel();
    }

    /**
     * Attachment layout. It hides every invoice panel and the radio switch, then shows the
     * attachment panel when there are rows, or the empty-state panel with its description when
     * there are none.
     */
    private void showAttachFlex(int attachCount) {
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1", "flexpanelap14"});
        getView().setVisible(new Boolean(true), new String[]{"flexpanelap11"});
        getView().setVisible(Boolean.FALSE, new String[]{"all_invoice"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_import"});
        getView().setVisible(Boolean.FALSE, new String[]{"advconap_error"});
        getView().setVisible(Boolean.FALSE, new String[]{"radio_flex"});
        getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap131"});
        if (attachCount > 0) {
            getView().setVisible(new Boolean(true), new String[]{"attach_panel"});
        }
        String flex_init_description = ResManager.loadKDString("请从左侧选择导入附件的方式。",
                "FpzsMainPlugin_150", "imc-rim-formplugin");
        if (attachCount == 0) {
            getView().setVisible(new Boolean(true), new String[]{"flex_init"});
            getView().setVisible(Boolean.FALSE, new String[]{"attach_panel"});
            getModel().setValue("flex_init_description", flex_init_description);
        } else {
            getView().setVisible(false, new String[]{"flex_init"});
        }
        showAttachModel();
    }

    /**
     * Switches between list and card containers through control metadata, where vi 1 shows and vi
     * 0 hides. No page-cache value means list and any value means card; the importable and
     * filtered views switch together.
     */
    private void showInvoiceModel() {
        String invoiceModel = getView().getPageCache().get("invoice_list_model");
        Map<String, Object> falseCtrl = new HashMap<>(1);
        falseCtrl.put("vi", 0);
        Map<String, Object> trueCtrl = new HashMap<>(1);
        trueCtrl.put("vi", 1);
        if (StringUtils.isEmpty(invoiceModel)) {
            getView().updateControlMetadata("list_invoice_flex", trueCtrl);
            getView().updateControlMetadata("error_list_invoice_flex", trueCtrl);
            getView().updateControlMetadata("error_card_invoice_flex", falseCtrl);
            getView().updateControlMetadata("card_invoice_flex", falseCtrl);
        } else {
            getView().updateControlMetadata("list_invoice_flex", falseCtrl);
            getView().updateControlMetadata("error_list_invoice_flex", falseCtrl);
            getView().updateControlMetadata("error_card_invoice_flex", trueCtrl);
            getView().updateControlMetadata("card_invoice_flex", trueCtrl);
        }
    }

    /**
     * No attach_list_model value shows the attachment list; any value shows the picture cards.
     */
    private void showAttachModel() {
        String attachModel = getView().getPageCache().get("attach_list_model");
        if (StringUtils.isEmpty(attachModel)) {
            getView().setVisible(false, new String[]{"picture_attach"});
            getView().setVisible(true, new String[]{"list_attach"});
        } else {
            getView().setVisible(false, new String[]{"list_attach"});
            getView().setVisible(true, new String[]{"picture_attach"});
        }
    }

    /**
     * Recomputes counts and totals for importable and filtered invoices plus the attachment count.
     * An invoice's currency is read from currencyId only for types InputInvoiceTypeEnum marks as
     * carrying one; all other invoices count under CurrencyUtils.FpzsMainService_100_id. Amounts
     * that fail to convert are logged and count as zero.
     */
    private void calculationSum() {
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        BigDecimal importAmount = BigDecimal.ZERO;
        BigDecimal importTaxAmount = BigDecimal.ZERO;
        BigDecimal errorAmount = BigDecimal.ZERO;
        BigDecimal errorTaxAmount = BigDecimal.ZERO;
        int errorTotal = 0;
        int importTotal = 0;
        Set<Long> currencyIds = new HashSet<>();
        Set<Long> importCurrencyIds = new HashSet<>();
        Set<Long> errorCurrencyIds = new HashSet<>();
        String invoiceType = "";
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                BigDecimal objTotalAmount = BigDecimal.ZERO;
                BigDecimal objTotalTaxAmount = BigDecimal.ZERO;
                Long currencyId =CurrencyUtils.FpzsMainService_100_id;
                try {
                    objTotalAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalAmount"));
                    objTotalTaxAmount = BigDecimalUtil.transDecimal(obj.getBigDecimal("totalTaxAmount"));
                } catch (Exception e) {
                    logger.info("合计金额计算失败,格式不正确:" + obj.get("totalAmount") + "," + obj.get("totalTaxAmount"));
                }
                invoiceType = obj.getString("invoiceType");
                // The type is checked through containCurrencyId on its numeric value and through
                // containCurrencyIdByAwsType on the raw string.
                if (InputInvoiceTypeEnum.containCurrencyId(BigDecimalUtil.transDecimal(invoiceType).longValue()) || InputInvoiceTypeEnum.containCurrencyIdByAwsType(invoiceType)) {
                    currencyId = obj.getLong("currencyId");
                }
                currencyIds.add(currencyId);
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                    errorAmount = errorAmount.add(objTotalAmount);
                    errorTaxAmount = errorTaxAmount.add(objTotalTaxAmount);
                    errorCurrencyIds.add(currencyId);
                } else {
                    importTotal++;
                    importAmount = importAmount.add(objTotalAmount);
                    importTaxAmount = importTaxAmount.add(objTotalTaxAmount);
                    importCurrencyIds.add(currencyId);
                }
            }
        }
        int attachTotal = this.getModel().getEntryRowCount("attach_grid_entry");
        Label labelapImportMsgCount = (Label)this.getView().getControl("labelap_import_msg_count");
        Label labelapErrorMsgCount = (Label)this.getView().getControl("labelap_error_msg_count");
        Label labelapAttachMsgCount = (Label)this.getView().getControl("labelap_attach_msg_count");
        String showOversea = this.getView().getPageCache().get("showOversea");
        // Oversea pages use the totals text without the currency unit.
        String text = ResManager.loadKDString("共%1$s张,价税合计：%2$s元，税额：%3$s元。","FpzsMainPlugin_151","imc-rim-formplugin",new Object[0]);
        if ("true".equals(showOversea)) {
            text = ResManager.loadKDString("共%1$s张,价税合计：%2$s，税额：%3$s。","FpzsMainPlugin_165","imc-rim-formplugin",new Object[0]);
        }
        labelapImportMsgCount.setText(String.format(text, importTotal, BigDecimalUtil.format(importAmount,"###,##0.00"), BigDecimalUtil.format(importTaxAmount,"###,##0.00")));
        labelapErrorMsgCount.setText(String.format(text, errorTotal, BigDecimalUtil.format(errorAmount,"###,##0.00"), BigDecimalUtil.format(errorTaxAmount,"###,##0.00")));
        labelapAttachMsgCount.setText(String.format(ResManager.loadKDString("共%s份。","FpzsMainPlugin_152","imc-rim-formplugin",new Object[0]), attachTotal));
        Label labelapInvTotal = (Label)this.getView().getControl("labelap_inv_total");
        Label labelapInvamountTotal = (Label)this.getView().getControl("labelap_invamount_total");
        Label labelapInvtaxTotal = (Label)this.getView().getControl("labelap_invtax_total");
        Label labelapAttachTotal = (Label)this.getView().getControl("labelap_attach_total");
        labelapInvTotal.setText(importTotal +errorTotal+ "");
        labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount),"###,##0.00"));
        labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount),"###,##0.00"));
        labelapAttachTotal.setText(attachTotal + "");
        logger.info("发票助手currencyIds:{}, importCurrencyIds:{}, errorCurrencyIds:{}", currencyIds, importCurrencyIds, errorCurrencyIds);
        // With more than one currency, the overall amount and tax labels are hidden. With one
        // currency whose precision is not 2, the overall totals are reformatted with the pattern
        // from CurrencyUtils.getDeliFormatByPrecision. The two unit labels show only for the
        // default currency or when there are no invoices.
        if (currencyIds.size() > 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "labelap3", "labelap_invamount_total", "labelap5", "labelap6", "labelap_invtax_total", "labelap8" });
        } else {
            Long currencyId = CurrencyUtils.FpzsMainService_100_id;
            if (currencyIds.size() == 1) {
                currencyId = currencyIds.iterator().next();
                Integer precision = CurrencyUtils.getAmtPrecision(currencyId);
                if (precision != 2) {
                    String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                    labelapInvamountTotal.setText(BigDecimalUtil.format(importAmount.add(errorAmount), formatByPrecision));
                    labelapInvtaxTotal.setText(BigDecimalUtil.format(errorTaxAmount.add(importTaxAmount), formatByPrecision));
                }
            }
            this.getView().setVisible(Boolean.TRUE, new String[] { "labelap3", "labelap_invamount_total", "labelap6", "labelap_invtax_total" });
            if (currencyId != null && currencyId.equals(CurrencyUtils.FpzsMainService_100_id)) {
                this.getView().setVisible(Boolean.TRUE, new String[] { "labelap5", "labelap8" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "labelap5", "labelap8" });
            }
        }
        // Each list's own line drops the amounts and shows only the count when that list mixes
        // currencies. It is reformatted when the list has a single currency whose precision is not
        // 2.
        if (importCurrencyIds.size() > 1) {
            String countText = ResManager.loadKDString("共%s张","FpzsMainPlugin_169","imc-rim-formplugin",new Object[0]);
            labelapImportMsgCount.setText(String.format(countText, importTotal));
        } else if (importCurrencyIds.size() == 1) {
            Long importCurrencyId = importCurrencyIds.iterator().next();
            Integer precision = CurrencyUtils.getAmtPrecision(importCurrencyId);
            if (precision != 2) {
                String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                labelapImportMsgCount.setText(String.format(text, importTotal, BigDecimalUtil.format(importAmount, formatByPrecision), BigDecimalUtil.format(importTaxAmount, formatByPrecision)));
            }
        }
        if (errorCurrencyIds.size() > 1) {
            // text is reassigned only after the import line is set, so the import line keeps its
            // amount format even when the error line becomes count-only.
            text = ResManager.loadKDString("共%s张","FpzsMainPlugin_169","imc-rim-formplugin",new Object[0]);
            labelapErrorMsgCount.setText(String.format(text, errorTotal));
        } else if (errorCurrencyIds.size() == 1) {
            Long errorCurrencyId = errorCurrencyIds.iterator().next();
            Integer precision = CurrencyUtils.getAmtPrecision(errorCurrencyId);
            if (precision != 2) {
                String formatByPrecision = CurrencyUtils.getDeliFormatByPrecision(precision);
                labelapErrorMsgCount.setText(String.format(text, errorTotal, BigDecimalUtil.format(errorAmount, formatByPrecision), BigDecimalUtil.format(errorTaxAmount, formatByPrecision)));
            }
        }
    }

    /**
     * Counts all cached invoices, importable and filtered together; the split is tallied but only
     * the sum is returned.
     */
    private int calculationNowImportSum() {
        JSONObject cacheJson = FpzsMainService.getInvoiceDataCache(getView().getPageId());
        int errorTotal = 0;
        int importTotal = 0;
        String invoiceType = "";
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = cacheJson.getJSONObject(key);
                if (FpzsMainService.isFilter(obj)) {
                    errorTotal++;
                } else {
                    importTotal++;
                }
            }
        }
        return importTotal + errorTotal;
    }

    /**
     * Runs a table operation for "import" or "error". clearTable first empties the card entry and
     * the cache. In card mode, deleteRow works on the card selection and returns early. Every
     * other case, including clearTable, also sends the operation with the table id and a timestamp
     * to the custom control. The table's datagrid_* events are handled in customEvent.
     */
    private void operateCustomTable(String type, String operate) {
        String entryId = null;
        if ("error".equals(type)) {
            entryId = "error_invoice_card_entry";
        } else if ("import".equals(type)) {
          entryId = "invoice_card_entry";
        }
        if (entryId != null && "clearTable".equals(operate)) {
            getModel().deleteEntryData(entryId);
            JSONObject table = new JSONObject();
            table.put("tableId", getTableId(type));
            clearInvoiceTable(table.toJSONString());
        }
        String invoiceModel = this.getView().getPageCache().get("invoice_list_model");
        if (!StringUtils.isEmpty(invoiceModel) && "card".equals(invoiceModel)) {
            if ("deleteRow".equals(operate)) {
                // Cards leave first, then the cache entries, and the grid and cards are then
                // rebuilt from what remains.
                JSONArray array = getSelectedCardInvoice(getTableId(type));
                deleteCardInvoiceRow(getTableId(type), array);
                updateInvoiceCache(array);
                JSONObject data = FpzsMainService.getInvoiceDataCache(getView().getPageId());
                FpzsMainService.updateInvoiceGrid(this,data);
                updateInvoiceCard(data);
                showFlex();
                return;
            }
        }
        CustomControl control = (CustomControl)this.getControl(getCustomId(type));
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", getTableId(type));
        map.put("time", System.currentTimeMillis());
        control.setData(map);
    }

    /**
     * 批量修改所选发票的标签
     * */
    private void editClass(String eventArgs){
        // Enables edit_class again, then collects the serials of importable cards that are among
        // the selected rows and loads those invoices with check status and class tags. An empty
        // selection gives a tip.
        this.getView().setEnable(Boolean.TRUE, "edit_class");
        JSONObject json = JSON.parseObject(eventArgs);
        JSONArray array = json.getJSONArray("rows");
        if (CollectionUtils.isEmpty(array)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择记录", "FpzsMainPlugin_148", "imc-rim-formplugin", new Object[0]), 2000);
        }else {
            DynamicObjectCollection invoiceCardDatas = (DynamicObjectCollection)this.getModel().getEntryEntity("invoice_card_entry");
            List<String> serialNoList = new ArrayList<>(invoiceCardDatas.size());
            for (DynamicObject invoiceCardData : invoiceCardDatas) {
                if (invoiceCardData == null){
                    continue;
                }
                String importSerialNo = invoiceCardData.getString("import_serial_no");
                if (array.size()>0 && array.contains(importSerialNo)){
                    serialNoList.add(importSerialNo);
                }
            }
            if (!CollectionUtils.isEmpty(serialNoList)){
                DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id, check_status, mul_class", new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
                beginEdit(invoices);
            }
        }
    }

    /**
     * Splits invoices by check_status: "1" goes to mainIds, any other value to uncheckIds. If any
     * invoice already has class tags, the ids are cached and a confirm is shown, which continues
     * in confirmCallBack. Otherwise the class picker opens at once. Both paths come back to
     * closedCallBack under editclass_callback.
     */
    private void beginEdit(DynamicObject[] invoices){
        if (invoices == null){
            return;
        }
        boolean flag = false;
        List<String> mainIds = Lists.newArrayList();
        List<String> uncheckIds = Lists.newArrayList();
        List<String> ids = Lists.newArrayList();

        for (DynamicObject invoice : invoices) {
            if ("1".equals(invoice.getString("check_status"))){
                mainIds.add(invoice.getString("id"));
            }else {
                uncheckIds.add(invoice.getString("id"));
            }
            DynamicObjectCollection mul_class = invoice.getDynamicObjectCollection("mul_class");
            if (!CollectionUtils.isEmpty(mul_class)){
                for (DynamicObject obj : mul_class) {
                    DynamicObject sysOrg = (DynamicObject) obj.getDynamicObject("fbasedataid");
                    ids.add(sysOrg.getPkValue()+"");
                }
                flag = true;
            }
        }
        if (flag){
            //二次弹窗
            this.getView().getPageCache().put("cache_mainIds",JSON.toJSONString(mainIds));
            this.getView().getPageCache().put("cache_uncheckIds",JSON.toJSONString(uncheckIds));
            Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMainPlugin_146", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMainPlugin_147", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "FpzsMainPlugin_163", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("editclass_callback"), confirmBtnNameMaps);
        }else {
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            FpzsAnonymousUserService.addEventCode(param, this.getView().getPageId());
            param.setFormId("rim_chose_invoice_class");
            CloseCallBack closeCallBack = new CloseCallBack(this, "editclass_callback");
            param.setCloseCallBack(closeCallBack);
            param.setCustomParam("mainIds",mainIds);
            param.setCustomParam("uncheckIds",uncheckIds);
            this.getView().showForm(param);
        }
    }

    /**
     * Table id is the page id followed by the type, for example <pageId>error. Callers test the
     * suffix with endsWith or indexOf.
     */
    private String getTableId(String type) {
        return this.getView().getPageId() + type;
    }

    /**
     * Custom control key for the type, for example customcontrol_import.
     */
    private String getCustomId(String type) {
        return "customcontrol_" + type;
    }

	/**
	 * Refreshes recognition progress for the page while holding a distributed lock, with up to 30
	 * tries of 500 ms. Cached files are counted by their status from RecognitionCheckTask. A
	 * dialog call with nothing waiting finishes the run: it clears the file cache, offers a retry
	 * for failed files, hides the progress dialog and shows a summary. Any other call shows the
	 * remaining count. The invoice grid, cards and attachments are redrawn in both cases.
	 */
	private void scannerProcess(String type) {
		String pageId = this.getView().getPageId();
		String batchInitNos = this.getView().getPageId() + "scannerProcessBatchInitCount";
		logger.info("scannerProcess-{}-{} coming", pageId, type);
		DLock lock = DLock.create("scannerProcess" + pageId, ResManager.loadKDString("刷新卡片锁", "FpzsMainPlugin_153", "imc-rim-formplugin", new Object[0]));
		Throwable e = null;
		try {
			int times = 0;
			String dialogId = "scanner";
			while (times < 30) {
				++times;
				if (lock.tryLock(500L)) {
					// Setting times to 100 ends the wait loop after this single pass.
					times = 100;
					JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
					logger.info("scannerProcess-{}:{}", pageId, result);
					try {
						CustomControl customcontrol = this.getControl("progressBar_customcontrol");
						DialogService service = new DialogService(customcontrol);
						Set<String> urlSet = result.keySet();
						Iterator<String> it = urlSet.iterator();
						int waiting = 0;
						int fail = 0;
						// A status of waiting or fail is counted; any other status counts as done.
						// Example: 5 files with 2 waiting and 1 failed show 2 remaining and 3/5 in
						// progress.
						while (it.hasNext()) {
							String status;
							String url = it.next();
							if ("waiting".equals(status = result.getString(url))) {
								++waiting;
								continue;
							}
							if (!"fail".equals(status)) continue;
							++fail;
						}
						int total = result.size();
						logger.info("scannerProcess-{} waiting:{},fail:{},total:{}", pageId, waiting, fail, total);
						// The summary appears only for the dialog refresh, and only once nothing
						// is waiting or no file is cached. Upload and uploadFinish calls just
						// update the progress text.
						if ("dialog".equals(type) && (total == 0 || waiting == 0)) {
							if (total > 0) {
								RecognitionCheckTask.clearCacheFile(pageId);
							}
							if (fail > 0) {
								String url;
								String status;
								Set<String> urlSet2 = result.keySet();
								Iterator<String> it2 = urlSet2.iterator();
								JSONArray retryArray = new JSONArray();
								while (it2.hasNext()) {
									if (!"fail".equals(status = result.getString(url = it2.next()))) continue;
									JSONObject retry = new JSONObject();
									retry.put("fileUrl", url);
									// 47 is the character '/', so the file name is the text after
									// the last slash of the URL.
									retry.put("fileName", url.substring(url.lastIndexOf(47) + 1, url.length()));
									JSONObject cause = RecognitionCheckTask.queryCacheCause(pageId);
									if (cause != null && StringUtils.isNotEmpty(cause.getString(url))) {
										retry.put("failDescription", cause.getString(url));
									} else {
										retry.put("failDescription", ResManager.loadKDString("处理失败", "FpzsMainPlugin_154", "imc-rim-formplugin", new Object[0]));
									}
									retryArray.add(retry);
								}
								if (!retryArray.isEmpty()) {
									Map<String, Object> customParams = new HashMap<>(4);
									customParams.put("retryArray", retryArray);
									JSONObject businessParam = FpzsMainService.getBusinessParam(pageId, CollectTypeEnum.PC_UPLOAD.getCode());
									customParams.put("businessParam", businessParam);
									FormShowParameter showParameter = this.newPage("rim_inv_recognition_retry", customParams, "retryCallback");
									showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "FpzsMainPlugin_155", "imc-rim-formplugin", new Object[0]));
									this.getView().showForm(showParameter);
								}
							}
							FpzsMainService.getListCache(this.getView().getPageId());
							service.hide();
							String repeatFlag = this.getView().getPageId() + "scannerProcessRepeat";
							String scannerProcessRepeat = CacheHelper.get(repeatFlag);
							String repeatNos = this.getView().getPageId() + "scannerProcessRepeatNos";
							String scannerProcessRepeatNos = CacheHelper.get(repeatNos);
							// When duplicate uploads were flagged, the summary names the distinct
							// repeated numbers and the current invoice count, and the three repeat
							// caches are cleared. Example: cached "A;;B;A" gives "A;B".
							if (StringUtils.isNotEmpty(scannerProcessRepeat) && "true".equals(scannerProcessRepeat) && StringUtils.isNotEmpty(scannerProcessRepeatNos)) {
								String repeatNumbers = Arrays.stream(scannerProcessRepeatNos.split(";")).filter(s -> !s.isEmpty()).collect(Collectors.joining(";"));
								List<String> repeatList = Arrays.asList(repeatNumbers.split(";"));
								logger.info("重复上传缓存为：{}", scannerProcessRepeatNos);
								logger.info("重复上传文件号码为：{}", repeatNumbers);
								repeatList.size();
								String uniqueString = repeatList.stream().distinct().collect(Collectors.joining(";"));
								logger.info("去重后重复上传文件号码为：{}", String.join(";", uniqueString));
								if (total > 0) {
									int totalCount = this.calculationNowImportSum();
									logger.info("总共发票数为{}", totalCount);
									this.getView().showSuccessNotification(String.format(ResManager.loadKDString("共上传文件%1$s份，其中发票【%2$s】多次上传，去重后当前发票列表共%3$s张", "FpzsMainPlugin_170", "imc-rim-formplugin", new Object[0]), total, uniqueString, totalCount), Integer.valueOf(10000));
								}
								CacheHelper.remove(repeatFlag);
								CacheHelper.remove(repeatNos);
								CacheHelper.remove(batchInitNos);
							} else if (total > 0 && fail > 0) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("上传文件%1$s个，处理失败%2$s个。", "FpzsMainPlugin_106", "imc-rim-formplugin", new Object[0]), total, fail), Integer.valueOf(10000));
							} else if (total > 0) {
								this.getView().showSuccessNotification(String.format(ResManager.loadKDString("上传文件%1$s个，处理成功%2$s个。", "FpzsMainPlugin_107", "imc-rim-formplugin", new Object[0]), total, total), Integer.valueOf(10000));
							}
						} else {
							String[] content = new String[]{String.format(ResManager.loadKDString("待处理文件剩余%1$s个。", "FpzsMainPlugin_156", "imc-rim-formplugin", new Object[0]), waiting), String.format(ResManager.loadKDString("“%1$s/%2$s”正在处理中。", "FpzsMainPlugin_157", "imc-rim-formplugin", new Object[0]), total - waiting, total)};
							service.show(dialogId, content, 1000);
						}
						// The grid and cards are redrawn on every pass, finished or not, so
						// results recognized so far show while others are still waiting.
						JSONObject data = FpzsMainService.getInvoiceDataCache(pageId);
						FpzsMainService.updateInvoiceGrid(this, data);
						this.updateInvoiceCard(data);
						Map<String, String> attIdSerialMap = Maps.newLinkedHashMap();
						JSONObject invoiceInfo;
						List<Map<String, Object>> attachList;
						for (Map.Entry<String, Object> entry : data.entrySet()) {
							invoiceInfo = (JSONObject) entry.getValue();
							attachList = (List<Map<String, Object>>) invoiceInfo.get("attachList");
							if (attachList == null || attachList.size() == 0) continue;
							for (Map<String, Object> attachInfo : attachList) {
								String id = (String) attachInfo.get("id");
								attIdSerialMap.put(id, invoiceInfo.getString("serialNo"));
							}
						}
						JSONArray attachCache = FpzsMainService.getAttachDataCache(pageId);
						if (attachCache.size() != 0) {
							this.getModel().deleteEntryData("attach_grid_entry");
							this.getModel().deleteEntryData("attach_card_entry");
							// Attachment rows are rebuilt from the page attachment cache, and each
							// row is linked to the invoice whose attachList names it.
							for (Object attach : attachCache) {
								JSONObject attachJson = (JSONObject) attach;
								String id = attachJson.getString("id");
								this.handleAttachCategory(attachJson);
								for (Map.Entry<String, String> entry : attIdSerialMap.entrySet()) {
									if (!id.equals(entry.getKey())) continue;
									attachJson.put("serial_no", entry.getValue());
								}
								int row = this.getModel().createNewEntryRow("attach_grid_entry");
								this.setAttachGridValue(attachJson, row);
								int attachGridIndex = this.getModel().createNewEntryRow("attach_card_entry");
								this.setAttachCardValue(attachJson, attachGridIndex);
							}
						}
						this.showFlex();
					}
					catch (Exception e2) {
						logger.info("scannerProcess 跳过..{}-{}", pageId, e2);
					}
					finally {
						// A failure list cached under <pageId>failResult opens rim_inv_import_fail
						// and is then removed. This also happens when the refresh above failed.
						String failResultDataStr = CacheHelper.get(this.getView().getPageId().concat("failResult"));
						if (StringUtils.isNotBlank(failResultDataStr)) {
							FormShowParameter failedListForm = new FormShowParameter();
							failedListForm.setFormId("rim_inv_import_fail");
							FpzsAnonymousUserService.addEventCode(failedListForm, this.getView().getPageId());
							failedListForm.setCustomParam("invoiceFailedList", failResultDataStr);
							failedListForm.getOpenStyle().setShowType(ShowType.Modal);
							this.getView().showForm(failedListForm);
							CacheHelper.remove(this.getView().getPageId().concat("failResult"));
						}
						lock.unlock();
					}
				}
			}
		}
		catch (Throwable e1) {
			e = e1;
			throw e1;
		}
		finally {
			if (lock != null) {
				if (e != null) {
					try {
						lock.close();
					}
					catch (Throwable throwable) {
						e.addSuppressed(throwable);
					}
				} else {
					lock.close();
				}
			}
		}
	}

	/**
	 * Loads a bill's existing invoices and attachments in batches of his_handle_size (default 100)
	 * from the lists that clientCallBack stored. Invoices come first; attachments are loaded only
	 * when the invoice batch was not full. A full batch of either kind shows the progress dialog
	 * again, and its dialog event in customEvent calls this method for the next batch. Otherwise
	 * the dialog is hidden.
	 */
	private void showBillDataProcess() {
		String pageId = this.getView().getPageId();
		logger.info("showBillDataProcess-{}-{} coming", pageId);
		DLock lock = DLock.create("showBillDataProcess" + pageId, "showBillDataProcess");
		Throwable e = null;
		try {
			int times = 0;
			String dialogId = "showBillData";
			// 最大等待锁次数
			while (times < 30) {
				++times;
				if (lock.tryLock(500L)) {
					times = 100;
					try {
						// 单次加载的数据量
						int handleSize = RimConfigUtils.getPageSizeFromConfig(100, "rim_fpzs", "his_handle_size");
						CustomControl customcontrol = this.getControl("progressBar_customcontrol");
						DialogService service = new DialogService(customcontrol);
						List<Long> invoiceIds = new ArrayList<>(8);
						// List type "3" holds invoice ids and "4" attachment ids, as
						// clientCallBack stored them. Each entry is a JSON array of ids.
						List<String> invoiceIdStrs = FpzsMainService.getListCacheByDb(pageId, "3", handleSize);
						if (!CollectionUtils.isEmpty(invoiceIdStrs)) {
							for (String invoiceIdStr : invoiceIdStrs) {
								List<Long> longs = JSONArray.parseArray(invoiceIdStr, Long.class);
								invoiceIds.addAll(longs);
							}
						}
						if (!CollectionUtils.isEmpty(invoiceIds)) {
							this.showSelectInvoice(invoiceIds, null, null);
						}
						List<Long> attachIds = new ArrayList<>(8);
						// 发票数量未达到单次加载量时，继续加载附件
						if (invoiceIds.size() < handleSize) {
							List<String> attachIdStrs = FpzsMainService.getListCacheByDb(pageId, "4", handleSize);
							if (!CollectionUtils.isEmpty(attachIdStrs)) {
								for (String attachIdStr : attachIdStrs) {
									List<Long> longs = JSONArray.parseArray(attachIdStr, Long.class);
									attachIds.addAll(longs);
								}
							}
							if (!CollectionUtils.isEmpty(attachIds)) {
								this.updateAttachList(attachIds);
								int attachCount = this.getModel().getEntryRowCount("attach_grid_entry");
								this.showAttachFlex(attachCount);
							}
						}
						// Example: a round that yields exactly 100 invoice ids with size 100 skips
						// attachments and shows the dialog for another round.
						if (invoiceIds.size() >= handleSize || attachIds.size() >= handleSize) {
							String[] content = new String[]{ResManager.loadKDString("数据加载中", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
							service.show("showBillData", content, 1000);
						} else {
							service.hide();
						}
						this.showFlex();
					}
					catch (Exception e2) {
						logger.info("showBillDataProcess 跳过..");
					} finally {
						lock.unlock();
					}
				}
			}
		}
		catch (Throwable e1) {
			e = e1;
			throw e1;
		}
		finally {
			if (lock != null) {
				if (e != null) {
					try {
						lock.close();
					}
					catch (Throwable throwable) {
						e.addSuppressed(throwable);
					}
				} else {
					lock.close();
				}
			}
		}
	}

	/**
	 * 设置附件卡片界面
	 */
	private void setAttachCardValue(JSONObject attachJson, int attachGridIndex) {
		// Fills one card row with the category short name, the file name and the snapshot from
		// getAttachSnapshotUrl. A missing short name is loaded from bdm_attach_type by
		// attach_category. scannerProcess runs handleAttachCategory first, so attach_category
		// holds an id here.
		String simplify_name = attachJson.getString("simplify_name");
		if (StringUtils.isEmpty(simplify_name)) {
			DynamicObject attachTypeObj = BusinessDataServiceHelper.loadSingle(attachJson.getLong("attach_category"), "bdm_attach_type");
			simplify_name = attachTypeObj.getString("simplify_name");
		}
		this.getModel().setValue("attach_category", simplify_name, attachGridIndex);
		this.getModel().setValue("attach_name_grid", attachJson.get("attach_name"), attachGridIndex);
		String attachType = attachJson.getString("attach_type");
		String iconUrl = attachJson.getString("icon_url");
		String attachUrl = attachJson.getString("attach_url");
		String imageUrl = this.getAttachSnapshotUrl(attachType, iconUrl, attachUrl);
		this.getModel().setValue("attach_image_grid", imageUrl, attachGridIndex);
	}

	/**
	 * 设置附件列表界面
	 */
	private void setAttachGridValue(JSONObject attachJson, int row) {
		// Copies cached attachment fields into a grid row. Unlike updateAttachModel, it sets
		// serial_no3 even when empty and takes upload_date straight from create_time with no
		// fallback.
		this.getModel().setValue("attachid", attachJson.get("id"), row);
		this.getModel().setValue("attach_category_grid", attachJson.get("attach_category"), row);
		this.getModel().setValue("attach_categoryid", attachJson.get("attach_category"), row);
		this.getModel().setValue("attach_size", attachJson.get("attach_size"), row);
		this.getModel().setValue("attach_name", attachJson.get("attach_name"), row);
		this.getModel().setValue("serial_no3", attachJson.get("serial_no"), row);
		this.getModel().setValue("attach_type", attachJson.get("attach_type"), row);
		this.getModel().setValue("upload_date", attachJson.getDate("create_time"), row);
		this.getModel().setValue("attach_remark", attachJson.get("remark"), row);
		this.getModel().setValue("attach_path", attachJson.get("attach_url"), row);
		this.getModel().setValue("file_extension", attachJson.get("file_extension"), row);
		this.getModel().setValue("attach_no", attachJson.get("attach_no"), row);
	}

	/**
	 * Writes the whole invoice object back under the page id; callers pass the full JSON, not only
	 * the changes.
	 */
	private void saveInvoiceDataCache(String cache) {
		FpzsMainService.setInvoiceDataCache(this.getView().getPageId(), cache);
	}

	/**
	 * Shows the progress dialog with id "1" and the given lines, or a default in-progress line
	 * when none are given; with visibleFlag false it hides the dialog.
	 */
	private void progressBarVisible(boolean visibleFlag, String[] descriptionArray) {
		CustomControl customcontrol = this.getControl("progressBar_customcontrol");
		DialogService service = new DialogService(customcontrol);
		if (visibleFlag) {
			if (null != descriptionArray) {
				service.show("1", descriptionArray, 1000);
			} else {
				service.show("1", new String[]{ResManager.loadKDString("进行中", "FpzsMainPlugin_158", "imc-rim-formplugin", new Object[0])}, 1000);
			}
		} else {
			service.hide();
		}
	}

	/**
	 * Builds a modal form with a title. The anonymous-user event code is added to the custom
	 * params, and a close callback is set only when callBackId is not empty.
	 */
	private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setShowTitle(true);
		FpzsAnonymousUserService.addEventCode(customParams, this.getView().getPageId());
		showParameter.setCustomParams(customParams);
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (StringUtils.isNotEmpty(callBackId)) {
			CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
			showParameter.setCloseCallBack(closeCallBack);
		}
		return showParameter;
	}

	/**
	 * Sends the invoices to VerifyStatisticsService asynchronously for the page's orgId and
	 * userId; empty input does nothing.
	 */
	private void saveVerifyResult(JSONArray invoices) {
		if (CollectionUtils.isEmpty(invoices)) {
			return;
		}
		Map<String, Object> param = FpzsMainService.getCustomParam(this);
		VerifyStatisticsService.asyncSaveVerifyStatistics(invoices, BigDecimalUtil.transDecimal(param.get("orgId")).longValue(), (String) param.get("userId"));
	}

	/**
	 * Second step of the deferred bill-data load started in afterCreateNewData. It fetches the
	 * bill's invoice and attachment ids and stores them per page as list types "3" (invoices) and
	 * "4" (attachments). It then shows the showBillData progress dialog, whose dialog event starts
	 * showBillDataProcess.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		String name = e.getName();
		if ("showBillData".equals(name)) {
			JSONObject customParam = FpzsMainService.cacheCustomParam(this);
			String billId = customParam.getString("billId");
			if (StringUtils.isEmpty(billId)) {
				return;
			}
			Map<String, Object> param = new HashMap<>(4);
			param.put("billId", billId);
			param.put("entityId", customParam.getString("entityId"));
			param.put("resource", customParam.getString("resource"));
			JSONObject result = AbstractFpzsPluginService.newInstance().getBillInvoiceIdAndAttachId(param);
			if (result == null) {
				return;
			}
			JSONArray invoiceIds = result.getJSONArray("invoiceIds");
			JSONArray attachIds = result.getJSONArray("attachIds");
			if (CollectionUtils.isEmpty(attachIds) && CollectionUtils.isEmpty(invoiceIds)) {
				return;
			}
			String pageId = this.getView().getPageId();
			if (!CollectionUtils.isEmpty(attachIds)) {
				FpzsMainService.setListCacheToDb(pageId, "4", attachIds.toJSONString());
			}
			if (!CollectionUtils.isEmpty(invoiceIds)) {
				FpzsMainService.setListCacheToDb(pageId, "3", invoiceIds.toJSONString());
			}
			String[] content = new String[]{ResManager.loadKDString("数据加载中", "FpzsMainPlugin_167", "imc-rim-formplugin", new Object[0])};
			CustomControl customcontrol = this.getControl("progressBar_customcontrol");
			DialogService service = new DialogService(customcontrol);
			service.show("showBillData", content, 1000);
		}
	}

	/**
	 * Removes item lines from AIR_ELE_INVOICE invoices in place. When needEleTicketItems is
	 * present, only the value "0" removes them; when it is absent, resource "4" does. Example:
	 * needEleTicketItems "1" keeps the items even for resource "4".
	 */
	private void removeItem(JSONArray invoiceArray, Map<String, Object> param) {
		if (invoiceArray != null && invoiceArray.size() != 0) {
			for (int i = 0; i < invoiceArray.size(); ++i) {
				JSONObject invoice = invoiceArray.getJSONObject(i);
				Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
				if (!InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) continue;
				Object needItemObj = param.get("needEleTicketItems");
				if (needItemObj != null) {
					String needItemStr = (String) needItemObj;
					if (!"0".equals(needItemStr)) continue;
					invoice.remove("items");
					continue;
				}
				if (!"4".equals((String) param.get("resource"))) continue;
				invoice.remove("items");
			}
		}
	}

}
