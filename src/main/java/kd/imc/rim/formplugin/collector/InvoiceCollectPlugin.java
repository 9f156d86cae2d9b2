/*
 * Runs an invoice collection page: invoices come in by file upload, scanner, scan gun, manual
 * entry or Excel import, and are shown as one summary card per invoice type plus a grid for the
 * selected card. afterUpload starts an InvoiceCollectTask on a thread pool, and each later dialog
 * custom event calls process, which reads progress and per-file result pages from the page cache.
 * Every returned invoice passes through refreshInvoiceDate into either the page's checkFailArray
 * or the invoice data cache keyed by serial number, from which refreshCardEntry and
 * refreshInvoiceGrid redraw the view. Sign, unsign, edit, retry and import forms report back
 * through closedCallBack.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BadgeInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectTask;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgress;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionProgressError;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.service.DialogService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 页面描述：发票签收页面插件
 */

public class InvoiceCollectPlugin extends LicenseFormPlugin implements UploadListener, RowClickEventListener {
    private static Log logger = LogFactory.getLog(InvoiceCollectPlugin.class);
    private final static String TEMPLATE_DIR = "templates";//excel模板路径
    private final static String TEMPLATE_NAME = "发票查验模板.xlsx";//发票查验excel模板文件名
    private final static String TEMPLATE_NAME_2 = "全票池引入模板.xlsx";//全票池引入excel模板文件名
    /**
     * Panel shown while no card exists; refreshCardEntry and initView switch between it and
     * flex_invoice_list, so exactly one of the two is visible after either runs.
     */
    private static final String initFlex = "flex_init";
    /**
     * Left toolbar: registerListener attaches both the upload and the click listener to it, so its
     * upload buttons trigger beforeUpload, upload and afterUpload on this plugin.
     */
    private static final String toolBarLeft = "function_toolbar_left";
    private static final String toolBarRight = "function_toolbar_right";
    /**
     * Toolbar item that initView hides on every reset of the page.
     */
    private static final String toolBarExit = "baritemap2";
    private static final String invoiceEditPage = "rim_inv_collect_edit";
    private static final String checkFailPage = "rim_inv_collect_checkfail";
    private static final String excelImportResultPage = "rim_collect_import_result";
    private static final String signPage = "rim_inv_collect_sign";
    private static final String enterPage = "rim_inv_collect_enter";
    /**
     * Serves both as the toolbar item key that opens the check-fail form and as the badge key
     * refreshToolBarBadgeInfo sets on the right toolbar.
     */
    private static final String checkFailList = "check_fail_list";
    /**
     * Likewise both the item key that opens the import result form and the badge key for the count
     * of the user's import results; afterCreateNewData may hide it by permission.
     */
    private static final String excelImportResult = "excel_import_result";
    /**
     * Custom control the scanner is initialized and started on; scanned files are reported back to
     * customEvent as scanner_success, scanner_fail and scanner_uploadFinish events.
     */
    private static final String customScanner = "custom_scanner";
    /**
     * Card entry with one row per invoice type plus one row for sales-list pages; clicking a row
     * chooses which type the grid shows.
     */
    private static final String invoiceCard = "invoice_card";
    /**
     * Page cache key carrying the file-name-to-sequence map from beforeUpload to afterUpload,
     * which removes it once the order has been applied.
     */
    private static final String uploadSeq = "upload_seq";

    /**
     * Both the toolbar item key and the control that afterCreateNewData hides unless export is
     * configured and permitted.
     */
    private static final String export = "export";

    /**
     * Page cache key remembering which upload button started the current batch, so finishDialog
     * can re-enable that same button when the batch ends.
     */
    private static final String upload_itemKey = "upload_itemKey";

