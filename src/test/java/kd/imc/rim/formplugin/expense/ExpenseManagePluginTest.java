/*
 * Drives the expense bill form against the in-memory store, with an invoice cloud stub for the
 * flows that recognise invoices. setUp clears the store and builds one bill with two related
 * invoices, S2 then S1, and one attachment. openBill loads a saved bill into an edit view and
 * replays data binding on every plugin. Tests then use toolbar clicks, custom grid events and
 * child-form returns to check the cached invoice map, the attachment rows and the parameters
 * passed to child forms. cached() reads that map in insertion order, so tests can assert ordering.
 */
package kd.imc.rim.formplugin.expense;

import static kd.imc.rim.formplugin.deduction.DeductFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import invoicecloud.InvoiceCloud;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.stub.FormView;
import kd.bos.stub.Model;
import kd.bos.stub.Store;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.formplugin.deduction.DeductFixture;
import kd.imc.rim.formplugin.fpzs.FpzsMainPlugin;

class ExpenseManagePluginTest {
    private long org;
    private long billId;

    @BeforeEach
    void setUp() {
        // Store is shared, so leftovers from other test classes would otherwise show up in
        // relation and attachment counts.
        Store.clear();
        org = DeductFixture.org("杭州测试有限公司", "91330100TEST0001", null, null);
        DynamicObject user = save("bos_user", "name", "李四");
        DynamicObject type = save("rim_expense_type", "number", "BX01", "name", "差旅报销");
        billId = save("rim_expense_manage", "billno", "BX001", "expense_type", type, "org", Store.byId("bos_org", org),
                "reimburser", user, "creator", user, "company_name", "杭州测试有限公司", "company_tax_no", "91330100TEST0001").getLong("id");
        // Creating S2 before S1 makes relation order differ from number order, so the opening test
        // can tell which one the form follows.
        for (String no : new String[] {"2", "1"}) {
            save("rim_invoice", "serial_no", "S" + no, "invoice_no", "0000000" + no, "invoice_type", save("bd_invoice_type", "id", 4L),
                    "buyer_tax_no", "91330100TEST0001", "total_amount", new BigDecimal("113"));
            // The relation stores the bill id as a string, not as a reference.
            save("rim_expense_relation", "expense_id", String.valueOf(billId), "serial_no", "S" + no);
        }
        long attach = save("rim_attach", "attach_name", "a.jpg", "attach_type", "2").getLong("id");
        save("rim_attach_relation", "expense_id", String.valueOf(billId), "attach_id", attach);
    }

