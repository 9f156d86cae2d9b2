/*
 * Tests for the rim_ready_dudect_confirm form, which summarises pre-selected invoices per org and
 * pushes them to the platform on select_confirm. setUp gives T1 one account and four platform
 * invoices. It saves a head org and a branch under a shared tax org, six Store invoices with mixed
 * flags, purposes and types, and one sales-tax record for head. Permissions are cleared, so only
 * confirm() grants the confirm right. The form always opens behind the licence, and the tests read
 * the summary grid, the list parameters that were shown, the platform's purposes and the operation
 * log.
 */
package kd.imc.rim.formplugin.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import taxplatform.TaxPlatform;

class ReadyDudectSelectConfirmPluginTest {
    /**
     * The request org is read at construction and restored in tearDown, after setUp has made head
     * the current org.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long head;
    private long branch;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", DeductFixture.PERIOD_TEXT, null);
        platform.addAccount("T1", "a1", "张三", true, false);
        // Only these four numbers exist on the platform. Store invoices 1004 and 1005 have no
        // platform counterpart.
        for (String no : new String[] {"1001", "1002", "1003", "2001"}) {
            platform.addInvoice("T1", "27", "033001", no, "2026-02-01", "100.00", "10.00");
        }
        DeductFixture.config("rim_deduct_channel", "T1", "4");
        long taxOrg = DeductFixture.org("税务组织", "T1", null, null);
        head = DeductFixture.org("总部", "T1", null, taxOrg);
        branch = DeductFixture.org("分部", "T1", head, taxOrg);
        // Head gets two flag-"4" purpose-"1" invoices (30.00 and 20.00), one of purpose "2", one
        // with flag "1", and a type-28 invoice with flag "0", no purpose and transport "2". The
        // branch gets one flag-"4" purpose-"1" invoice.
        DeductFixture.invoice(head, "T1", 27L, "1001", "4", "1", null, "30.00");
        DeductFixture.invoice(head, "T1", 27L, "1002", "4", "1", null, "20.00");
        DeductFixture.invoice(head, "T1", 27L, "1003", "4", "2", null, "5.00");
        DeductFixture.invoice(head, "T1", 27L, "1004", "1", "1", null, "7.00");
        DeductFixture.invoice(head, "T1", 28L, "1005", "0", null, "2", "3.00");
        DeductFixture.invoice(branch, "T1", 27L, "2001", "4", "1", null, "10.00");
        // The sales figures belong only to head and the current period, so only head's row can
        // show a rate; 747.00 over the 10000 sale amount gives the expected 7.47%.
        DynamicObject sales = BusinessDataServiceHelper.newDynamicObject("rim_current_tax_add");
        sales.set("org", Store.byId("bos_org", head));
        sales.set("tax_period", DeductFixture.PERIOD);
        sales.set("sale_tax_amount", new BigDecimal("1000"));
        sales.set("sale_amount", new BigDecimal("10000"));
        sales.set("surplus_tax_amount", new BigDecimal("200"));
        Store.save("rim_current_tax_add", sales);
        RequestContext.get().setOrgId(head);
        // Called after the org switch, so no permission is left over from earlier tests; the
        // export test depends on that.
        PermissionServiceHelper.clear();
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        RequestContext.get().setOrgId(contextOrg);
    }

    private FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_ready_dudect_confirm");
        return DeductFixture.openBehindLicence(p, null);
    }

    private FormView confirm() {
        // Grants the confirm permission for head on this form before opening, then clicks
        // select_confirm in toolbarap1.
        PermissionServiceHelper.grant(1L, head, "rim_ready_dudect_confirm", RimPermItemEnum.RIM_SELECT_CONFIRM.getPermId());
        FormView view = open();
        view.itemClick("toolbarap1", "select_confirm");
        return view;
    }

    @Test
    void theSummaryHasOneRowPerOrgFromItsPreSelectedInvoices() {
        // 缓存的是上一属期，页面显示税局当前的属期
        DeductionConstant.cacheSkssq("T1", "202601");
        FormView view = open();
        // The form is refused at open by the licence check, and behindLicence still binds it, so
        // the summary is filled.
        assertTrue(view.refused.contains("产品许可"));
        assertEquals(DeductFixture.PERIOD, view.getModel().getValue("tax_period"));
        assertEquals(Boolean.FALSE, view.enabled.get("tax_period"));
        // Two rows, head then branch. Head shows 2 deduct invoices worth 30.00 + 20.00 = 50.00 and
        // 1 not deducted, and its other counts are 1.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(2, view.getModel().getValue("selected_deduct_num", 0));
        assertEquals(new BigDecimal("50.00"), view.getModel().getValue("selected_deduct_amount", 0));
        assertEquals(1, view.getModel().getValue("selected_deduct_num1", 0));
        assertEquals(1, view.getModel().getValue("selected_undeduct_num", 0));
        assertEquals(1, view.getModel().getValue("ready_calc_num", 0));
        assertEquals(new BigDecimal("747.00"), view.getModel().getValue("ready_current_payamount", 0));
        assertEquals("7.47%", view.getModel().getValue("ready_current_taxrate", 0));
        assertEquals("1", view.getModel().getValue("is_selected1", 1));
    }

    @Test
    void anOrgWithoutATaxNoIsSkippedAndTheLaterOrgsAreListed() {
        DynamicObject headTax = Store.byId("bdm_org", head);
        // With head's tax number removed, head produces a tip and no row. The branch is still
        // listed with its single invoice, 2001.
        headTax.set("tax_no", null);
        Store.save("bdm_org", headTax);
        FormView view = open();
        assertEquals(List.of("tip: 组织[总部]税号为空"), view.notifications);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, view.getModel().getValue("selected_deduct_num", 0));
    }

    @Test
    void aCountCellOpensTheInvoiceListFilteredToItsInvoices() {
        FormView view = open();
        EntryGrid grid = view.getControl("entryentity");
        // The custom_selected_num cell opens nothing. The selected_deduct_num cell opens a
        // rim_invoice list whose first filter holds the ids of head's two purpose-"1" invoices.
        grid.hyperLinkClick("custom_selected_num", 0);
        assertTrue(view.shownForms.isEmpty());
        grid.hyperLinkClick("selected_deduct_num", 0);
        ListShowParameter shown = (ListShowParameter) view.shownForms.get(0);
        assertEquals("rim_invoice", shown.getBillFormId());
        assertEquals("readyselect_deduction", shown.getCustomParams().get("querytype"));
        assertEquals(2, ((List<?>) shown.getListFilterParameter().getQFilters().get(0).getValue()).size());
    }

    @Test
    void selectConfirmPushesEveryOrgsListsToThePlatformAndLogsTheirSerialNumbers() {
        FormView view = confirm();
        // Five invoices go to the platform, and 1004 (flag "1") is not among them. The platform
        // records purpose "1" or "2" as stored, head's deduct count becomes 3, and the last log
        // entry names each serial "S" + number.
        assertEquals("success: 操作成功:发票勾选确认成功5份", view.notifications.get(0));
        assertEquals("1", platform.purposeOf("T1", "033001", "1001"));
        assertEquals("2", platform.purposeOf("T1", "033001", "1003"));
        assertEquals("1", platform.purposeOf("T1", "033001", "2001"));
        assertEquals(3, view.getModel().getValue("selected_deduct_num1", 0));
        assertEquals("0", view.getModel().getValue("is_selected1", 0));
        String logged = LogServiceHelper.LOGS.get(LogServiceHelper.LOGS.size() - 1).getOpDescription();
        for (String serialNo : new String[] {"S1001", "S1002", "S1003", "S1005", "S2001"}) {
            assertTrue(logged.contains(serialNo), logged);
        }
    }

    @Test
    void inManualModeTheChosenAccountIsLoggedInBeforeThePush() {
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        platform.addAccount("T1", "a2", "李四", false, false);
        FormView view = confirm();
        FormView chooser = view.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        // Row 0 of the chooser is changed to account "a2" before it is selected, so the page cache
        // must hold "a2" rather than the default "a1".
        chooser.edit("account", "a2", 0);
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        assertEquals("a2", view.getPageCache().get("specifiedAccount:T1"));
        assertEquals("success: 操作成功:发票勾选确认成功5份", view.notifications.get(0));
        assertEquals("1", platform.purposeOf("T1", "033001", "1001"));
    }

    @Test
    void aSmallScaleTaxpayerIsNotSubmitted() {
        // Both orgs share T1, so both must be marked; the tip names the tax number once, and the
        // platform gets no purpose.
        for (long org : new long[] {head, branch}) {
            DynamicObject tax = Store.byId("bdm_org", org);
            tax.set("taxpayer_type", "2");
            Store.save("bdm_org", tax);
        }
        FormView view = confirm();
        assertEquals("tip: T1：小规模纳税人不支持抵扣勾选及抵扣统计", view.notifications.get(0));
        assertEquals(null, platform.purposeOf("T1", "033001", "1001"));
    }

    @Test
    void aLoginPageClosedWithoutLoggingInFailsTheTaxNo() {
        // With not_select_login_fail on and an account that needs the login page, closing that
        // page without logging in ends the tax number with a failure tip.
        DeductFixture.config("rim_config", "not_select_login_fail", "1");
        platform.addAccount("T1", "a1", "张三", true, true);
        FormView view = confirm();
        FormView loginPage = view.lastChild;
        assertEquals("rim_etax_login", loginPage.getFormShowParameter().getFormId());
        loginPage.close();
        assertEquals("tip: T1：登录失败", view.notifications.get(0));
    }

    @Test
    void exportChecksThePermission() {
        FormView view = open();
        // No permission was granted, so the export button must be refused with an error.
        view.itemClick("toolbarap1", "export_button");
        assertTrue(view.notifications.get(0).startsWith("error: 没有"));
    }

    @Test
    void withNeitherOrgTheQueryIsRefused() {
        FormView view = open();
        // Both orgs are cleared through the model, and the query button must refuse with a tip and
        // leave the grid empty.
        view.getModel().setValue("org", null);
        view.getModel().setValue("taxorg", null);
        view.click("query_button");
        assertEquals("tip: 核算组织和税务组织不能同时为空", view.notifications.get(0));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void collectedInvoicesAreFoundByTheCountsListAndByTheTaxOrgAlone() {
        // The stored invoices from setUp are removed with a null filter, so that only the two
        // collected invoices can be counted.
        Store.delete("rim_invoice", null);
        JSONArray selected = new JSONArray();
        for (String no : new String[] {"3001", "3002"}) {
            JSONObject invoice = JSON.parseObject("{invoiceType:'4',invoiceCode:'033001',invoiceNo:'" + no
                    + "',invoiceDate:'2026-02-01',totalTaxAmount:'10.00',buyerTaxNo:'T1',invoiceStatus:'0'}");
            // save is expected to write the new serialNo back into the JSON, because the next line
            // reads it to build the selection.
            new InvoiceCollectService().save(invoice, new JSONObject());
            selected.add(new JSONObject().fluentPut("serial_no", invoice.getString("serialNo")).fluentPut("deduction_purpose", "1"));
        }
        // The two serials are pre-selected with purpose "1" for channel "4" and the current
        // period. The list opened from the count cell, and the query by tax org alone, must both
        // find exactly those two.
        new ReadyDeductSelectSerive().readyDeductSelect(selected, "4", DeductFixture.PERIOD, "B1");
        FormView view = open();
        ((EntryGrid) view.getControl("entryentity")).hyperLinkClick("selected_deduct_num", 0);
        assertEquals(2, ((ListView) view.lastChild).rows.size());
        view.getModel().setValue("org", null);
        view.click("query_button");
        assertEquals(2, view.getModel().getValue("selected_deduct_num", 0));
    }
}
