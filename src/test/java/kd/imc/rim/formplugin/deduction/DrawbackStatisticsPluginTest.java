/*
 * Tests for the rim_drawback_statistics form. setUp gives T1 two invoices on the platform, of
 * types 4 and 21, both selected with "3" in the current period, and matching Store invoices under
 * an org whose tax org is set. It also switches the request org. Each test calls open with a
 * channel value, which is saved as the rim_deduct_channel config before the form opens behind the
 * licence with the period and querytype "1" already entered. The tests then drive queries, the
 * confirm dialog, account choosing and export, and read the results through row and last.
 */
package kd.imc.rim.formplugin.deduction;

import static kd.imc.rim.formplugin.deduction.DeductFixture.PERIOD;
import static kd.imc.rim.formplugin.deduction.DeductFixture.PERIOD_TEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;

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
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;
import taxplatform.TaxPlatform;

class DrawbackStatisticsPluginTest {
    /**
     * The request org is read when the instance is built, before setUp changes it, so tearDown can
     * put it back for the next test class.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long taxOrg;
    private long org;
    private long special;

    @BeforeEach
    void setUp() throws Exception {
        // start() clears the Store, so the platform data and the Store records below are always
        // built on an empty Store.
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", PERIOD_TEXT, null);
        platform.addInvoice("T1", "4", "033001", "1001", "2026-02-01", "100.00", "13.00");
        platform.addInvoice("T1", "21", "033001", "1002", "2026-02-02", "200.00", "26.00");
        platform.selected("T1", "033001", "1001", "3", PERIOD_TEXT);
        platform.selected("T1", "033001", "1002", "3", PERIOD_TEXT);
        taxOrg = DeductFixture.org("税务组织", "T1", null, null);
        org = DeductFixture.org("总部", "T1", null, taxOrg);
        // Only the type-4 invoice's id is kept, because the confirm test checks its
        // authenticate_flag afterwards.
        special = local(4L, "1001", "13.00");
        local(21L, "1002", "26.00");
        // Forms opened after this see org as the current org, and the tests expect the tax number
        // T1 that this org was given.
        RequestContext.get().setOrgId(org);
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        RequestContext.get().setOrgId(contextOrg);
    }

    /** A stored invoice selected for export drawback this month. */
    private long local(long type, String no, String tax) {
        DynamicObject invoice = Store.byId("rim_invoice", DeductFixture.invoice(org, "T1", type, no, "3", "3", null, tax));
        invoice.set("tax_org", Store.byId("bos_org", taxOrg));
        invoice.set("tenant_no", "tenant");
        invoice.set("delete", "1");
        invoice.set("check_status", "1");
        Store.save("rim_invoice", invoice);
        return invoice.getLong("id");
    }

    private FormView open(String dkType) {
        // The channel value is saved before the form opens, so it is already in the Store when the
        // open handlers run. Tests pass "2", "4" or "5".
        DeductFixture.config("rim_deduct_channel", "T1", dkType);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_drawback_statistics");
        FormView view = DeductFixture.openBehindLicence(p, null);
        // The period and querytype "1" are entered after the licence events have run, so every
        // test starts from the same values; the tests that want "0" edit it again.
        view.edit("curr_tax_period", PERIOD, -1);
        view.edit("querytype_group", "1", -1);
        return view;
    }

    private static String last(FormView view) {
        // Returns the newest notification, in the form "kind: text". It throws if the view has
        // sent none.
        return view.notifications.get(view.notifications.size() - 1);
    }

    private static String row(FormView view, int row) {
        DynamicObject r = view.getModel().getEntryEntity("entryentity_cur").get(row);
        // Builds type:count:effective amount, with trailing zeros stripped, so a type-21 row with
        // one invoice and 26.00 reads "21:1:26".
        return r.getString("c_deduct_invoice_type") + ":" + r.getInt("c_deduct_num") + ":" + r.getBigDecimal("c_deducteffectiveamount").stripTrailingZeros().toPlainString();
    }

    @Test
    void openEmbedsThePeriodsDrawbackInvoicesAndClosesWithTheList() {
        FormView view = open("2");
        assertEquals("T1", view.getModel().getValue("tax_no"));
        view.clientCallBack("queryInvoice");
        ListShowParameter list = (ListShowParameter) view.lastChild.getFormShowParameter();
        assertEquals("drawback_period", list.getCustomParam("querytype"));
        // The child list's own filters, run against rim_invoice, must match exactly the two
        // invoices saved in setUp.
        assertEquals(2, QueryServiceHelper.query("rim_invoice", "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size());
        // The child returns "close" before it closes, and the parent is expected to close as well.
        view.lastChild.returnDataToParent("close");
        view.lastChild.close();
        assertTrue(view.closed);
    }

    @Test
    void queryShowsThePlatformsDrawbackStatisticsAndOffersConfirmThisMonth() {
        FormView view = open("2");
        // With querytype "0", the platform's two selected invoices fill the grid. The type-21 row
        // is expected first, the confirm button is shown and the wizard is on step 1.
        view.edit("querytype_group", "0", -1);
        view.invokeOperation("query_current_statistics");
        assertEquals("21:1:26", row(view, 0));
        assertEquals("4:1:13", row(view, 1));
        assertEquals(Boolean.TRUE, view.visible.get("confirm_statistics"));
        assertEquals(1, ((Wizard) view.getControl("wizardap")).getWizardCurrentStep().get("currentStep"));
    }

    @Test
    void lqChannelCountsTheStoredInvoicesWithOnlyTheTaxOrgFilled() {
        // Channel "5" with only the tax org entered. Querytype is expected to be "1", the rows
        // follow the Store invoices in type order 4 then 21, and the invoice amount column stays
        // zero.
        FormView view = open("5");
        view.edit("org", null, -1);
        view.edit("taxorg", taxOrg, -1);
        assertEquals("1", view.getModel().getValue("querytype_group"));
        view.invokeOperation("query_current_statistics");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_cur");
        assertEquals(2, rows.size());
        assertEquals("4:1:13", row(view, 0));
        assertEquals("21:1:26", row(view, 1));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(0).getBigDecimal("c_deduct_invoice_amount")));
    }

