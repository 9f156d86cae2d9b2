/*
 * Drives the invoice viewer form "rim_view_invoice" end to end against the in-memory Store stub.
 * Each test starts from the bill E1 built in setUp, opens the form with one custom parameter, and
 * then clicks controls or fires custom events on the stub FormView. It then checks labels,
 * visibility flags, notifications, the viewer's data and the download URLs collected by the view.
 * The helpers find cards and detail rows by reading the "viewdata" and "indexList" JSON the form
 * writes to the page cache, so these tests depend on those cache keys and on card keys being a
 * fixed prefix plus a view index. Tests that need more bills add rows and reopen the view,
 * replacing the shared field.
 */
package kd.imc.rim.formplugin.fpzs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;

class FpzsViewInvoicesPluginTest {
    /**
     * The form opened in setUp for bill E1; tests that reopen assign it again so that label, card,
     * viewer and downloadAll read the newest view.
     */
    private FormView view;

    /**
     * Bill E1 (BX001, file bag FB01): electronic SA (pdf, seller blacklisted, e-voucher, sales list, attachment X),
     * paper SB and SC sharing one snapshot (SB has a sales list, SC attachment Y), SD without any file.
     */
    @BeforeEach
    void setUp() {
        // Empties the stub store so rows from earlier tests do not change counts, ids or totals.
        Store.clear();
        // Each invoice gets a total of 100.00 from invoice(), so the four on E1 give the 400.00
        // total asserted later; SA's seller 91BLACK is the one blacklisted below.
        invoice("SA", 2L, "A001", "N001", "91BLACK");
        invoice("SB", 4L, "B001", "N002", "91SELLER");
        invoice("SC", 4L, "C001", "N003", "91SELLER");
        invoice("SD", 1L, "D001", "N004", "91SELLER");
        save("rim_invoice_file", "serial_no", "SA", "original_type", "1", "pdf_url", file("a.pdf"), "snapshot_url", file("a.png"));
        // One uploaded snapshot URL reused by SB and SC; the tests expect these two to appear
        // together as one merged card with two detail rows.
        String shared = file("bc.png");
        save("rim_invoice_file", "serial_no", "SB", "original_type", "2", "image_url", file("b.jpg"), "snapshot_url", shared);
        save("rim_invoice_file", "serial_no", "SC", "original_type", "2", "image_url", file("c.jpg"), "snapshot_url", shared);
        // All four invoices join bill E1 under bill number BX001 and file bag FB01; the cover
        // shows FB01 and the zip of all files is named after BX001.
        for (String serialNo : new String[] {"SA", "SB", "SC", "SD"}) {
            save("rim_expense_relation", "expense_id", "E1", "expense_num", "BX001", "serial_no", serialNo, "file_bag_no", "FB01");
        }
        // X1 is linked both to the bill itself and, through the relation_id row, to SA, while Y1
        // is linked only to SC; the viewer counts both as the bill's two attachments.
        long x = save("rim_attach", "attach_no", "X1", "attach_name", "合同", "original_name", "合同.pdf", "attach_url", file("x.pdf"));
        long y = save("rim_attach", "attach_no", "Y1", "attach_name", "清单", "original_name", "y.png", "attach_url", file("y.png"));
        save("rim_attach_relation", "expense_id", "E1", "attach_id", x);
        save("rim_attach_relation", "attach_id", x, "relation_type", "3", "relation_id", "SA");
        save("rim_attach_relation", "attach_id", y, "relation_type", "3", "relation_id", "SC");
        // These attach_no values join an invoice's code and number with an underscore (A001_N001
        // for SA, B001_N002 for SB); the tests expect SA and SB to show a sales list built from
        // them.
        save("rim_attach", "attach_no", "A001_N001", "attach_category", 902L, "attach_url", file("list-a.png"));
        save("rim_attach", "attach_no", "B001_N002", "attach_category", 902L, "attach_url", file("list-b.png"));
        // Only SA has a voucher XML, so the voucher download works for SA and gives a tip for SD.
        save("rim_invoice_voucher", "serial_no", "SA", "xbrl_name", "a.xml", "xbrl_url", file("a.xml"), "issuer", "税务局");
        save("rim_black_list", "tax_no", "91BLACK");
        // Opening by expenseId loads every invoice and attachment related to E1.
        view = open("expenseId", "E1");
    }