    /**
     * Used by extracted to delete one invoice record by serial number.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Wires the toolbars, the upload events and the card row clicks to this plugin; without it
     * none of itemClick, the upload callbacks or entryRowClick would fire.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar functionToolBarLeft = this.getControl(toolBarLeft);
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
        Toolbar functionToolBarRight = this.getControl(toolBarRight);
        functionToolBarRight.addItemClickListener(this);
        Toolbar toolbarap = this.getControl("toolbarap_1");
        toolbarap.addItemClickListener(this);
        // Row clicks on the cards drive entryRowClick, which switches the grid to the clicked
        // invoice type.
        CardEntry card = this.getView().getControl(invoiceCard);
        card.addRowClickListener(this);
    }

    /**
     * Routes toolbar clicks by item key. Destructive items only open a confirm box whose callback
     * id picks the real work in confirmCallBack, and items that open forms pass a close callback
     * id that closedCallBack later dispatches on.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // clearview resets the whole page, while clear_invoice below only empties the table of the
        // selected card; both show the same message but use different callback ids.
        if ("clearview".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("清空数据后当前界面将无法查看，确认清空？", "InvoiceCollectPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearviewCallBack"), btnNameMaps);
        } else if ("del_invoice".equals(evt.getItemKey())) {
            Map<Integer, String> confirmBtnNameMaps = new HashMap<Integer, String>(2);
            confirmBtnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin", new Object[0]));
            confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("删除后发票将不属于当前用户，是否确认删除？", "InvoiceCollectPlugin_3", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener("deleteRow"), confirmBtnNameMaps);
        } else if ("clear_invoice".equals(evt.getItemKey())) {
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "InvoiceCollectPlugin_0", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InvoiceCollectPlugin_1", "imc-rim-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("清空数据后当前界面将无法查看，确认清空？", "InvoiceCollectPlugin_2", "imc-rim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearCallBack"), btnNameMaps);
        } else if (checkFailList.equals(evt.getItemKey())) {
            // The check-fail form receives the cached list as a JSON string and hands back an
            // edited list plus any invoices that now pass, handled under checkFailCallback.
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
            Map<String, Object> customParams = new HashMap<String, Object>(1);
            customParams.put("checkFailArray", getPageCache().get("checkFailArray"));
            customParams.put("needUserRelation", businessParam.get("needUserRelation"));
            FormShowParameter showParameter = newPage(checkFailPage, customParams, "checkFailCallback");
            this.getView().showForm(showParameter);
        } else if (excelImportResult.equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<String, Object>(1);
            FormShowParameter showParameter = newPage(excelImportResultPage, customParams, "importResultCallback");
            this.getView().showForm(showParameter);
        } else if ("invoice_sign_list".equals(evt.getItemKey())) {
            this.signInvoiceList();
        } else if ("scanner".equals(evt.getItemKey())) {
            // 扫描仪采集
            CustomControl scannerControl = this.getControl(customScanner);
            // Starts the client scanner; nothing returns here, as scanned files arrive later as
            // scanner custom events handled in customEvent.
            ScannerService.scanner(scannerControl, this.getView().getPageId(), "invoice");
        } else if ("artificial_enter".equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<String, Object>(1);
            // The manual entry form gets the business params as a JSON string and returns a single
            // invoice under enterCallback, which verifies and files it.
            JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
            customParams.put("businessParam", businessParam.toJSONString());
            FormShowParameter showParameter = newPage(enterPage, customParams, "enterCallback");
            this.getView().showForm(showParameter);
        } else if ("san_gun".equals(evt.getItemKey())) {
            // 扫描枪采集
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("rim_san_gun");
            // Unlike forms built with newPage, the scan gun form receives the business params
            // themselves as its custom params, and its close action id equals its form id.
            param.setCustomParams(this.getBusinessParam(CollectTypeEnum.PC_SCAN_GUN.getCode()));
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_san_gun");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        } else if ("downloadTemplate_1".equals(evt.getItemKey())) {
            // The Chinese locale gets the Chinese-named template; every other locale gets the
            // English-named file from the same template directory.
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoicecheck.xlsx");
            }
        } else if ("downloadTemplate_2".equals(evt.getItemKey())) {
            if (InvoiceConfigUtils.isZhCn()) {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, TEMPLATE_NAME_2);
            } else {
                ExcelHelper.downloadTemplate(this, TEMPLATE_DIR, "invoiceImport.xlsx");
            }
        } else if ("invoice_unsign_list".equals(evt.getItemKey()) || "invoice_unsign".equals(evt.getItemKey())) {
            this.unSignInvoiceList();
        } else if (export.equals(evt.getItemKey())) {
            exportList();
        } else if (TaxExcelImportConstant.isTaxExcelImport(evt.getItemKey())) {
            logger.info("抵扣勾选/不抵扣勾选 excel导入，import_deduct_excel=============");
            showImportPage(evt.getItemKey());
        }
    }

    // 抵扣勾选 excel导入
    private void showImportPage(String itemKey) {
        // Opens the deduction import form modally; its close data carries code and message, and
        // closedCallBack treats code 0000 as accepted for background processing and any other code
        // as an error whose message is shown.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("excelType", itemKey);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(customParams);
        showParameter.setShowTitle(true);
        showParameter.setFormId("deduct_invoice_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "deduction_import_callback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * Builds a seven-column header row, then setCellValues fills the rows and delivers the file.
     * With an empty data cache it only shows a tip and creates no workbook.
     */
    private void exportList() {
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无导出数据。", "InvoiceCollectPlugin_37", "imc-rim-formplugin", new Object[0]), Integer.valueOf(3000));
            return;
        }
        // The header order must match the columns setCellValues writes: sequence, type, code,
        // number, date, tax and deduction tax.
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("sheet1");
        Row row = sheet.createRow(0);
        Cell cell = row.createCell(0);
        cell.setCellValue(ResManager.loadKDString("序号", "InvoiceCollectPlugin_39", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(1);
        cell.setCellValue(ResManager.loadKDString("发票类型", "InvoiceCollectPlugin_40", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(2);
        cell.setCellValue(ResManager.loadKDString("发票代码", "InvoiceCollectPlugin_41", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(3);
        cell.setCellValue(ResManager.loadKDString("发票号码", "InvoiceCollectPlugin_42", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(4);
        cell.setCellValue(ResManager.loadKDString("开票日期", "InvoiceCollectPlugin_43", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(5);
        cell.setCellValue(ResManager.loadKDString("税额", "InvoiceCollectPlugin_44", "imc-rim-formplugin", new Object[0]));
        cell = row.createCell(6);
        cell.setCellValue(ResManager.loadKDString("抵扣税额", "InvoiceCollectPlugin_45", "imc-rim-formplugin", new Object[0]));
        this.setCellValues(workbook, sheet, cacheJson);
    }


    /**
     * Writes one row per cached invoice and sends the workbook to the browser. The counter i is
     * both the row index under the header and the sequence number, and sales-list pages are
     * skipped before it is used, so cached entries invoice, sales-list page, invoice become rows 1
     * and 2 with no gap.
     */
    private void setCellValues(Workbook workbook, Sheet sheet, JSONObject cacheJson) {
        int i = 1;
        for (Map.Entry<String, Object> invoice : cacheJson.entrySet()) {
            JSONObject value = (JSONObject) invoice.getValue();
            Long invoiceType = value.getLong("invoiceType");
            // Sales-list attachment pages are not invoices and get no export row.
            if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoiceType)) {
                continue;
            }
            Row row = sheet.createRow(i);
            Cell cell = row.createCell(0);
            cell.setCellValue(i);
            cell = row.createCell(1);
            cell.setCellValue(InputInvoiceTypeEnum.getInvoiceType(value.getLong("invoiceType")).getName());
            cell = row.createCell(2);
            cell.setCellValue(value.getString("invoiceCode"));
            cell = row.createCell(3);
            cell.setCellValue(value.getString("invoiceNo"));
            cell = row.createCell(4);
            cell.setCellValue(value.getString("invoiceDate"));
            cell = row.createCell(5);
            cell.setCellValue(value.getString("totalTaxAmount"));
            cell = row.createCell(6);
            // 抵扣税额暂取税额
            cell.setCellValue(value.getString("totalTaxAmount"));
            i++;
        }
        // The workbook is serialized fully into memory first, so an IOException surfaces as a
        // KDBizException with code 0031 before any download URL is created.
        byte[] bytes = null;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            workbook.write(os);
            bytes = os.toByteArray();
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode(
                    "0031",
                    ResManager.loadKDString(
                            "生成excel错误",
                            "InvoiceExportService_14",
                            "imc-rim-formplugin")));
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            // The bytes go to the platform temp file cache as a download URL with a 5000 timeout;
            // the permission item that controls the export button is granted on that URL before it
            // is opened.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("发票签收列表数据.xlsx", "InvoiceCollectPlugin_38", "imc-rim-formplugin"), in, 5000);
            PermissionUtils.addTempFilePermission(urls, this.getView().getEntityId(), "1O2SPYDXPUDW", 5000);
            this.getView().openUrl(urls);
        } catch (Exception e) {
            // Failures while saving or opening the file are only logged; the user sees no message.
            logger.info("export exception:{}", e);
        }
    }

    /**
     * Groups the invoices that may be unsigned by type and opens the sign form in unsign mode.
     * Grouping works as in signInvoiceList: per type one entry with count, two-decimal amount
     * total and comma-joined serial numbers. With nothing eligible it shows a tip instead of the
     * form; otherwise the form gets status 0 and a changed caption and answers through
     * unSignCallback.
     */
    private void unSignInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                // 只有已签收且 isStorage 不为 0 的发票可以反签收
                if (StringUtils.isNotEmpty(serialNo) && "1".equals(invoice.getString("originalState"))
                        && !"0".equals(invoice.getString("isStorage"))) {
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    BigDecimal invoiceTotalAmount = BigDecimalUtil
                            .transDecimal(invoice.getString("totalAmount")).setScale(2, RoundingMode.HALF_UP);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                    // A second invoice of a type already seen reuses the stored entry, so its
                    // count, total and serial list grow instead of being replaced.
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount"))
                                .setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
        }
        // One array element per invoice type, since the sign form works per type.
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        if (CollectionUtils.isEmpty(signArray)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无可反签收发票。", "InvoiceCollectPlugin_4", "imc-rim-formplugin", new Object[0]),
                    Integer.valueOf(3000));
            return;
        }
        Map<String, Object> customParams = new HashMap<String, Object>(2);
        customParams.put("signArray", signArray.toJSONString());
        customParams.put("status", "0");
        FormShowParameter showParameter = newPage(signPage, customParams, "unSignCallback");
        showParameter.setCaption(ResManager.loadKDString("发票反签收", "InvoiceCollectPlugin_5", "imc-rim-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Collects signable invoices per type for the sign form and counts what it filtered out.
     * Already signed invoices go into signedList; when config verify_save is 0, invoices with
     * errorLevel 0 go into verifyList; invoices whose isStorage is 0 are skipped without being
     * counted.
     */
    private void signInvoiceList() {
        JSONArray signArray = new JSONArray();
        JSONObject signJsons = new JSONObject();
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        List<String> signedList = Lists.newArrayList();
        List<String> verifyList = Lists.newArrayList();
        // Read once per call; only the value 0 turns on the errorLevel filter.
        String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
        if (cacheJson != null) {
            Iterator<String> iterator = cacheJson.keySet().iterator();
            while (iterator.hasNext()) {
                String serialNo = iterator.next();
                JSONObject invoice = cacheJson.getJSONObject(serialNo);
                String invoiceType = invoice.getString("invoiceType");
                // Checked first, so an already signed invoice is counted as signed even if it
                // would also match the errorLevel filter.
                if ("1".equals(invoice.getString("originalState"))) {
                    signedList.add(serialNo);
                    continue;
                } else if ("0".equals(verifySaveFlag) && "0".equals(invoice.getString("errorLevel"))) {
                    verifyList.add(serialNo);
                    continue;
                }
                if (StringUtils.isNotEmpty(serialNo)) {
                    if (!"1".equals(invoice.getString("originalState"))) {
                        // Reached only for unsigned invoices; isStorage 0 drops the invoice
                        // silently, so it appears in neither tip count.
                        if ("0".equals(invoice.getString("isStorage"))) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                    // Count, amount total and serial list are accumulated per type, with the
                    // current serial number placed before earlier ones: A then B of one type give
                    // "B,A" and count 2. Amounts are rounded half up to two decimals.
                    JSONObject sign = new JSONObject();
                    StringJoiner serialNos = new StringJoiner(",");
                    serialNos.add(serialNo);
                    int invoiceCount = 1;
                    BigDecimal invoiceTotalAmount = BigDecimalUtil
                            .transDecimal(invoice.getString("totalAmount")).setScale(2, RoundingMode.HALF_UP);
                    sign.put("invoiceType", invoiceType);
                    sign.put("invoiceTypeName", InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
                    if (null != signJsons.get(invoiceType)) {
                        sign = (JSONObject) signJsons.get(invoiceType);
                        invoiceTotalAmount = invoiceTotalAmount.add(sign.getBigDecimal("invoiceTotalAmount"))
                                .setScale(2);
                        invoiceCount += sign.getInteger("invoiceCount");
                        serialNos.add(sign.getString("serialNos"));
                    }
                    sign.put("invoiceTotalAmount", invoiceTotalAmount);
                    sign.put("invoiceCount", invoiceCount);
                    sign.put("serialNos", serialNos.toString());
                    signJsons.put(invoiceType, sign);
                }
            }
        }
        Iterator<String> iterator = signJsons.keySet().iterator();
        while (iterator.hasNext()) {
            String invoiceType = iterator.next();
            JSONObject signJson = signJsons.getJSONObject(invoiceType);
            signArray.add(signJson);
        }
        // Tip text by counts: 2 signed and 1 filtered by errorLevel give the combined message with
        // 2 and 1; only one nonzero count gives the matching single message; both zero leave the
        // text empty.
        String tips = "";
        if (signedList.size() > 0 && verifyList.size() > 0) {
            tips = String.format(ResManager.loadKDString(
                    "已过滤已签收发票%1$s张,合规性严格管控不入库发票%2$s张",
                    "InvoiceCollectPlugin_34",
                    "imc-rim-formplugin"),
                    signedList.size(), verifyList.size());
        } else if (signedList.size() > 0) {
            tips = String.format(ResManager.loadKDString("已过滤已签收发票%1$s张",
                    "InvoiceCollectPlugin_35",
                    "imc-rim-formplugin"),
                    signedList.size());
        } else if (verifyList.size() > 0) {
            tips = String.format(ResManager.loadKDString("已过滤合规性严格管控不入库发票%1$s张",
                    "InvoiceCollectPlugin_36",
                    "imc-rim-formplugin"),
                    verifyList.size());
        }
        // With nothing to sign the filter tip is shown when present, otherwise the generic message
        // that nothing can be signed.
        if (CollectionUtils.isEmpty(signArray)) {
            if (StringUtils.isNotEmpty(tips)) {
                this.getView().showTipNotification(tips, 3000);
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("无发票可签收!", "InvoiceCollectPlugin_6", "imc-rim-formplugin", new Object[0]),
                        Integer.valueOf(3000));
            }
            return;
        }
        // status 1 puts the shared sign form in signing mode, and the tip text is passed along so
        // the form can show what was filtered.
        Map<String, Object> customParams = new HashMap<String, Object>(1);
        customParams.put("signArray", signArray.toJSONString());
        customParams.put("status", "1");
        customParams.put("tipsStr", tips);
        FormShowParameter showParameter = newPage(signPage, customParams, "signCallback");
        this.getView().showForm(showParameter);
    }

    /**
     * Acts only on Yes; No or closing the box changes nothing. clearviewCallBack empties the
     * sales-list cache, rebuilds the blank page via initView and drops collect_invoice_seq_cache.
     * clearCallBack and deleteRow only send an operate command to the client table; the deletion
     * itself runs when the table answers with its own custom event in customEvent.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            if ("clearviewCallBack".equals(callBackId)) {
                InvoiceCollectPluginService.setCacheSaleList(this.getView().getPageId(), null);
                initView();
                CacheHelper.remove("collect_invoice_seq_cache");
            } else if ("clearCallBack".equals(callBackId)) {
                operateCustomTable("clearTable");
                CacheHelper.remove("collect_invoice_seq_cache");
            } else if ("downJsScanner".equals(callBackId)) {
                // Yes on the downJsScanner prompt hands the scanner download to ScannerService.
                ScannerService.downJsScanner(this);
            } else if ("deleteRow".equals(callBackId)) {
                this.operateCustomTable("deleteRow");
            }
        }
    }

    /**
     * Handles datagrid_confirmDelete: the JSON argument carries rows, an array of serial numbers
     * that are also the keys of the invoice data cache. Each row is deleted from the database
     * through extracted and removed from the cache, the cache is written back once after the loop,
     * and the cards are rebuilt even when no cache was found.
     */
    private void deleteRows(String rowsParam) {
        // A missing argument and an empty rows array give different tips; the second uses a 2000
        // duration.
        if (StringUtils.isEmpty(rowsParam)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("找不到所在需要删除的内容", "InvoiceCollectPlugin_7", "imc-rim-formplugin", new Object[0]));
            return;
        }
        JSONObject json = JSON.parseObject(rowsParam);
        JSONArray rowsArray = json.getJSONArray("rows");
        String tableId = json.getString("tableId");
        if (CollectionUtils.isEmpty(rowsArray)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择需要删除的发票", "InvoiceCollectPlugin_8", "imc-rim-formplugin", new Object[0]), 2000);
            return;
        }
        CustomControl scannerControl = this.getControl(customScanner);
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson != null) {
            for (int i = 0; i < rowsArray.size(); i++) {
                JSONObject invoice = dataJson.getJSONObject(rowsArray.getString(i));
                // 从数据库中删除
                this.extracted(invoice.getString("serialNo"));
                // 从缓存中移除
                dataJson.remove(rowsArray.getString(i));
            }
            InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        }
        refreshCardEntry();
    }

    /**
     * Deletes one invoice record by serial number. A failed delete only shows a tip; callers go on
     * to remove the invoice from the page's data cache anyway, so it leaves the view either way.
     */
    private void extracted(String serialNo) {
        boolean delResult = invoiceCollectService.delInvoice(serialNo);
        if (!delResult) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("删除失败!", "InvoiceCollectPlugin_9", "imc-rim-formplugin", new Object[0]),
                    Integer.valueOf(3000));
        }
    }

    /**
     * Merges the results of modal forms back into the page, keyed by the close action id. Most
     * branches return early when their expected return data is missing, so a form closed without
     * data changes nothing; importResultCallback and collect_vouch_list refresh regardless of
     * return data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> callBackData = (Map) closedCallBackEvent.getReturnData();
        if ("editCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData) {
                return;
            }
            logger.info("修改结果：" + SerializationUtils.toJsonString(callBackData));
            editCallback(callBackData);
        } else if ("checkFailCallback".equals(closedCallBackEvent.getActionId())) {
            // The form's list replaces the cached checkFailArray wholesale, so invoices it fixed
            // or removed drop out of the badge count.
            if (null == callBackData || null == callBackData.get("checkFailArray")) {
                return;
            }
            JSONArray checkFailArray = (JSONArray) callBackData.get("checkFailArray");
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            refreshToolBarBadgeInfo();
            // Invoices that passed in the check-fail form are filed like new results through
            // refreshInvoiceDate, and the cards are rebuilt once after all of them.
            JSONArray successInvoiceArray = (JSONArray) callBackData.get("successInvoiceArray");
            if (CollectionUtils.isEmpty(successInvoiceArray)) {
                return;
            }
            int invoiceSize = successInvoiceArray.size();
            for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                JSONObject invoice = successInvoiceArray.getJSONObject(invoiceIndex);
                refreshInvoiceDate(invoice);
            }
            refreshCardEntry();
        } else if ("signCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("serialNos")) {
                return;
            }
            // Serial numbers arrive comma-joined, the same format the sign form was given.
            String serialNos = (String) callBackData.get("serialNos");
            refreshSignStatus(serialNos);
        } else if ("enterCallback".equals(closedCallBackEvent.getActionId())) {
            if (null == callBackData || null == callBackData.get("invoice")) {
                return;
            }
            // A manually entered invoice is verified and its status stored before
            // refreshInvoiceDate files it, so the reloaded entry carries the verified status.
            JSONObject invoice = (JSONObject) callBackData.get("invoice");
            verifyById(invoice);
            refreshInvoiceDate(invoice);
            refreshCardEntry();
        } else if (callBackData != null && "rim_san_gun".equals(closedCallBackEvent.getActionId())) {
            JSONArray checkResults = (JSONArray) callBackData.get("checkResults");
            if (CollectionUtils.isEmpty(checkResults)) {
                return;
            }
            // Each scan gun result is verified, filed and the cards rebuilt inside the loop, so n
            // results cause n card rebuilds.
            for (int i = 0; i < checkResults.size(); i++) {
                JSONObject checkResult = checkResults.getJSONObject(i);
                verifyById(checkResult);
                refreshInvoiceDate(checkResult);
                refreshCardEntry();
            }
        } else if (callBackData != null && "retryCallback".equals(closedCallBackEvent.getActionId())) {
            // successData is read through toString and reparsed, so it may arrive either as a JSON
            // string or as an array object.
            JSONArray successData = JSONArray.parseArray(callBackData.get("successData").toString());
            logger.info("台账发票采集重试处理完毕:" + successData);
            // 重试成功的发票重新校验
            if (successData.size() > 0) {
                int invoiceSize = successData.size();
                for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                    JSONObject invoice = successData.getJSONObject(invoiceIndex);
                    verifyById(invoice);
                    refreshInvoiceDate(invoice);
                }
                refreshCardEntry();
            }
        } else if (callBackData != null && "unSignCallback".equals(closedCallBackEvent.getActionId())) {
            // An empty serialNos value leaves the cache untouched; only listed invoices are marked
            // unsigned.
            if (!StringUtils.isNotEmpty(MapUtils.getString(callBackData, "serialNos"))) {
                return;
            }
            String serialNos = (String) callBackData.get("serialNos");
            refreshUnSignStatus(serialNos);
        } else if ("importResultCallback".equals(closedCallBackEvent.getActionId())) {
            refreshToolBarBadgeInfo();
        } else if ("collect_vouch_list".equals(closedCallBackEvent.getActionId())) {
            refeshVouchStatus();
        } else if ("deduction_import_callback".equals(closedCallBackEvent.getActionId())) {
            // Both a missing map and an empty code end here silently; only a present code produces
            // a message.
            if (callBackData == null || !(StringUtils.isNotEmpty(MapUtils.getString(callBackData, "code")))) {
                return;
            }
            if ("0000".equals(callBackData.get("code"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("发票正在处理中，请您耐心等待。您可以点击“查看发票引入结果”查看进度并下载结果。", "InvoiceCollectPlugin_46", "imc-rim-formplugin", new Object[0]),
                        Integer.valueOf(2000));
            } else {
                this.getView().showErrorNotification((String) callBackData.get("message"));
            }
        }
    }

    /**
     * Runs after the voucher dialog closes. addVoucher stored the affected serial numbers in
     * vouch_serals; this re-reads invoice_info and expense_status of those invoices from
     * rim_invoice, copies them into the matching cached entries, saves the cache and rebuilds the
     * cards. Nothing happens when no serials are stored or none of them is found.
     */
    private void refeshVouchStatus() {
        String serials = getPageCache().get("vouch_serals");
        if (StringUtils.isNotEmpty(serials)) {
            List<String> serialNos = CommonUtils.getMultiValues(serials);
            QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
            DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_info,expense_status", serialFilter.toArray());
            if (CollectionUtils.isEmpty(invoices)) {
                return;
            }
            Map<String, DynamicObject> statusMap = new HashMap<String, DynamicObject>(invoices.size());
            for (DynamicObject invoice : invoices) {
                statusMap.put(invoice.getString("serial_no"), invoice);
            }
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (serialNos.contains(serialNo)) {
                        DynamicObject statusObj = statusMap.get(serialNo);
                        String invoice_info = statusObj.getString("invoice_info");
                        invoice.put("invoice_info", invoice_info);
                        // The status is written under both expenseStatus and expendStatus so
                        // readers of either key see the new value.
                        invoice.put("expenseStatus", statusObj.getString("expense_status"));
                        invoice.put("expendStatus", statusObj.getString("expense_status"));
                    }
                }
                InvoiceCollectPluginService.setInvoiceDataCache(getView().getPageId(), dataJson.toJSONString());
                refreshCardEntry();
            }
        }
    }

    /**
     * Verifies one stored invoice and saves its resulting status. Only invoices with a mainId are
     * verified, because verification looks them up by that id; a null invoice or one without
     * mainId is skipped. needUserRelation is false only when the business params hold 0, so an
     * absent key means the user relation is checked.
     */
    private void verifyById(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        boolean needUserRelation = !"0".equals(businessParam.getString("needUserRelation"));
        String mainId = invoice.getString("mainId");
        if (StringUtils.isNotEmpty(mainId)) {
            JSONArray invoiceArray = VerifyUtil.verifyByMainIds(getCustomParam(),
                    Stream.of(Long.parseLong(mainId)).collect(Collectors.toList()), null, true);
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject info = invoiceArray.getJSONObject(i);
                String level = info.getString("errorLevel");
                String serialNo = info.getString("serialNo");
                // Each verification result carries its own errorLevel and serial number; the
                // invoice type is translated from the result's type code before the status update.
                VerifyUtil.updateDataStatus(level, serialNo,
                        InputInvoiceTypeEnum.getInvoiceTypeByAwsType(info.getString("invoiceType")), true,
                        needUserRelation);
            }
        }
    }