    @Test
    void confirmSignsAndConfirmsTheStoredInvoices() {
        FormView view = open("2");
        view.invokeOperation("confirm_statistics");
        // The confirmation is answered Yes. The stored type-4 invoice's flag moves from "3" to
        // "2", the wizard advances to step 2, and a rim_select_log row with operate_type "10" gets
        // handle_status "1".
        assertEquals("确定要确认退税勾选统计表吗?", view.confirmMessage);
        view.answer(MessageBoxResult.Yes);
        assertEquals("success: 确认退税统计表成功。", last(view));
        assertEquals("2", Store.byId("rim_invoice", special).getString("authenticate_flag"));
        assertEquals(2, ((Wizard) view.getControl("wizardap")).getWizardCurrentStep().get("currentStep"));
        assertEquals("1", QueryServiceHelper.queryOne("rim_select_log", "handle_status", new QFilter("operate_type", "=", "10").toArray())
                .getString("handle_status"));
    }

    @Test
    void severalAccountsAreChosenInADialogThenTheQueryResumes() {
        // With manual_choose_account on and two accounts for T1, channel "4" opens the account
        // chooser instead of querying. Choosing row 0 stores "a1" in the parent's page cache under
        // "specifiedAccount:" + tax number, and the query then finishes with two rows.
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addAccount("T1", "a2", "李四", false, false);
        FormView view = open("4");
        view.edit("querytype_group", "0", -1);
        view.invokeOperation("query_current_statistics");
        FormView chooser = view.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        assertEquals("a1", view.getPageCache().get("specifiedAccount:T1"));
        assertEquals(2, view.getModel().getEntryEntity("entryentity_cur").size());
    }

    @Test
    void aSmallScaleTaxpayerIsRefused() {
        // taxpayer_type "2" is written on the bdm_org record that shares the org's id, which is
        // the record the form is expected to check before it queries.
        DynamicObject taxpayer = Store.byId("bdm_org", org);
        taxpayer.set("taxpayer_type", "2");
        Store.save("bdm_org", taxpayer);
        FormView view = open("2");
        view.invokeOperation("query_current_statistics");
        assertEquals("error: 小规模纳税人不支持抵扣勾选及抵扣统计", last(view));
    }

    @Test
    void exportWritesTheGridsRows() throws Exception {
        FormView view = open("2");
        // The first export happens before any query and only sends a tip. After the query, sheet
        // rows 3 and 4 (zero-based) hold 26 and 13 in column 3, in the same order as grid rows 0
        // and 1.
        view.invokeOperation("export");
        assertEquals("tip: 暂无统计数据。", last(view));
        view.edit("querytype_group", "0", -1);
        view.invokeOperation("query_current_statistics");
        view.invokeOperation("export");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.urls.get(0));
                Workbook book = new XSSFWorkbook(in)) {
            assertEquals(26, (int) book.getSheet("统计表").getRow(3).getCell(3).getNumericCellValue());
            assertEquals(13, (int) book.getSheet("统计表").getRow(4).getCell(3).getNumericCellValue());
        }
    }

    @Test
    void confirmSendsTheChosenAccountAndShowsTheStatus() {
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addAccount("T1", "a2", "李四", false, false);
        FormView view = open("4");
        view.invokeOperation("confirm_statistics");
        // Instead of driving the chooser's grid, the child returns a JSON object that maps T1 to
        // its specifiedAccount "a2", and then closes; the Yes answer then confirms with that
        // account.
        view.lastChild.returnDataToParent(new JSONObject().fluentPut("T1", new JSONObject().fluentPut("specifiedAccount", "a2")));
        view.lastChild.close();
        view.answer(MessageBoxResult.Yes);
        assertEquals("success: 确认退税统计表成功。", last(view));
        assertEquals("统计表状态：已确认统计表", ((Label) view.getControl("label_statistics_status")).getText());
    }

    @Test
    void queryAnswersTheRequestedPeriodAndType() {
        // A third invoice of 39.00 is selected only for the previous period. With querytype "1",
        // that period shows just this invoice and the period label. With "0", the same period
        // shows no rows.
        String prev = DateUtils.format(DateUtils.addMonth(PERIOD, -1), "yyyyMM");
        platform.addInvoice("T1", "4", "033001", "1003", "2026-01-01", "300.00", "39.00");
        platform.selected("T1", "033001", "1003", "3", prev);
        FormView view = open("2");
        view.edit("curr_tax_period", DateUtils.addMonth(PERIOD, -1), -1);
        view.invokeOperation("query_current_statistics");
        assertEquals("4:1:39", row(view, 0));
        assertEquals("当前属期:" + prev, ((Label) view.getControl("label_cur_period")).getText());
        view.edit("querytype_group", "0", -1);
        view.invokeOperation("query_current_statistics");
        assertEquals(0, view.getModel().getEntryEntity("entryentity_cur").size());
    }
}
