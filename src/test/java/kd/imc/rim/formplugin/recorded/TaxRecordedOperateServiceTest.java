/*
 * Tests the ticket pool's recording operations against the tax platform: commit through the
 * summary dialog and, when configured, an account chooser, plus refusals, failure reports, revoke,
 * the maintenance dialogs, batch splitting and the login-page detour. setUp registers taxpayer T1
 * with accounts a1 and a2 and two platform invoices, logs a1 in, and creates local invoices first
 * (purpose 02) and second (purpose 03) with no recording status. list() opens the pool, selects
 * the given ids and clicks an item; summary() plays the summary dialog's answer. Every commit ends
 * in one notification, either a success count or a result listing per failed invoice.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.formplugin.deduction.DeductFixture;
import kd.imc.rim.formplugin.query.InvoiceListFixture;
import taxplatform.TaxPlatform;

class TaxRecordedOperateServiceTest {
    private TaxPlatform platform;
    private long org;
    private long first;
    private long second;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        PermissionServiceHelper.clear();
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        platform.addTaxpayer("T1", "202602", null);
        platform.addAccount("T1", "a1", "张三", true, false);
        platform.addAccount("T1", "a2", "李四", false, false);
        platform.addInvoice("T1", "4", "033001", "1001", "2026-02-01", "100.00", "13.00");
        platform.addInvoice("T1", "4", "033001", "1002", "2026-02-01", "100.00", "13.00");
        // Only a1 of T1 is online before each test, so T2 and T9 start with no session, and
        // choosing a2 has to bring a2 online.
        new NewEtaxDeductService(null).login("T1", "a1", "x", null);
        org = DeductFixture.org("总部", "T1", null, null);
        first = invoice("T1", "1001", "02", null);
        second = invoice("T1", "1002", "03", null);
    }

    @AfterEach
    void tearDown() {
        platform.stop();
    }

    /** An invoice of the org with its recording purpose and status; its tax number records on channel 4. */
    private long invoice(String taxNo, String no, String purpose, String status) {
        // Each call sets the recording channel of the given tax number to 4, so invoices for T2
        // and T9 record on the same channel as T1.
        DeductFixture.config("rim_recorded_channel", taxNo, "4");
        DynamicObject invoice = Store.byId("rim_invoice", DeductFixture.invoice(org, taxNo, 4L, no, "1", "1", null, "13.00"));
        invoice.set("tax_recorded_purpose", purpose);
        invoice.set("tax_recorded_status", status);
        Store.save("rim_invoice", invoice);
        // The id is read from the saved row, which now carries the purpose and status just set.
        return invoice.getLong("id");
    }

    private ListView list(String item, long... ids) {
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        // The long ids are boxed, because select takes objects.
        list.select(Arrays.stream(ids).boxed().toArray());
        list.itemClick("toolbarap", item);
        return list;
    }

    /** The summary dialog hands back the invoices grouped by tax number. */
    private static void summary(FormView dialog, long... ids) {
        // Queries the given rows with the listed fields and wraps them with createRecordedParamNew
        // for recorded_commit; closing the dialog then delivers this to the list, which either
        // submits or opens the account chooser.
        dialog.returnDataToParent(RecordedConstant.createRecordedParamNew(QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,total_tax_amount,effective_tax_amount,buyer_tax_no,org,"
                        + "tax_recorded_purpose", new QFilter("id", "in", Arrays.stream(ids).boxed().toArray()).toArray()),
                "recorded_commit", "1", null));
        dialog.close();
    }

    @Test
    void commitGoesThroughTheSummaryAndTheChosenAccountForEveryPurpose() {
        // With manual_choose_account at 1, the chooser opens after the summary instead of the list
        // recording straight away.
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        ListView list = list("recorded_commit", first, second);
        assertEquals("rim_tax_recorded_commit", list.lastChild.getFormShowParameter().getFormId());
        summary(list.lastChild, first, second);
        FormView chooser = list.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        // The chooser answers per tax number; here T1 is to record with account a2.
        chooser.returnDataToParent(new JSONObject().fluentPut("T1", new JSONObject().fluentPut("specifiedAccount", "a2")));
        chooser.close();
        assertEquals("success: 操作成功:提交入账成功2份", list.notifications.get(0));
        assertTrue(platform.isOnline("T1", "a2"));
        // Each invoice is recorded with its own purpose, 02 for 1001 and 03 for 1002, and the
        // local status takes that value, as the second row's 03 shows.
        assertEquals("02", platform.recordedOf("T1", "033001", "1001"));
        assertEquals("03", platform.recordedOf("T1", "033001", "1002"));
        assertEquals("03", Store.byId("rim_invoice", second).getString("tax_recorded_status"));
    }

    @Test
    void anInvoiceFailingTheCheckIsReportedOnceAfterTheAccountChoice() {
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        // An invoice with an empty number, which the check rejects after the account choice while
        // the valid one is still recorded.
        long noNumber = invoice("T1", "", "02", null);
        ListView list = list("recorded_commit", first, noNumber);
        summary(list.lastChild, first, noNumber);
        list.lastChild.returnDataToParent(new JSONObject().fluentPut("T1", new JSONObject().fluentPut("specifiedAccount", "a2")));
        list.lastChild.close();
        // The single result notification names the invoice as code 033001 with an empty number, so
        // the failure is reported once, not once per step.
        assertEquals("result: 提交入账\n发票：033001_，税号T1，发票号码为空", list.notifications.get(0));
        assertEquals("02", platform.recordedOf("T1", "033001", "1001"));
    }

    @Test
    void anAlreadyRecordedInvoiceIsNotCommitted() {
        long recorded = invoice("T1", "1003", "02", "02");
        ListView list = list("recorded_commit", first, recorded);
        // An invoice whose status is already 02 stops the commit before the summary opens, so no
        // form is shown.
        assertEquals("result: 提交入账\n发票：033001_1003的入账状态不等于未入账，请选择未入账数据。", list.notifications.get(0));
        assertEquals(0, list.shownForms.size());
    }

    @Test
    void aFailedLoginFailsEachInvoiceOnce() {
        long a = invoice("T9", "9001", "02", null);
        long b = invoice("T9", "9002", "03", null);
        // No taxpayer T9 exists at the platform, so its login fails, and no chooser is involved
        // because manual choice is not configured here.
        ListView list = list("recorded_commit", a, b);
        summary(list.lastChild, a, b);
        String shown = list.notifications.get(0);
        assertTrue(shown.startsWith("result: 提交入账\n发票：033001_900"), shown);
        // Three lines: the operation header, then one failure line for each of the two invoices.
        assertEquals(3, shown.split("\n").length);
    }

    @Test
    void revokeAfterAConfirm() {
        // Records 1001 at the platform first; the local row created next for the same number, with
        // status 02, is the only one selected for revoke.
        DeductService.request("/recorded", new JSONObject().fluentPut("taxNo", "T1").fluentPut("operateType", "recorded_commit")
                .fluentPut("invoices", Arrays.asList(new JSONObject().fluentPut("invoiceCode", "033001").fluentPut("invoiceNo", "1001"))));
        long recorded = invoice("T1", "1001", "02", "02");
        ListView list = list("recorded_revoke", recorded);
        assertEquals("是否确认撤销入账？", list.confirmMessage);
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 操作成功:撤销入账成功1份", list.notifications.get(0));
        // Revoke leaves status 06 both at the platform and on the local row.
        assertEquals("06", platform.recordedOf("T1", "033001", "1001"));
        assertEquals("06", Store.byId("rim_invoice", recorded).getString("tax_recorded_status"));
    }

    @Test
    void maintainingTheRecordingTimeShowsTheDialogsAnswer() {
        ListView list = list("maintain_recorded_time", first);
        FormView dialog = list.lastChild;
        assertEquals("rim_recorded_update", dialog.getFormShowParameter().getFormId());
        assertEquals("update_time", dialog.getFormShowParameter().getCustomParam("update_type"));
        // A dialog answer with code 0000 is shown as a success carrying the dialog's message.
        dialog.returnDataToParent(new JSONObject().fluentPut("code", "0000").fluentPut("message", "维护成功"));
        dialog.close();
        list.itemClick("toolbarap", "maintain_recorded_purpose");
        // This answer has code 2002 and no message, and it adds no notification, so the list ends
        // with only the earlier success.
        list.lastChild.returnDataToParent(new JSONObject().fluentPut("code", "2002"));
        list.lastChild.close();
        assertEquals(Arrays.asList("success: 维护成功"), list.notifications);
    }

    @Test
    void splitRecordingCountsEachBatch() {
        DeductService service = DeductServiceFactory.newInstanceForRecordedHandle("4");
        // A batch limit of 1 puts each invoice in its own batch: 1001 records and 9999, unknown to
        // the platform, fails.
        service.maxSizeRecorded = 1;
        List<JSONObject> invoices = new ArrayList<>();
        for (String no : new String[] {"1001", "9999"}) {
            invoices.add(new JSONObject().fluentPut("invoiceCode", "033001").fluentPut("invoiceNo", no).fluentPut("nextEntryMarkStatus", "02"));
        }
        StringBuilder message = new StringBuilder();
        List<JSONObject> results = new ArrayList<>();
        // The counts start at 0 and 0 and are returned increased per batch, failures are appended
        // to message, and results receives one entry.
        Pair<Integer, Integer> counts = new TaxRecordedOperateService("recorded_commit", null).invokeRecordSplit(service, invoices,
                new JSONObject().fluentPut("taxNo", "T1").fluentPut("operateType", "recorded_commit"), 0, 0, message, results);
        // One batch succeeded and one failed, so both counts are 1.
        assertEquals(Pair.of(1, 1), counts);
        assertEquals("发票：033001_9999 部分发票入账失败\r\n", message.toString());
        assertEquals(1, results.size());
    }

    @Test
    void theChosenAccountLogsInOnTheLoginPageAndRecords() {
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        platform.addTaxpayer("T2", "202602", null);
        platform.addAccount("T2", "b1", "张三", true, false);
        // No T2 account is online, so choosing b2 sends the list through the login page before
        // anything is recorded.
        platform.addAccount("T2", "b2", "李四", false, true);
        platform.addInvoice("T2", "4", "033001", "2001", "2026-02-01", "100.00", "13.00");
        long id = invoice("T2", "2001", "02", null);
        ListView list = list("recorded_commit", id);
        summary(list.lastChild, id);
        JSONObject chosen = new JSONObject().fluentPut("T2", new JSONObject().fluentPut("specifiedAccount", "b2"));
        list.lastChild.returnDataToParent(chosen);
        list.lastChild.close();
        // b2 logs in at the platform before the login page reports "success" back to the list.
        DeductService.request("/login", new JSONObject().fluentPut("taxNo", "T2").fluentPut("account", "b2").fluentPut("code", "1234"));
        list.lastChild.returnDataToParent("success");
        list.lastChild.close();
        // The form opened after the login page closes is answered with the same choice again, and
        // only then is the invoice recorded.
        list.lastChild.returnDataToParent(chosen);
        list.lastChild.close();
        assertEquals("success: 操作成功:提交入账成功1份", list.notifications.get(0));
        assertEquals("02", platform.recordedOf("T2", "033001", "2001"));
    }

    @Test
    void aBatchWithAnInvoiceUnknownToTheBureauRecordsNone() {
        // Without a batch limit both invoices go in one batch, and the unknown 9999 makes the
        // whole batch fail.
        long unknown = invoice("T1", "9999", "02", null);
        ListView list = list("recorded_commit", first, unknown);
        summary(list.lastChild, first, unknown);
        assertTrue(list.notifications.get(0).contains("部分发票入账失败"), list.notifications.get(0));
        // Neither the platform nor the local row records 1001, unlike the split test, where 1001
        // in its own batch is recorded.
        assertEquals(null, platform.recordedOf("T1", "033001", "1001"));
        assertEquals(null, Store.byId("rim_invoice", first).getString("tax_recorded_status"));
    }
}
