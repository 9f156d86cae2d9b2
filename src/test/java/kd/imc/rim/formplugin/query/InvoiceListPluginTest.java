/*
 * Tests the invoice list over rim_invoice: toolbar, configured columns and detail cells,
 * query-type filters, the org filter panel and its look-ups, org searches, opening invoices,
 * closing, and per-org permission checks on voucher operations. setUp clears the Store and the
 * granted permissions, then makes two orgs, o1 and o2, with o1 as the context org. Tests grant
 * items per org through InvoiceListFixture and save invoices and rim_list_config rows before
 * opening the list. tearDown resets the context org because RequestContext outlives a test.
 */
package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.list.IListColumn;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class InvoiceListPluginTest {
    private long o1;
    private long o2;

    @BeforeEach
    void setUp() {
        Store.clear();
        // Grants are also held across tests, so they are cleared together with the Store.
        PermissionServiceHelper.clear();
        o1 = DeductFixture.org("总部", "T1", null, null);
        o2 = DeductFixture.org("分部", "T2", null, null);
        RequestContext.get().setOrgId(o1);
    }

    @AfterEach
    void tearDown() {
        // Restores the context org id that setUp and some tests change.
        RequestContext.get().setOrgId(100000L);
    }

    /** A list configuration: columns {key, type, ref field, format, show, encrypt}, then filter fields shown. */
    private static void listConfig(String queryType, String invoiceType, String[][] columns, String... filters) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("rim_list_config");
        config.set("query_type", queryType);
        config.set("invoice_type", invoiceType);
        for (String[] c : columns) {
            DynamicObject row = config.getDynamicObjectCollection("columns").addNew();
            row.set("column_key", c[0]);
            row.set("column_type", c[1]);
            row.set("ref_field", c[2]);
            row.set("display_format", c[3]);
            // is_show and encrypt treat "1" as true; any other string, including an empty one,
            // counts as false.
            row.set("is_show", "1".equals(c[4]));
            row.set("encrypt", "1".equals(c[5]));
        }
        for (String f : filters) {
            DynamicObject row = config.getDynamicObjectCollection("filters").addNew();
            row.set("field_name", f);
            row.set("is_show", true);
        }
        Store.save("rim_list_config", config);
    }

    private static List<Object> items(FormView view) {
        // Reads the key of each toolbar item from the view metadata, in order.
        List<Map<String, Object>> items = (List<Map<String, Object>>) view.metadata.get("toolbarap").get("items");
        return items.stream().map(i -> i.get("key")).collect(Collectors.toList());
    }

    @Test
    void openingBuildsTheToolbarTheConfiguredColumnsAndTheDetailCells() {
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, o2);
        listConfig("ticket_pool", "0", new String[][] {
            {"buyer_name", "text", "buyer_name", "", "1", "1"},
            {"invoice_date", "text", "invoice_date", "yyyy/MM/dd", "1", "0"},
            {"total_amount", "decimal", "", "", "1", "0"},
            {"saler_name", "text", "", "", "0", "0"}});
        long electric = DeductFixture.invoice(o2, "T2", 26L, "2001", "0", null, null, "13.00");
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("rim_inv_electric");
        // The detail row is matched by serial_no S2001; the first list row shows its buyer_name
        // and invoice_date.
        detail.set("serial_no", "S2001");
        detail.set("buyer_name", "北京某某科技有限公司");
        detail.set("invoice_date", DateUtils.stringToDate("2026-02-01", "yyyy-MM-dd"));
        Store.save("rim_inv_electric", detail);
        DynamicObject yen = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        // A currency with amtprecision 3 on the second invoice makes total_amount 1234.5 show as
        // 1,234.500, with grouping and three decimals.
        yen.set("amtprecision", 3);
        Store.save("bd_currency", yen);
        long special = DeductFixture.invoice(o2, "T2", 4L, "2002", "0", null, null, "13.00");
        DynamicObject invoice = Store.byId("rim_invoice", special);
        invoice.set("currencyid", yen);
        invoice.set("total_amount", new BigDecimal("1234.5"));
        Store.save("rim_invoice", invoice);

        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        // the context org is not permitted: the toolbar is built for the first permitted org, without the export
        assertEquals(Arrays.asList("recorded_commit", "recorded_update", "recorded_revoke", "maintain_recorded_time",
                "maintain_recorded_purpose"), items(list));
        // Opened without a parent, the list hides the close button.
        assertFalse(list.visible.get("close"));
        // Three fixed columns come first, then the configured columns with is_show set; saler_name
        // is not shown, so it is absent.
        assertEquals(Arrays.asList("invoice_no", "invoice_info", "resource", "total_amount", "buyer_name", "invoice_date"),
                list.columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        // One cell map per row, in row order.
        assertEquals(2, list.cells.size());
        // buyer_name is marked encrypt: a ten-character name keeps two characters at each end and
        // shows the middle six as asterisks.
        assertEquals("北京******公司", list.cells.get(0).get("buyer_name"));
        // display_format yyyy/MM/dd renders the stored date with slashes.
        assertEquals("2026/02/01", list.cells.get(0).get("invoice_date"));
        assertEquals("1,234.500", list.cells.get(1).get("total_amount"));
        assertEquals(Long.valueOf(electric), list.rows.get(0).getPkValue());
    }

    @Test
    void theFilterKeepsTheQueryTypesInvoicesOfTheParentsOrgsAndLogsTheQuery() {
        // Permission in every org, so only the query type and the orgIds filter can narrow the
        // rows.
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        // 3002 differs from 3001 only in the sixth fixture argument, and 3003 only in its org, so
        // the single expected row shows both the deduction query type and the orgIds filter at
        // work.
        long deduct = DeductFixture.invoice(o1, "T1", 4L, "3001", "0", "1", null, "13.00");
        DeductFixture.invoice(o1, "T1", 4L, "3002", "0", "2", null, "13.00");
        DeductFixture.invoice(o2, "T2", 4L, "3003", "0", "1", null, "13.00");
        JSONObject filters = new JSONObject();
        filters.put("orgIds", Arrays.asList(o1));
        // Cleared so that the list's query log is entry 0.
        LogServiceHelper.LOGS.clear();

        ListView list = InvoiceListFixture.open("deduction", 0L, filters, null);
        assertEquals(1, list.rows.size());
        assertEquals(Long.valueOf(deduct), list.rows.get(0).getPkValue());
        // current_org_id caches the filter's org ids as a JSON array of numbers, e.g. [o1].
        assertEquals("[" + o1 + "]", list.getPageCache().get("current_org_id"));
        assertNotNull(list.getPageCache().get("filters"));
        assertEquals("查询发票", LogServiceHelper.LOGS.get(0).getOpName());

        DynamicObject collected = Store.byId("rim_invoice", deduct);
        // Once user 1 is added as a collector, the person_ticket list shows this one invoice.
        collected.getDynamicObjectCollection("collect_user_entry").addNew().set("collect_user", user(1L));
        Store.save("rim_invoice", collected);
        assertEquals(1, InvoiceListFixture.open("person_ticket", 0L, null, null).rows.size());
    }

    private static DynamicObject user(long id) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", id);
        return user;
    }

    @Test
    void theFilterPanelOffersThePermittedOrgsAndLimitsTheLookUps() {
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, o1, o2);
        // With o2 as the context org, o2 comes first in the org filter and is its default, even
        // though o1 was granted first.
        RequestContext.get().setOrgId(o2);
        for (long org : new long[] {o1, o2}) {
            DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            structure.set("org", Store.byId("bos_org", org));
            Store.save("bos_org_structure", structure);
        }
        listConfig("deduction", "", new String[0][], "check_status");

        ListView list = InvoiceListFixture.open("deduction", 0L, null, null);
        assertEquals(Arrays.asList("org.id", "tax_org.id", "invoice_date"),
                list.filterColumns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        CommonFilterColumn org = (CommonFilterColumn) list.filterColumns.get(0);
        assertTrue(org.isMulti());
        assertEquals(Arrays.asList(String.valueOf(o2), String.valueOf(o1)),
                org.getComboItems().stream().map(c -> c.getValue()).collect(Collectors.toList()));
        assertEquals(String.valueOf(o2), org.getDefaultValue());
        assertEquals("", ((CommonFilterColumn) list.filterColumns.get(1)).getDefaultValue());
        assertNotNull(list.getPageCache().get("orgListCacheorg"));

        // The org look-up is limited by a QFilter whose value holds the permitted org ids; they
        // are sorted before comparing, so their order does not matter.
        assertEquals(Arrays.asList(o1, o2), new ArrayList<>((List<?>) list.f7("org.id").getCustomQFilters().get(0).getValue())
                .stream().sorted().collect(Collectors.toList()));
        assertEquals("10", list.f7("tax_org.id").getCustomParams().get("orgFuncId"));
        // The invoice type look-up is limited to a list of type ids that includes 4.
        assertTrue(((List<?>) list.f7("invoice_type.id").getCustomQFilters().get(0).getValue()).contains(4L));
    }

    @Test
    void aSearchRemembersTheChosenOrgsAndRebuildsTheToolbarForThem() {
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, o1, o2);
        // DERIVE is granted only in o1, the context org, so template_export appears on opening.
        InvoiceListFixture.grant(InvoiceListFixture.DERIVE, o1);
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        assertTrue(items(list).contains("template_export"));

        // Searching for o2, which lacks DERIVE, caches ["o2"] with the ids as strings, as they
        // come from the filter, and drops the export.
        list.search(java.util.Collections.singletonMap("org.id", Arrays.asList(String.valueOf(o2))));
        assertEquals("[\"" + o2 + "\"]", list.getPageCache().get("current_org_id"));
        assertFalse(items(list).contains("template_export"));

        // An empty org choice sets org_empty to 1, and the export is shown again.
        list.search(java.util.Collections.singletonMap("org.id", Arrays.asList("")));
        assertEquals("1", list.getPageCache().get("org_empty"));
        assertTrue(items(list).contains("template_export"));
    }

    @Test
    void aNumberLinkOrADoubleClickOpensTheInvoice() {
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        long id = DeductFixture.invoice(o1, "T1", 4L, "4001", "0", null, null, "13.00");
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        // The number link opens the rim_invoice form in a new main tab with that invoice loaded.
        list.hyperLink("invoice_no", id);
        assertEquals("rim_invoice", list.lastChild.getFormShowParameter().getFormId());
        assertEquals(ShowType.MainNewTabPage, list.lastChild.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("4001", list.lastChild.getModel().getValue("invoice_no"));
        // A double click shows a second form for the same pk id.
        list.doubleClick(id);
        assertEquals(2, list.shownForms.size());
        assertEquals(Long.valueOf(id), list.shownForms.get(1).getPkId());
    }

    @Test
    void closeAndAPersonalRefreshHandBackToTheParent() {
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, PermissionServiceHelper.ALL_ORGS);
        FormView parent = FormView.open("bos_portal");
        ListView personal = InvoiceListFixture.open("person_ticket", 0L, null, parent);
        // In person_ticket, refresh hands refresh back to the parent and closes the list; in
        // ticket_pool it leaves the list open.
        personal.itemClick("toolbarap", "refresh");
        assertEquals("refresh", personal.returnedData);
        assertTrue(personal.closed);
        ListView pool = InvoiceListFixture.open("ticket_pool", 0L, null, parent);
        pool.itemClick("toolbarap", "refresh");
        assertFalse(pool.closed);
        pool.itemClick("toolbarap", "close");
        assertEquals("close", pool.returnedData);
        assertTrue(pool.closed);
    }

    @Test
    void voucherOperationsNeedThePermissionInEverySelectedOrg() {
        // VIEW is granted only in o1, so an operation on a selection that includes an o2 invoice
        // must fail.
        InvoiceListFixture.grant(InvoiceListFixture.VIEW, o1);
        long mine = DeductFixture.invoice(o1, "T1", 4L, "5001", "0", null, null, "13.00");
        long theirs = DeductFixture.invoice(o2, "T2", 4L, "5002", "0", null, null, "13.00");
        ListView list = InvoiceListFixture.open("ticket_pool", 0L, null, null);
        list.select(mine, theirs);
        assertFalse(list.invokeOperation("generatevoucher").isSuccess());
        // The tip names the org that lacks the permission, here o2's name.
        assertEquals("tip: 组织[分部]没有“查看”的权限，请联系管理员。", list.notifications.get(0));
        list.select(mine);
        assertTrue(list.invokeOperation("generatevoucher").isSuccess());
        // A successful voucher operation also clears the selection.
        assertTrue(list.getSelectedRows().isEmpty());
    }
}
