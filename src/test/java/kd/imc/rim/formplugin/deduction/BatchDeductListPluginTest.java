/*
 * Exercises the batch-deduction list form against the TaxPlatform returned by
 * DeductFixture.start(). setUp registers taxpayer T1 on the platform with one account and one
 * invoice, creates a matching local org and invoice, and saves a batch whose userorg row ties that
 * org to T1 and its confirm secret. deduct() opens the list, selects that batch and runs
 * batch_deduct. Tests first check the immediate notification, the badge and the rim_select_log row
 * written per tax number. Then DeductFixture.await polls until the background job finishes, and
 * the tests inspect the platform's purpose and statistic state and the local invoice flags.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import taxplatform.TaxPlatform;

class BatchDeductListPluginTest {
    private TaxPlatform platform;
    private long org;
    private long invoice;
    /**
     * Primary key of the batch saved in setUp; deduct() selects the list row by this value.
     */
    private Object batchId;

    @BeforeEach
    void setUp() throws Exception {
        // Started before any data is added, because the addTaxpayer, addAccount and addInvoice
        // calls below all go to this platform instance.
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", DeductFixture.PERIOD_TEXT, "s1");
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addInvoice("T1", "26", "033001", "2001", "2026-02-01", "100.00", "13.00");
        org = DeductFixture.org("总部", "T1", null, null);
        invoice = DeductFixture.invoice(org, "T1", 26L, "2001", "0", null, null, "13.00");
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("rim_batch_deduct");
        batch.set("name", "总部批量抵扣");
        // Each userorg row pairs an org with its tax number and confirm secret; "s1" matches the
        // secret registered for T1 on the platform above.
        DynamicObject row = batch.getDynamicObjectCollection("userorg").addNew();
        row.set("taxpayer_org", Store.byId("bos_org", org));
        row.set("taxpayer_tax_no", "T1");
        row.set("confirm_secret", "s1");
        Store.save("rim_batch_deduct", batch);
        batchId = batch.getPkValue();
    }

    @AfterEach
    void tearDown() {
        // Stops the platform started in setUp, so every test begins with its own.
        platform.stop();
    }

    /**
     * Returns the single rim_select_log row for T1, or null when none exists;
     * aTaxNoNotLoggedInGoesToTheLoginCheck relies on that null.
     */
    private DynamicObject log() {
        return QueryServiceHelper.queryOne("rim_select_log", "id,tax_no,account,handle_status,operate_type",
                new QFilter("tax_no", "=", "T1").toArray());
    }

    /**
     * Selecting the saved batch before invoking batch_deduct is what separates these paths from
     * the refusal in nothingSelectedIsRefused.
     */
    private ListView deduct() {
        ListView list = (ListView) FormView.open("rim_batch_deduct");
        list.select(batchId);
        list.invokeOperation("batch_deduct");
        return list;
    }

    @Test
    void nothingSelectedIsRefused() {
        FormView list = FormView.open("rim_batch_deduct");
        list.invokeOperation("batch_deduct");
        // With no row selected, the operation's first notification is a tip asking the user to
        // choose data.
        assertEquals("tip: 请选择要执行的数据。", list.notifications.get(0));
    }

    @Test
    void batchDeductLogsEachTaxNoAndDeductsAtThePlatformInTheBackground() throws Exception {
        // 同号码不同代码的发票不是税局勾选的那张
        DynamicObject other = Store.byId("rim_invoice", DeductFixture.invoice(org, "T1", 26L, "2001", "0", null, null, "13.00"));
        // Changing only the invoice code leaves a second local invoice numbered 2001. The last
        // assertion shows that only the invoice whose code matches the platform's 033001 gets its
        // flag changed.
        other.set("invoice_code", "033002");
        Store.save("rim_invoice", other);
        // Logs account a1 in for T1 beforehand; without a session the operation diverts to the
        // login check instead, as the next test shows.
        new NewEtaxDeductService(null).login("T1", "a1", "x", null);
        ListView list = deduct();
        assertEquals("success: 批量处理中，请耐心等待。稍后点击“查看抵扣结果”查看进度并下载结果。", list.notifications.get(0));
        // The view_result badge already counts the new log before the background work has
        // finished.
        assertEquals(1, ((Toolbar) list.getControl("toolbarap")).getBadgeInfo("view_result").getCount());
        // The log row exists as soon as the call returns, with operate_type "9", while its
        // handle_status has yet to change.
        assertEquals("9", log().getString("operate_type"));
        // The deduction runs asynchronously, so the test polls until handle_status becomes "1"
        // before inspecting the platform.
        DeductFixture.await(() -> "1".equals(log().getString("handle_status")));
        assertEquals("1", log().getString("handle_status"));
        assertEquals("1", platform.purposeOf("T1", "033001", "2001"));
        // Besides setting the invoice purpose, the batch leaves T1's statistic table in the
        // CONFIRMED state.
        assertEquals(TaxPlatform.CONFIRMED, platform.statisticStatus("T1"));
        assertEquals("2", Store.byId("rim_invoice", invoice).getString("authenticate_flag"));
        assertEquals("0", Store.byId("rim_invoice", other.getPkValue()).getString("authenticate_flag"));
    }

    @Test
    void aTaxNoNotLoggedInGoesToTheLoginCheck() {
        ListView list = deduct();
        // T1 has no session here, so the operation opens rim_check_login as a child form rather
        // than starting the work.
        assertEquals("rim_check_login", list.lastChild.getFormShowParameter().getFormId());
        // No log row is written while the login is still unresolved.
        assertEquals(null, log());
    }

    @Test
    void inManualModeTheChosenAccountIsLoggedInAndUsed() throws Exception {
        // Turns on manual account choice; with channel "4" configured for T1, the operation opens
        // an account chooser instead of going straight to deduction.
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        DeductFixture.config("rim_deduct_channel", "T1", "4");
        // Second account, registered with the flag that a1 has as true left false, so the chooser
        // has another option to pick.
        platform.addAccount("T1", "a2", "李四", false, false);
        ListView list = deduct();
        FormView chooser = list.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        // Picks a2 in row 0, logs it in through receivelogin on the selected row, then confirms.
        // The order matters because choose refuses an account that is not logged in.
        chooser.edit("account", "a2", 0);
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        // The log records the account chosen in the dialog rather than a1.
        assertEquals("a2", log().getString("account"));
        DeductFixture.await(() -> "1".equals(log().getString("handle_status")));
        assertEquals("1", platform.purposeOf("T1", "033001", "2001"));
    }

    @Test
    void theBadgeCountsTheUsersLogsAndViewResultListsThem() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 1L);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        log.set("operate_type", "9");
        log.set("creater", user);
        log.set("create_time", new Date());
        Store.save("rim_select_log", log);
        FormView list = FormView.open("rim_batch_deduct");
        // The badge counts this hand-made log as soon as the list opens, so the count is computed
        // when the form loads and not only after batch_deduct.
        assertEquals(1, ((Toolbar) list.getControl("toolbarap")).getBadgeInfo("view_result").getCount());
        list.invokeOperation("view_result");
        ListShowParameter shown = (ListShowParameter) list.shownForms.get(0);
        assertEquals("rim_select_log_layout", shown.getBillFormId());
        // view_result opens rim_select_log_layout with exactly two QFilters on its list.
        assertEquals(2, shown.getListFilterParameter().getQFilters().size());
    }

    @Test
    void viewResultListsTheLogsOfABatchOfTwoTaxNos() throws Exception {
        platform.addTaxpayer("T2", DeductFixture.PERIOD_TEXT, "s2");
        platform.addAccount("T2", "a2", "李四", true, false);
        DynamicObject batch = Store.byId("rim_batch_deduct", batchId);
        // Adds a second userorg row for T2 to the batch saved in setUp, so one batch_deduct covers
        // two tax numbers.
        DynamicObject row = batch.getDynamicObjectCollection("userorg").addNew();
        row.set("taxpayer_org", Store.byId("bos_org", DeductFixture.org("分部", "T2", null, null)));
        row.set("taxpayer_tax_no", "T2");
        row.set("confirm_secret", "s2");
        Store.save("rim_batch_deduct", batch);
        // Both tax numbers need a session; otherwise the run would divert to the login check.
        new NewEtaxDeductService(null).login("T1", "a1", "x", null);
        new NewEtaxDeductService(null).login("T2", "a2", "x", null);
        ListView list = deduct();
        // Waits until no rim_select_log row keeps handle_status "3", the status the statistics
        // tests use for a task still running.
        DeductFixture.await(() -> QueryServiceHelper.query("rim_select_log", "id", new QFilter("handle_status", "=", "3").toArray()).isEmpty());
        list.invokeOperation("view_result");
        // cells holds the rows the result list shows; one log per tax number gives two rows.
        List<Map<String, Object>> shown = ((ListView) list.lastChild).cells;
        assertEquals(2, shown.size());
        // Tax numbers are compared as a set, so this assertion does not depend on row order.
        assertEquals(Set.of("T1", "T2"), Set.of(shown.get(0).get("tax_no"), shown.get(1).get("tax_no")));
        assertEquals("1", shown.get(1).get("handle_status"));
    }
}
