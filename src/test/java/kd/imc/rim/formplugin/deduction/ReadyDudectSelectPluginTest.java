/*
 * Drives the pre-deduction selection form end to end against a stubbed tax platform, a stub view
 * and an in-memory store. setUp starts the platform, registers the taxpayer and its deduct
 * channel, and creates three orgs: a tax org, an accounting org linked to it, and an unrelated org
 * with another tax number. It then seeds invoices and the period's output-tax figures, and
 * switches the request org so the form opens for the accounting org. Every test must call open()
 * first, because it stores the view in the field that grid, value and last read. Permissions start
 * cleared, and each test grants only what its action checks; tearDown stops the platform and
 * restores the original request org.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import desktopscanner.DesktopScanner;
import invoicecloud.InvoiceCloud;
import taxplatform.TaxPlatform;

class ReadyDudectSelectPluginTest {
    private static final String TAX_NO = "T9";
    /**
     * Captured when the instance is built, before setUp changes it, so tearDown can put back the
     * org the shared request context had; otherwise the change would leak into later tests.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long taxOrg;
    private long org;
    private FormView view;

    @BeforeEach
    void setUp() throws Exception {
        // A fresh platform per test; tearDown stops it, so a failure in setUp after this line
        // leaves no other test holding it.
        platform = DeductFixture.start();
        platform.addTaxpayer(TAX_NO, DeductFixture.PERIOD_TEXT, null);
        DeductFixture.config("rim_deduct_channel", TAX_NO, "4");
        DeductionConstant.cacheSkssq(TAX_NO, null);
        taxOrg = DeductFixture.org("税务组织", TAX_NO, null, null);
        // The accounting org points at taxOrg, which is why the opening test expects the tax org
        // filter to be filled in from it.
        org = DeductFixture.org("总部", TAX_NO, null, taxOrg);
        // Only invoice 1005 belongs to this org; it must never reach this org's grids or totals,
        // and none of the 159.00 or 30.00 figures include its 7.00.
        long other = DeductFixture.org("分部", "T8", null, null);
        // Arguments are type, number, flag, purpose, transport flag and tax. Flag 0 shows as
        // unselected and 4 as pre-selected (submit turns 0 into 4, cancel turns 4 back into 0).
        // 1001 and 1002 fill the type-2 grid and 1003 the type-9 grid; 1004 with flag 1 stays out
        // of the grids and is the 30.00 the dashboard reports as already deducted.
        invoice(2L, "1001", "0", null, null, "100.00");
        invoice(2L, "1002", "4", "1", null, "50.00");
        invoice(9L, "1003", null, null, "0", "9.00");
        invoice(2L, "1004", "1", "1", null, "30.00");
        DeductFixture.invoice(other, "T8", 2L, "1005", "0", "1", null, "7.00");
        // Output tax for the period: 1000.00 sale tax on 10000.00 sales with 200.00 surplus, which
        // the dashboard test turns into the pay tax and the tax rate.
        DynamicObject sales = BusinessDataServiceHelper.newDynamicObject("rim_current_tax_add");
        sales.set("org", Store.byId("bos_org", org));
        sales.set("tax_period", DeductFixture.PERIOD);
        sales.set("sale_tax_amount", new BigDecimal("1000.00"));
        sales.set("sale_amount", new BigDecimal("10000.00"));
        sales.set("surplus_tax_amount", new BigDecimal("200.00"));
        Store.save("rim_current_tax_add", sales);
        // The form defaults its org filter to the request org, so this must run before any open().
        RequestContext.get().setOrgId(org);
        // Clears earlier grants, so submit, cancel, download and import are refused unless the
        // test calls grant.
        PermissionServiceHelper.clear();
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        RequestContext.get().setOrgId(contextOrg);
    }

    /**
     * Seeds for the accounting org and TAX_NO; the returned id lets a test load the row through
     * Store.byId and change fields the helper does not take.
     */
    private long invoice(long type, String no, String flag, String purpose, String transport, String tax) {
        return DeductFixture.invoice(org, TAX_NO, type, no, flag, purpose, transport, tax);
    }

    /**
     * Reads the persisted invoice by number to check what a form action wrote; the scan tests poll
     * it until it stops returning null.
     */
    private static DynamicObject stored(String no) {
        return BusinessDataServiceHelper.loadSingle("rim_invoice", "*", new kd.bos.orm.query.QFilter("invoice_no", "=", no).toArray());
    }

    /**
     * Opens through the licence check, whose refusal is recorded in view.refused. The view is kept
     * in the field for every helper below.
     */
    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_ready_dudect_select");
        view = DeductFixture.openBehindLicence(p, null);
        return view;
    }

    /**
     * Grants for user 1 on the accounting org only; the check happens when the action runs, so
     * granting after open still counts.
     */
    private void grant(RimPermItemEnum item) {
        PermissionServiceHelper.grant(1L, org, "rim_ready_dudect_select", item.getPermId());
    }

    /**
     * There is one grid per invoice type, keyed by the type code: "2" gives entryentity2. The
     * grid's fields carry the same suffix, as in deduction_purpose2.
     */
    private EntryGrid grid(String awsType) {
        return view.getControl("entryentity" + awsType);
    }

    private Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Latest notification shown; it throws if nothing has been shown yet.
     */
    private String last() {
        return view.notifications.get(view.notifications.size() - 1);
    }

    @Test
    void openingFillsTheFiltersAndAsksThePlatformForThePeriod() {
        open();
        assertTrue(view.refused.contains("产品许可"));
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org")).getLong("id"));
        assertEquals(taxOrg, ((DynamicObject) view.getModel().getValue("taxorg")).getLong("id"));
        assertEquals(DeductFixture.PERIOD, view.getModel().getValue("tax_period"));
        assertEquals("已签收", value("typename", 2));
        assertTrue(((AdvContainer) view.getControl("advconap")).isCollapse());
        assertEquals("init", JSON.parseObject(JSON.toJSONString(((CustomControl) view.getControl("scanner_control")).getData())).get("operate"));
        assertEquals(Boolean.FALSE, view.visible.get("baritemap2"));
        assertEquals(3, view.getModel().getValue("sum_count"));
        assertTrue(view.clientCallBacks.contains("getDeductedAndRefresh"));
    }

    @Test
    void theQueryFillsOneGridPerTypeWithTheOrgsUnselectedAndPreSelectedInvoices() {
        open();
        assertEquals(2, view.getModel().getEntryRowCount("entryentity2"));
        assertEquals("1", value("deduction_purpose2", 0));
        assertEquals("1", value("deduction_purpose2", 1));
        assertEquals(Boolean.FALSE, view.enabled.get("not_deductible_type2#0"));
        assertEquals("0", value("transport_deduction9", 0));
        assertEquals(new BigDecimal("159.00"), view.getModel().getValue("sum_amount"));
        assertEquals(Boolean.TRUE, view.visible.get("tab_entryentity9"));
        assertEquals(Boolean.FALSE, view.visible.get("tab_entryentity4"));
        Tab tab = view.getControl("tabap");
        assertEquals("tab_entryentity2", tab.getCurrentTab());
        // Re-querying after the user switches tab keeps that tab rather than jumping back to the
        // first one with rows.
        tab.selectTab("tab_entryentity9");
        view.itemClick("toolbarap", "query");
        assertEquals("tab_entryentity9", tab.getCurrentTab());
    }

    @Test
    void theQueryChecksTheOrgsAndTheAccountingDates() {
        open();
        view.edit("account_date_start", new Date(), -1);
        assertEquals("tip: “会计起始日期”、“会计结束日期”，需同时填写或同时留空。", last());
        // The end is set two months before the start, which trips the ordering rule.
        view.edit("account_date_end", DateUtils.addMonth(new Date(), -2), -1);
        assertEquals("tip: 会计起始日期不能大于结束日期。", last());
        // With both orgs cleared, the query is refused and the grid ends up empty rather than
        // keeping the earlier rows.
        view.getModel().setValue("org", null);
        view.getModel().setValue("taxorg", null);
        view.itemClick("toolbarap", "query");
        assertEquals("tip: 核算组织和税务组织不能同时为空", last());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity2"));
    }

    @Test
    void theDashboardAddsTheDeductedTaxToThePreSelectedAndComputesTheTaxRate() {
        open();
        // The deducted tax is 1004's 30.00, and input tax is that plus pre-selected 1002's 50.00,
        // giving 80.00. Pay tax is 1000.00 − 80.00 − 200.00 surplus = 720.00, and the rate is
        // 720.00 / 10000.00 = 7.20%, which the third bar series also shows.
        view.clientCallBack("getDeductedAndRefresh");
        assertEquals("30.00", view.getPageCache().get("deducted_tax_amount"));
        PieSeries pie = (PieSeries) ((PieChart) view.getControl("piechartap")).series.get(0);
        assertEquals(1, pie.getData()[0].getValue());
        assertEquals(2, pie.getData()[2].getValue());
        assertEquals(new BigDecimal("80.00"), view.getModel().getValue("input_tax_amount"));
        assertEquals(new BigDecimal("720.00"), view.getModel().getValue("pay_tax_amount"));
        assertEquals("7.20%", view.getModel().getValue("tax_rate"));
        BarSeries pay = (BarSeries) ((BarChart) view.getControl("barchartap2")).series.get(2);
        assertEquals(new BigDecimal("720.00"), pay.getData()[0]);
        view.edit("tax_period", DateUtils.stringToDate("202601", "yyyyMM"), -1);
        view.clientCallBack("getDeductedAndRefresh");
        // 202601 没有销项数据，不沿用本期的
        assertEquals("0%", view.getModel().getValue("tax_rate"));
    }

    @Test
    void clickingRowsSumsTheSelectionWithThePreSelectedInvoices() {
        open();
        grid("2").rowClick(0);
        assertEquals("已选择1条。", ((Label) view.getControl("labelap_select_count")).getText());
        assertEquals(new BigDecimal("100.00"), grid("2").getFloatButtomData().get("effective_tax_amount2"));
        assertEquals("2", view.getPageCache().get("ready_deduct_total_count"));
        view.edit("effective_tax_amount2", new BigDecimal("60.00"), 0);
        assertEquals("110.00", view.getPageCache().get("ready_deduct_total_tax_amount"));
        assertTrue(view.clientCallBacks.contains("refreshSumData"));
    }

    @Test
    void aProjectSelectsTheRowsBookedBeforeThePeriodEnds() {
        // Only 1002 gets an accounting time inside the period, so the first project row selects
        // just its row in the type-2 grid.
        DynamicObject booked = stored("1002");
        booked.set("account_time", DeductFixture.PERIOD);
        Store.save("rim_invoice", booked);
        open();
        ((EntryGrid) view.getControl("project_entity")).rowClick(0);
        assertArrayEquals(new int[] {1}, grid("2").getSelectRows());
        assertArrayEquals(new int[0], grid("9").getSelectRows());
        assertEquals("已选择1条。", ((Label) view.getControl("labelap_select_count")).getText());
        ((EntryGrid) view.getControl("project_entity")).rowClick(3);
        assertArrayEquals(new int[] {0}, grid("9").getSelectRows());
    }

    @Test
    void aPurposeEditRevertsTransportOnOtherInvoicesAndLocksTheReasonForDeduction() {
        // Purpose 4 is refused for a type-2 invoice and reverted to 1 with a tip. Purpose 2
        // unlocks the reason, and going back to 1 blanks the reason and locks it again.
        open();
        view.edit("deduction_purpose2", "4", 0);
        assertEquals("1", value("deduction_purpose2", 0));
        assertEquals("tip: 发票不支持旅客运输抵扣用途", last());
        assertEquals(Boolean.FALSE, view.enabled.get("not_deductible_type2#0"));
        view.edit("deduction_purpose2", "2", 0);
        assertEquals(Boolean.TRUE, view.enabled.get("not_deductible_type2#0"));
        view.edit("not_deductible_type2", "1", 0);
        view.edit("deduction_purpose2", "1", 0);
        assertEquals("", value("not_deductible_type2", 0));
        assertEquals(Boolean.FALSE, view.enabled.get("not_deductible_type2#0"));
    }

    @Test
    void submitPreSelectsTheSelectedInvoicesAndTransportTickets() {
        // Submitting sets 1001's flag from 0 to 4 and 1003's transport flag from 0 to 2. It then
        // clears the grid selection and writes an operation log naming both serial numbers.
        grant(RimPermItemEnum.RIM_LIST_SUBMIT);
        open();
        grid("2").selectRows(0);
        grid("9").selectRows(0);
        view.itemClick("toolbarap", "submit");
        assertEquals("success: 提交预勾选成功。", last());
        assertEquals("4", stored("1001").getString("authenticate_flag"));
        assertEquals("2", stored("1003").getString("transport_deduction"));
        assertEquals(0, grid("2").getSelectRows().length);
        String logged = LogServiceHelper.LOGS.get(LogServiceHelper.LOGS.size() - 1).getOpDescription();
        assertTrue(logged.contains("S1001") && logged.contains("S1003"), logged);
    }

    @Test
    void submitNeedsThePermissionASelectionAndAReasonNotToDeduct() {
        open();
        view.itemClick("toolbarap", "submit");
        assertTrue(last().startsWith("error: 没有“提交预勾选”"), last());
        grant(RimPermItemEnum.RIM_LIST_SUBMIT);
        view.itemClick("toolbarap", "submit");
        assertEquals("tip: 请先选择发票", last());
        view.edit("deduction_purpose2", "2", 0);
        grid("2").selectRows(0, 1);
        view.itemClick("toolbarap", "submit");
        assertTrue(last().contains("请填写发票“033001-1001”不抵扣原因。"), last());
        assertTrue(last().contains("发票代码033001发票号码1002不是未勾选状态"), last());
        assertEquals("0", stored("1001").getString("authenticate_flag"));
    }

    @Test
    void cancelRevertsPreSelectedInvoicesAfterAConfirm() {
        // Cancelling is refused while unselected 1001 is in the selection. With only pre-selected
        // 1002 it asks for confirmation, and the revert happens only on Yes.
        grant(RimPermItemEnum.RIM_CANCEL_PRE_CHECK);
        open();
        grid("2").selectRows(0, 1);
        view.itemClick("toolbarap", "cancel");
        assertTrue(last().contains("发票代码033001发票号码1001不是预勾选状态，不能撤销预勾选"), last());
        grid("2").selectRows(1);
        view.itemClick("toolbarap", "cancel");
        assertEquals("确定撤销预勾选吗?", view.confirmMessage);
        view.answer(MessageBoxResult.Yes);
        assertEquals("success: 撤销预勾选成功。", last());
        assertEquals("0", stored("1002").getString("authenticate_flag"));
    }

    @Test
    void theTemplateDownloadsAsTheWorkbookTheImportReads() throws Exception {
        // The template lands in the temp file cache under the URL the view was told to open; its
        // header must match what the import expects, checked here through the third column.
        grant(RimPermItemEnum.RIM_EXCEL_TEMP_DOWN);
        open();
        view.itemClick("toolbarap", "download");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.urls.get(0));
                Workbook book = WorkbookFactory.create(in)) {
            assertEquals("勾选用途", book.getSheetAt(0).getRow(0).getCell(2).getStringCellValue());
        }
    }

    /**
     * Builds an upload in memory. With template true, the rows go below the bundled template's
     * existing rows; otherwise they go into a blank workbook.
     */
    private static byte[] workbook(boolean template, String[]... rows) throws Exception {
        try (InputStream in = ReadyDudectSelectPluginTest.class.getResourceAsStream("/templates/预勾选模板.xlsx");
                Workbook book = template ? WorkbookFactory.create(in) : new XSSFWorkbook();
                ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = template ? book.getSheetAt(0) : book.createSheet();
            for (String[] values : rows) {
                // Appends after the last used row: POI reports -1 for an empty sheet, so a blank
                // workbook starts at row 0, while the template keeps its header row on top.
                Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                for (int i = 0; i < values.length; i++) {
                    row.createCell(i).setCellValue(values[i]);
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void anImportPreSelectsItsRowsWritesTheResultListAndClosesTheDialog() throws Exception {
        // Cleared first so the result list holds only this import's entry, which is read back by
        // position.
        CacheHelper.remove("predeductResultListCache");
        grant(RimPermItemEnum.RIM_EXCEL_SUBMIT);
        open();
        Toolbar toolbar = view.getControl("toolbarap");
        // The first row pre-selects 1001 with purpose 2 and reason 1. The second names a missing
        // invoice 9999 and must be counted as a failure rather than abort the file, giving one
        // success and one failure.
        toolbar.upload("excel_submit", Map.of("清单.xlsx", workbook(true, new String[] {"033001", "1001", "2", "1", ""},
                new String[] {"033001", "9999", "1", "", ""})));
        assertEquals("2", stored("1001").getString("deduction_purpose"));
        assertEquals("4", stored("1001").getString("authenticate_flag"));
        assertTrue(last().startsWith("success: 引入成功"), last());
        String results = CacheHelper.get("predeductResultListCache");
        assertTrue(results.contains("清单.xlsx") && results.contains("成功1张，失败1张"), results);
        String path = JSON.parseArray(results).getJSONObject(0).getString("path");
        // The result workbook written for the list carries the failure reason of the 9999 row in
        // its sixth column.
        try (Workbook book = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path))) {
            assertEquals("发票不存在", book.getSheetAt(0).getRow(2).getCell(5).getStringCellValue());
        }
        // Closing the progress dialog re-enables the upload button and hides the progress control.
        view.customEvent("progressbar_rscontrol", "dialog", "{\"dialogId\":\"1\"}");
        assertEquals(Boolean.TRUE, view.enabled.get("excel_submit"));
        assertEquals(Boolean.FALSE, ((Map<?, ?>) ((CustomControl) view.getControl("progressbar_rscontrol")).getData()).get("visible"));
    }

    @Test
    void anotherWorkbookIsRefusedWithoutASuccessNotice() throws Exception {
        grant(RimPermItemEnum.RIM_EXCEL_SUBMIT);
        open();
        Toolbar toolbar = view.getControl("toolbarap");
        // A workbook not built from the template is refused outright and nothing is pre-selected.
        toolbar.upload("excel_submit", Map.of("其他.xlsx", workbook(false, new String[] {"发票号码", "1001"})));
        assertEquals("error: 请使用系统下载的导入模板", last());
        assertEquals("0", stored("1001").getString("authenticate_flag"));
    }

    @Test
    void theImportResultsOpenFromTheResultList() {
        // Seeds the shared result list directly; the button passes it unchanged to the result form
        // as its result parameter.
        CacheHelper.put("predeductResultListCache", "[{\"fileName\":\"a.xlsx\"}]", 60);
        open();
        view.itemClick("toolbarap", "excel_select_result");
        assertEquals("rim_select_excel_result", view.lastChild.getFormShowParameter().getFormId());
        assertEquals("[{\"fileName\":\"a.xlsx\"}]", view.lastChild.getFormShowParameter().getCustomParam("result"));
    }

    @Test
    void outputTaxEnteredForATaxOrgIsUsedForTheRate() {
        open();
        // With the accounting org cleared, the output-tax entry opens for the tax org instead.
        view.edit("org", null, -1);
        view.click("barchartap1");
        FormView add = view.lastChild;
        assertEquals(taxOrg, (Long) add.getFormShowParameter().getCustomParam("orgId"));
        Map<String, Object> figures = new HashMap<>();
        figures.put("sale_tax_amount", new BigDecimal("1000.00"));
        figures.put("surplus_tax_amount", new BigDecimal("200.00"));
        figures.put("sale_amount", new BigDecimal("10000.00"));
        add.returnDataToParent(figures);
        add.close();
        // The same output figures give 1000.00 − 200.00 = 800.00, and 800.00 / 10000.00 = 8.00%.
        // Unlike the dashboard test, nothing is subtracted for input tax here, because the
        // deducted-tax callback is never fired.
        view.clientCallBack("refreshSumData");
        assertEquals("8.00%", view.getModel().getValue("tax_rate"));
    }
    /**
     * Default scan settings: purpose 1, no reason, the fixture's period.
     */
    private void scannerConfig(String operateType) {
        scannerConfig(operateType, "1", null, DeductFixture.PERIOD);
    }

    /**
     * Grants the scanner permission, opens the scan settings form, then returns the chosen
     * settings and closes it. Closing is what hands the settings back, so it must happen before
     * the scan.
     */
    private void scannerConfig(String operateType, String purpose, String reason, Date period) {
        grant(RimPermItemEnum.RIM_SCANNER_SUBMIT);
        view.itemClick("toolbarap", "scanner_submit");
        FormView config = view.lastChild;
        assertEquals("rim_scanner_prededuction", config.getFormShowParameter().getFormId());
        Map<String, Object> data = new HashMap<>();
        data.put("operateType", operateType);
        data.put("taxPeriod", period);
        data.put("deductionPurpose", purpose);
        data.put("notDeductibleType", reason);
        config.returnDataToParent(data);
        config.close();
    }

    @Test
    void scannedInvoicesAreRecognisedCollectedAndPreSelected() throws Exception {
        // The invoice cloud stub answers the recognition and check for the issued invoice; it is
        // stopped in finally so a failed assertion does not leave it running.
        InvoiceCloud cloud = InvoiceCloud.start();
        try {
            DeductFixture.config("rim_config", "invoice_cloud_url", cloud.url());
            cloud.issue(JSON.parseObject("{invoiceType:'2',invoiceCode:'033001',invoiceNo:'5001',invoiceDate:'2026-02-01',"
                    + "invoiceAmount:'100.00',totalAmount:'113.00',totalTaxAmount:'13.00',checkCode:'123456',buyerTaxNo:'T9',invoiceStatus:'0'}"));
            open();
            scannerConfig("1");
            // The scan call returns the number of files sent. Processing continues asynchronously,
            // so the next step waits until the invoice is stored with flag 4.
            assertEquals(1, DesktopScanner.scan(view, "scanner_control", Map.of("s.pdf",
                    DeductFixture.pdf("Type: 2\nCode: 033001\nNo: 5001\nDate: 2026-02-01\nAmount: 100.00\nCheck Code: 123456"))));
            DeductFixture.await(() -> stored("5001") != null && "4".equals(stored("5001").getString("authenticate_flag")));
            assertEquals("4", stored("5001").getString("authenticate_flag"));
            // A scanned invoice is filed under the tax org, and the page's scanner result cache
            // records a success status.
            assertEquals(taxOrg, stored("5001").getLong("tax_org"));
            assertTrue(CacheHelper.get(ReadyDeductSelectSerive.SCANNER_RESULT + view.getPageId()).contains("\"status\":\"1\""));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void aSmallScaleTaxpayerCannotScan() {
        // Marking the org's taxpayer type as 2 makes the scan settings return a refusal instead of
        // scanning.
        DynamicObject tax = Store.byId("bdm_org", org);
        tax.set("taxpayer_type", "2");
        Store.save("bdm_org", tax);
        open();
        scannerConfig("1");
        assertTrue(last().startsWith("tip: 小规模纳税人不支持勾选确认"), last());
    }

    @Test
    void theScannerResultListRequeriesWhenItAsksTo() {
        open();
        // Invoice 1006 is added after opening, so only a requery can show it.
        invoice(2L, "1006", "0", "1", null, "6.00");
        view.customEvent("scanner_control", "scanner_uploadFinish", "{\"count\":1}");
        FormView results = view.lastChild;
        assertEquals(view.getPageId(), results.getFormShowParameter().getCustomParam("lastPageId"));
        // Only the closeRefreshFlag of yes makes the form query again, raising the type-2 rows
        // from 2 to 3.
        results.returnDataToParent(new HashMap<>(Map.of("closeRefreshFlag", "yes")));
        results.close();
        assertEquals(3, view.getModel().getEntryRowCount("entryentity2"));
    }

    @Test
    void aMissingScannerClientIsOfferedForDownload() {
        open();
        // A scanner failure with this error code asks whether to download the client, and Yes
        // opens its installer URL.
        view.customEvent("scanner_control", "scanner_fail", "{\"errcode\":\"1001\"}");
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.urls.get(0).endsWith("ScannerClientSetup.exe"), view.urls.toString());
    }

    @Test
    void numberLinksOpenTheInvoice() {
        open();
        // Number links on both the invoice grid and the ticket grid open the stored invoice by its
        // primary key.
        grid("2").hyperLinkClick("invoice_no2", 0);
        assertEquals(stored("1001").getPkValue(), view.lastChild.getFormShowParameter().getPkId());
        grid("9").hyperLinkClick("sequence_no9", 0);
        assertEquals(stored("1003").getPkValue(), view.lastChild.getFormShowParameter().getPkId());
    }

    @Test
    void voucherLinksOpenTheVoucherOrLetTheUserChooseOne() {
        // 1001 gets one voucher number, 1002 gets two joined by a comma, and 1003 none. So the
        // tests cover the tip, a direct open and a chooser whose returned id opens the voucher.
        long[] vouchers = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            voucher.set("billno", "V00" + i);
            Store.save("gl_voucher", voucher);
            vouchers[i] = voucher.getLong("id");
        }
        DynamicObject one = stored("1001");
        one.set("vouch_no", "V000");
        Store.save("rim_invoice", one);
        DynamicObject two = stored("1002");
        two.set("vouch_no", "V000,V001");
        Store.save("rim_invoice", two);
        open();
        grid("9").hyperLinkClick("vouch_no9", 0);
        assertEquals("tip: 发票没有关联的凭证。", last());
        grid("2").hyperLinkClick("vouch_no2", 0);
        assertEquals(vouchers[0], view.lastChild.getFormShowParameter().getPkId());
        grid("2").hyperLinkClick("vouch_no2", 1);
        FormView chooser = view.lastChild;
        chooser.returnDataToParent(new HashMap<>(Map.of("id", vouchers[1])));
        chooser.close();
        assertEquals("gl_voucher", view.lastChild.getFormShowParameter().getFormId());
        assertEquals(vouchers[1], view.lastChild.getFormShowParameter().getPkId());
    }

    @Test
    void ticketNumbersFillTheirLinksAndAnAbnormalMotorInvoiceIsRefused() {
        // Train and air tickets show their number pairs in their own grids. The type-12 invoice
        // with abnormal sign 3 is refused on submit and keeps flag 0.
        DynamicObject train = stored("1003");
        train.set("train_num", "G1234");
        train.set("sequence_no", "E01");
        DynamicObject air = Store.byId("rim_invoice", invoice(10L, "1006", null, null, "0", "5.00"));
        air.set("eticket_no", "7841");
        air.set("print_num", "P01");
        DynamicObject motor = Store.byId("rim_invoice", invoice(12L, "1007", "0", "1", null, "8.00"));
        motor.set("motor_abnormal_sign", "3");
        Store.save("rim_invoice", train, air, motor);
        grant(RimPermItemEnum.RIM_LIST_SUBMIT);
        open();
        assertEquals("G1234-E01", value("train_num9", 0) + "-" + value("sequence_no9", 0));
        assertEquals("7841-P01", value("eticket_no10", 0) + "-" + value("print_num10", 0));
        grid("12").selectRows(0);
        view.itemClick("toolbarap", "submit");
        assertTrue(last().contains("发票代码033001发票号码1007机动车异常标识为高风险不能勾选"), last());
        assertEquals("0", stored("1007").getString("authenticate_flag"));
    }

    @Test
    void theFirstOpenShowsTheBureausPeriod() {
        // On first open the period comes from the platform (202601), not from the cached 202512.
        platform.addTaxpayer(TAX_NO, "202601", null);
        DeductionConstant.cacheSkssq(TAX_NO, "202512");
        assertEquals(DateUtils.stringToDate("202601", "yyyyMM"), open().getModel().getValue("tax_period"));
    }

    @Test
    void everyFileOfOneScanTakesTheScanSettings() throws Exception {
        InvoiceCloud cloud = InvoiceCloud.start();
        try {
            DeductFixture.config("rim_config", "invoice_cloud_url", cloud.url());
            Map<String, byte[]> files = new HashMap<>();
            for (String no : new String[] {"5001", "5002"}) {
                cloud.issue(JSON.parseObject("{invoiceType:'2',invoiceCode:'033001',invoiceNo:'" + no + "',invoiceDate:'2026-02-01',"
                        + "invoiceAmount:'100.00',totalAmount:'113.00',totalTaxAmount:'13.00',checkCode:'123456',buyerTaxNo:'T9',invoiceStatus:'0'}"));
                files.put(no + ".pdf", DeductFixture.pdf("Type: 2\nCode: 033001\nNo: " + no + "\nDate: 2026-02-01\nAmount: 100.00\nCheck Code: 123456"));
            }
            open();
            // A November period, purpose 2 and reason 1 differ from every default, so each stored
            // field proves the scan settings were applied.
            Date november = DateUtils.stringToDate("2026-11-01");
            scannerConfig("1", "2", "1", november);
            assertEquals(2, DesktopScanner.scan(view, "scanner_control", files));
            // The settings are dropped from the page cache once the scan has used them, yet both
            // files still carry them.
            assertNull(view.getPageCache().get("scanner_prededuction_config" + org));
            for (String no : new String[] {"5001", "5002"}) {
                DeductFixture.await(() -> stored(no) != null && "4".equals(stored(no).getString("authenticate_flag")));
                assertEquals("2", stored(no).getString("deduction_purpose"), no);
                assertEquals("1", stored(no).getString("not_deductible_type"), no);
                assertEquals(november, stored(no).getDate("tax_period"), no);
            }
        } finally {
            cloud.stop();
        }
    }

    @Test
    void anImportWithoutPermissionShowsTheRefusal() {
        open();
        ((Toolbar) view.getControl("toolbarap")).upload("excel_submit", Map.of("清单.xlsx", new byte[] {1}));
        assertTrue(last().startsWith("error: 没有“"), last());
    }
}