    @Test
    void loadsTheBillsDocumentsAndShowsTheFirst() {
        // The first custom control meta is the image flex and the second is the list flex; the
        // group names sit under the items of the first item of the image flex.
        assertEquals(List.of("image_flex", "list_flex"), List.of(view.customControlMetas.get(0).get("id"), view.customControlMetas.get(1).get("id")));
        List<String> groups = new ArrayList<>();
        for (Map<?, ?> group : items(items(view.customControlMetas.get(0)).get(0))) {
            groups.add((String) group.get("name"));
        }
        // One cover, the four invoices and the two attachments X1 and Y1, in that order.
        assertEquals(List.of("封面(1张)", "国内发票(4张)", "附件(2张)"), groups);
        assertEquals("4", label("invoice_count"));
        assertEquals("2", label("attach_count"));
        // compareTo ignores scale, so 400 and 400.00 both match.
        assertEquals(0, new java.math.BigDecimal("400.00").compareTo((java.math.BigDecimal) view.getModel().getValue("invoice_total_amount")));
        assertEquals("封面信息", label("title_labelap"));
        // The cover is shown first, and its first value label carries the file bag number.
        assertEquals("FB01", label("l_value_1"));
        // the cover has no file: every view button is hidden, the single view's snapshot button too
        assertEquals(Boolean.FALSE, view.visible.get("view_snapshot_file_v"));
    }

    @Test
    void billWithoutDocumentsOrParametersShowsItsMessage() {
        // E9 has no relations, "resource" is not one of the form's loading parameters, and "gone"
        // has no entry in the event code cache, so each opening ends with its own error.
        assertEquals(List.of("error: 请导入“发票”或“附件”。"), open("expenseId", "E9").notifications);
        assertEquals(List.of("error: 请传入“报账单ID”或“发票流水号”。"), open("resource", "x").notifications);
        assertEquals("error: eventCode已失效", open("eventCode", "gone").notifications.get(0));
    }

    @Test
    void loadsByVoucherAndByEventCode() {
        // SA's vouch_no is a comma list holding V1, the billno of voucher id 7, so opening by
        // vouchId 7 finds SA only and the count is 1.
        save("gl_voucher", "id", 7L, "billno", "V1");
        DynamicObject sa = BusinessDataServiceHelper.loadSingle("rim_invoice", "id", new QFilter("serial_no", "=", "SA").toArray());
        sa.set("vouch_no", "V0,V1");
        Store.save("rim_invoice", sa);
        assertEquals("1", ((Label) open("vouchId", "7").getControl("invoice_count")).getText());
        // An event code body lists serial numbers under serialList; SB and SD give a count of 2.
        CacheHelper.put("rim_event_code:K1", "{\"serialList\":[\"SB\",\"SD\"]}", 60);
        assertEquals("2", ((Label) open("eventCode", "K1").getControl("invoice_count")).getText());
    }

    @Test
    void selectsCardsStepsThroughThemAndSwitchesTabs() {
        // An attachment card changes the title and shows the attachment download button.
        view.click(card("X1"));
        assertEquals("附件信息", label("title_labelap"));
        assertTrue(view.visible.get("down_attach_file"));
        // X1 is followed only by Y1 in the viewing order, so a second "next" gives the last-item
        // tip, and "prev" goes back to X1; v_serial_no holds the view index, not the number.
        view.customEvent("invoice_customcontrolap", "imageIndex", "{\"type\":\"next\"}");
        assertEquals(viewIndex("Y1"), view.getModel().getValue("v_serial_no"));
        view.customEvent("invoice_customcontrolap", "imageIndex", "{\"type\":\"next\"}");
        assertEquals("tip: 已经是最后一个。", view.notifications.get(0));
        view.customEvent("invoice_customcontrolap", "imageIndex", "{\"type\":\"prev\"}");
        assertEquals(viewIndex("X1"), view.getModel().getValue("v_serial_no"));
        // The merged SB/SC card switches to the mixed panel with one detail row per invoice.
        view.click(mergedCard());
        assertTrue(view.visible.get("flex_mixture"));
        assertEquals(2, view.getModel().getEntryRowCount("detail_entryentity"));
        // Going to the list tab and back must restore the highlight of the selected card, which is
        // checked as the left border in the card's style map.
        Tab tab = view.getControl("tabap");
        tab.selectTab("list_tab");
        tab.selectTab("image_tab");
        assertEquals("4px_solid_#5582F3", ((Map<?, ?>) ((Map<?, ?>) view.metadata.get(mergedCard()).get("s")).get("b")).get("l"));
    }

