/*
 * Tests the current-period deduction statistics form rim_deduct_statistics_current against the
 * TaxPlatform from DeductFixture. setUp registers T1 with three invoices, two of them selected for
 * the period, stores local copies of 1001 and 1002 under a new org, and makes that org the request
 * context's org; tearDown restores the original. open() writes the rim_deduct_channel config for
 * T1 before opening the form, so each test picks the channel through the dkType it passes.
 * created() runs the create_statistics confirm-and-tick sequence as the starting point for the
 * cancel, confirm and export tests. Assertions read labels, button visibility, notifications,
 * platform state and rim_select_log rows by operate_type.
 */
package kd.imc.rim.formplugin.deduction;

import static kd.imc.rim.formplugin.deduction.DeductFixture.PERIOD_TEXT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import taxplatform.TaxPlatform;

class CurrentDeductStatisticsPluginTest {
    /**
     * Captured at construction so tearDown can restore the org that setUp overwrites.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long org;
    private long i1001;
    private long i1002;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        // Registered without a confirm secret; the confirm test registers T1 again with "123456".
        taxpayer(null);
        org = DeductFixture.org("总部", "T1", null, null);
        i1001 = local("1001");
        i1002 = local("1002");
        // Makes the new org current, so the form opens on T1; tearDown undoes this.
        RequestContext.get().setOrgId(org);
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        RequestContext.get().setOrgId(contextOrg);
    }

    /** T1 on the platform: three invoices, two of them selected for deduction this period. */
    private void taxpayer(String secret) {
        platform.addTaxpayer("T1", PERIOD_TEXT, secret);
        for (String no : new String[] {"1001", "1002", "1003"}) {
            platform.addInvoice("T1", "27", "033001", no, "2026-02-01", "100.00", "10.00");
        }
        platform.selected("T1", "033001", "1001", "1", PERIOD_TEXT);
        platform.selected("T1", "033001", "1002", "1", PERIOD_TEXT);
    }

    /**
     * Each field set below goes through set(), which reloads the invoice and saves it again.
     */
    private long local(String no) {
        long id = DeductFixture.invoice(org, "T1", 27L, no, "1", "1", null, "10.00");
        set(id, "tenant_no", "tenant");
        set(id, "check_status", "1");
        return id;
    }

    /**
     * Reloads the invoice by id and saves it on every call, so changing several fields means
     * several separate saves.
     */
    private static void set(long id, String field, Object value) {
        DynamicObject invoice = Store.byId("rim_invoice", id);
        invoice.set(field, value);
        Store.save("rim_invoice", invoice);
    }

    private static String field(long id, String field) {
        return Store.byId("rim_invoice", id).getString(field);
    }

