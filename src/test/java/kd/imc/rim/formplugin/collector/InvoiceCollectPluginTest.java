/*
 * Exercises the invoice collection page rim_inv_collect through the FormView stub against an
 * InvoiceCloud server started for each test. The server's URL is stored as the invoice_cloud_url
 * config, so invoice checks go to it. Setup saves the current organisation with a tax number,
 * issues two invoices of types 4 and 3, and opens the page past the licence. Tests then upload
 * files, enter or scan invoices, answer child forms through close, and poll the progress control.
 * Results are read from the page's invoice data cache, card rows, labels, toolbar badges,
 * notifications, shown forms and the Store.
 */
package kd.imc.rim.formplugin.collector;

import static kd.imc.rim.formplugin.deduction.DeductFixture.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import desktopscanner.DesktopScanner;
import invoicecloud.InvoiceCloud;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.collector.InvoiceCollectPluginService;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class InvoiceCollectPluginTest {
    /**
     * The same tax number is used for the organisation and as buyerTaxNo of every issued invoice.
     */
    private static final String TAX_NO = "91330100TEST0001";
    /**
     * Started in setUp and stopped in tearDown, so each test sees only the two invoices issued in
     * setUp.
     */
    private InvoiceCloud cloud;
    private FormView view;

    @BeforeEach
    void setUp() throws IOException {
        Store.clear();
        PermissionServiceHelper.clear();
        cloud = InvoiceCloud.start();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", RequestContext.get().getOrgId());
        org.set("name", "杭州测试有限公司");
        org.set("tax_no", TAX_NO);
        // Saved under both bdm_org and bos_org, because config rows refer to the bos_org record,
        // as config() shows.
        Store.save("bdm_org", org);
        Store.save("bos_org", org);
        config("rim_config", "invoice_cloud_url", cloud.url());
        issue("00000001", "4", "100.00", "113.00");
        // The second invoice's total 56.505 has three decimals. The type-3 card later shows it
        // rounded to ￥56.51.
        issue("00000002", "3", "50.00", "56.505");
        // Opened last, after the config and invoices exist, so every test starts on a prepared
        // page.
        view = open();
    }

    @AfterEach
    void tearDown() {
        cloud.stop();
    }

    /**
     * Unlike the config helpers in the util tests, each row is tied to the current organisation's
     * bos_org record. This lets per-organisation sys_param rows, such as the auto-sign ones, be
     * found.
     */
    private static void config(String type, String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("type", type);
        config.set("key", key);
        config.set("value", value);
        config.set("org", Store.byId("bos_org", RequestContext.get().getOrgId()));
        Store.save("imc_config", config);
    }

    /**
     * Every invoice uses code 033001, date 2024-01-05 and the same check code. Only the number,
     * type and amounts vary.
     */
    private void issue(String no, String type, String amount, String total) {
        cloud.issue(JSON.parseObject("{invoiceType:'" + type + "',invoiceCode:'033001',invoiceNo:'" + no
                + "',invoiceDate:'2024-01-05',invoiceAmount:'" + amount + "',totalAmount:'" + total
                + "',totalTaxAmount:'13.00',checkCode:'12345678901234567890',buyerName:'杭州测试有限公司',buyerTaxNo:'"
                + TAX_NO + "',salerName:'销售方',salerTaxNo:'9133SELLER',invoiceStatus:'0'}"));
    }

    /** The licence refuses the page, so the events after the open are fired here. */
    private static FormView open() {
        // Returns a new view on each call, so a test that changes grants can reopen the page and
        // see them applied.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_inv_collect");
        return DeductFixture.openBehindLicence(p, null);
    }

    /**
     * Builds one PDF page as labelled lines for type, code, number, date, amount and check code.
     */
    static String page(String type, String no, String amount) {
        return "Type: " + type + "\nCode: 033001\nNo: " + no + "\nDate: 2024-01-05\nAmount: " + amount + "\nCheck Code: 12345678901234567890";
    }

    /** Polls the progress dialog as the page does, until the batch closes. */
    private void finish() throws InterruptedException {
        // Stops once both taskUrls and progress are gone from the page cache, or after 200 polls
        // of 50 ms. A stuck batch then fails later assertions instead of hanging.
        for (int i = 0; i < 200 && (view.getPageCache().get("taskUrls") != null || view.getPageCache().get("progress") != null); i++) {
            view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"1\"}");
            Thread.sleep(50);
        }
    }

    private void upload(Map<String, byte[]> files) {
        ((Toolbar) view.getControl("function_toolbar_left")).upload("btn_upload", files);
    }

    private JSONObject data() {
        // The cached data is a JSON object keyed by invoice serial number.
        return InvoiceCollectPluginService.getInvoiceDataCache(view.getPageId());
    }

    /** Closes the form the page opened last, handing back data. */
    private void close(String returnData) {
        // lastChild is the most recently shown form, so close must follow the click that opened
        // the intended child.
        FormView child = view.lastChild;
        // Null hands back no data, which is how a child closed without a result is simulated.
        child.returnDataToParent(returnData == null ? null : JSON.parseObject(returnData));
        child.close();
    }

    private void click(String item) {
        view.itemClick("function_toolbar_left", item);
    }

    /** An invoice the cloud confirms, stored as the manual entry page does and handed back to the page (job 7's path). */
    private String enter(String no, String amount) {
        // The invoice is checked against the cloud and stored with collect_type "3" before the
        // page is involved. Only its mainId goes back through the closed child.
        JSONObject checked = new InvoiceCollectService().checkInvoice("033001", no, null, "20240105", new java.math.BigDecimal(amount),
                null, JSON.parseObject("{collect_type:'3'}"));
        click("artificial_enter");
        close("{invoice:{mainId:'" + checked.getString("mainId") + "'}}");
        return checked.getJSONObject("data").getString("serialNo");
    }

    /** The card row of an invoice type. */
    private int row(long type) {
        // Cards are found by invoice type because the tests do not fix their order. The value -1
        // means there is no card for that type.
        for (int i = 0; i < view.getModel().getEntryRowCount("invoice_card"); i++) {
            if (view.getModel().getEntryRowEntity("invoice_card", i).getLong("card_invoice_type") == type) {
                return i;
            }
        }
        return -1;
    }

    private String text(String label) {
        return ((Label) view.getControl(label)).getText();
    }

    private JSONObject grid() {
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl("custom_invoice")).getData());
    }

    private byte[] download(String url) throws IOException {
        // Files are read back from the temp file cache using the URL the page opened.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return in.readAllBytes();
        }
    }

    @Test
    void openResetsThePageAndHidesButtonsWithoutPermission() {
        long user = RequestContext.get().getCurrUserId();
        // Only these two items are granted. The reopened page leaves btn_upload unset (null),
        // hides the scan gun, sign list and export, and shows unsign and flex_init.
        PermissionServiceHelper.grant(user, PermissionServiceHelper.ALL_ORGS, "rim_inv_collect", "1PAF60J9M7WZ");
        PermissionServiceHelper.grant(user, PermissionServiceHelper.ALL_ORGS, "rim_inv_collect", "2633TNGWR5RK");
        view = open();
        assertEquals(null, view.visible.get("btn_upload"));
        assertEquals(false, view.visible.get("san_gun"));
        assertEquals(false, view.visible.get("invoice_sign_list"));
        assertEquals(true, view.visible.get("invoice_unsign"));
        assertEquals(false, view.visible.get("export"));
        assertEquals(true, view.visible.get("flex_init"));
        // A fresh page has no check failures, so the badge is 0, and the scanner control is told
        // to init.
        assertEquals(0, ((Toolbar) view.getControl("function_toolbar_right")).getBadgeInfo("check_fail_list").getCount());
        assertEquals("init", ((JSONObject) JSON.toJSON(((CustomControl) view.getControl("custom_scanner")).getData())).get("operate"));
    }

    @Test
    void uploadOverTheLimitIsCancelledAndANonNumericLimitCountsAs500() throws Exception {
        // With a limit of 1, two files are refused before any task starts, so taskUrls never
        // appears.
        config("rim_fpzs", "max_upload_num", "1");
        upload(Map.of("a.pdf", pdf("x"), "b.pdf", pdf("y")));
        assertEquals("tip: 一次最多只能上传1份发票，请分批上传。", view.notifications.get(0));
        assertNull(view.getPageCache().get("taskUrls"));
        // The old row is deleted so that only "many" is found. The non-numeric limit then falls
        // back to 500, and the single file is processed.
        Store.delete("imc_config", new QFilter("key", "=", "max_upload_num").toArray());
        config("rim_fpzs", "max_upload_num", "many");
        upload(Map.of("a.pdf", pdf(page("4", "00000001", "100.00"))));
        finish();
        assertEquals(1, data().size());
    }

    @Test
    void batchFillsTheCardsTheCheckFailListAndTheRetryList() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // One PDF holds three pages: a valid type-4 invoice, a page with no invoice, and a type-3
        // invoice whose 99.00 differs from the issued 50.00. A second file is unreadable image
        // bytes.
        files.put("inv.pdf", pdf(page("4", "00000001", "100.00"), "nothing here", page("3", "00000002", "99.00")));
        files.put("photo.jpg", new byte[] {1, 2, 3});
        upload(files);
        finish();
        CardEntry card = view.getControl("invoice_card");
        // Only the type-4 invoice passes, giving one card, one invoice and a total of ￥113.00.
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
        assertEquals(4L, card.getModel().getEntryRowEntity("invoice_card", 0).getLong("card_invoice_type"));
        assertEquals("共1张发票。", text("list_count"));
        assertEquals("￥113.00", text("list_totalamount"));
        // The amount mismatch on page 3 lands in the check-fail list as "发票信息不一致", and the badge
        // counts it.
        JSONArray checkFail = JSON.parseArray(view.getPageCache().get("checkFailArray"));
        assertEquals("发票信息不一致", checkFail.getJSONObject(0).getString("checkDescription"));
        assertEquals(1, ((Toolbar) view.getControl("function_toolbar_right")).getBadgeInfo("check_fail_list").getCount());
        // Recognition failures open the retry form in upload order: page 2 of inv.pdf first, then
        // photo.jpg. That is why the files map is a LinkedHashMap.
        FormShowParameter retry = view.shownForms.get(0);
        assertEquals("rim_inv_recognition_retry", retry.getFormId());
        JSONArray entries = (JSONArray) retry.getCustomParams().get("retryArray");
        assertEquals("inv.pdf第2页识别失败，请重试", entries.getJSONObject(0).getString("failDescription"));
        assertEquals("文件“photo.jpg”无法识别", entries.getJSONObject(1).getString("failDescription"));
        // When the batch ends, the upload button is enabled again and the progress bar is hidden.
        assertEquals(true, view.enabled.get("btn_upload"));
        assertEquals(false, ((JSONObject) JSON.toJSON(((CustomControl) view.getControl("progressBar_customcontrol")).getData())).get("visible"));
    }

    @Test
    void excelChecksEachRowListsFailuresAndAutoSigns() throws Exception {
        // Auto-signing is switched on for this organisation, so the invoice verified from the
        // Excel file is signed after import.
        config("sys_param", "is_autosign", "1");
        config("sys_param", "autosign_config", "1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Data rows go below the template's header row, in the columns code, number, date and
        // amount, plus an empty fifth column. Row 1 is issued invoice 00000001, and row 2 is
        // unknown to the cloud.
        try (XSSFWorkbook wb = new XSSFWorkbook(getClass().getResourceAsStream("/templates/发票查验模板.xlsx"))) {
            String[][] rows = {{"033001", "00000001", "2024-01-05", "100.00", ""}, {"033001", "99999999", "2024-01-05", "1", ""}};
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = wb.getSheetAt(0).createRow(r + 1);
                for (int c = 0; c < 5; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        // The second workbook is a template with no data rows, which produces the "文件中没有发票数据。"
        // error.
        upload(Map.of("list.xlsx", out.toByteArray(), "empty.xlsx", getClass().getResourceAsStream("/templates/invoicecheck.xlsx").readAllBytes()));
        finish();
        assertTrue(view.notifications.contains("error: 文件中没有发票数据。"));
        assertTrue(view.notifications.contains("success: 上传发票共1份，全部签收成功。"));
        // The import-fail form is the last one shown, and it lists the unknown invoice as "查无此票".
        FormShowParameter failed = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("rim_inv_import_fail", failed.getFormId());
        assertTrue(failed.getCustomParams().get("invoiceFailedList").toString().contains("查无此票"));
        // originalState "1" is the signed state set by auto-sign. Unsigning later sets "0".
        assertEquals("1", data().values().stream().map(v -> ((JSONObject) v).getString("originalState")).findFirst().get());
    }

    @Test
    void retriedFilesComeBackVerifiedOntoTheCards() {
        // This check stores the invoice, so the retry result only needs its mainId, type, status
        // and serial number.
        JSONObject checked = new InvoiceCollectService().checkInvoice("033001", "00000001", 4L, "2024-01-05", null, null, new JSONObject());
        FormShowParameter retry = new FormShowParameter();
        retry.setFormId("rim_inv_recognition_retry");
        // The callback is bound to the page's first plugin under action retryCallback, so closing
        // the retry form reaches the page.
        retry.setCloseCallBack(new kd.bos.form.CloseCallBack(view.getPlugins().get(0), "retryCallback"));
        view.showForm(retry);
        close("{successData:[{mainId:'" + checked.getString("mainId") + "',invoiceType:'4',checkStatus:'1',serialNo:'"
                + checked.getJSONObject("data").getString("serialNo") + "'}]}");
        // The returned invoice lands on the cards with errorLevel "3".
        assertEquals("3", data().getJSONObject(checked.getJSONObject("data").getString("serialNo")).getString("errorLevel"));
        assertEquals(1, view.getModel().getEntryRowCount("invoice_card"));
    }

    @Test
    void scannerFilesAreRecognisedUnderTheScannerChannel() throws Exception {
        // A scanner error asks whether to install the client. Answering Yes opens a URL ending in
        // the installer's name.
        view.customEvent("custom_scanner", "scanner_fail", "{\"errcode\":\"1001\"}");
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.urls.get(0).endsWith("ScannerClientSetup.exe"));
        // After the manual entry click the scan takes no file (0). After the scanner button the
        // same scan takes one.
        click("artificial_enter");
        assertEquals(0, DesktopScanner.scan(view, "custom_scanner", Map.of("s.pdf", pdf(page("4", "00000001", "100.00")))));
        click("scanner");
        assertEquals(1, DesktopScanner.scan(view, "custom_scanner", Map.of("s.pdf", pdf(page("4", "00000001", "100.00")))));
        // Polls with dialogId "scanner" until the success message appears, or for at most 100
        // tries.
        for (int i = 0; i < 100 && !view.notifications.contains("success: 上传1个文件，处理成功1个"); i++) {
            Thread.sleep(50);
            view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"scanner\"}");
        }
        assertTrue(view.notifications.contains("success: 上传1个文件，处理成功1个"));
        assertEquals(1, data().size());
        // The scanned invoice is stored with collect_type "2", unlike "3" for manual entry and "4"
        // for the scan gun.
        assertEquals("2", QueryServiceHelper.queryOne("rim_invoice", "collect_type", null).getString("collect_type"));
    }

    @Test
    void scanGunResultsLandOnTheCards() {
        // The check uses no type and the check code digits "567890". The card type 3 comes from
        // the cloud's record of invoice 00000002.
        JSONObject checked = new InvoiceCollectService().checkInvoice("033001", "00000002", null, "2024-01-05", null, "567890", new JSONObject());
        click("san_gun");
        // The scan gun form is opened with collect_type "4".
        assertEquals("4", view.lastChild.getFormShowParameter().getCustomParams().get("collect_type"));
        close("{checkResults:[{mainId:'" + checked.getString("mainId") + "'}]}");
        assertEquals(3L, view.getModel().getEntryRowEntity("invoice_card", 0).getLong("card_invoice_type"));
    }

    @Test
    void manualEntryPutsTheInvoiceOnTheCards() {
        String serial = enter("00000001", "100.00");
        // The manual entry form receives collect_type "3" inside businessParam, which is a JSON
        // string.
        assertEquals("3", JSON.parseObject((String) view.shownForms.get(0).getCustomParams().get("businessParam")).get("collect_type"));
        assertEquals("113.00", data().getJSONObject(serial).getString("totalAmount"));
        click("artificial_enter");
        // Closing manual entry without data leaves the page unchanged, with one invoice still
        // cached.
        close(null);
        assertEquals(1, data().size());
    }

    @Test
    void checkFailListReturnsFixedInvoices() {
        // An invoice returned with checkStatus "2" goes to the check-fail list and raises its
        // badge to 1.
        click("artificial_enter");
        close("{invoice:{invoiceType:'4',invoiceCode:'033001',invoiceNo:'00000001',checkStatus:'2'}}");
        assertEquals(1, ((Toolbar) view.getControl("function_toolbar_right")).getBadgeInfo("check_fail_list").getCount());
        click("check_fail_list");
        assertTrue(((String) view.lastChild.getFormShowParameter().getCustomParams().get("checkFailArray")).contains("00000001"));
        JSONObject checked = new InvoiceCollectService().checkInvoice("033001", "00000001", 4L, "2024-01-05", null, null, new JSONObject());
        // The fail list comes back empty with the fixed invoice as a success. The badge drops to 0
        // and the invoice joins the page data.
        close("{checkFailArray:[],successInvoiceArray:[" + checked.getJSONObject("data").fluentPut("mainId", checked.get("mainId")) + "]}");
        assertEquals(0, ((Toolbar) view.getControl("function_toolbar_right")).getBadgeInfo("check_fail_list").getCount());
        assertEquals(1, data().size());
    }

    @Test
    void importResultBadgeCountsTheUsersCachedResults() {
        String user = RequestContext.get().getUserId();
        // Three result ids are cached, but r3 has no entry and r2 belongs to another user. After
        // the result page closes, only r1 is counted.
        CacheHelper.put("excel_file_id" + user, "[\"r1\",\"r2\",\"r3\"]", 60);
        CacheHelper.put("r1", "{\"operate_user\":\"" + user + "\"}", 60);
        CacheHelper.put("r2", "{\"operate_user\":\"someone else\"}", 60);
        click("excel_import_result");
        assertEquals("rim_collect_import_result", view.lastChild.getFormShowParameter().getFormId());
        close(null);
        assertEquals(1, ((Toolbar) view.getControl("function_toolbar_right")).getBadgeInfo("excel_import_result").getCount());
    }

    @Test
    void signGroupsByTypeAndMarksTheReturnedInvoices() {
        String a = enter("00000001", "100.00");
        // The sign form receives invoices grouped by type: one type-4 group ("增值税专用发票") of one
        // invoice totalling 113.00.
        click("invoice_sign_list");
        JSONArray sign = JSON.parseArray((String) view.lastChild.getFormShowParameter().getCustomParams().get("signArray"));
        assertEquals("增值税专用发票|113.00|1|" + a, String.join("|", sign.getJSONObject(0).getString("invoiceTypeName"),
                sign.getJSONObject(0).getString("invoiceTotalAmount"), sign.getJSONObject(0).getString("invoiceCount"), a));
        close("{serialNos:'" + a + "'}");
        // Signing stores "or_1," in invoice_info. Opening the sign list again filters out the
        // signed invoice and shows a tip.
        assertEquals("or_1,", data().getJSONObject(a).getString("invoice_info"));
        click("invoice_sign_list");
        assertEquals("tip: 已过滤已签收发票1张", view.notifications.get(view.notifications.size() - 1));
    }

    @Test
    void unsignReversesSignedInvoices() {
        // With nothing signed, the unsign list only shows a tip.
        click("invoice_unsign_list");
        assertEquals("tip: 无可反签收发票。", view.notifications.get(0));
        String a = enter("00000001", "100.00");
        click("invoice_sign_list");
        close("{serialNos:'" + a + "'}");
        click("invoice_unsign");
        assertEquals("发票反签收", view.lastChild.getFormShowParameter().getCaption());
        close("{serialNos:'" + a + "'}");
        // Unsigning sets originalState back to "0" and invoice_info to "or_0,".
        assertEquals("0", data().getJSONObject(a).getString("originalState"));
        assertEquals("or_0,", data().getJSONObject(a).getString("invoice_info"));
    }

    @Test
    void templatesDownloadAsWorkbooks() throws IOException {
        // The templates open as URLs in click order: first the check template, whose first header
        // cell is "发票代码", then the pool import template.
        click("downloadTemplate_1");
        click("downloadTemplate_2");
        try (XSSFWorkbook check = new XSSFWorkbook(new java.io.ByteArrayInputStream(download(view.urls.get(0))));
             XSSFWorkbook pool = new XSSFWorkbook(new java.io.ByteArrayInputStream(download(view.urls.get(1))))) {
            assertEquals("发票代码", check.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertTrue(view.urls.get(1).endsWith("全票池引入模板.xlsx") && pool.getNumberOfSheets() > 0);
        }
    }

    @Test
    void exportWritesThePageToAWorkbook() throws IOException {
        // Export of an empty page only shows a tip. After one entry, the first data row holds the
        // invoice number in column 4 and the tax amount 13.00 in column 7.
        click("export");
        assertEquals("tip: 无导出数据。", view.notifications.get(0));
        enter("00000001", "100.00");
        click("export");
        try (XSSFWorkbook wb = new XSSFWorkbook(new java.io.ByteArrayInputStream(download(view.urls.get(0))))) {
            assertEquals("00000001", wb.getSheet("sheet1").getRow(1).getCell(3).getStringCellValue());
            assertEquals("13.00", wb.getSheet("sheet1").getRow(1).getCell(6).getStringCellValue());
        }
        // The exported file is recorded in TEMP_FILE_GRANTS with an entry ending in the export
        // permission item.
        assertTrue(PermissionServiceHelper.TEMP_FILE_GRANTS.get(view.urls.get(0)).endsWith("|1O2SPYDXPUDW"));
    }

    @Test
    void deductionImportOpensTheImportPageAndShowsItsAnswer() {
        // The import form gets an excelType equal to the clicked item. Code "0000" gives a
        // processing tip, and other codes show the returned message as an error.
        click("import_deduct_excel");
        assertEquals("import_deduct_excel", view.lastChild.getFormShowParameter().getCustomParams().get("excelType"));
        close("{code:'0000'}");
        assertTrue(view.notifications.get(0).startsWith("tip: 发票正在处理中"));
        click("import_undeduct_excel");
        close("{code:'0001',message:'模板不正确'}");
        assertEquals("error: 模板不正确", view.notifications.get(1));
    }

    @Test
    void clearViewEmptiesThePageAfterTheConfirm() {
        enter("00000001", "100.00");
        click("clearview");
        // Answering No keeps the data. Answering Yes clears both the cache and the cards.
        view.answer(MessageBoxResult.No);
        assertEquals(1, data().size());
        click("clearview");
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, data().size());
        assertEquals(0, view.getModel().getEntryRowCount("invoice_card"));
    }

    @Test
    void clearInvoiceRemovesTheCardsInvoicesFromTheUser() {
        String a = enter("00000001", "100.00");
        enter("00000002", "50.00");
        ((CardEntry) view.getControl("invoice_card")).rowClick(row(4L));
        // The type-4 card was selected first, so only invoice a is cleared and the type-3 invoice
        // stays.
        click("clear_invoice");
        view.answer(MessageBoxResult.Yes);
        JSONObject sent = (JSONObject) JSON.toJSON(((CustomControl) view.getControl("custom_invoice")).getData());
        assertEquals("clearTable", sent.getString("operate"));
        // The grid answers clearTable with the tableId it was given. Only then are the data and
        // the rim_user_relation row removed.
        view.customEvent("custom_invoice", "datagrid_clearTable", "{\"tableId\":\"" + sent.getString("tableId") + "\"}");
        assertFalse(data().containsKey(a));
        assertEquals(1, data().size());
        assertFalse(QueryServiceHelper.exists("rim_user_relation", new QFilter("serial_no", "=", a).toArray()));
    }

    @Test
    void deleteRemovesSelectedRowsAndReportsMissingOnes() {
        String a = enter("00000001", "100.00");
        String b = enter("00000002", "50.00");
        click("del_invoice");
        view.answer(MessageBoxResult.Yes);
        assertEquals("deleteRow", grid().getString("operate"));
        // An empty row list gives the tip. deleteRow with a and then confirmDelete with b remove
        // both without further messages.
        view.customEvent("custom_invoice", "datagrid_deleteRow", "{\"rows\":[]}");
        assertEquals("tip: 要删除的内容不存在。", view.notifications.get(0));
        view.customEvent("custom_invoice", "datagrid_deleteRow", "{\"rows\":[\"" + a + "\"]}");
        view.customEvent("custom_invoice", "datagrid_confirmDelete", "{\"rows\":[\"" + b + "\"],\"tableId\":\"t_3\"}");
        assertEquals(0, data().size());
        assertEquals(1, view.notifications.size());
    }

    @Test
    void switchingCardsShowsThatTypesList() throws Exception {
        // The second page is a sales list for invoice 00000001. It is filed under card type 902
        // and counted in pages.
        upload(Map.of("x.pdf", pdf(page("4", "00000001", "100.00"), "Sales List\nCode: 033001\nNo: 00000001")));
        finish();
        enter("00000002", "50.00");
        CardEntry card = view.getControl("invoice_card");
        card.rowClick(row(902L));
        assertEquals("共1页清单。", text("list_count"));
        assertEquals(1, grid().getJSONArray("rows").size());
        // On the sales-list card the delete button is hidden.
        assertEquals(false, view.visible.get("del_invoice"));
        card.rowClick(row(3L));
        assertEquals("共1张发票。", text("list_count"));
        assertEquals("￥50.00", text("list_invoiceamount"));
        // The type-3 card shows amount ￥50.00 and total ￥56.51, which is the issued 56.505 rounded
        // to two places.
        assertEquals("￥56.51", text("list_totalamount"));
        // Each card type has its own grid table, and its id ends in that type.
        assertTrue(grid().getString("tableId").endsWith("_customInvoice_3"));
    }

    @Test
    void viewingAnInvoiceOpensItAndTheEditComesBack() {
        String a = enter("00000001", "100.00");
        // viewInvoice opens the preview with the cached invoice, which carries collect_type "3".
        view.customEvent("custom_invoice", "datagrid_click", "{\"clickkey\":\"viewInvoice\",\"rowkey\":\"" + a + "\"}");
        FormShowParameter edit = view.lastChild.getFormShowParameter();
        assertEquals("发票预览", edit.getCaption());
        JSONObject invoice = (JSONObject) edit.getCustomParams().get("invoice");
        assertEquals("3", invoice.getString("collect_type"));
        invoice.put("salerName", "改过的销售方");
        view.lastChild.returnDataToParent(Map.of("invoice", invoice, "oldSerialNo", a));
        view.lastChild.close();
        // Edits sent back from the preview leave the cached salerName unchanged.
        assertEquals("销售方", data().getJSONObject(a).getString("salerName"));
    }

    @Test
    void expenseClaimsOfAnInvoice() {
        String a = enter("00000001", "100.00");
        String click = "{\"clickkey\":\"openInvoice\",\"rowkey\":\"" + a + "\"}";
        view.customEvent("custom_invoice", "datagrid_click", click);
        // Without rim_expense_relation rows only a tip appears. With rows, the view lists every
        // serial tied to expense E1, including "other".
        assertEquals("tip: 没有报销单信息", view.notifications.get(0));
        for (String[] r : new String[][] {{a, "E1"}, {"other", "E1"}}) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            relation.set("serial_no", r[0]);
            relation.set("expense_id", r[1]);
            relation.set("expense_type", "er_dailyreimbursebill");
            Store.save("rim_expense_relation", relation);
        }
        view.customEvent("custom_invoice", "datagrid_click", click);
        assertEquals("rim_view_invoice", view.lastChild.getFormShowParameter().getFormId());
        assertEquals(java.util.List.of(a, "other"), view.lastChild.getFormShowParameter().getCustomParams().get("serialList"));
    }

    @Test
    void saleListAttachmentsOfAnInvoice() throws Exception {
        String a = enter("00000001", "100.00");
        String click = "{\"clickkey\":\"viewAttach\",\"rowkey\":\"" + a + "\"}";
        view.customEvent("custom_invoice", "datagrid_click", click);
        // Uploading a sales list with the same code and number attaches it to invoice a under its
        // original file name.
        assertEquals("tip: 暂无附件信息。", view.notifications.get(0));
        upload(Map.of("list.pdf", pdf("Sales List\nCode: 033001\nNo: 00000001")));
        finish();
        view.customEvent("custom_invoice", "datagrid_click", click);
        java.util.List<?> attaches = (java.util.List<?>) view.lastChild.getFormShowParameter().getCustomParams().get("attachInfoList");
        assertEquals("list.pdf", ((Map<?, ?>) attaches.get(0)).get("original_name"));
    }

    @Test
    void blacklistDetailOpensForTheSeller() {
        // view_detail opens the blacklist view for the seller tax number sent by the grid.
        view.customEvent("custom_invoice", "view_detail", "{\"taxNo\":\"9133SELLER\"}");
        assertEquals("9133SELLER", view.lastChild.getFormShowParameter().getCustomParams().get("taxNo"));
        assertEquals("rim_black_list_view", view.lastChild.getFormShowParameter().getFormId());
    }

    @Test
    void voucherListGetsTheStoredInvoicesAndRefreshesTheirStatus() {
        click("artificial_enter");
        // A type-9 invoice with checkStatus "4" is not stored, so add_voucher reports that no
        // stored data exists.
        close("{invoice:{invoiceType:'9',checkStatus:'4',invoiceNo:'T1'}}");
        view.invokeOperation("add_voucher");
        assertEquals("error: 没有已入库的数据", view.notifications.get(0));
        String a = enter("00000001", "100.00");
        view.invokeOperation("add_voucher");
        // The voucher form receives the stored invoice's serial number in serials.
        assertEquals(a, view.lastChild.getFormShowParameter().getCustomParams().get("serials"));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("rim_invoice", "*", new QFilter("serial_no", "=", a).toArray());
        invoice.set("expense_status", "2");
        Store.save("rim_invoice", invoice);
        // When the voucher form closes, the page reloads expense_status from the store into
        // expendStatus.
        close(null);
        assertEquals("2", data().getJSONObject(a).getString("expendStatus"));
    }
}
