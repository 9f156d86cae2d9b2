/*
 * Drives the invoice collection page rim_fpzs_main end to end through a stub FormView, checking
 * its entry grids, page cache, custom-control data, notifications and the child forms it opens.
 * Each test starts from an emptied store seeded with the current org and three attachment types.
 * It opens the page through DeductFixture with optional custom parameters, then plays the user's
 * part: clicking a collection-method row, closing the child form with returned data, firing
 * custom-control events, or uploading PDFs that a local InvoiceCloud server recognises. The
 * invoice and attachment lists are read back from FpzsMainService's caches keyed by the page id,
 * so every helper needs open to have set view first. Tests that start a cloud stop it in finally,
 * so its server never outlives the test.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import desktopscanner.DesktopScanner;
import invoicecloud.InvoiceCloud;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class FpzsMainPluginTest {
    /**
     * Used both as the org's tax number and as the default buyer tax number, so invoices built
     * with it raise no buyer warning; any other buyer number triggers the medium warning checked
     * in the oversea test.
     */
    private static final String TAX_NO = "91330100TEST0001";
    /**
     * The page opened last; operate, close, invoices, rows and data all act on it, and each call
     * to open replaces it.
     */
    private FormView view;

    @BeforeEach
    void setUp() {
        // Store, permission grants and the sent-message list are reached through static calls and
        // shared across tests, so they are cleared first; otherwise counts such as the rim_attach
        // or rim_verify_statistics queries would include rows left by earlier tests.
        Store.clear();
        PermissionServiceHelper.clear();
        MsgSendFactory.SENT.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        // The org's id is taken from the request context, so the page's lookup of the current org
        // finds this record and its TAX_NO.
        org.set("id", RequestContext.get().getOrgId());
        org.set("name", "杭州测试有限公司");
        org.set("tax_no", TAX_NO);
        Store.save("bdm_org", org);
        // Tests refer to these types by id: 902 (number F014) is the sales-list category whose
        // rows cannot be re-categorised, and 903 is the category chosen in the change test.
        attachType(901L, "F099", "其他");
        attachType(902L, "F014", "清单");
        attachType(903L, "F001", "合同");
    }

    private static void attachType(long id, String number, String name) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bdm_attach_type");
        type.set("id", id);
        type.set("number", number);
        type.set("simplify_name", name);
        Store.save("bdm_attach_type", type);
    }

    /** A checked invoice of the pool; status "2" (void) makes it not importable, another buyer a medium warning. */
    private static long invoice(String no, String status, String buyerTaxNo) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_invoice_type");
        // Only the id of the invoice type is set; the nested object is stored as the invoice's
        // type reference.
        type.set("id", 4L);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        // The serial number "S" + no is the key the page caches the invoice under, which is why
        // tests look invoices up as "S00000011".
        invoice.set("serial_no", "S" + no);
        invoice.set("invoice_type", type);
        invoice.set("invoice_code", "033001");
        invoice.set("invoice_no", no);
        invoice.set("total_amount", new BigDecimal("113"));
        invoice.set("total_tax_amount", new BigDecimal("13"));
        invoice.set("buyer_tax_no", buyerTaxNo);
        invoice.set("saler_tax_no", "9133SELLER");
        invoice.set("invoice_status", status);
        invoice.set("check_status", "1");
        Store.save("rim_invoice", invoice);
        // The id is read only after Store.save, which is where it gets assigned.
        return invoice.getLong("id");
    }

    /**
     * Page settings are read from imc_config rows by type and key, so a test writes them before
     * the action that reads them; the tab-switch test writes one after open to show that switching
     * tabs reads it again.
     */
    private static void config(String type, String key, String value) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("imc_config");
        config.set("type", type);
        config.set("key", key);
        config.set("value", value);
        Store.save("imc_config", config);
    }

    /**
     * Parameters come in key/value pairs, e.g. open("billId", "B1", "entityId", "er_bill") gives
     * {billId=B1, entityId=er_bill}; an odd count throws at params[i + 1].
     */
    private FormView open(String... params) {
        Map<String, Object> custom = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            custom.put(params[i], params[i + 1]);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_fpzs_main");
        parameter.setCustomParams(custom);
        // Storing the view here is what lets every later helper reach the page that was just
        // opened.
        view = DeductFixture.openBehindLicence(parameter, null);
        return view;
    }

    /** The user clicks the collection method in its operate list. */
    private void operate(String entry, String field, String type) {
        // Every row whose method field equals type is clicked; when permission has removed that
        // method no row matches and nothing happens, without an error.
        for (int i = 0; i < view.getModel().getEntryRowCount(entry); i++) {
            if (type.equals(view.getModel().getValue(field, i))) {
                ((EntryGrid) view.getControl(entry)).rowClick(i);
            }
        }
    }

    /** The form the page opened last closes, handing back data. */
    private void close(Object data) {
        // The data is handed back before the child closes, so the page's close callback sees it; a
        // null here stands for a child closed without a result.
        view.lastChild.returnDataToParent(data);
        view.lastChild.close();
    }

    /** Manual entry hands back stored invoices (job 6's path). */
    private void add(Long... ids) {
        // Opens manual entry through its method row, then closes it with the chosen ids; the map
        // is copied into a HashMap because Map.of is immutable.
        operate("operate_entry", "operate_type", "operate_input");
        close(new HashMap<>(Map.of("invoiceIds", List.of(ids))));
    }

    /** Uploads files through the attachment upload form (job 18's path). */
    private void attach(String... names) {
        operate("operate_entry_attach", "operate_type_attach", "operate_attach_upload");
        // Each file's content is its own name's bytes, so "a.pdf" is stored as 5 bytes, the size
        // the submit test expects back as attachSize.
        JSONArray urls = new JSONArray();
        for (String name : names) {
            urls.add(JSON.parseObject("{url:'" + FileServiceFactory.upload(name, name.getBytes()) + "',name:'" + name + "'}"));
        }
        // The url/name pairs mimic what the attachment upload form returns.
        close(new HashMap<>(Map.of("uploadUrls", urls)));
    }

    private JSONObject invoices() {
        // Keyed by serial number, so containsKey("S00000011") tells whether that invoice is
        // listed.
        return FpzsMainService.getInvoiceDataCache(view.getPageId());
    }

    private int rows(String entry) {
        return view.getModel().getEntryRowCount(entry);
    }

    private JSONObject data(String control) {
        // The control's data is turned into JSON so tests can read its fields by name whatever
        // type it was set as.
        return (JSONObject) JSON.toJSON(((CustomControl) view.getControl(control)).getData());
    }

    private void item(String toolbar, String item) {
        view.itemClick(toolbar, item);
    }

    private void event(String name, String args) {
        // All grid events of the invoice list go through the customcontrol_import control.
        view.customEvent("customcontrol_import", name, args);
    }

    // ---------------- J1, J3, J4 ----------------

    @Test
    void openShowsEveryTabWithItsCollectionMethods() {
        // With no configuration and no grants every method is offered: four invoice rows and three
        // attachment rows, the invoice tab current, the upload control of type operate_upload and
        // the scanner initialised.
        open();
        assertEquals(4, rows("operate_entry"));
        assertEquals(3, rows("operate_entry_attach"));
        assertEquals("tab_invoice", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals("true", view.getPageCache().get("showOversea"));
        assertEquals("operate_upload", data("custom_upload").getString("type"));
        assertEquals("init", data("custom_scanner").getString("operate"));
    }

    @Test
    void openLaysTheTabsOutByPermission() {
        // Invoice methods are switched off while attachment methods stay on, so the page should
        // open on the attachment tab with one attachment method.
        config("rim_fpzs", "pc_config_tag_fpzs", "{operate_upload:'2',operate_scanner:'0',operate_company:'0',operate_input:'0',"
                + "operate_scan_gun:'0',pc_oversea_file_upload:'0',operate_oversea_input:'0',operate_attach_upload:'2',"
                + "operate_attach_list:'2',operate_attach_scanner:'0'}");
        // The grant supplies the permission under which the configured attachment methods are
        // offered; the string is passed to the stub as it stands.
        PermissionServiceHelper.grant(1L, 0L, "rim_fpzs_main", "2XQ3W7G1J3KV");
        open();
        assertEquals("tab_attach", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertFalse(view.visible.get("tab_invoice"));
        assertEquals(1, rows("operate_entry_attach"));
        assertEquals("false", view.getPageCache().get("showAttachUpload"));
        // With the same configuration but no grants, the page reports that the user lacks
        // collection permission and hides radio_flex.
        PermissionServiceHelper.clear();
        open();
        assertTrue(view.notifications.contains("error: 没有发票采集权限，请联系管理员。"));
        assertFalse(view.visible.get("radio_flex"));
    }

    @Test
    void switchingTabsRechecksPermissionAndTheUploadControl() {
        open();
        ((Tab) view.getControl("tabap")).selectTab("tab_oversea");
        assertEquals("tab_oversea", view.getPageCache().get("tabSelect"));
        assertEquals("pc_oversea_file_upload", data("custom_upload").getString("type"));
        assertTrue(view.visible.get("flexpanelap14"));
        // This configuration is written after open; selecting the invoice tab again must read it,
        // hide that tab and tell the upload control to removeUpload.
        config("rim_fpzs", "pc_config_tag_fpzs", "{operate_upload:'0',operate_scanner:'0',operate_company:'0',"
                + "operate_input:'0',operate_scan_gun:'0'}");
        ((Tab) view.getControl("tabap")).selectTab("tab_invoice");
        assertFalse(view.visible.get("tab_invoice"));
        assertEquals("removeUpload", data("custom_upload").getString("operate"));
    }

    @Test
    void aCollectionMethodOpensItsFormOrStartsTheScanner() {
        open();
        // A method that opens a form records itself as operate_type in the page cache, while the
        // scanner method only sends a scan command to the scanner control.
        operate("operate_entry", "operate_type", "operate_company");
        assertEquals("operate_company", view.getPageCache().get("operate_type"));
        assertEquals("rim_fpzs_company_invoice", view.lastChild.getFormShowParameter().getFormId());
        operate("operate_entry", "operate_type", "operate_scanner");
        assertEquals("scan", data("custom_scanner").getString("operate"));
        assertEquals("invoice", data("custom_scanner").getString("type"));
    }

    // ---------------- J2, J5, J6, J7 ----------------

    @Test
    void billDataIsLoadedInBatches() {
        // A batch size of 1 makes every progress poll load at most one invoice, so bill B1's two
        // linked invoices need more than one poll.
        config("rim_fpzs", "his_handle_size", "1");
        invoice("00000011", "0", TAX_NO);
        invoice("00000013", "0", TAX_NO);
        // Invoices reach the bill through rim_expense_relation rows matching expense_id to the
        // bill id and serial_no to the invoice.
        for (String serial : new String[] {"S00000011", "S00000013"}) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");
            relation.set("expense_id", "B1");
            relation.set("serial_no", serial);
            Store.save("rim_expense_relation", relation);
        }
        open("billId", "B1", "entityId", "er_bill", "showBillData", "1");
        assertTrue(view.clientCallBacks.contains("showBillData"));
        // The page only asks for this callback on open; running it is what shows the progress
        // dialog for bill data.
        view.clientCallBack("showBillData");
        assertEquals("showBillData", data("progressBar_customcontrol").getString("dialogId"));
        // First poll loads one invoice (S00000011); the three further polls finish the second and
        // the progress bar ends hidden.
        view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"showBillData\"}");
        assertEquals(1, invoices().size());
        assertTrue(invoices().containsKey("S00000011"));
        for (int i = 0; i < 3; i++) {
            view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"showBillData\"}");
        }
        assertEquals(2, invoices().size());
        assertEquals(Boolean.FALSE, data("progressBar_customcontrol").get("visible"));
    }

    @Test
    void enterpriseInvoicesComeBackWithTheirPersonalFiles() {
        long id = invoice("00000011", "0", TAX_NO);
        open();
        attach("contract.pdf");
        String attachId = (String) view.getModel().getValue("attachid", 0);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        relation.set("attach_id", attachId);
        relation.set("relation_id", "S00000011");
        // The relation with type "3" ties the uploaded attachment to S00000011 as that invoice's
        // file.
        relation.set("relation_type", "3");
        Store.save("rim_attach_relation", relation);
        // Both attachment entries are emptied so that a row can only come back through the
        // enterprise return below.
        view.getModel().deleteEntryData("attach_grid_entry");
        view.getModel().deleteEntryData("attach_card_entry");
        operate("operate_entry", "operate_type", "operate_company");
        // With isPerson "1" the returned invoice brings its linked attachment along, shown with
        // serial_no3 set to the invoice.
        close(new HashMap<>(Map.of("invoiceIds", List.of(id), "isPerson", "1")));
        assertTrue(invoices().containsKey("S00000011"));
        assertEquals("S00000011", view.getModel().getValue("serial_no3", 0));
        operate("operate_entry", "operate_type", "operate_company");
        // Returning the same id again is reported as already listed rather than added twice.
        close(new HashMap<>(Map.of("invoiceIds", List.of(id))));
        assertTrue(view.notifications.contains("success: 发票已存在列表"));
    }

    @Test
    void enteredOverseaAndScanGunInvoicesAreListedWithTheirWarningsWhole() {
        // Its buyer tax number differs from the org's, which is what yields the medium warning
        // checked below.
        long mismatch = invoice("00000011", "0", "9133OTHER");
        open();
        // Switching the cache to card mode makes added invoices land in invoice_card_entry.
        view.getPageCache().put("invoice_list_model", "card");
        operate("operate_entry1", "operate_type1", "operate_oversea_input");
        // overseaDBFlag set on an invoice already stored gives the tip that used invoices are kept
        // as they are.
        close(new HashMap<>(Map.of("invoiceIds", List.of(mismatch), "overseaDBFlag", true)));
        assertTrue(view.notifications.contains("tip: 该发票已被使用，不支持覆盖录入，系统保留原有数据。"));
        // The warning text travels in the fourth argument of the last client call, under
        // import_red_msg.tips.content.
        List<Object> call = view.client.calls.get(view.client.calls.size() - 1);
        JSONObject tips = (JSONObject) JSON.toJSON(call.get(3));
        assertEquals("中度警示:\r\n\t购买方税号与公司税号不一致", tips.getJSONObject("import_red_msg").getJSONObject("tips").getJSONObject("content").getString("localeValue"));
        operate("operate_entry", "operate_type", "operate_scan_gun");
        // A second invoice through the scan gun makes two listed, both shown as cards.
        close(new HashMap<>(Map.of("invoiceIds", List.of(invoice("00000013", "0", TAX_NO)))));
        assertEquals(2, invoices().size());
        assertEquals(2, rows("invoice_card_entry"));
    }

    @Test
    void pickedAttachmentsAreAppended() {
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        attach.set("attach_name", "清单");
        attach.set("attach_type", "2");
        attach.set("attach_category", Store.byId("bdm_attach_type", 902L));
        // Its category is type 902, whose simplify_name "清单" is what the grid shows.
        Store.save("rim_attach", attach);
        open();
        operate("operate_entry_attach", "operate_type_attach", "operate_attach_list");
        // An empty id array adds nothing; the grid stays empty.
        close(new HashMap<>(Map.of("attachIds", new Object[0])));
        assertEquals(0, rows("attach_grid_entry"));
        operate("operate_entry_attach", "operate_type_attach", "operate_attach_list");
        close(new HashMap<>(Map.of("attachIds", new Object[] {attach.getString("id")})));
        assertEquals(1, rows("attach_grid_entry"));
        assertEquals("清单", view.getModel().getValue("attach_category", 0));
        assertTrue(view.visible.get("attach_panel"));
    }

    // ---------------- J8, J9, J10 (the invoice cloud) ----------------

    private static byte[] pdf(String no) throws IOException {
        // The text fields match the invoice the cloud issues (code 033001, same date and amount),
        // so recognition of a known number finds it.
        return DeductFixture.pdf("Type: 4\nCode: 033001\nNo: " + no + "\nDate: 2024-01-05\nAmount: 100.00\nCheck Code: 12345678901234567890");
    }

    private InvoiceCloud cloud(String... issued) throws IOException {
        // Each test gets its own cloud; its url goes into rim_config so the page's recognition
        // calls reach it.
        InvoiceCloud cloud = InvoiceCloud.start();
        config("rim_config", "invoice_cloud_url", cloud.url());
        for (String no : issued) {
            // Issued invoices carry TAX_NO as buyer so they import without a buyer warning.
            cloud.issue(JSON.parseObject("{invoiceType:'4',invoiceCode:'033001',invoiceNo:'" + no + "',invoiceDate:'2024-01-05',"
                    + "invoiceAmount:'100.00',totalAmount:'113.00',totalTaxAmount:'13.00',checkCode:'12345678901234567890',buyerName:'杭州测试有限公司',buyerTaxNo:'"
                    + TAX_NO + "',salerName:'销售方',salerTaxNo:'9133SELLER',invoiceStatus:'0'}"));
        }
        return cloud;
    }

    private void upload(String name, byte[] content) {
        // Mimics the upload control reporting a finished file with uploadIndex 1 and its stored
        // url.
        view.customEvent("custom_upload", "uploadfile_upload", "{\"status\":\"success\",\"uploadIndex\":1,\"name\":\"" + name
                + "\",\"url\":\"" + FileServiceFactory.upload(name, content) + "\"}");
    }

    /** The page's progress dialog polls until the batch's summary shows. */
    private void finish(String summary) throws InterruptedException {
        // Recognition runs in the background; this polls up to 200 times every 50 ms (about 10
        // seconds), firing the scanner dialog event until a notification contains summary, and on
        // timeout it simply returns so the next assertion fails.
        for (int i = 0; i < 200 && view.notifications.stream().noneMatch(n -> n.contains(summary)); i++) {
            Thread.sleep(50);
            view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"scanner\"}");
        }
    }

    @Test
    void uploadedFilesAreRecognisedAndAWrongTypeIsRefused() throws Exception {
        InvoiceCloud cloud = cloud("00000011");
        try {
            open();
            // A failed upload with errcode 40002 is reported as an unsupported file type, naming
            // the file.
            view.customEvent("custom_upload", "uploadfile_upload", "{\"status\":\"fail\",\"errcode\":\"40002\",\"name\":\"a.exe\"}");
            assertTrue(view.notifications.contains("error: 文件：a.exe上传失败,不支持的文件类型"));
            upload("a.pdf", pdf("00000011"));
            finish("上传文件1个，处理成功1个。");
            assertTrue(view.notifications.contains("success: 上传文件1个，处理成功1个。"));
            assertEquals("00000011", invoices().getJSONObject(invoices().keySet().iterator().next()).getString("invoiceNo"));
            assertEquals(1, data("customcontrol_import").getJSONArray("rows").size());
            // Uploaded invoices are stored with collect_type "1"; the scanner test expects "2".
            assertEquals("1", QueryServiceHelper.queryOne("rim_invoice", "collect_type", null).getString("collect_type"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void scannedInvoicesAndAttachmentsGoWhereTheMethodSays() throws Exception {
        InvoiceCloud cloud = cloud("00000011");
        try {
            open();
            // errcode 1001 makes the page ask to install the scanner client; answering Yes opens
            // the setup download.
            view.customEvent("custom_scanner", "scanner_fail", "{\"errcode\":\"1001\"}");
            view.answer(MessageBoxResult.Yes);
            assertTrue(view.urls.get(0).endsWith("ScannerClientSetup.exe"));
            operate("operate_entry", "operate_type", "operate_scanner");
            DesktopScanner.scan(view, "custom_scanner", Map.of("s.pdf", pdf("00000011")));
            finish("上传文件1个，处理成功1个。");
            assertEquals("2", QueryServiceHelper.queryOne("rim_invoice", "collect_type", null).getString("collect_type"));
            operate("operate_entry_attach", "operate_type_attach", "operate_attach_scanner");
            // In attachment mode a scanned file goes to the attachment grid, named without its
            // extension, and the invoice list keeps its single invoice.
            DesktopScanner.scan(view, "custom_scanner", Map.of("scan.png", new byte[] {1, 2}));
            assertEquals(1, rows("attach_grid_entry"));
            assertEquals("scan", view.getModel().getValue("attach_name", 0));
            assertEquals(1, invoices().size());
        } finally {
            cloud.stop();
        }
    }

    @Test
    void failedFilesGoToTheRetryListAndRetriedInvoicesComeBack() throws Exception {
        // No invoices are issued, so nothing here can be recognised.
        InvoiceCloud cloud = cloud();
        try {
            open();
            // Content that is not a PDF fails recognition and the summary counts one failure.
            upload("bad.pdf", "not a pdf".getBytes());
            finish("上传文件1个，处理失败1个。");
            // The failed file goes to the retry form with a failure description naming the file.
            FormShowParameter retry = view.lastChild.getFormShowParameter();
            assertEquals("rim_inv_recognition_retry", retry.getFormId());
            JSONArray retryArray = (JSONArray) retry.getCustomParam("retryArray");
            assertEquals("文件“bad.pdf”无法识别", retryArray.getJSONObject(0).getString("failDescription"));
            // The retry form hands back successData with the stored invoice's id as mainId, and
            // that invoice is then listed.
            close(new HashMap<>(Map.of("successData", "[{\"mainId\":\"" + invoice("00000011", "0", TAX_NO) + "\"}]")));
            assertTrue(invoices().containsKey("S00000011"));
            upload("bad.pdf", "not a pdf".getBytes());
            finish("上传文件1个，处理失败1个。");
            // Closing the retry form with no successData adds nothing, so the list stays at one.
            close(new HashMap<>());
            assertEquals(1, invoices().size());
        } finally {
            cloud.stop();
        }
    }

    @Test
    void aRepeatedUploadIsReportedAndAnUncheckedInvoiceListedAsAnImportFailure() throws Exception {
        InvoiceCloud cloud = cloud("00000011");
        try {
            open();
            upload("a.pdf", pdf("00000011"));
            finish("处理成功1个");
            // Same invoice in a second file is reported as uploaded more than once, and the list
            // stays de-duplicated at one.
            upload("b.pdf", pdf("00000011"));
            finish("多次上传");
            assertTrue(view.notifications.contains("success: 共上传文件1份，其中发票【00000011】多次上传，去重后当前发票列表共1张"));
            // 00000099 is not issued by the cloud, so its check fails and it ends up in the
            // import-failure list, not the invoice list.
            upload("c.pdf", pdf("00000099"));
            finish("上传文件1个，处理成功1个。");
            // The failure form may open only after the summary, so this keeps polling, up to 100
            // times at 50 ms, until a child exists.
            for (int i = 0; i < 100 && view.lastChild == null; i++) {
                Thread.sleep(50);
                view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"scanner\"}");
            }
            String failed = (String) view.lastChild.getFormShowParameter().getCustomParam("invoiceFailedList");
            assertEquals("00000099", JSON.parseArray(failed).getJSONObject(0).getString("invoiceNo"));
            assertEquals(1, invoices().size());
        } finally {
            cloud.stop();
        }
    }

    // ---------------- J11 ----------------

    @Test
    void pushedInvoicesAndAttachmentsAreShown() {
        long id = invoice("00000011", "0", TAX_NO);
        open();
        // A mobile push carries stored invoice ids, and each one is added to the list.
        view.customEvent("custom_scanner", "pushData", "{resource:'mobile',data:{invoiceData:[" + id + "]}}");
        assertTrue(invoices().containsKey("S00000011"));
        // Data for link key L1 sits in the cache for 60, with one invoice and one attachment.
        CacheHelper.put("L1", "{data:{invoiceData:[{invoiceType:'8',invoiceNo:'77',invoiceDate:'2024-01-05',totalAmount:'30'}],"
                + "attachmentData:[{url:'" + FileServiceFactory.upload("taxi.png", new byte[] {1}) + "',name:'taxi.png'}]}}", 60);
        // A pooling interval event reads the link key's data, adds both items and removes the
        // cache entry, so it is not applied twice.
        view.customEvent("custom_scanner", "interval", "{eventName:'pooling',linkKey:'L1'}");
        assertEquals(2, invoices().size());
        assertEquals(1, rows("attach_grid_entry"));
        assertNull(CacheHelper.get("L1"));
        // An onError event shows its text as a tip.
        view.customEvent("custom_scanner", "onError", "连接已断开");
        assertTrue(view.notifications.contains("tip: 连接已断开"));
    }

    // ---------------- J12, J13, J14 ----------------

    @Test
    void layoutSwitchesBetweenListAndCards() {
        open();
        // Layout is switched through metadata: vi 1 on the card panel and 0 on the list panel.
        view.click("card_invoice_button");
        assertEquals(1, view.metadata.get("card_invoice_flex").get("vi"));
        assertEquals(0, view.metadata.get("list_invoice_flex").get("vi"));
        view.click("pic_attach_button");
        assertTrue(view.visible.get("picture_attach"));
        view.click("list_attach_button");
        assertTrue(view.visible.get("list_attach"));
    }

    @Test
    void theRadioGroupFiltersThePanels() {
        open();
        // Filter "1" on an empty list shows the initial panel with its prompt to pick a method.
        view.edit("radiogroup", "1", -1);
        assertTrue(view.visible.get("flex_init"));
        assertEquals("请从左侧选择导入发票的方式。", view.getModel().getValue("flex_init_description"));
        add(invoice("00000011", "0", TAX_NO), invoice("00000013", "2", TAX_NO));
        // Filter "2" shows the importable panel only; the total label reads 2, counting the void
        // invoice as well.
        view.edit("radiogroup", "2", -1);
        assertTrue(view.visible.get("advconap_import"));
        assertFalse(view.visible.get("advconap_error"));
        assertEquals("2", ((Label) view.getControl("labelap_inv_total")).getText());
    }

    @Test
    void anInvoiceOpensForViewingAndItsEditComesBack() {
        long id = invoice("00000011", "0", TAX_NO);
        // The userId parameter is passed on as operate_user_id of the invoice sent to the edit
        // form.
        open("userId", "7");
        // A row key not in the cache gives the tip that the page data has expired.
        event("datagrid_click", "{clickkey:'viewInvoice',rowkey:'S404'}");
        assertTrue(view.notifications.contains("tip: 页面数据已过期，请重新采集。"));
        add(id);
        event("datagrid_click", "{clickkey:'viewInvoice',rowkey:'S00000011'}");
        FormShowParameter edit = view.lastChild.getFormShowParameter();
        assertEquals("rim_inv_collect_edit", edit.getFormId());
        assertEquals("发票预览", edit.getCaption());
        // 页面给出的操作人
        assertEquals("7", ((Map<?, ?>) edit.getCustomParam("invoice")).get("operate_user_id"));
        // The stored amount is changed before the edit form closes, so the page must reload the
        // invoice from the store: total 226, with uploadSeq still 1.
        DynamicObject stored = Store.byId("rim_invoice", id);
        stored.set("total_amount", new BigDecimal("226"));
        Store.save("rim_invoice", stored);
        close(new HashMap<>(Map.of("invoice", (Object) edit.getCustomParam("invoice"), "oldSerialNo", "S00000011")));
        assertEquals("226", invoices().getJSONObject("S00000011").getString("totalAmount"));
        assertEquals(1, invoices().getJSONObject("S00000011").getIntValue("uploadSeq"));
    }

    // ---------------- J15, J16, J17 ----------------

    @Test
    void selectedInvoicesAreDeletedInListAndCardMode() throws InterruptedException {
        open();
        add(invoice("00000011", "0", TAX_NO), invoice("00000013", "0", TAX_NO), invoice("00000015", "0", TAX_NO));
        // In list mode deleting needs a confirmation, after which the grid is asked for its
        // selected rows through a deleteRow operate.
        item("toolbarap_import", "del_import");
        view.answer(MessageBoxResult.Yes);
        assertEquals("deleteRow", data("customcontrol_import").getString("operate"));
        // The grid answers with an empty selection, which only gives a tip.
        event("datagrid_deleteRow", "{tableId:'" + view.getPageId() + "import',rows:[]}");
        assertTrue(view.notifications.contains("tip: 请先选择需要删除的发票"));
        event("datagrid_deleteRow", "{tableId:'" + view.getPageId() + "import',rows:['S00000011']}");
        assertFalse(invoices().containsKey("S00000011"));
        // In card mode the selected card rows are deleted straight after the confirmation, leaving
        // one of the three.
        view.click("card_invoice_button");
        ((CardEntry) view.getControl("invoice_card_entry")).selectRows(0);
        item("toolbarap_import", "del_import");
        view.answer(MessageBoxResult.Yes);
        assertEquals(1, invoices().size());
        assertEquals(1, rows("invoice_card_entry"));
        // Statistics rows are written in the background, one for each deletion, so the test waits
        // for two before checking that the first has total 1.
        DeductFixture.await(() -> QueryServiceHelper.query("rim_verify_statistics", "total", null).size() == 2);
        assertEquals(1, QueryServiceHelper.query("rim_verify_statistics", "total", null).get(0).getInt("total"));
    }

    @Test
    void clearingEmptiesOneSideOfTheList() {
        open();
        add(invoice("00000011", "0", TAX_NO), invoice("00000013", "2", TAX_NO));
        // Clearing the error side removes only the void invoice S00000013 and keeps the importable
        // one.
        item("toolbarap_error", "clear_error");
        assertEquals("确定清空不可导入发票列表吗？", view.confirmMessage);
        view.answer(MessageBoxResult.Yes);
        assertEquals(1, invoices().size());
        assertTrue(invoices().containsKey("S00000011"));
    }

    @Test
    void tagsOfTheSelectedInvoicesAreEdited() {
        long id = invoice("00000011", "0", TAX_NO);
        open();
        add(id);
        item("toolbarap_import", "edit_class");
        // The button stays disabled while the page waits for the grid to send the selected rows.
        assertFalse(view.enabled.get("edit_class"));
        assertEquals("editClass", data("customcontrol_import").getString("operate"));
        event("datagrid_editClass", "{rows:[]}");
        assertTrue(view.notifications.contains("tip: 请先选择记录"));
        event("datagrid_editClass", "{rows:['S00000011']}");
        assertEquals("rim_chose_invoice_class", view.lastChild.getFormShowParameter().getFormId());
        // The chosen serial is turned into the invoice id, passed as a string list.
        assertEquals(List.of(String.valueOf(id)), view.lastChild.getFormShowParameter().getCustomParam("mainIds"));
        close(new HashMap<>(Map.of("mainIds", JSON.parseArray("[" + id + "]"), "uncheckIds", new JSONArray())));
        assertTrue(invoices().containsKey("S00000011"));
    }

    // ---------------- J18 to J21 ----------------

    @Test
    void attachmentsUploadFreeOrLinkedToAnInvoice() {
        open();
        add(invoice("00000011", "0", TAX_NO));
        // addAttach on a row opens the attachment upload and remembers the row as the pending
        // link.
        event("datagrid_click", "{clickkey:'addAttach',rowkey:'S00000011'}");
        assertEquals("rim_attach_upload", view.lastChild.getFormShowParameter().getFormId());
        close(null);
        ((Toolbar) view.getControl("toolbarap_attach")).upload("upload", Map.of("x.pdf", new byte[] {1}));
        // After the upload is closed with no data the pending link is gone, so a toolbar upload is
        // not tied to the invoice.
        assertNull(view.getPageCache().get("add_attach"));
        event("datagrid_click", "{clickkey:'addAttach',rowkey:'S00000011'}");
        // A second addAttach that returns a 3-byte file switches to the attachment tab, links the
        // row to S00000011 and stores one relation.
        close(new HashMap<>(Map.of("uploadUrls", JSON.parseArray("[{url:'" + FileServiceFactory.upload("a.pdf", new byte[3]) + "',name:'a.pdf'}]"))));
        assertEquals("tab_attach", ((Tab) view.getControl("tabap")).getCurrentTab());
        assertEquals("S00000011", view.getModel().getValue("serial_no3", 0));
        assertEquals(3L, view.getModel().getValue("attach_size", 0));
        assertEquals(1, QueryServiceHelper.query("rim_attach_relation", "id", new QFilter("relation_id", "=", "S00000011").toArray()).size());
        attach("b.docx");
        // A plain upload stays unlinked, with an empty serial_no3 and attach_type "5".
        assertEquals("", view.getModel().getValue("serial_no3", 1));
        assertEquals("5", view.getModel().getValue("attach_type", 1));
    }

    @Test
    void attachmentCategoryChangesKeepTheSalesListAndReachTheEditForm() {
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        list.set("attach_category", Store.byId("bdm_attach_type", 902L));
        Store.save("rim_attach", list);
        open();
        attach("a.pdf");
        operate("operate_entry_attach", "operate_type_attach", "operate_attach_list");
        close(new HashMap<>(Map.of("attachIds", new Object[] {list.getString("id")})));
        EntryGrid grid = view.getControl("attach_grid_entry");
        // No rows selected gives an error; selecting only the sales-list row gives the tip that
        // its type cannot change.
        item("toolbarap_attach", "choose_attach_type");
        assertTrue(view.notifications.contains("error: 请选择需要修改分类的附件。"));
        grid.selectRows(1);
        item("toolbarap_attach", "choose_attach_type");
        assertTrue(view.notifications.contains("tip: 销货清单类型不能修改。"));
        grid.selectRows(0, 1);
        item("toolbarap_attach", "choose_attach_type");
        // The chosen category 903 is applied to row 0 only; the sales-list row keeps "清单" and the
        // page explains why.
        close(903L);
        assertTrue(view.notifications.contains("tip: 销货清单附件类型不能修改。"));
        assertEquals("合同", view.getModel().getValue("attach_category", 0));
        assertEquals("清单", view.getModel().getValue("attach_category", 1));
        view.edit("radiogroup", "1", -1);
        view.getModel().setEntryCurrentRowIndex("attach_grid_entry", 0);
        view.invokeOperation("edit_attach");
        // The edit form gets the row's category id as the string "903".
        assertEquals("903", view.lastChild.getFormShowParameter().getCustomParam("attach_category"));
        close(new HashMap<>(Map.of("attach_name", "合同扫描件", "attach_category", 901L, "attach_category_simplify", "其他")));
        assertEquals("合同扫描件", view.getModel().getValue("attach_name", 0));
        // Saving the edit renames both the grid row and the page's attachment cache entry.
        assertEquals("合同扫描件", FpzsMainService.getAttachDataCache(view.getPageId()).getJSONObject(0).getString("attach_name"));
    }

    @Test
    void deletedAttachmentsStayDeleted() {
        open();
        attach("a.pdf", "b.pdf", "c.pdf");
        view.getModel().setEntryCurrentRowIndex("attach_grid_entry", 0);
        // delete_attach removes the current row, and after the filter refresh "b" is first.
        view.invokeOperation("delete_attach");
        view.edit("radiogroup", "1", -1);
        assertEquals(2, rows("attach_grid_entry"));
        assertEquals("b", view.getModel().getValue("attach_name", 0));
        item("toolbarap_attach", "del_attach");
        view.answer(MessageBoxResult.Yes);
        // Without a selection del_attach only gives a tip, even after confirming.
        assertTrue(view.notifications.contains("tip: 请先选择记录"));
        ((EntryGrid) view.getControl("attach_grid_entry")).selectRows(1);
        item("toolbarap_attach", "del_attach");
        view.answer(MessageBoxResult.Yes);
        assertEquals(1, rows("attach_grid_entry"));
        item("toolbarap_attach", "clear_attach");
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, rows("attach_grid_entry"));
        assertTrue(FpzsMainService.getAttachDataCache(view.getPageId()).isEmpty());
        // Clearing empties both the grid and the cache, while two of the three uploaded attachment
        // records remain in rim_attach.
        assertEquals(2, QueryServiceHelper.query("rim_attach", "id", null).size());
    }

    // ---------------- J22 to J27 ----------------

    @Test
    void submitReturnsTheImportableInvoicesAndTheAttachmentsToTheBill() {
        open("billId", "B1", "billNo", "BX-1", "entityId", "er_bill", "resource", "expense_pc");
        // An empty page cannot be submitted and gives the tip listing what to check.
        view.click("btn_import");
        assertTrue(view.notifications.contains("tip: 无符合条件的导入数据，请检查：是否已采集发票附件或文件袋；采集的发票是否合规。"));
        add(invoice("00000011", "0", TAX_NO), invoice("00000013", "2", TAX_NO));
        attach("a.pdf");
        view.click("btn_import");
        JSONObject returned = (JSONObject) view.returnedData;
        // Only the importable invoice is returned; the void one is left out.
        assertEquals(1, returned.getJSONArray("invoiceData").size());
        assertEquals("S00000011", returned.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertEquals(5L, returned.getJSONArray("attachData").getJSONObject(0).getLongValue("attachSize"));
        assertTrue(view.closed);
        // Submitting also links the attachment to bill B1 and logs the bill number, then closes
        // the page.
        assertEquals(1, QueryServiceHelper.query("rim_attach_relation", "id", new QFilter("relation_id", "=", "B1").toArray()).size());
        assertEquals("BX-1", QueryServiceHelper.queryOne("rim_expense_log", "bill_no", null).getString("bill_no"));
        // With pushType socket the result is sent to link key L9 and the page stays open.
        open("pushType", "socket", "linkKey", "L9");
        add(invoice("00000015", "0", TAX_NO));
        view.click("btn_import");
        assertEquals("L9", MsgSendFactory.SENT.get(0)[0]);
        assertFalse(view.closed);
        open("pushType", "poll", "linkKey", "L8");
        add(invoice("00000017", "0", TAX_NO));
        view.click("btn_import");
        // With pushType poll the result is put in the cache under rim_push: plus the link key.
        assertTrue(CacheHelper.get("rim_push:L8").contains("S00000017"));
    }

    @Test
    void closingChecksTheInvoicesAndAsksBeforeLosingThem() {
        // This setting is stored before open; with it, buttonap only checks and reports, as shown
        // below.
        config("rim_config", "verify_save", "0");
        open();
        add(invoice("00000013", "2", TAX_NO));
        view.click("buttonap");
        assertTrue(view.notifications.contains("tip: 无符合条件的发票可导入，请检查发票是否合规。"));
        // Closing while invoices are listed asks first and leaves the page open.
        view.close();
        assertFalse(view.closed);
        assertEquals("关闭后发票及附件信息将不会更新到单据，确认关闭？", view.confirmMessage);
        add(invoice("00000011", "0", TAX_NO));
        // After a valid invoice is added the check succeeds, but the page still stays open.
        view.click("buttonap");
        assertTrue(view.notifications.contains("tip: 操作成功"));
        assertFalse(view.closed);
        // Confirming the close shuts the page and empties the invoice cache.
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.closed);
        assertTrue(invoices().isEmpty());
    }

    @Test
    void templateBlacklistAndFrontEndMessages() {
        open();
        // The template download opens a URL naming the xlsx template.
        view.click("excel_download");
        assertTrue(view.urls.get(0).contains("发票查验模板.xlsx"));
        // view_detail opens the blacklist view for the seller tax number it carries.
        view.customEvent("customcontrol_import", "view_detail", "{taxNo:'9133SELLER'}");
        assertEquals("rim_black_list_view", view.lastChild.getFormShowParameter().getFormId());
        assertEquals("9133SELLER", view.lastChild.getFormShowParameter().getCustomParam("taxNo"));
        view.customEvent("customcontrol_import", "showMsg", "请稍候");
        assertTrue(view.notifications.contains("tip: 请稍候"));
    }

    @Test
    void theAddAttachmentButtonOpensTheUpload() {
        open();
        view.click("add_attach");
        assertEquals("rim_attach_upload", view.lastChild.getFormShowParameter().getFormId());
    }

    @Test
    void scannedInvoicesKeepTheirScanOrder() throws Exception {
        InvoiceCloud cloud = cloud("00000011", "00000013");
        try {
            open();
            // the scanner reports the second page first; the list follows the scan order
            view.customEvent("custom_scanner", "scanner_success", "{data:{url:'" + FileServiceFactory.upload("b.pdf", pdf("00000013")) + "',name:'b.pdf',uploadIndex:2}}");
            DeductFixture.await(() -> invoices().size() == 1);
            view.customEvent("custom_scanner", "scanner_success", "{data:{url:'" + FileServiceFactory.upload("a.pdf", pdf("00000011")) + "',name:'a.pdf',uploadIndex:1}}");
            DeductFixture.await(() -> invoices().size() == 2);
            // One dialog poll refreshes the grid rows, which are checked in scan order: 00000011,
            // then 00000013.
            view.customEvent("progressBar_customcontrol", "dialog", "{\"dialogId\":\"scanner\"}");
            JSONArray rows = data("customcontrol_import").getJSONArray("rows");
            assertEquals("00000011", rows.getJSONObject(0).getString("invoiceNo"));
            assertEquals("00000013", rows.getJSONObject(1).getString("invoiceNo"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void anUploadClosedWithoutFilesDropsThePendingInvoiceLink() {
        open();
        add(invoice("00000011", "0", TAX_NO));
        event("datagrid_click", "{clickkey:'addAttach',rowkey:'S00000011'}");
        // Closing the upload form without data drops the pending link, so the next upload stays
        // unlinked.
        close(null);
        attach("b.docx");
        assertEquals("", view.getModel().getValue("serial_no3", 0));
    }
}