    /**
     * Puts the edited invoice into the data cache in place of the one that was opened. The old
     * uploadSeq is copied over when it is 0 or more, so the edited invoice keeps its position in
     * upload order rather than taking whatever the edit form returned.
     */
    private void editCallback(Map<String, Object> returnData) {
        JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (dataJson == null) {
            dataJson = new JSONObject();
        }
        JSONObject invoice = (JSONObject) returnData.get("invoice");
        String oldSerialNo = (String) returnData.get("oldSerialNo");
        String newSerialNo = invoice.getString("serialNo");
        JSONObject oldInvoice = dataJson.getJSONObject(oldSerialNo);
        if (oldInvoice != null) {
            Long uploadSeq = BigDecimalUtil.transDecimal(oldInvoice.get("uploadSeq")).longValue();
            if (uploadSeq >= 0L) {
                invoice.put("uploadSeq", uploadSeq);
            }
        }
        // The new key is written before the old one is removed, so when both serial numbers are
        // equal the entry is overwritten in place, and when they differ the entry moves to the new
        // key.
        dataJson.put(newSerialNo, invoice);
        if (!newSerialNo.equals(oldSerialNo)) {
            dataJson.remove(oldSerialNo);
        }
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
        Long mainId = invoice.getLong("mainId");
        if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
            // 缓存发票签收顺序
            JSONArray invoiceArray = new JSONArray();
            invoiceArray.add(invoice);
            InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
        }
        // The invoice is then reloaded by mainId through cacheInvoiceList with the current
        // needUserRelation, and the cards are rebuilt from the result.
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        Map<String, Object> customParam = getCustomParam();
        customParam.put("needUserRelation", businessParam.getString("needUserRelation"));
        InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), customParam, Stream.of(mainId).collect(Collectors.toList()), null, null, true, true);
        this.refreshCardEntry();
    }

    /**
     * Shows the progress bar at once and records the selection order of the files. Each file name
     * maps to the current time in milliseconds plus its index: at time T, files a, b and c get T,
     * T+1 and T+2. afterUpload sorts by these values, so tasks follow the order the user picked
     * the files in.
     */
    public void beforeUpload(BeforeUploadEvent evt) {
        progressBarVisible(true, null);
        long currentTimestamp = new Date().getTime();
        // With no attachments the bar stays visible and no sequence map is stored.
        if (CollectionUtils.isEmpty(evt.getAttachInfos())) {
            return;
        }
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        Map<String, Long> nameSeqMap = new LinkedHashMap<>(16);
        // 按照选择文件的顺序记录上传序号
        for (int i = 0; i < attachInfos.size(); i++) {
            Map<String, Object> attachMap = attachInfos.get(i);
            Long timeIndexSeq = currentTimestamp + i;
            // A name chosen twice keeps the later index, since the map replaces the earlier value.
            nameSeqMap.put(String.valueOf(attachMap.get("name")), timeIndexSeq);
        }

        if (!CollectionUtils.isEmpty(nameSeqMap)) {
            this.getPageCache().put(uploadSeq, SerializationUtils.toJsonString(nameSeqMap));
        }
    }


    /**
     * The file limit comes from the rim_fpzs max_upload_num setting, 500 when unset. Going over it
     * cancels the whole upload instead of trimming it, and hides the bar shown in beforeUpload. A
     * setting that is not a number counts as 500.
     */
    @Override
    public void upload(UploadEvent evt) {
        // 发票上传数量控制
        Object[] urls = evt.getUrls();
        String value = ImcConfigUtil.getValue("rim_fpzs", "max_upload_num", "500");
        // At most nine digits are accepted, which keeps parseInt within int range; a value of 0
        // would cancel every upload that has at least one file.
        int maxNum = value.trim().matches("\\d{1,9}") ? Integer.parseInt(value.trim()) : 500;
        if (urls.length > maxNum) {
            evt.setCancel(true);
            String tipString = ResManager.loadKDString(
                    "一次最多只能上传%1$s份发票，请分批上传。",
                    "FpzsMainPlugin_171",
                    "imc-rim-formplugin",
                    new Object[]{});
            this.getView().showTipNotification(String.format(tipString, maxNum));
            progressBarVisible(false, null);
        }
    }

    /**
     * Builds the parameters VerifyUtil and cacheInvoiceList use: the current org id, the buyer tax
     * number and name of that org's company as one-element lists when the company is found, a
     * billType and needUserRelation.
     */
    private Map<String, Object> getCustomParam() {
        JSONObject json = new JSONObject();
        Long orgId = RequestContext.get().getOrgId();
        Map<String, String> companyInfo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        json.put("orgId", orgId);
        if (!companyInfo.isEmpty()) {
            List<String> taxList = new ArrayList<>(1);
            List<String> nameList = new ArrayList<>(1);
            taxList.add(companyInfo.get("taxNo"));
            nameList.add(companyInfo.get("name"));
            json.put("buyer_tax_no", taxList);
            json.put("buyer_name", nameList);
        }
        // 根据不同模块指定查验保存时的 billType
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // billType rule: invoice_collect when the form has no custom params at all; otherwise the
        // form's billType, or fpqs when the form params lack one.
        json.put("billType", "invoice_collect");
        if (customParams != null) {
            Object billType = customParams.get("billType");
            if (billType == null) {
                billType = "fpqs";
            }
            json.put("billType", String.valueOf(billType));
        }
        // 是否需要校验用户关联
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
        json.put("needUserRelation", businessParam.getString("needUserRelation"));
        logger.info("发票签收校验参数：" + json);
        return json;
    }

    /**
     * Turns the uploaded URLs into an ordered task and starts it in the background. The page cache
     * then holds the upload item key, the URL list as taskUrls and startprogress, which process
     * requires before it polls; the InvoiceCollectTask runs once on the CollectorProgressPool with
     * the request context and page id, so its results can be written back for this page.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        String itemKey = evt.getCallbackKey();
        Object[] urls = evt.getUrls();
        logger.info("上传文件:{}-{}", itemKey, urls);
        if (urls.length > 0) {
            List<String> taskUrls = new ArrayList<>(urls.length);
            List<Map<String, String>> fileUrls = new ArrayList<>(urls.length);
            String mapSeqStr = this.getPageCache().get(uploadSeq);

            Map<String, Object> nameSeq = new HashMap<>(urls.length);
            if (StringUtils.isNotEmpty(mapSeqStr)) {
                nameSeq = (Map) SerializationUtils.fromJsonString(mapSeqStr, nameSeq.getClass());
            }

            int size = urls.length;
            for (int i = 0; i < size; i++) {
                String url = urls[i].toString();
                // Matching is by the bare file name after the last slash, so only files whose name
                // equals the one seen in beforeUpload get a seq entry and follow the selection
                // order.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                Map<String, String> map = new HashMap<>(2);
                map.put("url", url);
                map.put("name", fileName);
                if (!CollectionUtils.isEmpty(nameSeq)) {
                    Object seq = nameSeq.get(fileName);
                    if (seq != null) {
                        map.put("seq", seq.toString());
                    }
                }
                fileUrls.add(map);
            }
            // 按照上传顺序排序
            Collections.sort(fileUrls, (map1, map2) -> {
                Long uploadSeq1 = BigDecimalUtil.transDecimal(map1.get("seq")).longValue();
                Long uploadSeq2 = BigDecimalUtil.transDecimal(map2.get("seq")).longValue();
                return uploadSeq1.compareTo(uploadSeq2);
            });
            for (Map<String, String> fileUrl : fileUrls) {
                taskUrls.add(fileUrl.get("url"));
            }
            getPageCache().put(upload_itemKey, itemKey);
            // The sequence map is removed once consumed so the next upload starts with a fresh
            // one.
            getPageCache().remove(uploadSeq);
            // taskUrls lists the files loadFileResult still waits on; it shrinks as files finish,
            // and its absence is one of the conditions for finishDialog.
            getPageCache().put("taskUrls", SerializationUtils.toJsonString(taskUrls));
            progressBarVisible(true, new String[]{
                    ResManager.loadKDString(
                            "进行中...",
                            "InvoiceCollectPlugin_10",
                            "imc-rim-formplugin")});
            this.getPageCache().put("startprogress", "true");
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            // The item key goes into the task's params as well as into the page cache.
            businessParam.put("itemKey", itemKey);
            InvoiceCollectTask collectTask = new InvoiceCollectTask(RequestContext.get(), this.getView().getPageId(), fileUrls, businessParam);
            ThreadPools.executeOnce("CollectorProgressPool", collectTask);
        }
    }

    /**
     * Prepares a new page: blank state through initView, scanner initialization, then visibility
     * of each toolbar item from the current user's permissions on the current org. Items are only
     * hidden here, except invoice_unsign and export, which start hidden and may be shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
        CustomControl scannerControl = this.getControl(customScanner);
        ScannerService.init(scannerControl, this.getView().getPageId());
        // 权限
        RequestContext request = RequestContext.get();
        String userId = request.getUserId();
        this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_unsign"});
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF60J9M7WZ")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"btn_upload"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2KWI8JKKG+35")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"import_tax_excel", "baritemap3"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF7SR=C+7R")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"artificial_enter"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAF9M===5VG")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"scanner"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFDMU3AIX/")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"san_gun"});
        }
        // Without the sign permission the sign list is hidden, and the standalone unsign button is
        // shown if the unsign permission exists; with the sign permission the unsign list item is
        // hidden when the unsign permission is missing.
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1VXP9=N6T3O6")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_sign_list"});
            if (PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"invoice_unsign"});
            }
        } else {
            if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2633TNGWR5RK")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"invoice_unsign_list"});
            }
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "232T7GFDOWDW")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"downloadTemplate_1"});
        }
        // This check uses the entity id and two permission items together; the import result item
        // can also be hidden by the separate check further down.
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView().getEntityId(), new String[]{"1PAFGP5MO1NU", "2KWI8JKKG+35"})) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"excel_import_result"});
        }
        // The second import template is hidden only when both permissions are missing.
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1PAFGP5MO1NU") && !PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "2KWI8JKKG+35")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"downloadTemplate_2"});
        }
        if (!PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "263VK6XB31JH")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{excelImportResult});
        }
        // Export is visible only when config collect_export is 1 and the user holds the export
        // permission item, the same one granted on the exported file URL.
        this.getView().setVisible(Boolean.FALSE, new String[]{export});
        String isCollectExport = RimConfigUtils.getConfig("collect_export");
        if ("1".equals(isCollectExport) && PermissionUtils.checkPermission(userId, request.getOrgId(), this.getView(), "1O2SPYDXPUDW")) {
            this.getView().setVisible(true, new String[]{export});
        }
    }

    /**
     * Refreshes the grid for the clicked row of invoice_card; clicks on rows with no entity are
     * ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        CardEntry cardEntry = (CardEntry) evt.getSource();
        IDataModel model = cardEntry.getModel();
        String key = cardEntry.getKey();
        DynamicObject entryRowEntity = model.getEntryRowEntity(key, row);
        if (entryRowEntity == null) {
            return;
        }
        if ("invoice_card".equals(key)) {
            Long invoiceType = entryRowEntity.getLong("card_invoice_type");
            refreshInvoiceGrid(invoiceType);
        }
    }

    /**
     * Resets the page to its empty state: card rows deleted, data cache set to an empty object,
     * list panel hidden, start panel shown, progress bar hidden and both badges recomputed.
     */
    private void initView() {
        ViewUtil.hideToolbar(this, new String[]{toolBarExit});
        this.getView().setVisible(Boolean.TRUE, new String[]{initFlex});
        progressBarVisible(false, null);
        this.getModel().deleteEntryData(invoiceCard);
        InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), "{}");
        this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_list"});
        // checkFailArray must hold a JSON array here, since refreshToolBarBadgeInfo and
        // refreshInvoiceDate parse this key and call size() on the result.
        getPageCache().put("checkFailArray", "[]");
        refreshToolBarBadgeInfo();
    }

    /**
     * Sets two badges on the right toolbar. The check-fail badge is the size of the cached
     * checkFailArray. The import result badge counts the ids in the user's excel_file_id list
     * whose result still exists in CacheHelper and, when a user id is known, whose operate_user is
     * that user: three ids with one expired and one from another user give 1.
     */
    private void refreshToolBarBadgeInfo() {
        Toolbar functionToolBarRight = this.getControl(toolBarRight);
        JSONArray checkFailArray = JSON.parseArray(getPageCache().get("checkFailArray"));
        BadgeInfo checkFailInfo = new BadgeInfo();
        checkFailInfo.setOverflowCount(99);
        checkFailInfo.setOffset(new String[]{"-5px", "-5px"});
        checkFailInfo.setDot(false);
        checkFailInfo.setCount(checkFailArray.size());
        functionToolBarRight.setBadgeInfo(checkFailList, checkFailInfo);
        String fileKey = "excel_file_id" + RequestContext.get().getUserId();
        JSONArray fileResultIds = JSONArray.parseArray(CacheHelper.get(fileKey));
        int size = 0;
        String userId = RequestContext.get().getUserId();
        if (fileResultIds != null && fileResultIds.size() > 0) {
            for (int i = 0; i < fileResultIds.size(); i++) {
                String fileResultId = fileResultIds.getString(i);
                if (StringUtils.isEmpty(fileResultId) || StringUtils.isBlank(CacheHelper.get(fileResultId))) {
                    continue;
                }
                JSONObject importResult = JSONObject.parseObject(CacheHelper.get(fileResultId));
                if (importResult == null || (StringUtils.isNotEmpty(userId) && !userId.equals(importResult.getString("operate_user")))) {
                    continue;
                }
                size++;
            }
        }
        BadgeInfo importResultInfo = new BadgeInfo();
        importResultInfo.setOverflowCount(99);
        importResultInfo.setOffset(new String[]{"-5px", "-5px"});
        importResultInfo.setDot(false);
        importResultInfo.setCount(size);
        functionToolBarRight.setBadgeInfo(excelImportResult, importResultInfo);
    }

    /**
     * Files one recognized or returned invoice. checkStatus 4 goes straight to the data cache.
     * Otherwise an invoice of a type that needs checking goes to the check-fail list when its
     * checkStatus is set and not 1, or when it has no serial number; every other invoice goes to
     * the data cache.
     */
    private void refreshInvoiceDate(JSONObject invoice) {
        if ("4".equals(invoice.getString("checkStatus"))) {
            List<Long> invoiceIds = new ArrayList<>(8);
            JSONArray invoiceArray = new JSONArray();
            JSONArray showInvoiceArray = new JSONArray();
            String mainId = invoice.getString("mainId");
            // mainId decides the source: with it the invoice is loaded by id and also feeds the
            // sign-order cache; without it the given JSON is displayed as it is.
            if (StringUtils.isNotEmpty(mainId)) {
                invoiceIds.add(Long.parseLong(mainId));
                invoiceArray.add(invoice);
            } else {
                showInvoiceArray.add(invoice);
            }
            // The sign-order cache is fed only when the invoice has a serial number; without
            // mainId the array passed is empty.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
            }
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds, null,
                    showInvoiceArray, true, true);
            return;
        }
        // Precedence is needCheck and ((checkStatus set and not 1) or no serialNo), so a
        // check-needing invoice with checkStatus 1 and a serial number goes to the data cache.
        if (InputInvoiceTypeEnum.needCheck(invoice.getLong("invoiceType"))
                && (StringUtils.isNotEmpty(invoice.getString("checkStatus")) && !"1".equals(invoice.getString("checkStatus"))
                || StringUtils.isEmpty(invoice.getString("serialNo")))) {
            // Reads checkFailArray through a PageCache on this page id and writes it back through
            // getPageCache, both on the same page.
            PageCache page = new PageCache(this.getView().getPageId());
            JSONArray checkFailArray = JSON.parseArray(page.get("checkFailArray"));
            boolean isAlive = false;
            int failSize = checkFailArray.size();
            for (int i = 0; i < failSize; i++) {
                JSONObject checkFailInvoice = checkFailArray.getJSONObject(i);
                // Duplicates are detected only by a shared non-empty serial number; an invoice
                // without one is appended on every call.
                if (StringUtils.isNotEmpty(checkFailInvoice.getString("serialNo"))
                        && checkFailInvoice.getString("serialNo").equals(invoice.getString("serialNo"))) {
                    isAlive = true;
                }
            }
            if (invoice.getLong("uploadSeq") == null) {
                //多张发票 A {失败发票} + B{成功发票}
                //A 获取不到uploadSeq 时，第二次识别查验时使用时间戳，永远是最下面
                invoice.put("uploadSeq", String.valueOf(System.currentTimeMillis()));
            }
            if (!isAlive) {
                checkFailArray.add(invoice);
            }
            // Sorted by uploadSeq ascending: existing entries with 5 and 9 plus a new one with 7
            // give 5, 7, 9.
            checkFailArray.sort((invoice1, invoice2) -> {
                return ((JSONObject) invoice1).getLong("uploadSeq").compareTo(((JSONObject) invoice2).getLong("uploadSeq"));
            });
            getPageCache().put("checkFailArray", checkFailArray.toJSONString());
            logger.info("未查验通过的发票列表：" + checkFailArray);
            this.refreshToolBarBadgeInfo();
        } else {
            List<Long> invoiceIds = new ArrayList<>(8);
            JSONArray invoiceArray = new JSONArray();
            JSONArray showInvoiceArray = new JSONArray();
            String mainId = invoice.getString("mainId");
            if (StringUtils.isNotEmpty(mainId)) {
                invoiceIds.add(Long.parseLong(mainId));
                invoiceArray.add(invoice);
            } else {
                showInvoiceArray.add(invoice);
            }
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                // 缓存发票签收顺序
                InvoiceCollectPluginService.cacheInvoiceSeqRelation(invoiceArray);
            }
            InvoiceCollectPluginService.cacheInvoiceList(this.getView().getPageId(), getCustomParam(), invoiceIds, null,
                    showInvoiceArray, true, true);
        }
    }

    /**
     * 刷新页面数字
     */
    private void refreshCardEntry() {
        // Rebuilds the card rows from the data cache. Pages with an attach_url are counted into
        // one sales-list card; all other invoices are summed per invoice type. All rows are
        // deleted and recreated with values, sub-panel visibility and background icon; then either
        // the start panel or the list is shown and, with cards present, the grid is refreshed for
        // the selected card.
        String pageId = this.getView().getPageId();
        // The finishFlag entry guards against overlapping rebuilds: while it is set another call
        // returns without doing anything, and it is removed after the rebuild whether or not an
        // exception occurred.
        String finishFlag = getPageCache().get("finishFlag" + pageId);
        if (StringUtils.isEmpty(finishFlag)) {
            getPageCache().put("finishFlag" + pageId, "1");
            try {
                boolean initFlexFlag = true;
                JSONObject cardEntrys = new JSONObject();
                JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
                logger.info("刷新卡片数字的缓存数据：{}", cacheJson);
                if (cacheJson != null) {
                    logger.info("刷新卡片数字的缓存发票数量：{}", cacheJson.size());
                    Iterator<String> iterator = cacheJson.keySet().iterator();
                    while (iterator.hasNext()) {
                        String serialNo = iterator.next();
                        JSONObject invoice = cacheJson.getJSONObject(serialNo);
                        String attachUrl = invoice.getString("attach_url");
                        // attach_url alone decides the card, so a sales-list page never adds to an
                        // invoice type's totals.
                        if (StringUtils.isNotEmpty(attachUrl)) {
                            // 销货清单
                            mixSalerListCard(cardEntrys, invoice);
                        } else {
                            // 普通发票合并发票
                            mixNormalCard(cardEntrys, invoice);
                        }
                    }
                }
                logger.info("刷新卡片数字的缓存数据2：{}", cardEntrys);
                CardEntry card = this.getControl(invoiceCard);
                this.getModel().deleteEntryData(invoiceCard);
                Iterator<String> iterator = cardEntrys.keySet().iterator();
                // 有卡片区域数据才显示
                while (iterator.hasNext()) {
                    /*invoiceType发票类型*/
                    String invoiceType = iterator.next();
                    JSONObject invoice = cardEntrys.getJSONObject(invoiceType);
                    int index = this.getModel().createNewEntryRow(invoiceCard);
                    // Sales-list card: amount panels hidden, list panel shown, and only the page
                    // count set.
                    if (InvoiceCollectPluginService.typeofsalerlist.toString().equals(invoiceType)) {
                        card.setChildVisible(false, index,
                                new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount",
                                        "card_totalamount"});
                        card.setChildVisible(true, index, new String[]{"cardentryflexpanelap"});
                        this.getModel().setValue("card_invoice_type", InvoiceCollectPluginService.typeofsalerlist, index);
                        this.getModel().setValue("card_invoice_type_name",
                                ResManager.loadKDString("销货清单", "InvoiceCollectPlugin_11", "imc-rim-formplugin", new Object[0]), index);
                        this.getModel().setValue("salerlist_count", invoice.getInteger("salerlist_count"), index);
                    } else {
                        card.setChildVisible(true, index,
                                new String[]{"cardentryflexpanelap4", "cardentryflexpanelap5", "card_tax_amount",
                                        "card_totalamount"});

                        card.setChildVisible(false, index, new String[]{"cardentryflexpanelap"});
                        this.getModel().setValue("card_invoice_type", Long.valueOf(invoiceType), index);
                        this.getModel().setValue("card_invoice_type_name", invoice.getString("card_invoice_type_name"),
                                index);
                        this.getModel().setValue("card_invoice_count", invoice.getInteger("card_invoice_count"), index);
                        this.getModel()
                                .setValue("card_non_invoice_count", invoice.getInteger("card_non_invoice_count"), index);
                        this.getModel().setValue("card_totalamount", invoice.getBigDecimal("card_totalamount"), index);
                        this.getModel().setValue("card_tax_amount", invoice.getBigDecimal("card_tax_amount"), index);
                        this.getModel().setValue("card_invoiceamount", invoice.getBigDecimal("card_invoiceamount"),
                                index);
                    }
                    // Any created row means there is something to list, so the start panel is
                    // hidden afterwards.
                    initFlexFlag = false;
                    this.setBackground(Long.valueOf(invoiceType), index);
                }
                this.getView().setVisible(initFlexFlag, new String[]{initFlex});
                if (initFlexFlag) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"flex_invoice_list"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flex_invoice_list"});
                    // A null type makes refreshInvoiceGrid use the selected card, or row 0 when
                    // none is selected.
                    refreshInvoiceGrid(null);
                }
            } catch (Exception e) {
                // An exception stops the rebuild midway and is not reported to the user.
                this.getPageCache().remove("finishFlag" + pageId);
            }
            this.getPageCache().remove("finishFlag" + pageId);
        }
    }

    /**
     * Adds one to the sales-list card count, stored under the typeofsalerlist key: three pages
     * with attach_url yield salerlist_count 3. Only the count is kept for this card; the invoice's
     * amounts are not read.
     */
    private void mixSalerListCard(JSONObject cardEntrys, JSONObject invoice) {
        JSONObject cardEntry = new JSONObject();
        cardEntry.put("card_invoice_type_name",
                ResManager.loadKDString("销货清单", "InvoiceCollectPlugin_11", "imc-rim-formplugin", new Object[0]));
        int count;
        if (null != cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString())) {
            cardEntry = (JSONObject) cardEntrys.get(InvoiceCollectPluginService.typeofsalerlist.toString());
            count = cardEntry.getInteger("salerlist_count") + 1;
        } else {
            count = 1;
        }
        cardEntry.put("salerlist_count", count);
        cardEntrys.put(InvoiceCollectPluginService.typeofsalerlist.toString(), cardEntry);
    }

    /**
     * Adds one invoice into its type's card. Total, tax and non-tax amounts are each rounded half
     * up to two decimals before being added: 100.005 and 50 of one type give 150.01. Invoices with
     * errorLevel 3 count into card_invoice_count, all others, including a missing level, into
     * card_non_invoice_count; the grid shows their sum.
     */
    private void mixNormalCard(JSONObject cardEntrys, JSONObject invoice) {
        String invoiceType = invoice.getString("invoiceType");
        JSONObject cardEntry = (JSONObject) cardEntrys.get(invoiceType);
        int card_invoice_count = 0;
        int card_non_invoice_count = 0;
        BigDecimal card_totalamount = BigDecimalUtil
                .transDecimal(invoice.getString("totalAmount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal card_tax_amount = BigDecimalUtil
                .transDecimal(invoice.getString("totalTaxAmount")).setScale(2, RoundingMode.HALF_UP);
        BigDecimal card_invoiceamount = BigDecimalUtil
                .transDecimal(invoice.getString("invoiceAmount")).setScale(2, RoundingMode.HALF_UP);
        if (null != cardEntrys.get(invoiceType)) {
            card_invoice_count = cardEntry.getInteger("card_invoice_count");
            card_non_invoice_count = cardEntry.getInteger("card_non_invoice_count");
            card_totalamount = card_totalamount.add(cardEntry.getBigDecimal("card_totalamount")).setScale(2);
            card_tax_amount = card_tax_amount.add(cardEntry.getBigDecimal("card_tax_amount")).setScale(2);
            card_invoiceamount = card_invoiceamount.add(cardEntry.getBigDecimal("card_invoiceamount")).setScale(2);
        } else {
            cardEntry = new JSONObject();
        }
        cardEntry.put("card_invoice_type_name",
                InputInvoiceTypeEnum.getInvoiceType(invoice.getLong("invoiceType")).getName());
        if (!"3".equals(invoice.getString("errorLevel"))) {
            card_non_invoice_count += 1;
        } else {
            card_invoice_count += 1;
        }
        cardEntry.put("card_totalamount", card_totalamount);
        cardEntry.put("card_tax_amount", card_tax_amount);
        cardEntry.put("card_invoiceamount", card_invoiceamount);
        cardEntry.put("card_invoice_count", card_invoice_count);
        cardEntry.put("card_non_invoice_count", card_non_invoice_count);
        cardEntrys.put(invoiceType, cardEntry);
    }

    /**
     * Shows the invoices of one card in the grid and fills the summary labels. With null, the
     * first selected row, or row 0 when none, is selected and used; with a type, the first
     * selected row is used. Either way the type is then read from that row, so the argument only
     * chooses the branch.
     */
    private void refreshInvoiceGrid(Long invoiceType) {
        CardEntry cardEntry = this.getView().getControl(invoiceCard);
        int cardEntryRow = 0;
        if (null == invoiceType) {
            if (cardEntry.getSelectRows().length > 0) {
                cardEntryRow = cardEntry.getSelectRows()[0];
            }
            cardEntry.selectRows(cardEntryRow);
        } else {
            cardEntryRow = cardEntry.getSelectRows()[0];
        }
        DynamicObject cardDynamicObject = this.getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        invoiceType = cardDynamicObject.getLong("card_invoice_type");
        JSONObject invoiceJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        // updateInvoiceGrid draws the cached invoices of this type into the grid.
        InvoiceCollectPluginService.updateInvoiceGrid(this, invoiceJson, invoiceType);
        // Sales-list card: only a page count, all amount labels blank and the delete button
        // hidden.
        if (InvoiceCollectPluginService.typeofsalerlist.equals(invoiceType)) {
            int listCount = cardDynamicObject.getInt("salerlist_count");
            Label list_count = this.getControl("list_count");
            list_count.setText(String.format(
                    ResManager.loadKDString("共%1$s页清单。", "InvoiceCollectPlugin_12", "imc-rim-formplugin", new Object[0]),
                    listCount));
            Label labelap1 = this.getControl("labelap1");
            labelap1.setText("");
            Label labelap2 = this.getControl("labelap2");
            labelap2.setText("");
            Label labelap3 = this.getControl("labelap3");
            labelap3.setText("");
            Label labelap4 = this.getControl("labelap4");
            labelap4.setText("");
            Label listTotalamount = this.getControl("list_totalamount");
            listTotalamount.setText("");
            Label listTotaltaxamount = this.getControl("list_totaltaxamount");
            listTotaltaxamount.setText("");
            Label listInvoiceamount = this.getControl("list_invoiceamount");
            listInvoiceamount.setText("");
            this.getView().setVisible(Boolean.FALSE, new String[]{"del_invoice"});
        } else {
            // The count shown is the sum of both card counters, so 3 and 2 give 5 invoices.
            int listCount = cardDynamicObject.getInt("card_invoice_count")
                    + cardDynamicObject.getInt("card_non_invoice_count");
            // Errors while filling the labels are ignored and leave the remaining labels as they
            // were.
            try {
                BigDecimal listTotalAmount = cardDynamicObject.getBigDecimal("card_totalamount");
                BigDecimal listTaxAmount = cardDynamicObject.getBigDecimal("card_tax_amount");
                BigDecimal listInvoiceAmount = cardDynamicObject.getBigDecimal("card_invoiceamount");
                Label list_count = this.getControl("list_count");
                list_count.setText(String.format(
                        ResManager.loadKDString("共%1$s张发票。", "InvoiceCollectPlugin_13", "imc-rim-formplugin", new Object[0]), listCount));
                Label listTotalamount = this.getControl("list_totalamount");
                listTotalamount.setText("￥" + listTotalAmount);
                Label listTotaltaxamount = this.getControl("list_totaltaxamount");
                listTotaltaxamount.setText("￥" + listTaxAmount);
                Label labelap1 = this.getControl("labelap1");
                labelap1.setText(ResManager.loadKDString("合计金额：", "InvoiceCollectPlugin_14", "imc-rim-formplugin", new Object[0]));
                Label labelap2 = this.getControl("labelap2");
                labelap2.setText(ResManager.loadKDString("合计税额：", "InvoiceCollectPlugin_15", "imc-rim-formplugin", new Object[0]));
                Label labelap3 = this.getControl("labelap3");
                labelap3.setText("|");
                Label labelap4 = this.getControl("labelap4");
                labelap4.setText("|");
                // The non-tax total appears only for the types listed in isShowInvoiceamount.
                if (isShowInvoiceamount(invoiceType)) {
                    this.getView().setVisible(Boolean.TRUE,
                            new String[]{"lab1_invoiceamout", "lab2_invoiceamount", "list_invoiceamount"});
                    Label lab1_invoiceamout = this.getControl("lab1_invoiceamout");
                    lab1_invoiceamout.setText("|");
                    Label lab2_invoiceamount = this.getControl("lab2_invoiceamount");
                    lab2_invoiceamount.setText(ResManager.loadKDString("合计不含税金额：", "InvoiceCollectPlugin_16", "imc-rim-formplugin", new Object[0]));
                    Label list_invoiceamount = this.getControl("list_invoiceamount");
                    list_invoiceamount.setText("￥" + listInvoiceAmount);
                } else {
                    this.getView().setVisible(Boolean.FALSE,
                            new String[]{"lab1_invoiceamout", "lab2_invoiceamount", "list_invoiceamount"});
                }
                this.getView().setVisible(Boolean.TRUE, new String[]{"del_invoice"});
            } catch (Exception e) {

            }
        }
    }

    /**
     * True for nine invoice type codes; any other code, or null, hides the non-tax total.
     */
    private boolean isShowInvoiceamount(Long invoicetype) {
        return (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoicetype)
                || InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(invoicetype));
    }

    /**
     * Sends the icon URL for the type to the client as the bgik picture of the card row at index,
     * through setCustomProperties.
     */
    private void setBackground(Long invoiceType, int index) {
        Map<String, Object> pmap = new HashMap<String, Object>(2);
        Map<String, Object> pictureMap = new HashMap<String, Object>(2);
        pictureMap.put("bgik", InvoiceCollectField.getIconUrl(invoiceType));
        pmap.put("picturefield", pictureMap);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(invoiceCard, "setCustomProperties", index, pmap);
    }

    /**
     * Shared builder for modal forms with a visible title; a close callback is attached only when
     * an id is given, and that id is what closedCallBack dispatches on.
     */
    private FormShowParameter newPage(String formId, Map<String, Object> customParams, String callBackId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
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
     * Marks invoices as signed in the data cache after the sign form succeeds. An invoice is
     * updated when its serial number occurs in the comma-joined string. invoice_info gets or_1: an
     * existing or_0 is replaced, so a,or_0, becomes a,or_1, and when neither mark exists or_1, is
     * appended. originalState becomes 1, the cache is saved and cards are rebuilt.
     */
    private void refreshSignStatus(String serialNos) {
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (serialNos.contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        if (invoice_info.indexOf("or_0") != -1) {
                            invoice_info = invoice_info.replace("or_0", "or_1");
                        } else if (invoice_info.indexOf("or_1") == -1) {
                            invoice_info += "or_1,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "1");
                    }
                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
        }
    }

    /**
     * Mirror of refreshSignStatus: or_1 becomes or_0, or or_0, is appended when neither mark
     * exists, originalState becomes 0, and originalTime and receiver are cleared so the invoice no
     * longer carries sign details.
     */
    private void refreshUnSignStatus(String serialNos) {
        if (StringUtils.isNotEmpty(serialNos)) {
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    if (serialNos.contains(serialNo)) {
                        String invoice_info = invoice.getString("invoice_info");
                        if (invoice_info.indexOf("or_1") != -1) {
                            invoice_info = invoice_info.replace("or_1", "or_0");
                        } else if (invoice_info.indexOf("or_0") == -1) {
                            invoice_info += "or_0,";
                        }
                        invoice.put("invoice_info", invoice_info);
                        invoice.put("originalState", "0");
                        invoice.put("originalTime", null);
                        invoice.put("receiver", null);
                    }
                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
        }
    }

    /**
     * Handles events raised by the client-side controls: the scanner, the invoice table and the
     * progress dialog. Event arguments are JSON strings; table rows and row keys are serial
     * numbers, the keys of the invoice data cache.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        String pageId = this.getView().getPageId();
        // scanner_fail and scanner_uploadFinish both end in scannerProcess, the first when
        // scannerFail returns true, the second when uploadFinish returns false.
        if ("scanner_fail".equals(e.getEventName())) {
            if (ScannerService.scannerFail(this, eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if (("scanner_uploadFinish").equals(e.getEventName())) {
            if (!ScannerService.uploadFinish(eventArgs)) {
                scannerProcess("uploadFinish");
            }
        } else if (("scanner_success").equals(e.getEventName())) {
            logger.info("扫描仪：" + eventArgs);
            JSONObject json = JSON.parseObject(eventArgs);
            JSONObject data = json.getJSONObject("data");
            String url = data.getString("url");
            String name = data.getString("name");
            // Each scanned file is sent for recognition with its upload index; results are not
            // returned here but collected from RecognitionCheckTask's file cache in
            // scannerProcess.
            JSONObject businessParam = this.getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
            businessParam.put("uploadIndex", ScannerService.getUploadIndex(data));
            ScannerService.recognitionInvoice("collect", this.getView().getPageId(), url, name, businessParam, null);
        } else if ("datagrid_deleteRow".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            JSONArray array = json.getJSONArray("rows");
            if (CollectionUtils.isEmpty(array)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("要删除的内容不存在。", "InvoiceCollectPlugin_17", "imc-rim-formplugin", new Object[0]),
                        Integer.valueOf(2000));
                return;
            }
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(pageId);
            if (dataJson != null) {
                boolean changeSale = false;
                Map<String, List<String>> salerListMap = InvoiceCollectPluginService.getCacheSaleList(pageId);
                for (int i = 0; i < array.size(); i++) {
                    JSONObject invoice = dataJson.getJSONObject(array.getString(i));
                    // Rows with no cached invoice are still removed by key; found ones are deleted
                    // from the database first. A sales-list page also leaves the sales-list map,
                    // keyed by code and number joined with an underscore.
                    if (invoice != null) {
                        if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType"))
                                && salerListMap != null) {
                            String no = invoice.getString("invoiceCode") + "_" + invoice.getString("invoiceNo");
                            salerListMap.remove(no);
                            changeSale = true;
                        }
                        // 从数据库中删除
                        this.extracted(invoice.getString("serialNo"));
                    }
                    // 从缓存中移除
                    dataJson.remove(array.getString(i));
                }
                // The sales-list map is saved only when a page was removed from it.
                if (changeSale) {
                    InvoiceCollectPluginService.setCacheSaleList(pageId, salerListMap);
                }
                InvoiceCollectPluginService.setInvoiceDataCache(pageId, dataJson.toJSONString());
            }
            refreshCardEntry();
        } else if ("datagrid_clearTable".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            String tableId = json.getString("tableId");
            // The type code is the text after the last underscore of the table id built in
            // operateCustomTable: a tableId of P_customInvoice_12 gives 12.
            Long invoiceType = Long.valueOf(tableId.substring(tableId.lastIndexOf('_') + 1, tableId.length()));
            JSONObject dataJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
            if (dataJson != null) {
                Iterator<Map.Entry<String, Object>> iterator = dataJson.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String serialNo = entry.getKey();
                    JSONObject invoice = dataJson.getJSONObject(serialNo);
                    // Only invoices of that type are deleted; iterator.remove keeps the loop valid
                    // while removing from the map being iterated.
                    if (invoiceType.equals(invoice.getLong("invoiceType"))) {
                        this.extracted(invoice.getString("serialNo"));
                        iterator.remove();
                    }
                    // This check runs for every cached invoice visited, so any sales-list page in
                    // the cache clears the whole sales-list map during a clear.
                    if (AttachConstant.ATTACH_LIST_CATEGORY_ID.equals(invoice.getLong("invoiceType"))) {
                        InvoiceCollectPluginService.setCacheSaleList(pageId, null);
                    }
                }
                InvoiceCollectPluginService.setInvoiceDataCache(this.getView().getPageId(), dataJson.toJSONString());
                this.refreshCardEntry();
            }
            // The sign-order cache is dropped even when no data cache was found.
            CacheHelper.remove("collect_invoice_seq_cache");
        } else if ("datagrid_click".equals(e.getEventName())) {
            JSONObject json = JSON.parseObject(eventArgs);
            String clickkey = json.getString("clickkey");
            String serialNo = json.getString("rowkey");
            // rowkey is the clicked invoice's serial number for all three actions.
            if ("viewInvoice".equals(clickkey)) {
                showInvoiceEdit(serialNo);
            } else if ("openInvoice".equals(clickkey)) {
                showExpenseList(serialNo);
            } else if ("viewAttach".equals(clickkey)) {
                String attachNo = json.getString("rowkey");
                showAttachView(attachNo);
            }
        } else if ("dialog".equals(e.getEventName())) {
            // The progress dialog's event drives both scanner and upload polling; process decides
            // which.
            this.process(eventArgs);
        } else if ("datagrid_confirmDelete".equals(e.getEventName())) {
            this.deleteRows(eventArgs);
        } else if ("view_detail".equals(e.getEventName())) {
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
     * 查看附件
     *
     * @param serailNo
     */
    private void showAttachView(String serailNo) {
        // Looks up the cached invoice by serial number, finds its attachments by attach_no, which
        // is invoice code and number joined with an underscore, and opens the attachment form with
        // the rows as maps and the viewAttach flag. No attachments give a tip instead.
        if (StringUtils.isBlank(serailNo)) {
            return;
        }
        JSONObject josn = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject obj = josn.getJSONObject(serailNo);
        String attachNo = obj.getString("invoiceCode") + "_" + obj.getString("invoiceNo");
        QFilter attachNofilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("rim_attach",
                attachFields,
                new QFilter[]{attachNofilter});
        if (CollectionUtils.isEmpty(attachCollection)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂无附件信息。", "InvoiceCollectPlugin_18", "imc-rim-formplugin", new Object[0]), 2000);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<String, Object>(8);
            List<Map<String, Object>> attachInfoList = DynamicObjectUtil.dynamicObjectColletction2ListMap(attachCollection);
            customParams.put("attachInfoList", attachInfoList);
            customParams.put("viewAttach", "viewAttach");
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_fpzs_attach_edit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_fpzs_attach_edit");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 查看报销单
     *
     * @param serialNo
     */
    private void showExpenseList(String serialNo) {
        // Shows the expense claims linked to an invoice. No link gives a tip. One link opens the
        // invoice view of that claim directly, with every serial number related to the same
        // expense id; a link without expense id gives a tip. Several links open a list of the
        // claims to choose from.
        if (StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter serialNofilter = new QFilter("serial_no", "=", serialNo);
        // 从关联表里拿报销单id
        DynamicObjectCollection list = QueryServiceHelper.query("rim_expense_relation",
                "resource,view_page,entityid,expense_id,expense_num,expense_type,create_time,reimbursingid",
                new QFilter[]{serialNofilter});
        if (CollectionUtils.isEmpty(list)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有报销单信息", "InvoiceCollectPlugin_19", "imc-rim-formplugin", new Object[0]), 2000);
        } else if (list.size() == 1) {
            DynamicObject expense = list.get(0);
            String expenseId = expense.getString("expense_id");
            if (StringUtils.isBlank(expenseId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("没有报销单详情", "InvoiceCollectPlugin_20", "imc-rim-formplugin", new Object[0]), 2000);
            } else {
                String expenseType = expense.getString("expense_type");
                QFilter qFilters = new QFilter("expense_id", "=", expenseId);
                ExpenseRelationService expenseRelationService = new ExpenseRelationService();
                DynamicObjectCollection relCollection = expenseRelationService.findByFilter("serial_no", qFilters);
                List<String> serialNos = relCollection.stream().map(c -> c.getString("serial_no"))
                        .collect(Collectors.toList());
                openInvoceList(expenseType, expenseId, serialNos);
            }
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<String, Object>(8);
            List<Map<String, Object>> expenseList = DynamicObjectUtil.dynamicObjectColletction2ListMap(list);
            customParams.put("expense", expenseList);
            customParams.put("openInvoice", "openInvoice");
            showParameter.setCustomParams(customParams);
            showParameter.setFormId("rim_expense_list");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_expense_list");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the invoice view for one expense claim: billType is the claim's expense type, resource
     * a fixed label and serialList the invoices to show.
     */
    private void openInvoceList(String expenseType, String expenseId, List<String> serialList) {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        customParams.put("billType", expenseType);
        customParams.put("expenseId", expenseId);
        customParams.put("resource", "发票助手4");
        customParams.put("serialList", serialList);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("rim_view_invoice");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_view_invoice");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Builds the collect parameters once per page and caches them. Later calls reuse the cached
     * copy. collect_type (the code passed), custom fields and MN are set on every call.
     */
    private JSONObject getBusinessParam(String collectType) {
        JSONObject businessParam = new JSONObject();
        IPageCache pageCache = this.getView().getPageCache();
        String businessParamCache = pageCache.get("businessParam");
        if (businessParamCache != null) {
            businessParam = JSON.parseObject(businessParamCache);
        } else {
            // 添加固定参数
            RequestContext request = RequestContext.get();
            businessParam.put("collect_type", collectType);
            businessParam.put("resource", "收票管理");
            // isAdmin is the result of one permission check made at build time, cached with the
            // rest.
            businessParam.put("isAdmin",
                    PermissionUtils.checkPermission(request.getUserId(), request.getOrgId(), this.getView(),
                            "1PAFGP5MO1NU"));
            String state = RimConfigUtils.getConfig("original_state");
            // Config original_state 1 makes collected invoices signed on arrival.
            if ("1".equals(state)) {
                businessParam.put("originalState", "1");
            }
            // 是否自动签收
            long orgId = RequestContext.get().getOrgId();
            boolean isAutoSign = SysParamUtil.getSysParamByOrgId(orgId, "is_autosign");
            // Auto-sign overrides that config: when is_autosign is on, a hit on autosign_config
            // sets originalState 1 and the expense status to use, and a miss removes originalState
            // even if original_state set it.
            if (isAutoSign) {
                boolean isHit = SysParamUtil.isHitValue(orgId, "autosign_config", "1");
                if (isHit) {
                    businessParam.put("originalState", "1");
                    businessParam.put("autoSignExpenseStatus",
                            SysParamUtil.getParamValue(orgId, "autosign_expstatus"));
                } else {
                    businessParam.remove("originalState");
                }
            }
            // 业务配置 是否校验用户关联
            boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
            // needUserRelation is set to 0 when is_collectowner is off or its config is not hit;
            // otherwise the key is absent, which callers comparing against 0 treat as required.
            if (isCollectOwner) {
                boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "1");
                if (!isHit) {
                    businessParam.put("needUserRelation", "0");
                }
            } else {
                businessParam.put("needUserRelation", "0");
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Form custom params are merged after the fixed values, so they may override them, but
            // billType is forced to fpqs afterwards.
            if (!CollectionUtils.isEmpty(customParams)) {
                businessParam.putAll(customParams);
            }
            businessParam.put("billType", "fpqs");
            // 缓存
            pageCache.put("businessParam", businessParam.toJSONString());
        }
        // The cached copy keeps the collect_type of its first caller, so it is overwritten here
        // for every caller.
        businessParam.put("collect_type", collectType);
        // 是否有自定义插件扩展字段
        InvoiceCollectService collect = new InvoiceCollectService();
        Map<String, Object> custom = collect.addCustomField(this);
        if (custom != null) {
            // 进行合并
            businessParam.putAll(custom);
        }
        businessParam.put("MN", "1");
        logger.info("发票签收采集参数:" + businessParam);
        return businessParam;
    }

    /**
     * 扫描仪上传完毕处理
     */
    public void scannerProcess(String type) {
        // Collects scanner recognition results under a per-page distributed lock. Up to 30
        // tryLock(500) attempts are made; once one succeeds, times is set to 100 so the loop ends
        // after that pass, and if none succeeds nothing happens. The file cache maps each URL to
        // waiting, success or fail.
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("scannerProcess" + pageId,
                ResManager.loadKDString("刷新卡片锁", "InvoiceCollectPlugin_21", "imc-rim-formplugin"))) {
            int times = 0;
            String dialogId = "scanner";
            while (times < 30) {
                times++;
                if (lock.tryLock(500L)) {
                    times = 100;
                    JSONObject result = RecognitionCheckTask.queryCacheFile(pageId);
                    try {
                        // 展示进度条
                        CustomControl customcontrol = this.getControl("progressBar_customcontrol");
                        DialogService service = new DialogService(customcontrol);
                        Set<String> urlSet = result.keySet();
                        Iterator<String> it = urlSet.iterator();
                        int waiting = 0;
                        int fail = 0;
                        int dealCount = 0;
                        while (it.hasNext()) {
                            String url = it.next();
                            String status = result.getString(url);
                            if ("waiting".equals(status)) {
                                waiting++;
                            } else if ("success".equals(status)) {
                                // 借用缓存处理下 同步时清除掉
                                JSONArray invoiceArray = RecognitionCheckTask.queryCacheFileResult(url);
                                if (!invoiceArray.isEmpty()) {
                                    RecognitionCheckTask.saveCacheFileResult(url, null);
                                    int invoiceSize = invoiceArray.size();
                                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                                        logger.info("扫描仪识别预览发票：" + invoice);
                                        refreshInvoiceDate(invoice);
                                        dealCount++;
                                    }
                                } else {
                                    logger.info("数据结果为空:" + url);
                                }
                            } else if ("fail".equals(status)) {
                                fail++;
                            }
                        }
                        // 刷新页面
                        if (dealCount > 0) {
                            // Cards are rebuilt once for the whole pass, and only when something
                            // was filed.
                            this.refreshCardEntry();
                        }
                        int total = result.size();
                        // The progress dialog is shown for every non-dialog call and for dialog
                        // calls while files still wait; finishing happens only on a dialog call
                        // with nothing waiting or nothing cached. With 5 files and 2 waiting it
                        // shows 2 remaining and 3/5.
                        if (!("dialog".equals(type)) || (total != 0 && waiting != 0)) {
                            String countMsg = (total - waiting) + "/" + total;
                            String[] content = {
                                    String.format(
                                            ResManager.loadKDString("待处理文件剩余%1$s个", "InvoiceCollectPlugin_26",
                                                    "imc-rim-formplugin", new Object[0]),
                                            waiting),
                                    String.format(
                                            ResManager.loadKDString("“%1$s”正在处理中。", "InvoiceCollectPlugin_32",
                                                    "imc-rim-formplugin", new Object[0]),
                                            countMsg)};
                            service.show(dialogId, content, 1000);
                        } else {
                            logger.info("scannerProcess2:" + total + type + waiting + result);
                            // 清除缓存
                            if (total > 0) {
                                // Clearing the file cache makes the next pass see total 0, so the
                                // finish messages are not repeated.
                                RecognitionCheckTask.clearCacheFile(pageId);
                            }
                            // Each failed URL becomes a retry entry named after the text after its
                            // last slash; the retry form answers through retryCallback.
                            if (fail > 0) {
                                Set<String> urlSet2 = result.keySet();
                                Iterator<String> it2 = urlSet2.iterator();
                                JSONArray retryArray = new JSONArray();
                                while (it2.hasNext()) {
                                    String url = it2.next();
                                    String status = result.getString(url);
                                    if ("fail".equals(status)) {
                                        JSONObject retry = new JSONObject();
                                        retry.put("fileUrl", url);
                                        retry.put("fileName", url.substring(url.lastIndexOf('/') + 1, url.length()));
                                        retry.put("failDescription", ResManager.loadKDString("处理失败",
                                                "InvoiceCollectPlugin_22", "imc-rim-formplugin", new Object[0]));
                                        retryArray.add(retry);
                                    }
                                }
                                if (!retryArray.isEmpty()) {
                                    Map<String, Object> customParams = new HashMap<String, Object>(4);
                                    customParams.put("retryArray", retryArray);
                                    // 构造 businessParam 参数
                                    JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_SCANNER.getCode());
                                    customParams.put("businessParam", businessParam);
                                    FormShowParameter showParameter = newPage("rim_inv_recognition_retry",
                                            customParams, "retryCallback");
                                    showParameter.setCaption(
                                            ResManager.loadKDString("识别失败重试列表", "InvoiceCollectPlugin_23",
                                                    "imc-rim-formplugin", new Object[0]));
                                    this.getView().showForm(showParameter);
                                }
                            }
                            // 完成提示
                            if (total > 0 && fail > 0) {
                                // Four files with one failure give the warning with 4 and 1; four
                                // without failures give the success note with 4 and 4.
                                this.getView().showTipNotification(
                                        String.format(
                                                ResManager.loadKDString("上传%1$s个文件，处理失败%2$s个", "InvoiceCollectPlugin_24",
                                                        "imc-rim-formplugin", new Object[0]),
                                                total, fail),
                                        10000);
                            } else if (total > 0) {
                                this.getView().showSuccessNotification(
                                        String.format(
                                                ResManager.loadKDString("上传%1$s个文件，处理成功%2$s个", "InvoiceCollectPlugin_25",
                                                        "imc-rim-formplugin", new Object[0]),
                                                total, total),
                                        10000);
                            }
                            service.hide();
                        }
                    } catch (Exception e1) {
                        logger.error("处理扫描仪结果失败:", e1);
                    } finally {
                        // Unlocked in finally so an exception while filing results does not keep
                        // later passes out; the exception itself is only logged.
                        lock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Shows or hides the upload progress dialog with id 1, separate from the scanner dialog id;
     * without text it shows the default in-progress line.
     */
    private void progressBarVisible(Boolean visibleFlag, String[] descriptionArray) {
        CustomControl customcontrol = this.getControl("progressBar_customcontrol");
        DialogService service = new DialogService(customcontrol);
        if (visibleFlag) {
            if (null != descriptionArray) {
                service.show("1", descriptionArray, 500);
            } else {
                service.show("1",
                        new String[]{
                                ResManager.loadKDString(
                                        "进行中...",
                                        "InvoiceCollectPlugin_10",
                                        "imc-rim-formplugin")},
                        500);
            }
        } else {
            service.hide();
        }
    }

    /**
     * 详情
     *
     * @param serialNo
     */
    private void showInvoiceEdit(String serialNo) {
        // Opens the edit form for one invoice. The invoice comes from the data cache or, when not
        // cached, from the detail record found by serial number. collect_type is added from the
        // stored record; editAllow and the edit caption are set only when canEdit allows. The form
        // returns through editCallback.
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("发票预览", "InvoiceCollectPlugin_28", "imc-rim-formplugin", new Object[0]));
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        JSONObject invoiceJson = cacheJson.getJSONObject(serialNo);
        if (ObjectUtils.isEmpty(invoiceJson)) {
            Map<String, DynamicObject> mainDetailMap = VerifyUtil.queryInvoiceDynamicObjectBySerialNo(serialNo);
            DynamicObject detail = mainDetailMap.get("detail");
            invoiceJson = JSON.parseObject(JSON.toJSONString(detail));
        }
        this.setInvoiceFiled(invoiceJson);
        int invoiceIndex = 0;
        customParams.put("invoice", invoiceJson);
        // row is always 0, as the form receives a single invoice.
        customParams.put("row", invoiceIndex);
        // 可编辑标签
        if (InvoiceCollectPluginService.canEdit(invoiceJson)) {
            customParams.put("editAllow", true);
            param.setCaption(ResManager.loadKDString("发票编辑", "InvoiceCollectPlugin_29", "imc-rim-formplugin", new Object[0]));
        }
        JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
        // needUserRelation and org_id are put on the JSON object already placed in customParams,
        // so the form sees them. getBusinessParam itself never sets org_id; it is present only if
        // merged form params or custom fields supply it.
        invoiceJson.put("needUserRelation", businessParam.getString("needUserRelation"));
        invoiceJson.put("org_id", businessParam.getString("org_id"));
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(invoiceEditPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "editCallback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }


    /**
     * Copies collect_type of the stored invoice into the JSON, from the first record found by
     * serial number; a blank serial number or no record leaves the JSON unchanged.
     */
    private void setInvoiceFiled(JSONObject invoiceJson) {
        String serialNo = invoiceJson.getString("serialNo");
        if (org.apache.commons.lang3.StringUtils.isBlank(serialNo)) {
            return;
        }
        QFilter qFilter = new QFilter("serial_no", "=", serialNo);
        InvoiceQueryService invoiceQueryService = new InvoiceQueryService();

        DynamicObjectCollection collection = invoiceQueryService.findByFilter("collect_type", qFilter);
        if (!CollectionUtils.isEmpty(collection)) {
            invoiceJson.put("collect_type", collection.get(0).getString("collect_type"));
        }
    }

    /**
     * Sends an operate command to the custom_invoice client table for the selected card. The table
     * id pageId_customInvoice_type matches what datagrid_clearTable parses back, and time changes
     * the payload on every call. A selected card row is required.
     */
    private void operateCustomTable(String operate) {
        CardEntry cardEntry = this.getView().getControl(invoiceCard);
        int cardEntryRow = cardEntry.getSelectRows()[0];
        DynamicObject cardDynamicObject = this.getModel().getEntryEntity(invoiceCard).get(cardEntryRow);
        Long invoiceType = cardDynamicObject.getLong("card_invoice_type");
        CustomControl customInvoiceControl = this.getControl("custom_invoice");
        JSONObject map = new JSONObject();
        map.put("operate", operate);
        map.put("tableId", this.getView().getPageId() + "_customInvoice_" + invoiceType);
        map.put("time", System.currentTimeMillis());
        customInvoiceControl.setData(map);
    }

    /**
     * 进度条
     *
     * @param eventArgs
     */
    private void process(String eventArgs) {
        // Polls progress on each dialog event; scanner dialog events go to scannerProcess instead.
        // Without startprogress, set by afterUpload, there is no upload to follow, so the bar is
        // hidden. Otherwise, under a per-page lock taken without waiting, it shows progress,
        // finishes when done or loads pending results; a call that finds the lock held does
        // nothing.
        if (eventArgs != null && eventArgs.indexOf("scanner") >= 0) {
            this.scannerProcess("dialog");
            return;
        }
        String startprogress = this.getPageCache().get("startprogress");
        if (StringUtils.isBlank(startprogress)) {
            this.progressBarVisible(false, null);
            return;
        }
        String pageId = this.getView().getPageId();
        try (DLock lock = DLock.create("collectProcess" + pageId, "refreshCardLock")) {
            if (lock.tryLock()) {
                int progress = 0;
                String cacheProgress = this.getPageCache().get("progress");
                RecognitionProgress recognitionProgress = null;
                // The progress JSON comes from the page cache; a parse failure shows an error and
                // leaves progress at 0, so the batch cannot finish on this call.
                if (StringUtils.isNotEmpty(cacheProgress)) {
                    logger.info("进度结果：" + cacheProgress);
                    try {
                        recognitionProgress = JSON.parseObject(cacheProgress, RecognitionProgress.class);
                    } catch (Exception e1) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("%1$s转换对象异常", "InvoiceCollectPlugin_30", "imc-rim-formplugin", new Object[0]),
                                cacheProgress));
                    }
                }
                if (recognitionProgress != null) {
                    progress = recognitionProgress.getProgress();
                    String handleUrl = recognitionProgress.getHandleUrl();
                    recognitionProgress.getHandleUrlIndex();
                    int handleUrlSize = recognitionProgress.getHandleUrlSize();
                    handleUrlSize = (handleUrlSize == 0 ? 1 : handleUrlSize);
                    int unHandleSize = recognitionProgress.getUnHandleSize();
                    int handleSize = recognitionProgress.getHandleSize();
                    if (StringUtils.isNotEmpty(handleUrl)) {
                        // With handleSize 10 and unHandleSize 3 the bar shows 3 files remaining
                        // and 7/10.
                        String countMsg = (handleSize - unHandleSize) + "/" + handleSize;
                        String[] descriptionArray = {String.format(
                                ResManager.loadKDString("待处理文件剩余%1$s个", "InvoiceCollectPlugin_26", "imc-rim-formplugin", new Object[0]),
                                unHandleSize),
                                String.format(
                                        ResManager.loadKDString("“%1$s”正在处理中。", "InvoiceCollectPlugin_32",
                                                "imc-rim-formplugin", new Object[0]),
                                        countMsg)};
                        progressBarVisible(true, descriptionArray);
                    }
                }
                String taskUrls = this.getPageCache().get("taskUrls");
                // Finishing needs both 100 percent progress and no taskUrls left, so result pages
                // still waiting are loaded before the batch ends.
                if (progress >= 100 && StringUtils.isEmpty(taskUrls)) {
                    finishDialog(recognitionProgress);
                }
                if (StringUtils.isNotEmpty(taskUrls)) {
                    loadFileResult(taskUrls);
                }
            }
        }
    }

    /**
     * 完成进度条提示
     */
    private void finishDialog(RecognitionProgress recognitionProgress) {
        //取消进度条显示之前处理异常数据
        if (null != recognitionProgress && null != recognitionProgress.getRecognitionProgressErrors() && recognitionProgress.getRecognitionProgressErrors().size() > 0) {
            //识别失败展示识别失败列表
            List<RecognitionProgressError> recognitionProgressErrors = recognitionProgress.getRecognitionProgressErrors();
            //清空重复数据
            recognitionProgress.setRecognitionProgressErrors(null);
            // Runs when a batch is done: shows recognition errors, cleans batch state, reports
            // import failures and sign counts, then verifies the check-fail invoices again. The
            // progress is stored again without its errors before they are handled.
            this.getPageCache().put("progress", JSONObject.toJSONString(recognitionProgress));
            JSONArray retryArray = new JSONArray();
            for (RecognitionProgressError error : recognitionProgressErrors) {
                String errUrl = error.getUrl();
                String fileName = errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length());
                // Excel errors are shown as notifications; errors on other files go to the retry
                // list.
                if (FileUtils.isExcel(fileName)) {
                    if (!StringUtils.isEmpty(error.getDescription())) {
                        this.getView().showErrorNotification(error.getDescription());
                    }
                    if (!StringUtils.isEmpty(error.getTipDescription())) {
                        this.getView().showTipNotification(error.getTipDescription());
                    }
                } else {
                    //识别失败，将失败文件同步到重试页面
                    String retryStr = this.getPageCache().get(fileName);
                    // Per-page failures saved by loadFileResult under the file name replace the
                    // single generic entry for that file; the cached entry is removed once used.
                    if (StringUtils.isNotEmpty(retryStr)) {
                        JSONArray cacheArray = JSON.parseArray(retryStr);
                        retryArray.addAll(cacheArray);
                        this.getPageCache().remove(fileName);
                    }
                    if (StringUtils.isEmpty(retryStr)) {
                        JSONObject retry = new JSONObject();
                        retry.put("fileUrl", errUrl);
                        retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                        retry.put("failDescription", error.getDescription());
                        retryArray.add(retry);
                    }
                }
            }
            JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_UPLOAD.getCode());
            Map<String, Object> customParams = new HashMap<String, Object>(4);
            customParams.put("retryArray", retryArray);
            customParams.put("businessParam", businessParam);
            FormShowParameter showParameter = newPage("rim_inv_recognition_retry", customParams, "retryCallback");
            showParameter.setCaption(ResManager.loadKDString("识别失败重试列表", "InvoiceCollectPlugin_23",
                    "imc-rim-formplugin", new Object[0]));
            // The retry form opens only when at least one non-Excel file failed.
            if (!CollectionUtils.isEmpty(retryArray)) {
                this.getView().showForm(showParameter);
            }
        }
        logger.info("台账发票采集:识别查验结果处理完毕：" + JSONObject.toJSONString(recognitionProgress));
        // Clears batch state and re-enables the button that started the upload, or btn_upload when
        // none was recorded.
        this.getPageCache().remove("progress");
        this.getPageCache().remove("taskUrls");
        String itemKey = getPageCache().get(upload_itemKey);
        if (StringUtils.isNotEmpty(itemKey)) {
            getView().setEnable(true, new String[]{itemKey});
        } else {
            getView().setEnable(true, new String[]{"btn_upload"});
        }
        // 取消进度条
        this.progressBarVisible(false, null);
        // Invoices that failed to import during the batch are shown in one form, then the key is
        // removed.
        String failedInvoiceStr = this.getPageCache().get("failed_invoice");
        // 取消进度条显示之前校验发票上传失败
        if (StringUtils.isNotEmpty(failedInvoiceStr)) {
            FormShowParameter failedListForm = new FormShowParameter();
            failedListForm.setFormId("rim_inv_import_fail");
            failedListForm.setCustomParam("invoiceFailedList", failedInvoiceStr);
            failedListForm.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(failedListForm);
            this.getPageCache().remove("failed_invoice");
        }
        String signSuccess = this.getPageCache().get("success_sign_invoice");
        String signfail = this.getPageCache().get("fail_sign_invoice");
        // Sign counts: all signed gives a success note with the count; with failures the total is
        // success plus failure, so 8 and 2 give 10 with 2 failing; failures alone give the failure
        // count as both numbers. The counters and serialnolist are cleared after any message.
        if (signfail == null && signSuccess != null) {
            this.getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("上传发票共%1$s份，全部签收成功。", "InvoiceCollectPlugin_47",
                            "imc-rim-formplugin", new Object[0]), signSuccess),
                    2000);
            this.getPageCache().remove("success_sign_invoice");
            this.getPageCache().remove("fail_sign_invoice");
            this.getPageCache().remove("serialnolist");
        }
        if (signfail != null) {
            long signfailnumber = Long.parseLong(signfail);
            if (signSuccess != null) {
                long signSuccessnumber = Long.parseLong(signSuccess);
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "共上传发票%1$s份，其中%2$s份不符合签收条件，请点击发票签收按钮人工检查确认。", "InvoiceCollectPlugin_48",
                        "imc-rim-formplugin", new Object[0]), signSuccessnumber + signfailnumber, signfailnumber), 0);
                this.getPageCache().remove("success_sign_invoice");
                this.getPageCache().remove("fail_sign_invoice");
                this.getPageCache().remove("serialnolist");
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "共上传发票%1$s份，其中%2$s份不符合签收条件，请点击发票签收按钮人工检查确认。", "InvoiceCollectPlugin_48",
                        "imc-rim-formplugin", new Object[0]), signfailnumber, signfailnumber), 0);
                this.getPageCache().remove("success_sign_invoice");
                this.getPageCache().remove("fail_sign_invoice");
                this.getPageCache().remove("serialnolist");
            }
        }
        // 关闭弹窗刷新角标
        this.refreshToolBarBadgeInfo();
        String saleListArray = this.getPageCache().get("saleListArray");
        if (StringUtils.isNotEmpty(saleListArray)) {
            this.getPageCache().remove("saleListArray");
        }
        // Every serial number in checkFailArray is verified again and its status saved, with
        // needUserRelation false only when the business params hold 0.
        String checkFailArray = this.getPageCache().get("checkFailArray");
        // 重新验证
        if (StringUtils.isNotEmpty(checkFailArray)) {
            JSONArray invoiceArray = JSON.parseArray(checkFailArray);
            List<String> serialNos = Lists.newArrayList();
            for (int i = 0; i < invoiceArray.size(); i++) {
                serialNos.add(invoiceArray.getJSONObject(i).getString("serialNo"));
            }
            if (serialNos.size() > 0) {
                JSONArray verifyInvoiceArray = VerifyUtil.verifyBySerialNos(getCustomParam(), serialNos, true);
                logger.info("invoiceCollectPlugin verifyInvoiceArray:{}", verifyInvoiceArray);
                JSONObject businessParam = getBusinessParam(CollectTypeEnum.PC_INPUT.getCode());
                boolean needUserRelation = !"0".equals(businessParam.getString("needUserRelation"));
                for (int i = 0; i < verifyInvoiceArray.size(); i++) {
                    String level = verifyInvoiceArray.getJSONObject(i).getString("errorLevel");
                    String serialNo = verifyInvoiceArray.getJSONObject(i).getString("serialNo");
                    String type = verifyInvoiceArray.getJSONObject(i).getString("invoiceType");
                    Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
                    VerifyUtil.updateDataStatus(level, serialNo, invoiceType, true, needUserRelation);
                }
            }
        }
    }

    /**
     * 加载文件识别结果
     *
     * @param taskUrls 文件链接
     */
    private void loadFileResult(String taskUrls) {
        // Consumes at most one result page per file per call. task_<url> holds the page count,
        // task_handle_<url> the next page index starting at 1, and task_<url>_<i> and
        // failed_task_<url>_<i> that page's invoices and failed imports. A page found is removed
        // and the index advanced, so the producer can write the next page.
        logger.info("loadFileResult taskUrls:{}", taskUrls);
        List<String> urls = JSONArray.parseArray(taskUrls, String.class);
        JSONArray invoiceArray = new JSONArray();
        // 识别失败可重新上传的文件
        JSONArray retryArray = new JSONArray();
        List<String> watingUrl = new ArrayList<String>(urls.size());
        for (Iterator<String> iterator = urls.iterator(); iterator.hasNext(); ) {
            String url = iterator.next();
            // 解析excel导出
            String resultFile = this.getPageCache().get("exportResult_" + url);
            // An Excel result file is opened once and its key removed.
            if (StringUtils.isNotEmpty(resultFile)) {
                this.getView().openUrl(resultFile);
                this.getView().getPageCache().remove("exportResult_" + url);
            }
            String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
            String taskResultSize = this.getPageCache().get("task_" + url);
            logger.info("fileUrl:{},taskResultSize:{}", url, taskResultSize);
            // No page count means the file is still being processed, so it stays in the waiting
            // list.
            if (StringUtils.isNotEmpty(taskResultSize)) {
                int consumeSize = Integer.parseInt(taskResultSize);
                int taskIndex = 1;
                String taskHandleIndex = this.getPageCache().get("task_handle_" + url);
                if (StringUtils.isNotEmpty(taskHandleIndex)) {
                    taskIndex = Integer.parseInt(taskHandleIndex);
                }
                invoiceArray.clear();
                String taskResult = this.getPageCache().get("task_" + url + "_" + taskIndex);
                String failedResult = this.getPageCache().get("failed_task_" + url + "_" + taskIndex);
                logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验处理中:" + taskResult);

                if (StringUtils.isNotEmpty(taskResult)) {
                    invoiceArray = JSON.parseArray(taskResult);
                    logger.info(taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理开始：" + invoiceArray);

                    // 清理缓存， 方便线程录入新数据
                    this.getPageCache().remove("task_" + url + "_" + taskIndex);
                    this.getPageCache().put("task_handle_" + url, (taskIndex + 1) + "");
                }
                // 批量导入上传失败的发票
                if (StringUtils.isNotEmpty(failedResult)) {
                    // Failed imports accumulate under failed_invoice for finishDialog; the new
                    // ones are placed before those already cached.
                    JSONArray invoiceFailedResultArray = JSONArray.parseArray(failedResult);
                    String cachedFailedInvoice = this.getPageCache().get("failed_invoice");
                    if (StringUtils.isNotEmpty(cachedFailedInvoice)) {
                        JSONArray cachedFailedInvoiceArray = JSONArray.parseArray(cachedFailedInvoice);
                        invoiceFailedResultArray.addAll(cachedFailedInvoiceArray);
                    }
                    this.getPageCache().put("failed_invoice", invoiceFailedResultArray.toJSONString());
                }

                if (!CollectionUtils.isEmpty(invoiceArray)) {
                    int invoiceSize = invoiceArray.size();
                    for (int invoiceIndex = 0; invoiceIndex < invoiceSize; invoiceIndex++) {
                        JSONObject invoice = invoiceArray.getJSONObject(invoiceIndex);
                        Object isFalse = invoice.get("isFalse");
                        // 识别失败的 记录发票保存失败
                        if (!(isFalse == null)) {
                            // A non-null isFalse marks a page whose recognition failed. Its retry
                            // entry names the file and page, and entries for the same file from
                            // earlier pages are appended, so the cache under the file name holds
                            // all failed pages of that file.
                            retryArray.clear();
                            JSONObject retry = new JSONObject();
                            String errUrl = invoice.getString("pageUrl");
                            retry.put("fileUrl", errUrl);
                            retry.put("fileName", errUrl.substring(errUrl.lastIndexOf('/') + 1, errUrl.length()));
                            String pageIndex = invoice.getString("pageIndex");
                            StringBuilder description = new StringBuilder();
                            description.append(fileName).append('第').append(pageIndex)
                                    .append(ResManager.loadKDString("页识别失败，请重试", "InvoiceCollectPlugin_31",
                                            "imc-rim-formplugin", new Object[0]));
                            retry.put("failDescription", description.toString());
                            retryArray.add(retry);

                            String retryArrayStr = this.getPageCache().get(fileName);
                            if (!StringUtils.isEmpty(retryArrayStr)) {
                                JSONArray cacheRetry = JSON.parseArray(retryArrayStr);
                                retryArray.addAll(cacheRetry);
                            }
                            this.getPageCache().put(fileName, retryArray.toJSONString());
                        } else {
                            // Successful invoices carry invoice_info as invoiceMessage and are
                            // filed through refreshInvoiceDate; the cards are rebuilt once per
                            // page.
                            invoice.put("invoiceMessage", invoice.getString("invoice_info"));
                            this.refreshInvoiceDate(invoice);
                        }
                    }
                    this.refreshCardEntry();
                    logger.info(
                            taskResultSize + "台账发票采集:" + fileName + "第" + taskIndex + "页识别查验结果处理完毕:" + invoiceArray);
                }
                // 判断文件是否处理完毕
                if (taskIndex > consumeSize || consumeSize == 0) {
                    // The index checked is the one read before advancing. With 3 pages, calls
                    // handle pages 1, 2 and 3; the fourth reads index 4 and finds the file done. A
                    // count of 0 means done at once.
                    this.getPageCache().remove("task_" + url);
                    this.getPageCache().remove("task_handle_" + url);
                    if (urls.size() > 1) {
                        iterator.remove();
                        this.getPageCache().put("taskUrls", SerializationUtils.toJsonString(urls));
                    } else {
                        this.getPageCache().remove("taskUrls");
                        this.getView().setEnable(true, new String[]{"btn_upload"});
                    }
                } else {
                    watingUrl.add(url);
                }
            } else {
                watingUrl.add(url);
            }
        }
        // After the loop taskUrls is rewritten from watingUrl, so the stored list holds only files
        // still waiting; with none left the key goes away and btn_upload is enabled.
        if (watingUrl.isEmpty()) {
            this.getPageCache().remove("taskUrls");
            this.getView().setEnable(true, new String[]{"btn_upload"});
        } else {
            this.getPageCache().put("taskUrls", SerializationUtils.toJsonString(watingUrl));

        }
    }

    /**
     * 单据按钮操作提交后处理
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only add_voucher is handled here, after the operation has run.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("add_voucher".equals(operateKey)) {
            addVoucher();
        }
    }

    /**
     * Opens the voucher dialog for invoices of this page that are stored in rim_invoice. Serial
     * numbers not found there are left out; if none is found an error is shown. The found serials
     * are kept in vouch_serals so refeshVouchStatus can refresh their status when the dialog
     * closes with collect_vouch_list.
     */
    private void addVoucher() {
        JSONObject cacheJson = InvoiceCollectPluginService.getInvoiceDataCache(this.getView().getPageId());
        if (cacheJson == null || cacheJson.isEmpty()) {
            return;
        }
        Set<String> serialNos = cacheJson.keySet();
        QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,vouch_no,total_amount", serialFilter.toArray());
        if (CollectionUtils.isEmpty(invoices)) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有已入库的数据", "InvoiceCollectPlugin_33", "imc-rim-formplugin", new Object[0]));
            return;
        }
        //计算集合数据转成集合Map
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        List<Map<String, Object>> vouchList = DynamicObjectUtil.dynamicObjectColletction2ListMap(invoices);
        customParams.put("vouch", vouchList);
        // Serial numbers are gathered in a set, so their order in the joined string is not fixed.
        Set<String> serial_nos = invoices.stream().map(s -> s.getString("serial_no")).collect(Collectors.toSet());
        String serials = String.join(",", serial_nos);
        customParams.put("serials", serials);
        getPageCache().put("vouch_serals", serials);
        ViewUtil.openDialog(this, null, customParams, "rim_collect_vouch_list", "collect_vouch_list");
    }
}
