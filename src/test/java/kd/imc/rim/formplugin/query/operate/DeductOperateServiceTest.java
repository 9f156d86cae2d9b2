/*
 * Tests the deduction list's select and undo toolbar operations end to end against a tax platform
 * that DeductFixture starts. setUp registers taxpayer T1 with account a1 and two platform
 * invoices, then creates matching rim_invoice rows under one org and keeps their ids in first and
 * second. Each test opens the deduction list, clicks a toolbar item and drives the child forms
 * that open (edit form, login check) by returning data and closing them. It then asserts the
 * list's notifications, the purpose held at the platform and the stored authenticate_flag.
 * tearDown stops the platform, so every test starts from a fresh one.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.formplugin.deduction.DeductFixture;
import kd.imc.rim.formplugin.query.InvoiceListFixture;
import taxplatform.TaxPlatform;

class DeductOperateServiceTest {
    private TaxPlatform platform;
    /**
     * Ids of the local rim_invoice rows whose numbers 1001 and 1002 match the two platform
     * invoices, so requests about them find counterparts at the platform.
     */
    private long first;
    private long second;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        // Permissions are cleared first so that only the VIEW grant below, on all orgs, applies to
        // the list.
        PermissionServiceHelper.clear();
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        platform.addTaxpayer("T1", "202602", null);
        platform.addAccount("T1", "a1", "张三", true, true);
        platform.addInvoice("T1", "4", "033001", "1001", "2026-02-01", "100.00", "13.00");
        platform.addInvoice("T1", "4", "033001", "1002", "2026-02-01", "100.00", "13.00");
        long org = DeductFixture.org("总部", "T1", null, null);
        first = DeductFixture.invoice(org, "T1", 4L, "1001", "0", null, null, "13.00");
        second = DeductFixture.invoice(org, "T1", 4L, "1002", "0", null, null, "13.00");
    }

    @AfterEach
    void tearDown() {
        platform.stop();
    }

    /** The account logs in at the platform with its text-message code. */
    private static void login() {
        // Posts the platform's /login call directly; the first test calls it before answering the
        // login check, and the undo test calls it before talking to the platform itself.
        DeductService.request("/login", new JSONObject().fluentPut("taxNo", "T1").fluentPut("account", "a1").fluentPut("code", "8888"));
    }

    private ListView selectBoth() {
        // Opens the deduction list for org 0 and selects both local invoices, the starting point
        // of the select and undo tests.
        ListView list = InvoiceListFixture.open("deduction", 0L, null, null);
        list.select(first, second);
        return list;
    }

    @Test
    void selectGoesThroughTheEditFormTheLoginCheckAndTheBackgroundTask() throws Exception {
        ListView list = selectBoth();
        list.itemClick("toolbarap", "deduction_select");
        // lastChild is the form the click just opened, here the edit form that receives the
        // selection as its "invoices" parameter.
        FormView edit = list.lastChild;
        assertEquals("rim_deduct_edit", edit.getFormShowParameter().getFormId());
        assertEquals("抵扣勾选数据编辑", edit.getFormShowParameter().getCaption());
        assertEquals(2, ((JSONArray) edit.getFormShowParameter().getCustomParam("invoices")).size());

        // the edit form hands back the request for the invoices
        JSONObject param = DeductionConstant.getSelectParamJson("deduction", "deduction_select", 0L);
        param.put("deductName", "抵扣勾选");
        param.put("invoices", new JSONArray());
        for (DynamicObject row : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,"
                + "invoice_amount,total_tax_amount,effective_tax_amount,saler_name,buyer_tax_no,org,not_deductible_type",
                new QFilter("id", "in", Arrays.asList(first, second)).toArray())) {
            param.getJSONArray("invoices").add(DeductionConstant.createSelectJson(row, "1"));
        }
        // Data is returned before close, because closing is what delivers it to the list; only
        // after that close does the login check appear as lastChild.
        edit.returnDataToParent(param);
        edit.close();

        // not logged in: the login check opens and hands the groups back after the login
        FormView check = list.lastChild;
        assertEquals("rim_check_login", check.getFormShowParameter().getFormId());
        login();
        // The check is answered with the same taxNoInfos it was opened with, which lets the list
        // go on to the submission.
        check.returnDataToParent(check.getFormShowParameter().getCustomParam("taxNoInfos"));
        check.close();
        // The submission runs as a background task, so the test waits until both the submit notice
        // and the query-result notice have arrived.
        DeductFixture.await(() -> list.notifications.size() >= 2);
        assertEquals(Arrays.asList("success: 操作成功:提交抵扣勾选成功2份", "success: 操作成功:查询抵扣勾选结果成功2份"), list.notifications);
        // Both sides are checked: the platform now holds purpose 1 for invoice 1002, and the local
        // row of 1001 has authenticate_flag 1.
        assertEquals("1", platform.purposeOf("T1", "033001", "1002"));
        assertEquals("1", Store.byId("rim_invoice", first).getString("authenticate_flag"));
    }

    @Test
    void undoConfirmsTheCountAndTotalsThenCancelsAtThePlatform() {
        // The undo test asserts the outcome right after the confirmation answer, without awaiting,
        // with enable_big_task at 0 and T1 on deduct channel 4.
        DeductFixture.config("rim_deduction", "enable_big_task", "0");
        DeductFixture.config("rim_deduct_channel", "T1", "4");
        login();
        // Both invoices are first selected at the platform and flagged 1 locally, so the undo
        // starts from invoices that are selected on both sides.
        DeductService.request("/select", new JSONObject().fluentPut("taxNo", "T1").fluentPut("invoices", Arrays.asList(
                new JSONObject().fluentPut("invoiceCode", "033001").fluentPut("invoiceNo", "1001"),
                new JSONObject().fluentPut("invoiceCode", "033001").fluentPut("invoiceNo", "1002"))));
        for (long id : new long[] {first, second}) {
            DynamicObject invoice = Store.byId("rim_invoice", id);
            invoice.set("authenticate_flag", "1");
            Store.save("rim_invoice", invoice);
        }
        ListView list = selectBoth();
        list.itemClick("toolbarap", "deduction_unselect");
        assertEquals("确定撤销抵扣勾选吗？", list.confirmMessage);
        // The deductible tax total is 2 × 13.00 = 26.00, one 13.00 per invoice, while the
        // price-and-tax total of these rows comes to 0.00.
        assertEquals("发票数量：2份，总价税合计：0.00，总可抵扣税额：26.00。", list.confirmDetail);
        list.answer(MessageBoxResult.Yes);
        assertEquals("success: 操作成功:撤销勾选成功2份", list.notifications.get(0));
        // After the undo the platform holds no purpose for 1001, and the local flag of the second
        // row is back to 0.
        assertNull(platform.purposeOf("T1", "033001", "1001"));
        assertEquals("0", Store.byId("rim_invoice", second).getString("authenticate_flag"));
    }

    @Test
    void withoutASelectionOrATaxNumberNothingIsSubmitted() {
        // The first click has nothing selected and gives the "select an invoice first" tip; the
        // edit form opened after selecting then returns an empty invoice list, which gives the
        // empty tax number tip.
        ListView list = InvoiceListFixture.open("deduction", 0L, null, null);
        list.itemClick("toolbarap", "deduction_select");
        list.select(first);
        list.itemClick("toolbarap", "deduction_select");
        FormView edit = list.lastChild;
        edit.returnDataToParent(new JSONObject().fluentPut("deductName", "抵扣勾选").fluentPut("invoices", new JSONArray()));
        edit.close();
        assertEquals(Arrays.asList("tip: 请先选择发票", "tip: 发票的税号信息为不能为空。"), list.notifications);
        // One shown form means only the edit form opened; no login check followed either refusal.
        assertEquals(1, list.shownForms.size());
    }
}