    private FormView open(String dkType) {
        DeductFixture.config("rim_deduct_channel", "T1", dkType);
        return FormView.open("rim_deduct_statistics_current");
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Newest notification, since earlier steps may already have added others.
     */
    private static String last(FormView view) {
        return view.notifications.get(view.notifications.size() - 1);
    }

    /**
     * Looks the log up by operate_type alone; each test produces one row for each type it checks.
     */
    private static DynamicObject log(String operateType) {
        return QueryServiceHelper.queryOne("rim_select_log", "handle_status,result_json", new QFilter("operate_type", "=", operateType).toArray());
    }

    /**
     * Counts the invoices that match the list's own QFilters, which checks what the list would
     * show without rendering it.
     */
    private static int count(ListShowParameter list) {
        return QueryServiceHelper.query("rim_invoice", "id", list.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size();
    }

    /**
     * Answers the create prompt with Yes, then ticks the view once so that asynchronous channels
     * such as "5" also finish creating the table.
     */
    private FormView created(String dkType) throws InterruptedException {
        FormView view = open(dkType);
        view.invokeOperation("create_statistics");
        view.answer(MessageBoxResult.Yes);
        DeductFixture.tick(view);
        return view;
    }

    @Test
    void openShowsTheTaxpayerEmbedsThePeriodInvoicesAndClosesWithTheList() {
        FormView view = open("2");
        assertEquals("纳税人识别号:T1", label(view, "label_cur_taxno"));
        assertEquals(PERIOD_TEXT, label(view, "label_curr_tax_period"));
        // On channel "2" the create button stays hidden until a query has run, as
        // queryFillsTheGridStatusAndButtonsFromThePlatform shows.
        assertEquals(Boolean.FALSE, view.visible.get("create_statistics"));
        // queryInvoice embeds the current-period list in a container, and its filter matches the
        // two selected invoices.
        view.clientCallBack("queryInvoice");
        ListShowParameter list = (ListShowParameter) view.shownForms.get(0);
        assertEquals("current_period", list.getCustomParam("querytype"));
        assertEquals(ShowType.InContainer, list.getOpenStyle().getShowType());
        assertEquals(2, count(list));
        // Returning "close" from the embedded list also closes the statistics form.
        view.lastChild.returnDataToParent("close");
        view.lastChild.close();
        assertTrue(view.closed);
    }

    @Test
    void switchingTheOrgShowsThatTaxpayerAndReloadsTheList() {
        FormView view = open("2");
        // Switching to an org with tax number T2 updates the label and tax_no and issues
        // queryInvoice again, giving two callbacks in total.
        view.edit("org", DeductFixture.org("分公司", "T2", null, null), -1);
        assertEquals("纳税人识别号:T2", label(view, "label_cur_taxno"));
        assertEquals("T2", view.getModel().getValue("tax_no"));
        assertEquals(2, view.clientCallBacks.stream().filter("queryInvoice"::equals).count());
    }

    @Test
    void queryFillsTheGridStatusAndButtonsFromThePlatform() {
        FormView view = open("2");
        // On channel "2" the query yields one row for invoice type 27 with two invoices and an
        // effective amount of 20, that is two invoices with 10.00 tax each.
        view.invokeOperation("query_current_statistics");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity_cur");
        assertEquals(1, rows.size());
        assertEquals("27", rows.get(0).getString("c_deduct_invoice_type"));
        assertEquals(2, rows.get(0).getInt("c_deduct_num"));
        assertEquals(0, new BigDecimal("20").compareTo(rows.get(0).getBigDecimal("c_deducteffectiveamount")));
        assertEquals("统计表状态：未生成统计表", label(view, "label_statistics_status"));
        // No table exists yet, so create is offered and cancel is hidden.
        assertEquals(Boolean.TRUE, view.visible.get("create_statistics"));
        assertEquals(Boolean.FALSE, view.visible.get("cance_statistics"));
    }

    @Test
    void createAsksThenCreatesAndLogs() throws Exception {
        FormView view = open("2");
        view.invokeOperation("create_statistics");
        // Create asks for confirmation first and does nothing until the answer arrives.
        assertEquals("确定要申请生成统计表吗?", view.confirmMessage);
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.notifications.contains("success: 生成抵扣统计表成功。"));
        assertEquals("02", platform.statisticStatus("T1"));
        // updated this month: a pre-statistic table (25) that cannot be confirmed yet
        assertEquals("25", view.getModel().getValue("tjbb_status"));
        assertEquals(Boolean.TRUE, view.visible.get("cance_statistics"));
        // The operate_type "7" log row ends with handle_status "1".
        assertEquals("1", log("7").getString("handle_status"));
    }

    @Test
    void createOnAnAsyncChannelIsPolledThroughTheProgress() throws Exception {
        FormView view = open("5");
        view.invokeOperation("create_statistics");
        view.answer(MessageBoxResult.Yes);
        // On channel "5" creation is asynchronous: the loading text stays until the next tick,
        // after which the grid is refreshed.
        assertEquals("处理中", view.loading);
        DeductFixture.tick(view);
        assertEquals(null, view.loading);
        assertTrue(view.notifications.contains("success: 生成抵扣统计表成功。"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity_cur").size());
        assertEquals("1", log("7").getString("handle_status"));
    }

    @Test
    void createIsRefusedWhileASelectTaskIsRunning() {
        SelectLog task = new SelectLog();
        task.setTaxNo("T1");
        task.setOperateType("1");
        task.setHandleStatus("3");
        // A T1 select log with handle_status "3" counts as an unfinished selection task and blocks
        // creation before any prompt is shown.
        SelectAccountService.insertSelectLog(task);
        FormView view = open("2");
        view.invokeOperation("create_statistics");
        assertTrue(last(view).startsWith("error: 存在发票勾选或撤销勾选的任务未处理完成"));
        assertEquals(null, view.confirmMessage);
    }

    @Test
    void cancelWithdrawsTheTableAndUnconfirmsTheInvoices() throws Exception {
        FormView view = created("2");
        set(i1001, "authenticate_flag", "2");
        // i1001 was flagged "2" after creation so the test can see cancel put it back to "1".
        view.invokeOperation("cance_statistics");
        assertEquals("确定要撤销统计表吗?", view.confirmMessage);
        view.answer(MessageBoxResult.Yes);
        assertEquals("success: 抵扣统计表撤销成功，您可以继续勾选发票然后再次生成统计。", last(view));
        assertEquals("01", platform.statisticStatus("T1"));
        assertEquals("1", field(i1001, "authenticate_flag"));
        // Cancel returns the platform table to "01" and writes an operate_type "-7" log row.
        assertEquals("1", log("-7").getString("handle_status"));
    }

    @Test
    void confirmWithTheSecretDialogConfirmsTheInvoices() throws Exception {
        // Registers T1 again, now with secret 123456, which the confirm dialog must match.
        taxpayer("123456");
        FormView view = created("2");
        view.invokeOperation("confirm_statistics");
        assertEquals("rim_confirm_statistics", view.lastChild.getFormShowParameter().getFormId());
        view.lastChild.returnDataToParent("000000");
        view.lastChild.close();
        // A wrong secret only yields a tip, so confirm can be tried again on the same form.
        assertEquals("tip: 确认抵扣统计表失败:确认密码错误。", last(view));
        view.invokeOperation("confirm_statistics");
        view.lastChild.returnDataToParent("123456");
        view.lastChild.close();
        assertEquals("success: 确认抵扣统计表成功。", last(view));
        // The right secret moves the platform to "05" and sets authenticate_flag "2" on the local
        // invoices.
        assertEquals("05", platform.statisticStatus("T1"));
        assertEquals("2", field(i1002, "authenticate_flag"));
        assertEquals("1", log("8").getString("handle_status"));
    }

    @Test
    void confirmOnTheLqChannelWarnsOfACountMismatchThenPolls() throws Exception {
        FormView view = created("5");
        set(i1002, "deduction_purpose", "2");
        // i1002 had its deduction_purpose changed, so the pool has one selected invoice against
        // the platform's two, and the warning reports 2 against 1.
        view.invokeOperation("confirm_statistics");
        assertTrue(view.confirmMessage.startsWith("乐企统计份数（2份）与票池已勾选发票数（1份）不一致"));
        view.answer(MessageBoxResult.Yes);
        // Going ahead despite the warning starts an asynchronous confirm, which the tick
        // completes.
        DeductFixture.tick(view);
        assertEquals("success: 确认抵扣统计表成功。", last(view));
        assertEquals("05", platform.statisticStatus("T1"));
        assertEquals("2", field(i1001, "authenticate_flag"));
    }

    @Test
    void exportWritesStatisticsAndInvoicesToExcel() throws Exception {
        FormView view = created("2");
        view.invokeOperation("export");
        // Export is asynchronous; after the tick exactly one download URL is set, and it is read
        // back from the temp file cache.
        DeductFixture.tick(view);
        assertEquals(1, view.urls.size());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.urls.get(0));
                Workbook book = new XSSFWorkbook(in)) {
            // Zero-based cells: row 3, column 1 of the statistics sheet holds the count 2, and row
            // 4, column 2 of the details sheet holds invoice 1002.
            assertEquals(2, (int) book.getSheet("统计表").getRow(3).getCell(1).getNumericCellValue());
            assertEquals("1002", book.getSheet("发票明细").getRow(4).getCell(2).getStringCellValue());
        }
    }

    @Test
    void exportNeedsStatisticsAndAQueryAnOrg() {
        FormView view = open("2");
        view.invokeOperation("export");
        // Without a prior query there are no statistics to export.
        assertEquals("tip: 暂无统计数据。", last(view));
        // Clearing the org leaves both orgs empty, which the query refuses with an error.
        view.edit("org", null, -1);
        view.invokeOperation("query_current_statistics");
        assertEquals("error: “核算组织”和“税务组织”不能同时为空。", last(view));
    }

    @Test
    void updatingLqInvoicesSavesThePlatformsSelectionAndPollsItsState() throws Exception {
        set(i1002, "authenticate_flag", "0");
        set(i1002, "deduction_purpose", null);
        // i1002 was reset locally, so only the platform's selection can restore its purpose and
        // flag.
        FormView view = open("5");
        view.invokeOperation("query_lq_invoices");
        assertEquals("success: 已勾选发票更新中,请稍后刷新勾选统计清单。", last(view));
        // The update runs in the background; the test waits until the purpose is back and
        // hasLqPurposePending reports nothing left for T1.
        DeductFixture.await(() -> "1".equals(field(i1002, "deduction_purpose")) && !DeductStatisticsService.hasLqPurposePending("T1"));
        // The form's state-check callback is fired once by hand so the label picks up the finished
        // state.
        view.clientCallBack("checkLqQueryState");
        assertEquals("用途查询状态：完成", label(view, "label_lq_query_state"));
        assertEquals("1", field(i1002, "authenticate_flag"));
    }

    @Test
    void changeTaxPeriodOpensTheDialogAndChangesThePeriod() {
        FormView view = open("5");
        view.invokeOperation("change_taxperiod");
        assertEquals(PERIOD_TEXT, view.lastChild.getFormShowParameter().getCustomParam("taxPeriod"));
        // The dialog received the current period, and returning status "1" with 209912 updates
        // both the label and the value stored for DeductionConstant.getSkssq.
        view.lastChild.returnDataToParent(Map.of("taxPeriod", "209912", "status", "1"));
        view.lastChild.close();
        assertEquals("success: 变更税款所属期成功，当前属期为：209912。", last(view));
        assertEquals("209912", label(view, "label_curr_tax_period"));
        assertEquals("209912", DeductionConstant.getSkssq("T1"));
    }

    @Test
    void changeTaxPeriodOnAnUnknownChannelShowsTheChannelError() {
        FormView view = open("9");
        view.invokeOperation("change_taxperiod");
        // Channel "9" leads the period change to report a configuration error instead of opening
        // the dialog.
        assertEquals("error: 税局接口配置错误", last(view));
    }

    @Test
    void clickingARowsCountListsItsInvoices() {
        FormView view = open("2");
        view.invokeOperation("query_current_statistics");
        ((EntryGrid) view.getControl("entryentity_cur")).hyperLinkClick("c_deduct_num", 0);
        // Clicking the count hyperlink in row 0 opens the matching invoices in a new main tab, and
        // count() confirms its filter selects both.
        ListShowParameter list = (ListShowParameter) view.lastChild.getFormShowParameter();
        assertEquals("抵扣勾选", list.getCaption());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        assertEquals(2, count(list));
    }

    @Test
    void severalAccountsAreChosenInADialogThenTheQueryResumes() {
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addAccount("T1", "a2", "李四", false, false);
        // Manual account choice with two accounts on channel "4" interrupts the query with the
        // chooser, and the grid stays empty until the dialog returns.
        FormView view = open("4");
        view.invokeOperation("query_current_statistics");
        FormView chooser = view.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        assertEquals(0, view.getModel().getEntryEntity("entryentity_cur").size());
        chooser.edit("account", "a2", 0);
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        assertTrue(platform.isOnline("T1", "a2"));
        // The chosen account is kept in the page cache under specifiedAccount:T1, and the query
        // resumes after the dialog closes, filling the grid.
        assertEquals("a2", view.getPageCache().get("specifiedAccount:T1"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity_cur").size());
    }
}
