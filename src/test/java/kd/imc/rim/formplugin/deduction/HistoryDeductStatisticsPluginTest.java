/*
 * Tests for the rim_deduct_statistics_history form. It is opened directly, not behind the licence,
 * and several of its operations finish off the test thread, so run() invokes an operation and then
 * calls tick until the page clears its loading state. setUp gives the platform two type-27
 * invoices selected in the previous month with purposes "1" and "2". Local Store invoices are
 * added per test for the channels that read the Store. Results are checked in the grids, the bill
 * list filter and the exported workbook.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Date;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.BillList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import taxplatform.TaxPlatform;

class HistoryDeductStatisticsPluginTest {
    /**
     * PREV is the month before DeductFixture.PERIOD and is fixed when the class loads; PREV_TEXT
     * is its yyyyMM form, as the platform's selection expects.
     */
    private static final Date PREV = DateUtils.addMonth(DeductFixture.PERIOD, -1);
    private static final String PREV_TEXT = DateUtils.format(PREV, "yyyyMM");
    /**
     * Captured before setUp changes the request org, and restored in tearDown.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long org;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", DeductFixture.PERIOD_TEXT, null);
        platform.addInvoice("T1", "27", "033001", "1001", "2026-01-05", "100.00", "10.00");
        platform.addInvoice("T1", "27", "033001", "1002", "2026-01-06", "50.00", "5.00");
        platform.selected("T1", "033001", "1001", "1", PREV_TEXT);
        platform.selected("T1", "033001", "1002", "2", PREV_TEXT);
        org = DeductFixture.org("总部", "T1", null, null);
        RequestContext.get().setOrgId(org);
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        RequestContext.get().setOrgId(contextOrg);
    }

    private FormView open(String dkType) {
        // The channel config is written before FormView.open, so it is in place when the form
        // opens.
        DeductFixture.config("rim_deduct_channel", "T1", dkType);
        return FormView.open("rim_deduct_statistics_history");
    }

    private FormView run(FormView view, String operateKey) throws InterruptedException {
        view.invokeOperation(operateKey);
        // Without the ticks, the asynchronous query or export would not have finished before the
        // assertions.
        DeductFixture.tick(view);
        return view;
    }

    /** A stored invoice selected for deduction in the previous month. */
    private void local(String no) {
        // The invoice gets flag "2" and purpose "1", and its tax_period is moved from PERIOD to
        // PREV so that it falls in the history period the form opens on.
        DynamicObject invoice = Store.byId("rim_invoice", DeductFixture.invoice(org, "T1", 27L, no, "2", "1", null, "10.00"));
        invoice.set("tax_period", PREV);
        Store.save("rim_invoice", invoice);
    }

    private static String last(FormView view) {
        return view.notifications.get(view.notifications.size() - 1);
    }

    private static int listed(FormView view) {
        // Counts the rim_invoice records that match the bill list's current filter, so an emptied
        // list shows up as 0.
        BillList list = view.getControl("billlistap");
        return QueryServiceHelper.query("rim_invoice", "id", list.getFilterParameter().getFilter().toArray()).size();
    }

    private static Sheet sheet(FormView view, String name) throws Exception {
        // Always reads the first file URL the view produced, so each test exports only once.
        // Reading two sheets means opening the same file twice.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.urls.get(0));
                Workbook book = new XSSFWorkbook(in)) {
            return book.getSheet(name);
        }
    }

    @Test
    void openShowsTheTaxpayerThePreviousMonthAndTheRightInvoiceView() {
        FormView view = open("2");
        // The day is normalised to the first of the month before comparing, so only the month of
        // the default period is checked.
        assertEquals(PREV, DateUtils.getFirstDateOfMonth((Date) view.getModel().getValue("his_tax_period")));
        assertEquals("T1", view.getModel().getValue("tax_no"));
        assertEquals(Boolean.TRUE, view.visible.get("entryentity_his_invoice"));
        assertEquals(Boolean.FALSE, view.visible.get("billlistap"));
        // Switching to an org saved with tax number T2 must refresh tax_no on the form.
        view.edit("org", DeductFixture.org("分公司", "T2", null, null), -1);
        assertEquals("T2", view.getModel().getValue("tax_no"));
    }

    @Test
    void queryShowsAndSavesThePeriodsInvoicesAndSumsThemPerType() throws Exception {
        FormView view = run(open("2"), "query_history_statistics");
        // Both platform invoices are listed, and the summary has one row for type 27 with one
        // deducted and one not deducted. Invoice 1002 is also written to the Store with purpose
        // "2" and the previous period.
        assertEquals(2, view.getModel().getEntryEntity("entryentity_his_invoice").size());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_his");
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getInt("c_deduct_num"));
        assertEquals(1, rows.get(0).getInt("c_undeduct_num"));
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "deduction_purpose,tax_period",
                new kd.bos.orm.query.QFilter("invoice_no", "=", "1002").toArray());
        assertEquals("2", saved.getString("deduction_purpose"));
        assertEquals(PREV, saved.getDate("tax_period"));
    }

    @Test
    void queryOfALocalChannelListsTheStoredInvoicesAndAFailureEmptiesTheList() throws Exception {
        local("1001");
        // Channel "1" reads the stored invoice, so the list holds one. Re-querying the current
        // period fails with a tip, and the list filter then matches nothing.
        FormView view = run(open("1"), "query_history_statistics");
        assertEquals(1, view.getModel().getEntryEntity("entryentity_his").size());
        assertEquals(1, listed(view));
        view.edit("his_tax_period", DeductFixture.PERIOD, -1);
        run(view, "query_history_statistics");
        assertEquals("tip: 查询统计表失败:所属期尚未申报，不能查询历史统计表", last(view));
        assertEquals(0, listed(view));
    }

    @Test
    void exportWritesTheShownStatisticsAndTheQueriedInvoices() throws Exception {
        FormView view = run(run(open("2"), "query_history_statistics"), "export_history_entry");
        // Row 3, cell 4 of the statistics sheet holds the count 1. On the detail sheet the
        // invoices start at row 3, so row 4 is the second one, 1002.
        assertEquals(1, (int) sheet(view, "统计表").getRow(3).getCell(4).getNumericCellValue());
        assertEquals("1002", sheet(view, "发票明细").getRow(4).getCell(2).getStringCellValue());
    }

    @Test
    void exportListWritesThePeriodsStoredInvoices() throws Exception {
        local("1001");
        // Channel "3" with export_list writes only the detail sheet, and the single stored invoice
        // lands on its first data row, row 3.
        FormView view = run(open("3"), "export_list");
        assertEquals(null, sheet(view, "统计表"));
        assertEquals("1001", sheet(view, "发票明细").getRow(3).getCell(2).getStringCellValue());
    }

    @Test
    void aLoginThatNeedsTheLoginPageResumesTheQuery() throws Exception {
        // The account's last argument is true; with it, the query opens the rim_etax_login child
        // and sends no notification yet.
        platform.addAccount("T1", "a1", "张三", true, true);
        FormView view = open("2");
        view.invokeOperation("query_history_statistics");
        assertEquals("rim_etax_login", view.lastChild.getFormShowParameter().getFormId());
        assertTrue(view.notifications.isEmpty());
        // The login is done on the platform through DeductService before the child returns
        // "success", so the resumed query finds a logged-in account.
        DeductService.request("/login", new JSONObject().fluentPut("taxNo", "T1").fluentPut("account", "a1").fluentPut("code", "1234"));
        view.lastChild.returnDataToParent("success");
        view.lastChild.close();
        DeductFixture.tick(view);
        assertEquals(2, view.getModel().getEntryEntity("entryentity_his_invoice").size());
    }

    @Test
    void queryNeedsAPeriodAndAnOrg() {
        FormView view = open("2");
        // The checks are done in order: with only the org cleared, the org error is shown; with
        // the period also cleared, the period error wins, so the period is checked first.
        view.edit("org", null, -1);
        view.invokeOperation("query_history_statistics");
        assertEquals("error: 核算组织和税务组织不能同时为空", last(view));
        view.edit("his_tax_period", null, -1);
        view.invokeOperation("query_history_statistics");
        assertEquals("error: 税控所属期不能为空。", last(view));
    }

    @Test
    void theLocalStatisticsCountTheNotDeductibleInvoices() throws Exception {
        local("1001");
        // A second stored invoice with purpose "2" joins 1001 in the previous period. The
        // statistics sheet is still expected to show 1 in row 3, cell 4.
        DynamicObject notDeducted = Store.byId("rim_invoice", DeductFixture.invoice(org, "T1", 27L, "1002", "2", "2", null, "5.00"));
        notDeducted.set("tax_period", PREV);
        Store.save("rim_invoice", notDeducted);
        FormView view = run(run(open("5"), "query_history_statistics"), "export_history_entry");
        assertEquals(1, (int) sheet(view, "统计表").getRow(3).getCell(4).getNumericCellValue());
    }

    @Test
    void thePlatformFlagsTheInvoicesOfAPastPeriodConfirmed() throws Exception {
        FormView view = run(open("2"), "query_history_statistics");
        // The platform's invoices for a past period come back with authenticate_flag "2" in the
        // first invoice row.
        assertEquals("2", view.getModel().getValue("authenticate_flag", 0));
    }
}
