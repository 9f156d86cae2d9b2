/*
 * Tests the invoice download form against a local tax platform that is started fresh for each
 * test. setUp seeds taxpayer T1 with three invoices, two dated January 2026 and one dated March
 * 2026, and creates an org bound to T1. It then makes that org current and grants the download
 * permission. Tests go through open, which sets the channel before the form loads, and download,
 * which fills the conditions and presses the button; they then check notifications, saved invoice
 * numbers and purpose options. tearDown stops the platform, clears grants and restores the
 * original org, so no state carries between tests.
 */
package kd.imc.rim.formplugin.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.deduction.DeductFixture;
import taxplatform.TaxPlatform;

class InvoiceDownNewPluginTest {
    /**
     * The exact notification posted when a download request is accepted; tests compare a specific
     * notification index against it.
     */
    private static final String SUBMITTED = "success: 提交申请成功，请前往“发票归集管理>数据同步日志”查看。";
    /**
     * Read when the instance is built, before setUp switches the org, so tearDown can put the
     * original back.
     */
    private final long contextOrg = RequestContext.get().getOrgId();
    private TaxPlatform platform;
    private long org;

    @BeforeEach
    void setUp() throws Exception {
        platform = DeductFixture.start();
        platform.addTaxpayer("T1", "202602", null);
        platform.addInvoice("T1", "27", "033001", "0001", "2026-01-05", "100.00", "13.00");
        platform.addInvoice("T1", "27", "033001", "0002", "2026-01-20", "200.00", "26.00");
        platform.addInvoice("T1", "4", "033001", "0003", "2026-03-02", "50.00", "6.50");
        // Because 0002 is marked selected in 202601, flag "0" saves only 0001, while flag "-1"
        // also brings 0002 with purpose "1".
        platform.selected("T1", "033001", "0002", "1", "202601");
        org = DeductFixture.org("总部", "T1", null, null);
        RequestContext.get().setOrgId(org);
        // Tests that clear this grant expect the permission error instead of a submission.
        PermissionServiceHelper.grant(1L, org, "rim_invoice_down", "2XQ3KW7P1LDA");
    }

    @AfterEach
    void tearDown() {
        platform.stop();
        PermissionServiceHelper.clear();
        RequestContext.get().setOrgId(contextOrg);
    }

    private FormView open(String dkType) {
        // The channel must be configured before opening, since the form fills dk_type3 while it
        // loads.
        DeductFixture.config("rim_deduct_channel", "T1", dkType);
        return FormView.open("rim_invoice_down");
    }

    /** Invoice dates in January 2026, the deduct flag, any purpose; then the download button. */
    private static FormView download(FormView view, String flag) {
        view.getModel().setValue("invoice_date_start3", DateUtils.stringToDate("2026-01-01"));
        view.getModel().setValue("invoice_date_end3", DateUtils.stringToDate("2026-01-31"));
        view.getModel().setValue("deduct_flag3", flag);
        view.getModel().setValue("deduction_purpose3", "-1");
        // The same view is returned so a test can read its notifications or download again with
        // other conditions.
        view.itemClick("toolbarap3", "btn_down3");
        return view;
    }

    private static List<String> saved() {
        // Sorted so that assertions do not depend on the order the store returns records in.
        return Store.load("rim_invoice", new QFilter[0]).stream().map(i -> i.getString("invoice_no")).sorted().collect(Collectors.toList());
    }

