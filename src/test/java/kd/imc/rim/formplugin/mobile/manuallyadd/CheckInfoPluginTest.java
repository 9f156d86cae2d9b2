/*
 * Drives the mobile check-info form (rim_mobile_check_info) through stub views and the Store
 * helper. setUp empties the Store, saves one rim_invoice and opens the form under an index page.
 * The form receives the invoice as an invoice_info JSON that carries the saved row's id as mainId,
 * along with indexPageId and showAttach. Tests act through clicks, custom events and child pages
 * that return data and then close. They then read the model, visibility, metadata, notifications,
 * page caches and Store rows, each starting from the fresh view built in setUp.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.ImageList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;

class CheckInfoPluginTest {
    private long mainId;
    private FormView index;
    private FormView view;

    @BeforeEach
    void setUp() {
        // Store is reached through static calls, so rows saved by an earlier test would still be
        // there unless it is emptied first.
        Store.clear();
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        invoice.set("serial_no", "S1");
        invoice.set("invoice_code", "3300201130");
        invoice.set("invoice_no", "00000001");
        invoice.set("total_amount", new BigDecimal("113.00"));
        invoice.set("expense_status", "30");
        Store.save("rim_invoice", invoice);
        // The id is read after the save, so mainId ties invoice_info to this stored row; the
        // confirm test expects it as the key in selected_invoice.
        mainId = invoice.getLong("id");
        index = FormView.open("rim_mobile_index");
        // The check-info view is a child of index and gets index's page id as indexPageId; the
        // confirm tests read their result from index's page cache.
        view = open(index.getPageId());
    }

    private FormView open(String indexPageId) {
        return open(index, indexPageId);
    }

    /**
     * Shows the check-info form from parent and returns parent.lastChild, the form just shown;
     * indexPageId may be null to reach the missing-index error.
     */
    private FormView open(FormView parent, String indexPageId) {
        // Holds only the fixed invoice fields; mainId is added below because it is only known
        // after setUp saves the row.
        JSONObject info = JSON.parseObject("{\"serialNo\":\"S1\",\"invoiceType\":4,\"invoiceCode\":\"3300201130\",\"invoiceNo\":\"00000001\","
                + "\"invoiceDate\":\"2026-02-01\",\"invoiceAmount\":\"100.00\",\"totalAmount\":\"113.00\",\"checkStatus\":\"1\","
                + "\"buyerName\":\"杭州测试有限公司\",\"checkCode\":\"\"}");
        info.put("mainId", mainId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_check_info");
        p.setCustomParam("invoice_info", info);
        p.setCustomParam("indexPageId", indexPageId);
        p.setCustomParam("showAttach", "1");
        p.setCloseCallBack(new CloseCallBack("manual", "closeCurrent"));
        parent.showForm(p);
        return parent.lastChild;
    }

    /**
     * Reads invoice_info back from the view's show parameter; the image test expects snapshotUrl
     * to appear there after an upload.
     */
    private JSONObject info() {
        return (JSONObject) view.getFormShowParameter().getCustomParams().get("invoice_info");
    }

    /**
     * Each call sends two files, one success and one fail, under the url upload/1/<name>; tests
     * expect one new attachment row per call, e.g. one row after a.jpg, so the failed entry adds
     * nothing.
     */
    private void upload(String name) {
        view.customEvent("customcontrolap", "cameraUpload", "{\"fileArray\":[{\"status\":\"success\",\"url\":\"upload/1/" + name
                + "\",\"name\":\"" + name + "\"},{\"status\":\"fail\",\"name\":\"x.jpg\"}]}");
    }

    @Test
    void showsTheCheckedInvoiceWithItsTags() {
        // invoice_info has no expense_status, so the 30 expected here comes through mainId from
        // the saved rim_invoice row.
        assertEquals("00000001", view.getModel().getValue("invoice_no"));
        assertEquals("2026-02-01", view.getModel().getValue("invoice_date"));
        assertEquals("30", view.getModel().getValue("expense_status"));
        assertTrue(view.visible.get("invoice_amount"));
        // checkCode is empty in invoice_info and check_code is expected hidden, while
        // invoice_amount, which has a value, is shown.
        assertFalse(view.visible.get("check_code"));
        // Tag texts follow the data: invoiceType 4 gives the special VAT invoice tag, checkStatus
        // 1 the checked tag, and expense status 30 the in-review tag, while modify_status_tag
        // stays hidden.
        assertEquals("增值税专用发票", String.valueOf(view.metadata.get("invoice_type_tag").get("text")));
        assertEquals("已查验", String.valueOf(view.metadata.get("check_status_tag").get("text")));
        assertEquals("审核中", String.valueOf(view.metadata.get("expense_status_tag").get("text")));
        assertTrue(view.visible.get("expense_status_tag"));
        assertFalse(view.visible.get("modify_status_tag"));
    }

    @Test
    void confirmAddSelectsTheInvoiceOnTheIndexAndHandsItBack() {
        // One successful photo, so the hand-back should carry exactly one attachment.
        upload("a.jpg");
        view.click("confirm_add");
        // selected_invoice maps the invoice id, as a string key, to its total amount, here mainId
        // to 113.00; compareTo is used so the scale of the stored number does not matter.
        JSONObject selected = JSON.parseObject(index.getPageCache().get("selected_invoice"));
        assertEquals(0, new BigDecimal("113.00").compareTo(selected.getBigDecimal(String.valueOf(mainId))));
        assertEquals(1, JSON.parseArray(index.getPageCache().get("selected_attach")).size());
        assertTrue(view.closed);
        // index gets the return data through its close callback: invoiceData holds the invoice
        // JSON and attachData the uploaded files, whose originalName is the upload's name.
        JSONObject back = (JSONObject) index.received.get(0).getReturnData();
        assertEquals("S1", back.getJSONArray("invoiceData").getJSONObject(0).getString("serialNo"));
        assertEquals("a.jpg", back.getJSONArray("attachData").getJSONObject(0).getString("originalName"));
        // Reopening with a null indexPageId makes confirm_add fail with the missing-info-or-index
        // error; this is a new view, so that error is its first notification.
        view = open(null);
        view.click("confirm_add");
        assertEquals("error: 发票信息为空或未获取到首页ID。", view.notifications.get(0));
    }

    @Test
    void confirmAddOnAPageOfTheCollectionCodeGoesBackToTheCode() {
        // Builds the chain collection page, then manual-add page, then check-info page; confirming
        // must close the middle and last pages but leave the collection page open.
        FormView collect = FormView.open("rim_inv_collect_mobile");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_manual_add");
        collect.showForm(p);
        FormView manual = collect.lastChild;
        // index's page id is still passed, so only the parent chain differs from the plain confirm
        // test.
        view = open(manual, index.getPageId());
        view.click("confirm_add");
        assertTrue(manual.closed);
        assertTrue(view.closed);
        assertFalse(collect.closed);
    }

    @Test
    void fullTicketShowsTheSnapshotOrSaysThereIsNone() {
        // No rim_invoice_file exists yet for serial S1, so the full-ticket action reports that
        // there is none.
        view.click("fullticket_button");
        assertEquals("error: 发票暂无全票面信息。", view.notifications.get(0));
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
        file.set("serial_no", "S1");
        file.set("snapshot_url", "rim/s1.png");
        // The file row matches the invoice by serial_no S1, and its snapshot_url reaches the child
        // as fileUrl; the label click is expected to run the same action as the button.
        Store.save("rim_invoice_file", file);
        view.click("fullticket_label");
        assertEquals("rim_mobile_check_fulltick", view.lastChild.getFormShowParameter().getFormId());
        assertEquals("rim/s1.png", view.lastChild.getFormShowParameter().getCustomParams().get("fileUrl"));
    }

    @Test
    void cameraPhotosBecomeAttachmentsOfTheInvoice() {
        upload("a.jpg");
        // attachid of entry row 0 holds the rim_attach id of the uploaded file.
        String attachId = (String) view.getModel().getValue("attachid", 0);
        assertEquals(1, view.getModel().getEntryRowCount("attach_entity"));
        assertEquals("a.jpg", Store.byId("rim_attach", attachId).getString("original_name"));
        // The relation ties the attachment to the invoice by serial number (relation_id S1, not
        // mainId), with relation_type 3.
        DynamicObject relation = QueryServiceHelper.queryOne("rim_attach_relation", "relation_type,relation_id",
                new QFilter("attach_id", "=", attachId).toArray());
        assertEquals("3", relation.getString("relation_type"));
        assertEquals("S1", relation.getString("relation_id"));
        // The image value ends with the upload url percent-encoded, so upload/1/a.jpg becomes
        // upload%2F1%2Fa.jpg.
        assertTrue(((String) view.getModel().getValue("attach_image", 0)).endsWith("upload%2F1%2Fa.jpg"));
    }

    @Test
    void attachmentRowsOpenAndTakeBackEditsAndDeletes() {
        // Two uploads give row 0 for a.jpg and row 1 for b.pdf, so rowIndex 1 below refers to
        // b.pdf.
        upload("a.jpg");
        upload("b.pdf");
        ((CardEntry) view.getControl("attach_entity")).cellClick(1);
        FormView detail = view.lastChild;
        assertEquals("rim_h5_attach_detail", detail.getFormShowParameter().getFormId());
        assertEquals(1, detail.getFormShowParameter().getCustomParams().get("rowIndex"));
        // As in every child interaction here, returned data is followed by close before the model
        // is checked; row 1 then shows the new attach_name.
        detail.returnDataToParent(JSON.parseObject("{\"type\":\"edit\",\"rowIndex\":1,\"attach_name\":\"发票附件\",\"remark\":\"r\"}"));
        detail.close();
        assertEquals("发票附件", view.getModel().getValue("attach_name", 1));
        view.click("more");
        assertEquals("rim_h5_attach_operate", view.lastChild.getFormShowParameter().getFormId());
        // Deleting row 0 (a.jpg) leaves one row and posts a success notification.
        view.lastChild.returnDataToParent(JSON.parseObject("{\"type\":\"delete\",\"rowIndex\":0}"));
        view.lastChild.close();
        assertEquals(1, view.getModel().getEntryRowCount("attach_entity"));
        assertTrue(view.notifications.contains("success: 附件删除成功。"));
        view.click("more");
        // An operation type other than edit or delete, here move, produces an error notification.
        view.lastChild.returnDataToParent(JSON.parseObject("{\"type\":\"move\",\"rowIndex\":0}"));
        view.lastChild.close();
        assertTrue(view.notifications.contains("error: 不支持的附件操作类型"));
    }

    @Test
    void anUploadedImageReplacesTheSnapshotAndRemovingItDropsIt() {
        // upload returns the stored image url, which is needed later to remove the same image.
        String url = ((ImageList) view.getControl("image_upload")).upload("p.jpg", new byte[] {1, 2});
        String snapshot = QueryServiceHelper.queryOne("rim_invoice_file", "snapshot_url", new QFilter("serial_no", "=", "S1").toArray())
                .getString("snapshot_url");
        // The snapshot path is the view's page id followed by the file name, e.g. <pageId>/p.jpg;
        // it is written both to the rim_invoice_file row for S1 and to invoice_info.
        assertTrue(snapshot.endsWith(view.getPageId() + "/p.jpg"));
        assertEquals(snapshot, info().getString("snapshotUrl"));
        ((ImageList) view.getControl("image_upload")).remove(url);
        // Removing the image deletes the rim_invoice_file row for S1 outright rather than leaving
        // it with an empty url.
        assertFalse(QueryServiceHelper.exists("rim_invoice_file", new QFilter("serial_no", "=", "S1").toArray()));
    }

    @Test
    void theChosenClassIsKeptOnTheInvoice() {
        DynamicObject invoiceClass = BusinessDataServiceHelper.newDynamicObject("rim_invoice_class");
        invoiceClass.set("name", "差旅");
        Store.save("rim_invoice_class", invoiceClass);
        // The class picker returns a list of rim_invoice_class ids; with the single id saved
        // above, the field shows that class's name.
        view.click("flex_invoice_class");
        view.lastChild.returnDataToParent(Collections.singletonList(invoiceClass.getLong("id")));
        view.lastChild.close();
        assertEquals("差旅", view.getModel().getValue("invoice_class"));
    }

    @Test
    void importOrCancelFromAChildIsPassedUp() {
        view.click("flex_invoice_class");
        // A plain string such as cancel from the same picker is not taken as a class choice; it
        // becomes the view's own return data and the view closes.
        view.lastChild.returnDataToParent("cancel");
        view.lastChild.close();
        assertEquals("cancel", view.returnedData);
        assertTrue(view.closed);
    }
}
