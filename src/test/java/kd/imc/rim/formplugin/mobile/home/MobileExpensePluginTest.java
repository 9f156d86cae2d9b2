/*
 * Drives the mobile expense bill form "rim_mobile_expense", opened by bill number BX001 through
 * DeductFixture's licence path. setUp seeds bill BX001 for one organisation with invoice S1 and
 * one attachment related to it, plus a second invoice S2 that tests add through child forms or the
 * card wallet. Tests click controls, return data from child forms and push card wallet invoices.
 * They then check the model, the page cache keys the form keeps (invoice_cache, attach_cache,
 * selected_invoice, fpzs_param_cache) and the relation and bill rows written by save and submit.
 * The collect parameters are read back through FpzsMainService.getCustomParam with the view's page
 * id.
 */
package kd.imc.rim.formplugin.mobile.home;

import static kd.imc.rim.formplugin.deduction.DeductFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cardwallet.CardWallet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class MobileExpensePluginTest {
    /**
     * Id of the organisation created in setUp, also expected as the bill's cost organisation.
     */
    private long org;
    /**
     * Id of bill BX001; relation rows store it as a string in expense_id.
     */
    private long billId;
    private FormView view;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = DeductFixture.org("杭州测试有限公司", "91330100TEST0001", null, null);
        DynamicObject type = save("rim_expense_type", "number", "BX01", "name", "差旅报销");
        // The bill starts in billstatus "A", which the form shows as its saved-draft status, and
        // carries the organisation's company name and tax number.
        billId = save("rim_expense_manage", "billno", "BX001", "expense_type", type, "org", Store.byId("bos_org", org),
                "company_name", "杭州测试有限公司", "company_tax_no", "91330100TEST0001", "billstatus", "A").getLong("id");
        // S2 is not related to the bill at first; its 50.00 total is what save later adds to S1's
        // 113.00.
        save("rim_invoice", "serial_no", "S1", "invoice_no", "00000001", "total_amount", new BigDecimal("113.00"));
        save("rim_invoice", "serial_no", "S2", "invoice_no", "00000002", "total_amount", new BigDecimal("50.00"));
        save("rim_expense_relation", "expense_id", String.valueOf(billId), "serial_no", "S1");
        long attach = save("rim_attach", "original_name", "a.jpg", "attach_name", "a.jpg").getLong("id");
        save("rim_attach_relation", "expense_id", String.valueOf(billId), "attach_id", attach);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_expense");
        p.setCustomParam("expenseNo", "BX001");
        view = DeductFixture.openBehindLicence(p, null);
    }

    private Map<String, Object> params() {
        // The collect parameters the form registered under this page id.
        return FpzsMainService.getCustomParam(view.getPageId());
    }

    @Test
    void loadsTheBillWithItsInvoicesAttachmentsAndCollectParams() {
        assertEquals("暂存", view.getModel().getValue("expense_status"));
        assertEquals("差旅报销", view.getModel().getValue("expense_type"));
        assertEquals(org, ((DynamicObject) view.getModel().getValue("cost_org")).getLong("id"));
        assertEquals("00000001", view.getModel().getValue("invoice_no", 0));
        assertEquals("a.jpg", view.getModel().getValue("attach_name", 0));
        // invoice_cache is a JSON array of the serial numbers in the list.
        assertEquals("[\"S1\"]", view.getPageCache().get("invoice_cache"));
        // choose_org is "0" while the lists hold rows, and becomes "1" once both are cleared.
        assertEquals("0", view.getModel().getValue("choose_org"));
        assertEquals(String.valueOf(billId), params().get("billId"));
        assertEquals("1", params().get("bill_user"));
        // rim_user is the id of a rim_user row whose resource is expense_mobile.
        long rimUser = Long.parseLong((String) params().get("rim_user"));
        assertEquals("expense_mobile", Store.byId("rim_user", rimUser).getString("resource"));
        assertEquals("导入单据", String.valueOf(view.metadata.get("push_pc").get("text")));
    }

    @Test
    void foldsAndUnfoldsThePanels() {
        // Each click on the panel flips show_invoice between "1" and "0" and swaps the close and
        // open icons.
        view.click("invoice_flex");
        assertEquals("1", view.getModel().getValue("show_invoice"));
        assertTrue(view.visible.get("invoice_vectorap_close"));
        view.click("invoice_flex");
        assertEquals("0", view.getModel().getValue("show_invoice"));
        assertTrue(view.visible.get("invoice_vectorap_open"));
        view.click("attach_flex");
        assertTrue(view.visible.get("attach_vectorap_close"));
    }

    @Test
    void addMergesWhatTheMobileIndexReturns() {
        // The add child form gets the bill id; what it returns is merged, so S1, already listed,
        // gives a tip, while S2 and b.pdf are appended as row 1.
        view.click("add");
        assertEquals("rim_mobile_index", view.lastChild.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(billId), view.lastChild.getFormShowParameter().getCustomParams().get("billId"));
        long attach = save("rim_attach", "original_name", "b.pdf").getLong("id");
        view.lastChild.returnDataToParent(JSON.parseObject("{\"invoiceData\":[{\"serialNo\":\"S1\"},{\"serialNo\":\"S2\"}],"
                + "\"attachData\":[{\"attachId\":" + attach + ",\"originalName\":\"b.pdf\"}]}"));
        view.lastChild.close();
        assertEquals(2, view.getModel().getEntryRowCount("invoice_entity"));
        assertEquals("00000002", view.getModel().getValue("invoice_no", 1));
        assertEquals("b.pdf", view.getModel().getValue("attach_name", 1));
        assertTrue(view.notifications.contains("tip: 发票已存在列表中。"));
        assertEquals("[\"S1\",\"S2\"]", view.getPageCache().get("invoice_cache"));
    }

    @Test
    void tappingAnInvoiceOpensItAndARemovedRowIsDeleted() {
        ((CardEntry) view.getControl("invoice_entity")).cellClick(0);
        FormView child = view.lastChild;
        assertEquals("rim_h5_inv_update", child.getFormShowParameter().getFormId());
        long invoiceId = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("serial_no", "=", "S1").toArray()).getLong("id");
        assertEquals(invoiceId, child.getFormShowParameter().getCustomParams().get("mainIds"));
        child.returnDataToParent(JSON.parseObject("{\"row\":0}"));
        child.close();
        assertEquals(0, view.getModel().getEntryRowCount("invoice_entity"));
    }

    @Test
    void tappingAnAttachmentOpensItsDetail() {
        ((CardEntry) view.getControl("attach_entity")).cellClick(0);
        assertEquals("rim_h5_attach_detail", view.lastChild.getFormShowParameter().getFormId());
        // attach_id is held as a string in the model but passed to the child as a Long.
        assertEquals(Long.valueOf((String) view.getModel().getValue("attach_id", 0)), view.lastChild.getFormShowParameter().getCustomParams().get("id"));
    }

    @Test
    void clearingBothListsFreesTheOrgAndLeavesNothingToSave() {
        // Clearing a list removes its page cache key; with both empty, save refuses with an error.
        view.click("clear_invoice");
        assertEquals(0, view.getModel().getEntryRowCount("invoice_entity"));
        assertNull(view.getPageCache().get("invoice_cache"));
        view.click("clear_attach");
        assertNull(view.getPageCache().get("attach_cache"));
        assertEquals("1", view.getModel().getValue("choose_org"));
        view.click("save");
        assertEquals("error: 请导入发票或附件", view.notifications.get(view.notifications.size() - 1));
    }

    @Test
    void saveAndSubmitLinkTheListsToTheBill() {
        // Adding S2 and saving gives two invoices totalling 113.00 + 50.00 = 163.00; the bill
        // stays in "A", gets two invoice relations and one attachment relation, and S2's
        // expense_status becomes "30".
        view.click("add");
        view.lastChild.returnDataToParent(JSON.parseObject("{\"invoiceData\":[{\"serialNo\":\"S2\"}]}"));
        view.lastChild.close();
        view.click("save");
        assertTrue(view.notifications.contains("success: 保存成功"));
        DynamicObject bill = Store.byId("rim_expense_manage", billId);
        assertEquals(2, bill.getInt("invoice_num"));
        assertEquals(0, new BigDecimal("163.00").compareTo(bill.getBigDecimal("invoice_total_amount")));
        assertEquals("A", bill.getString("billstatus"));
        QFilter[] byBill = new QFilter("expense_id", "=", String.valueOf(billId)).toArray();
        assertEquals(2, QueryServiceHelper.query("rim_expense_relation", "serial_no", byBill).size());
        assertEquals(1, QueryServiceHelper.query("rim_attach_relation", "attach_id", byBill).size());
        assertEquals("30", QueryServiceHelper.queryOne("rim_invoice", "expense_status", new QFilter("serial_no", "=", "S2").toArray())
                .getString("expense_status"));
        // an invoice removed elsewhere is left out instead of failing the submit
        Store.delete("rim_invoice", new QFilter("serial_no", "=", "S2").toArray());
        // Submitting moves the bill to "B", recounts it to one invoice since S2 no longer exists,
        // and hides the save button.
        view.click("submit");
        assertTrue(view.notifications.contains("success: 提交成功"));
        assertEquals("B", Store.byId("rim_expense_manage", billId).getString("billstatus"));
        assertEquals(1, Store.byId("rim_expense_manage", billId).getInt("invoice_num"));
        assertFalse(view.visible.get("save"));
        // An empty parameter cache has no bill id, so the next save fails with an error.
        view.getPageCache().put("fpzs_param_cache", "{}");
        view.click("save");
        assertEquals("error: 找不到报销单id", view.notifications.get(view.notifications.size() - 1));
    }

    @Test
    void changingTheCostOrgRefreshesCompanyAndParams() {
        // The branch has no tax number and its parent is the test organisation; choosing it is
        // expected to take the parent's company name and tax number, while orgId becomes the
        // branch.
        long branch = DeductFixture.org("杭州分公司", "", org, null);
        view.edit("cost_org", branch, -1);
        assertEquals("杭州测试有限公司", view.getModel().getValue("cost_company_name"));
        assertEquals("91330100TEST0001", view.getModel().getValue("company_tax_no"));
        assertEquals(branch, ((Number) params().get("orgId")).longValue());
        assertEquals("[\"91330100TEST0001\"]", JSON.toJSONString(params().get("buyer_tax_no")));
        assertEquals("91330100TEST0001", params().get("taxNo"));
    }

    @Test
    void cardWalletPushSavesTheInvoicesAndSelectsThem() {
        // Four wallet entries: a type 4 invoice with code and number, a type 30 one with currency
        // 7, a type 4 one with no number, and a type 999 one; only the first two are expected to
        // be saved and selected.
        JSONArray invoices = JSON.parseArray("[{\"invoiceType\":\"4\",\"invoiceCode\":\"3300201130\",\"invoiceNo\":\"10000001\","
                + "\"totalAmount\":\"113.00\"},{\"invoiceType\":\"30\",\"invoiceNo\":\"OV1\",\"totalAmount\":\"20\",\"currencyId\":7},"
                + "{\"invoiceType\":\"4\",\"totalAmount\":\"1\"},{\"invoiceType\":\"999\",\"invoiceNo\":\"X\"}]");
        CardWallet.push(view, "imageap_wxcard", invoices);
        DynamicObject saved = QueryServiceHelper.queryOne("rim_invoice", "id,collect_type", new QFilter("invoice_no", "=", "10000001").toArray());
        assertEquals("6", saved.getString("collect_type"));
        long oversea = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("invoice_no", "=", "OV1").toArray()).getLong("id");
        JSONObject selected = JSON.parseObject(view.getPageCache().get("selected_invoice"));
        assertEquals(2, selected.size());
        // selected_invoice maps invoice id to total amount and selected_currency maps id to
        // currency, and the summary adds 113.00 + 20.00 = 133.00.
        assertEquals(0, new BigDecimal("113.00").compareTo(selected.getBigDecimal(saved.getString("id"))));
        assertEquals(7L, JSON.parseObject(view.getPageCache().get("selected_currency")).getLongValue(String.valueOf(oversea)));
        assertEquals("已选 2 张发票，合计 133.00 元", String.valueOf(view.metadata.get("selected_info").get("text")));
    }

    @Test
    void cardWalletInvoicesJoinTheListAndTheBill() {
        // Two wallet invoices join S1 in the list, making three rows, and saving relates all three
        // to the bill.
        CardWallet.push(view, "imageap_wxcard", JSON.parseArray("[{\"invoiceType\":\"4\",\"invoiceCode\":\"3300201130\","
                + "\"invoiceNo\":\"10000001\",\"totalAmount\":\"113.00\"},{\"invoiceType\":\"4\",\"invoiceCode\":\"3300201130\","
                + "\"invoiceNo\":\"10000002\",\"totalAmount\":\"20.00\"}]"));
        assertEquals(3, view.getModel().getEntryRowCount("invoice_entity"));
        view.click("save");
        assertEquals(3, QueryServiceHelper.query("rim_expense_relation", "serial_no",
                new QFilter("expense_id", "=", String.valueOf(billId)).toArray()).size());
    }

    @Test
    void aRemovedInvoiceIsNotSavedWithTheBill() {
        ((CardEntry) view.getControl("invoice_entity")).cellClick(0);
        view.lastChild.returnDataToParent(JSON.parseObject("{\"row\":0}"));
        view.lastChild.close();
        view.click("save");
        assertEquals(0, Store.byId("rim_expense_manage", billId).getInt("invoice_num"));
    }
}