    private static List<String> purposes(FormView view) {
        return ((ComboEdit) view.getControl("deduction_purpose3")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void openSetsTheConditionsAndTheChannelAndBillTypeDecideThePurposes() {
        FormView view = open("2");
        Date today = DateUtils.trunc(new Date());
        assertEquals(DateUtils.getFirstDateOfMonth(today), view.getModel().getValue("invoice_date_start3"));
        assertEquals(today, ((DateRangeEdit) view.getControl("invoice_date_field3")).getMaxDate());
        assertEquals(org, ((DynamicObject) view.getModel().getValue("org3")).getLong("id"));
        assertEquals("2", view.getModel().getValue("dk_type3"));
        // Channel "2" offers three purposes; the org bound to T4 with channel "4" adds "3".
        assertEquals(List.of("-1", "1", "2"), purposes(view));
        DeductFixture.config("rim_deduct_channel", "T4", "4");
        // Row index -1 edits the header field, and the change makes the form reread the channel
        // for the new org, so T4's config has to exist first.
        view.edit("org3", DeductFixture.org("分公司", "T4", null, null), -1);
        assertEquals("4", view.getModel().getValue("dk_type3"));
        assertEquals(List.of("-1", "1", "2", "3"), purposes(view));
        // a withholding certificate over several periods is neither "not deduct" nor "refund"
        view.getModel().setValue("deduction_purpose3", "2");
        // Purpose "2" is chosen first to show that when the options shrink, the selection falls
        // back to "1".
        view.edit("deduct_flag3", "2", -1);
        view.edit("bill_type3", "2", -1);
        assertEquals(List.of("-1", "1"), purposes(view));
        assertEquals("1", view.getModel().getValue("deduction_purpose3"));
    }

    @Test
    void orgPickerOffersOnlyThePermittedOrgs() {
        long other = DeductFixture.org("分公司", "T2", null, null);
        BasedataEdit picker = open("2").getControl("org3");
        // Only the other org carries the picker's permission item, so the current org, granted
        // just rim_invoice_down, is not listed.
        PermissionServiceHelper.grant(1L, other, "rim_invoice_down_shuipan", "47150e89000000ac");
        assertEquals(List.of(other), picker.select().stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        // A grant on all orgs makes both orgs selectable.
        PermissionServiceHelper.grant(1L, PermissionServiceHelper.ALL_ORGS, "rim_invoice_down_shuipan", "47150e89000000ac");
        assertEquals(2, picker.select().size());
    }

    @Test
    void downloadSavesTheInvoicesTheBureauHoldsForTheConditions() {
        FormView view = download(open("1"), "0");
        assertEquals(SUBMITTED, view.notifications.get(0));
        // 0003 is excluded by its March date and 0002 by its selected state.
        assertEquals(List.of("0001"), saved());
        download(view, "-1");
        // 0001 appears once after the second download, so downloading again does not duplicate it.
        assertEquals(List.of("0001", "0002"), saved());
        assertEquals("1", Store.load("rim_invoice", new QFilter("invoice_no", "=", "0002").toArray()).get(0).getString("deduction_purpose"));
    }

    @Test
    void severalPeriodsAreDownloadedTogetherWithinSixMonths() {
        platform.selected("T1", "033001", "0001", "1", "202512");
        FormView view = open("1");
        view.getModel().setValue("period_start_date3", DateUtils.stringToDate("2025-07-01"));
        // July to January spans seven months, one over the limit, so nothing is submitted.
        view.getModel().setValue("period_end_date3", DateUtils.stringToDate("2026-01-01"));
        download(view, "2");
        assertEquals("error: 多属期最多支持跨度6个月，例：2024-01~2024-06。", view.notifications.get(0));
        view.getModel().setValue("period_start_date3", DateUtils.stringToDate("2025-12-01"));
        // The other conditions stay set, so clicking alone resubmits with the December-to-January
        // span, which covers both selected periods.
        view.itemClick("toolbarap3", "btn_down3");
        assertEquals(SUBMITTED, view.notifications.get(1));
        assertEquals(List.of("0001", "0002"), saved());
    }

    @Test
    void downloadStopsWithoutPermissionOrChannel() {
        // Opened without open, so no channel is configured for T1.
        FormView view = download(FormView.open("rim_invoice_down"), "0");
        assertEquals("tip: 当前组织不存在对应的收票通道，请先进行配置", view.notifications.get(0));
        PermissionServiceHelper.clear();
        // After the grants are cleared, the permission error replaces the channel tip, so
        // permission is checked before the channel.
        download(view, "0");
        assertTrue(view.notifications.get(1).startsWith("error: 没有“发票下载”的操作权限"));
    }

    @Test
    void manualChoiceDownloadsWithTheAccountChosenInTheDialog() {
        platform.addAccount("T1", "a1", "张三", true, true);
        platform.addAccount("T1", "a2", "李四", false, false);
        // With this setting, download opens the account chooser instead of submitting directly.
        DeductFixture.config("rim_config", "manual_choose_account", "1");
        FormView view = download(open("4"), "0");
        FormView chooser = view.lastChild;
        assertEquals("rim_choose_e_account_list", chooser.getFormShowParameter().getFormId());
        // The dialog's own steps run in order: pick account a2 in row 0, select that row, log it
        // in, then confirm.
        chooser.edit("account", "a2", 0);
        ((EntryGrid) chooser.getControl("entryentity")).selectRows(0);
        chooser.invokeOperation("receivelogin");
        chooser.click("choose");
        assertEquals(SUBMITTED, view.notifications.get(0));
        // The chosen account is kept in the page cache under the taxpayer number.
        assertEquals("a2", view.getPageCache().get("specifiedAccount:T1"));
        assertFalse(platform.isOnline("T1", "a1"));
        assertEquals(List.of("0001"), saved());
    }

    @Test
    void afterTheLoginPageTheDownloadIsSubmittedUnlessTheLoginFailed() {
        platform.addAccount("T1", "a1", "张三", true, true);
        DeductFixture.config("rim_config", "not_select_login_fail", "1");
        FormView view = download(open("4"), "0");
        assertEquals("rim_etax_login", view.lastChild.getFormShowParameter().getFormId());
        // Closing the login page without returning data counts as a failed login, so only the tip
        // is shown and nothing is saved.
        view.lastChild.close();
        assertEquals("tip: 登录失败", view.notifications.get(0));
        assertEquals(1, view.notifications.size());
        assertEquals(List.of(), saved());
        view.itemClick("toolbarap3", "btn_down3");
        // The login is completed on the platform before the page returns "success", and only then
        // is the download submitted.
        DeductService.request("/login", new JSONObject().fluentPut("taxNo", "T1").fluentPut("account", "a1").fluentPut("code", "1234"));
        view.lastChild.returnDataToParent("success");
        view.lastChild.close();
        assertEquals(SUBMITTED, view.notifications.get(1));
        assertEquals(List.of("0001"), saved());
    }
}