    /** A saved bill opened for edit just behind the licence check: its data loaded, then bound. */
    private FormView openBill(long id) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_expense_manage");
        p.setStatus(OperationStatus.EDIT);
        FormView view = FormView.open(p, null);
        view.closed = false;
        ((Model) view.getModel()).setDataEntity(Store.byId("rim_expense_manage", id));
        // The entity is swapped in after open, so binding has to be replayed for the grid and
        // attachments to be filled from it.
        view.getPlugins().forEach(plugin -> plugin.afterBindData(new EventObject(view)));
        return view;
    }

    private static JSONObject cached(FormView view) {
        // OrderedField makes fastjson keep key order; with a plain JSONObject, keySet order would
        // not reflect the order the form wrote.
        return JSON.parseObject(view.getPageCache().get("cached_invoice"), Feature.OrderedField);
    }

    @Test
    void openingASavedBillShowsItsVerifiedInvoicesInRelationOrderAndItsAttachments() {
        FormView view = openBill(billId);
        assertEquals("[S2, S1]", cached(view).keySet().toString());
        assertEquals("3", cached(view).getJSONObject("S1").getString("errorLevel"));
        JSONObject grid = (JSONObject) ((CustomControl) view.getControl("customcontrol_import")).getData();
        assertEquals(2, grid.getJSONArray("rows").size());
        assertEquals("a.jpg", view.getModel().getValue("attach_name", 0));
    }

    @Test
    void collectingFillsTheNewBillAndLocksItsHeader() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_expense_manage");
        FormView view = DeductFixture.openBehindLicence(p, null);
        DynamicObject bill = Store.byId("rim_expense_manage", billId);
        view.getModel().setValue("org", bill.get("org"));
        view.getModel().setValue("reimburser", bill.get("reimburser"));
        view.getPlugins().get(0).afterBindData(new EventObject(view));
        assertEquals("91330100TEST0001", view.getModel().getValue("company_tax_no"));
        view.itemClick("tbmain", "open_fpzs");
        Map<String, Object> params = view.lastChild.getFormShowParameter().getCustomParams();
        assertEquals("rim_fpzs_main", view.lastChild.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(view.getModel().getDataEntity().getPkValue()), params.get("billId"));
        assertNotEquals("0", params.get("billId"));
        assertEquals("李四", params.get("reimburserName"));
        assertEquals("expense_pc", Store.byId("rim_user", params.get("rim_user")).getString("resource"));
        long attach = save("rim_attach", "attach_name", "b.pdf").getLong("id");
        // S1 appears twice, so the returned data also tests deduplication within one batch.
        String back = "{\"invoiceData\":[{\"serialNo\":\"S1\"},{\"serialNo\":\"S1\"}],\"attachData\":[{\"attachId\":" + attach
                + ",\"attachName\":\"b.pdf\"}]}";
        view.lastChild.returnDataToParent(JSON.parseObject(back));
        view.lastChild.close();
        assertEquals("[S1]", cached(view).keySet().toString());
        assertEquals("b.pdf", view.getModel().getValue("attach_name", 0));
        assertFalse(view.enabled.get("org"));
        // Returning the same batch again leaves S1 once and the attachment once, with a tip for
        // each kind of duplicate.
        view.itemClick("tbmain", "open_fpzs");
        view.lastChild.returnDataToParent(JSON.parseObject(back));
        view.lastChild.close();
        assertTrue(view.notifications.contains("tip: 已自动剔除重复发票。"));
        assertTrue(view.notifications.contains("tip: 已自动去除重复附件。"));
        assertEquals(1, view.getModel().getEntryRowCount("attach_entity"));
    }

    @Test
    void receivingABillWithoutInvoicesIsStopped() {
        // A bill with no invoice relations cannot be received.
        FormView view = openBill(save("rim_expense_manage", "billno", "BX002").getLong("id"));
        view.itemClick("tbmain", "audit_receive");
        assertEquals("error: 找不到需要签收的发票信息", view.notifications.get(0));
    }

    @Test
    void operationsGetTheGridStateAndRefreshTheAttachmentsAfter() {
        FormView view = openBill(billId);
        FormOperate save = new FormOperate("save");
        // Before an operation, the plugin copies the add-new state and the cached invoice JSON
        // into the operation's variables.
        view.getPlugins().get(0).beforeDoOperation(new BeforeDoOperationEventArgs(save));
        assertEquals("false", save.getOption().getVariableValue("rim_is_addnew"));
        assertEquals(view.getPageCache().get("cached_invoice"), save.getOption().getVariableValue("rim_cached_invoice"));
        save("rim_attach_relation", "expense_id", String.valueOf(billId), "attach_id", save("rim_attach", "attach_name", "c.png").getLong("id"));
        // The attachment relation is added behind the form's back; only the refresh after audit
        // makes it appear as a second row.
        view.invokeOperation("audit");
        assertEquals(2, view.getModel().getEntryRowCount("attach_entity"));
    }

    @Test
    void deletingSelectedInvoicesAsksTheGridAndDropsItsRows() {
        FormView view = openBill(billId);
        // Deleting is a round trip: the form asks the grid for its selected rows, and the grid's
        // reply drives the removal.
        view.invokeOperation("delete_selected");
        JSONObject sent = (JSONObject) ((CustomControl) view.getControl("customcontrol_import")).getData();
        assertEquals("deleteRow", sent.getString("operate"));
        assertEquals(view.getPageId() + "import", sent.getString("tableId"));
        view.customEvent("customcontrol_import", "datagrid_deleteRow", "{\"rows\":[]}");
        assertEquals("tip: 请先选择需要删除的发票", view.notifications.get(0));
        view.customEvent("customcontrol_import", "datagrid_deleteRow", "{\"rows\":[\"S2\"]}");
        assertEquals("[S1]", cached(view).keySet().toString());
    }

    @Test
    void clickingAnInvoiceOfTheGridPreviewsIt() {
        FormView view = openBill(billId);
        // Preview opens the invoice form read-only for the clicked serial number.
        view.customEvent("customcontrol_import", "datagrid_click", "{\"clickkey\":\"viewInvoice\",\"rowkey\":\"S1\"}");
        FormShowParameter p = view.lastChild.getFormShowParameter();
        assertEquals("rim_inv_collect_edit", p.getFormId());
        assertEquals("发票预览", p.getCaption());
        assertEquals("S1", p.getCustomParams().get("serialNo"));
        assertEquals(Boolean.FALSE, p.getCustomParams().get("editAllow"));
    }

    @Test
    void viewInvoiceOpensTheBillsInvoices() {
        FormView view = openBill(billId);
        view.itemClick("tbmain", "view_invoice_btn");
        FormShowParameter p = view.lastChild.getFormShowParameter();
        assertEquals("rim_view_invoice", p.getFormId());
        // Serial numbers are passed in relation order, together with the bill's org.
        assertEquals(List.of("S2", "S1"), p.getCustomParams().get("serialList"));
        assertEquals(org, p.getCustomParams().get("orgId"));
    }

    @Test
    void importedBillsGetTheMobileLink() throws Exception {
        InvoiceCloud cloud = InvoiceCloud.start();
        try {
            DeductFixture.config("rim_config", "invoice_cloud_url", cloud.url());
            FormView view = openBill(billId);
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(new HashMap<>(Map.of("billno", "BX009")));
            ((ExpenseManagePlugin) view.getPlugins().get(0)).initImportData(new InitImportDataEventArgs(view, rows));
            assertEquals(cloud.url() + "/m4-web/thirdApp/wap/register?companyKey=" + MD5.md5Hex("tenantaccount")
                    + "&type=expense&expenseNo=BX009", rows.get(0).get("qrcode"));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void scanGunOpensTheScanForm() {
        FormView view = openBill(billId);
        view.itemClick("tbmain", "scan_expense_detail");
        assertEquals("rim_san_gun", view.lastChild.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, view.lastChild.getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void theAssistantOpenedFromTheBillHandsItsUploadedInvoiceAndAttachmentBack() throws Exception {
        InvoiceCloud cloud = InvoiceCloud.start();
        try {
            DeductFixture.config("rim_config", "invoice_cloud_url", cloud.url());
            cloud.issue(JSON.parseObject("{invoiceType:'4',invoiceCode:'033001',invoiceNo:'00000011',invoiceDate:'2024-01-05',invoiceAmount:'100.00',"
                    + "totalAmount:'113.00',totalTaxAmount:'13.00',checkCode:'12345678901234567890',buyerTaxNo:'91330100TEST0001',invoiceStatus:'0'}"));
            FormView bill = openBill(billId);
            bill.itemClick("tbmain", "open_fpzs");
            FormView fpzs = DeductFixture.behindLicence(bill.lastChild);
            assertTrue(fpzs.getPlugins().get(0) instanceof FpzsMainPlugin);
            byte[] pdf = DeductFixture.pdf("Type: 4\nCode: 033001\nNo: 00000011\nDate: 2024-01-05\nAmount: 100.00\nCheck Code: 12345678901234567890");
            fpzs.customEvent("custom_upload", "uploadfile_upload", "{status:'success',uploadIndex:1,name:'a.pdf',url:'" + FileServiceFactory.upload("a.pdf", pdf) + "'}");
            // Polls at most 200 × 50 ms, about 10 s, firing the progress dialog event each time
            // until the one-success notice appears.
            for (int i = 0; i < 200 && fpzs.notifications.stream().noneMatch(n -> n.contains("处理成功1个")); i++) {
                Thread.sleep(50);
                fpzs.customEvent("progressBar_customcontrol", "dialog", "{dialogId:'scanner'}");
            }
            String serialNo = FpzsMainService.getInvoiceDataCache(fpzs.getPageId()).keySet().iterator().next();
            fpzs.customEvent("customcontrol_import", "datagrid_click", "{clickkey:'addAttach',rowkey:'" + serialNo + "'}");
            fpzs.lastChild.returnDataToParent(new HashMap<>(Map.of("uploadUrls",
                    JSON.parseArray("[{url:'" + FileServiceFactory.upload("ticket.png", new byte[3]) + "',name:'ticket.png'}]"))));
            fpzs.lastChild.close();
            // Importing closes the assistant and appends its invoice after S2 and S1. The uploaded
            // attachment shows at row 1 without its file extension, after the bill's own a.jpg.
            fpzs.click("btn_import");
            assertTrue(fpzs.closed);
            assertEquals("[S2, S1, " + serialNo + "]", cached(bill).keySet().toString());
            assertEquals(3, ((JSONObject) ((CustomControl) bill.getControl("customcontrol_import")).getData()).getJSONArray("rows").size());
            assertEquals("ticket", bill.getModel().getValue("attach_name", 1));
        } finally {
            cloud.stop();
        }
    }

    @Test
    void aBillSavedOnThePhoneOpensTheCollectionOnThePc() {
        // User id 1 is given a name so that a bill saved from the mobile form can be traced to it.
        // After that save, the PC invoice assistant is expected to get that name as the
        // reimburser.
        save("bos_user", "id", 1L, "name", "administrator");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_expense");
        p.setCustomParam("expenseNo", "BX001");
        DeductFixture.openBehindLicence(p, null).click("save");
        FormView view = openBill(billId);
        view.itemClick("tbmain", "open_fpzs");
        assertEquals("administrator", view.lastChild.getFormShowParameter().getCustomParams().get("reimburserName"));
    }
}