    @Test
    void viewsTheOriginalFileAndTheSnapshot() {
        // SA is electronic, so its original is the PDF and its snapshot the PNG, and the snapshot
        // button is shown.
        view.click(card("SA"));
        view.click("view_original_file_v");
        assertTrue(viewer().getString("url").contains("a.pdf"));
        assertTrue(view.visible.get("view_snapshot_file_v"));
        view.click("view_snapshot_file_v");
        assertTrue(viewer().getString("url").contains("a.png"));
        ((EntryGrid) view.getControl("attach_entryentity")).rowClick(0);
        assertTrue(viewer().getString("url").contains("x.pdf"));
    }

    @Test
    void generatesTheImageOfAnInvoiceWithoutFile() {
        // SD has no invoice file row, so only the generate button is offered; generating stores a
        // non-empty snapshot for SD, shows SD.png and swaps the buttons.
        view.click(card("SD"));
        assertTrue(view.visible.get("create_image_file_v"));
        view.click("create_image_file_v");
        String snapshot = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter("serial_no", "=", "SD").toArray()).getString("snapshot_url");
        assertTrue(FileUtils.getAttachmentByte(snapshot).length > 0);
        assertTrue(viewer().getString("url").endsWith("SD.png"));
        assertFalse(view.visible.get("create_image_file_v"));
        assertTrue(view.visible.get("view_original_file_v"));
    }

    @Test
    void switchesBetweenTheSalesListAndTheImage() {
        view.click(card("SA"));
        assertTrue(view.visible.get("v_show_saleslist"));
        view.click("v_show_saleslist");
        assertTrue(view.visible.get("saleslist_flex"));
        assertFalse(view.visible.get("invoice_flex_show"));
        assertEquals(1, view.getModel().getEntryRowCount("saleslist_entryentity"));
        view.click("v_show_image");
        assertFalse(view.visible.get("saleslist_flex"));
        // mixed view: the other row is set up again by its own invoice (SB has a sales list)
        view.click(mergedCard());
        CardEntry cards = view.getControl("detail_entryentity");
        // Visibility of a card entry child is keyed as "row#field"; after clicking SC's link, SB
        // keeps it and SC does not.
        int rowC = row("SC");
        cards.hyperLinkClick("show_saleslist", rowC);
        assertEquals(Boolean.TRUE, cards.childVisible.get(row("SB") + "#show_saleslist"));
        assertEquals(Boolean.FALSE, cards.childVisible.get(rowC + "#show_saleslist"));
    }

    @Test
    void downloadsTheInvoiceFileItsVoucherAndAnAttachment() {
        // Download URLs are collected in click order: SA's PDF, SA's voucher XML, then X1, named
        // by its original name.
        view.click(card("SA"));
        view.click("download_invoice_file");
        view.click("download_invoice_voucher");
        view.click(card("X1"));
        view.click("down_attach_file");
        assertTrue(view.urls.get(0).contains("a.pdf"));
        assertTrue(view.urls.get(1).contains("a.xml"));
        assertTrue(view.urls.get(2).endsWith("name=合同.pdf"));
        // SD has neither a file nor a voucher, so both downloads give tips instead of URLs.
        view.click(card("SD"));
        view.click("download_invoice_file");
        view.click("download_invoice_voucher");
        assertEquals(List.of("tip: 无文件，或文件下载失败", "tip: 发票缺少凭证XML文件。"), view.notifications);
    }

    @Test
    void downloadsAllFilesOfTheBillAsOneZip() throws Exception {
        // The zip is written to the temp file cache, and the decoded URL path is its key there.
        view.click("download_all_file");
        List<String> names = new ArrayList<>(zip(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(FileUtils.getDecodeRealPath(view.urls.get(0)))).keySet());
        names.sort(null);
        // Invoice entries are named code_number with the extension of their stored file, SD is
        // missing because it has no file, and the attachments come as one nested zip that zip()
        // renames to attach.zip.
        assertEquals(List.of("A001_N001.pdf", "B001_N002.jpg", "C001_N003.jpg", "attach.zip"), names);
        assertTrue(view.urls.get(0).contains("BX001.zip"));
    }

    @Test
    void opensTheSellersBlacklistDetail() {
        view.click(card("SA"));
        // Selecting SA shows the blacklist warning and the detail button; the detail form gets the
        // seller's tax number, and SD, whose seller is not listed, hides the button.
        assertTrue(view.visible.get("view_detail"));
        assertTrue(String.valueOf(view.getModel().getValue("l_verify_warn")).contains("销售方已列入黑名单"));
        view.click("view_detail");
        assertEquals("rim_black_list_view", view.lastChild.getFormShowParameter().getFormId());
        assertEquals("91BLACK", view.lastChild.getFormShowParameter().getCustomParams().get("taxNo"));
        view.click(card("SD"));
        assertFalse(view.visible.get("view_detail"));
    }

    @Test
    void opensTheRelatedAttachmentsOfAnInvoice() {
        view.click(mergedCard());
        int rowC = row("SC");
        // SC's row counts one related attachment, Y1, and the link passes it to rim_view_attach in
        // attachArray.
        assertEquals("关联附件: 1 份", view.getModel().getValue("fp_attach_count", rowC));
        ((EntryGrid) view.getControl("detail_entryentity")).hyperLinkClick("fp_attach_count", rowC);
        assertEquals("rim_view_attach", view.lastChild.getFormShowParameter().getFormId());
        JSONArray attachs = (JSONArray) view.lastChild.getFormShowParameter().getCustomParams().get("attachArray");
        assertEquals("Y1", attachs.getJSONObject(0).getString("attachNo"));
    }

    @Test
    void afterGeneratingAnImageTheBillOpensAndItsFilesDownload() throws Exception {
        view.click(card("SD"));
        view.click("create_image_file_v");
        // Reopening loads SD's newly stored snapshot, so the PNG downloads alone and also goes
        // into the zip as D001_N004.png.
        view = open("expenseId", "E1");
        view.click(card("SD"));
        view.click("download_invoice_file");
        assertTrue(view.urls.get(0).contains("SD.png"));
        assertTrue(downloadAll().containsKey("D001_N004.png"));
    }

    @Test
    void severalBillsAreSteppedThroughAndZippedTogether() throws Exception {
        // SE is a second bill, E2, with one PDF invoice; opening by expenseIdList loads E1 and
        // then E2.
        invoice("SE", 2L, "E001", "N005", "91SELLER");
        save("rim_invoice_file", "serial_no", "SE", "original_type", "1", "pdf_url", file("e.pdf"));
        save("rim_expense_relation", "expense_id", "E2", "expense_num", "BX002", "serial_no", "SE");
        view = open("expenseIdList", List.of(new JSONObject(Map.of("expenseId", "E1")), new JSONObject(Map.of("expenseId", "E2"))));
        // Y1 is the last item of E1, so "next" crosses into E2 and lands on SE; the zip holds the
        // files of both bills.
        view.click(card("Y1"));
        view.customEvent("invoice_customcontrolap", "imageIndex", "{\"type\":\"next\"}");
        assertEquals(viewIndex("SE"), view.getModel().getValue("v_serial_no"));
        assertEquals(List.of("A001_N001.pdf", "B001_N002.jpg", "C001_N003.jpg", "E001_N005.pdf", "attach.zip"), List.copyOf(downloadAll().keySet()));
    }

    @Test
    void aForeignBillBeforeADomesticOneHidesTheMixedTotals() {
        // SF has an empty code and gets currencyid 2 after creation, since invoice() sets no
        // currency; listing E2 before E1 is expected to hide the mixed totals panel and its label.
        invoice("SF", 30L, "", "F001", "91SELLER");
        DynamicObject foreign = Store.load("rim_invoice", new QFilter("serial_no", "=", "SF").toArray()).get(0);
        foreign.set("currencyid", 2L);
        Store.save("rim_invoice", foreign);
        save("rim_expense_relation", "expense_id", "E2", "expense_num", "BX002", "serial_no", "SF");
        view = open("expenseIdList", List.of(new JSONObject(Map.of("expenseId", "E2")), new JSONObject(Map.of("expenseId", "E1"))));
        assertEquals(Boolean.FALSE, view.visible.get("flexpanelap4"));
        assertEquals(Boolean.FALSE, view.visible.get("labelap13"));
    }

    @Test
    void theEventCodeBodyHidesCoversAndAnExpiredCodeErrsOnce() {
        // The event code body can name the bill by billId; showCover "0" drops the cover group.
        CacheHelper.put("rim_event_code:K2", "{\"billId\":\"E1\",\"showCover\":\"0\"}", 60);
        view = open("eventCode", "K2");
        List<String> groups = new ArrayList<>();
        for (Map<?, ?> group : items(items(view.customControlMetas.get(0)).get(0))) {
            groups.add((String) group.get("name"));
        }
        assertEquals(List.of("国内发票(4张)", "附件(2张)"), groups);
        // An expired code must give exactly one error notification.
        assertEquals(List.of("error: eventCode已失效"), open("eventCode", "gone").notifications);
    }

    @Test
    void attachmentsInTheZipKeepTheirExtension() throws Exception {
        // Z1 has no original_name, so its zip entry is expected to use attach_name plus the
        // extension of its URL, while X1 and Y1 use their original names.
        long z = save("rim_attach", "attach_no", "Z1", "attach_name", "说明", "attach_url", file("z.docx"));
        save("rim_attach_relation", "expense_id", "E1", "attach_id", z);
        view = open("expenseId", "E1");
        Map<String, byte[]> attachments = zip(new ByteArrayInputStream(downloadAll().get("attach.zip")));
        assertEquals(List.of("y.png", "合同.pdf", "说明.docx"), List.copyOf(attachments.keySet()));
    }

    /**
     * Opens the viewer with one custom parameter, whose value may be a string or a list of JSON
     * objects.
     */
    private static FormView open(String param, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_view_invoice");
        parameter.setCustomParam(param, value);
        return FormView.open(parameter, null);
    }

    /**
     * Every invoice gets amount 90.00, tax 10.00, total 100.00, invoice_status "0" and
     * check_status "1", dated now.
     */
    private static void invoice(String serialNo, long type, String code, String no, String salerTaxNo) {
        save("rim_invoice", "serial_no", serialNo, "invoice_type", type, "invoice_code", code, "invoice_no", no,
                "invoice_date", new java.util.Date(), "invoice_amount", new java.math.BigDecimal("90.00"),
                "total_tax_amount", new java.math.BigDecimal("10.00"), "total_amount", new java.math.BigDecimal("100.00"),
                "saler_tax_no", salerTaxNo, "invoice_status", "0", "check_status", "1");
    }

    /**
     * Values alternate field name and value; the id is read from the row after Store.save and
     * returned for use in relation rows.
     */
    private static long save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        Store.save(entity, row);
        return row.getLong("id");
    }

    /**
     * Uploads the name's own bytes under "v11/" plus the name, so each file is non-empty and its
     * URL contains the name.
     */
    private static String file(String name) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "v11/" + name, new ByteArrayInputStream(name.getBytes())));
    }

    /** The entries of a zip (a nested attachment zip as "attach.zip") by name. */
    private static Map<String, byte[]> zip(InputStream in) throws java.io.IOException {
        // A TreeMap keeps the entry names sorted, which the list comparisons depend on.
        Map<String, byte[]> entries = new java.util.TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // Any entry whose name starts with "attach_" is stored as "attach.zip"; a second
                // such entry would replace the first.
                entries.put(e.getName().startsWith("attach_") ? "attach.zip" : e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    private Map<String, byte[]> downloadAll() throws java.io.IOException {
        view.click("download_all_file");
        // Reads the last URL, because earlier clicks in the same test may have added download URLs
        // first.
        return zip(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(FileUtils.getDecodeRealPath(view.urls.get(view.urls.size() - 1))));
    }

    private static List<Map<?, ?>> items(Map<?, ?> design) {
        return (List<Map<?, ?>>) design.get("items");
    }

    private String label(String key) {
        return ((Label) view.getControl(key)).getText();
    }

    private JSONObject viewer() {
        // The viewer shows the first element of the "list" array in the custom control's data.
        return ((JSONObject) ((CustomControl) view.getControl("invoice_customcontrolap")).getData()).getJSONArray("list").getJSONObject(0);
    }

    /** The viewIndex of the item with this serial number or attachment number. */
    private String viewIndex(String id) {
        // The page cache holds a JSON object keyed by view index, each item carrying serialNo or
        // attachNo; null is returned when neither matches.
        JSONObject items = JSONObject.parseObject(view.getPageCache().get("viewdata" + view.getPageId()));
        for (String viewIndex : items.keySet()) {
            JSONObject item = items.getJSONObject(viewIndex);
            if (id.equals(item.getString("serialNo")) || id.equals(item.getString("attachNo"))) {
                return viewIndex;
            }
        }
        return null;
    }

    private String card(String id) {
        // Card control keys are this prefix plus the item's view index.
        return "typeflexpanel1_1_1001" + viewIndex(id);
    }

    private String mergedCard() {
        // Merged cards have an index in "image_tabInvoice" that contains a comma, and their key is
        // "typeflexpanel1_" plus that index; null means none was found.
        for (Object index : JSONObject.parseObject(view.getPageCache().get("indexList")).getJSONArray("image_tabInvoice")) {
            if (index.toString().contains(",")) {
                return "typeflexpanel1_" + index;
            }
        }
        return null;
    }

    private int row(String serialNo) {
        // The detail rows' serial_no field holds the view index, so it is compared with
        // viewIndex(serialNo); -1 means no row matched.
        for (int i = 0; i < view.getModel().getEntryRowCount("detail_entryentity"); i++) {
            if (viewIndex(serialNo).equals(view.getModel().getValue("serial_no", i))) {
                return i;
            }
        }
        return -1;
    }
}
