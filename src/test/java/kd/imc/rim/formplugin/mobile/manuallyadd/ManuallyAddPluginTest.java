/*
 * Tests the mobile manual-add form (rim_mobile_manual_add), where a user types an invoice code and
 * number, sees the fields that kind of invoice needs, and steps on to a check. setUp starts a stub
 * invoice cloud, points rim_config's invoice_cloud_url at it and issues one invoice, so a check
 * with matching data can succeed. It then opens the form under an index page with resource,
 * indexPageId and showAttach. Tests edit fields, click and send camera events, and inspect
 * visibility, notifications and the child pages shown.
 */
package kd.imc.rim.formplugin.mobile.manuallyadd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import invoicecloud.InvoiceCloud;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Store;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.deduction.DeductFixture;

class ManuallyAddPluginTest {
    private InvoiceCloud cloud;
    private FormView index;
    private FormView view;

    @BeforeEach
    void setUp() throws IOException {
        Store.clear();
        // A new stub server per test; the config must point at its url before the form checks
        // anything.
        cloud = InvoiceCloud.start();
        DeductFixture.config("rim_config", "invoice_cloud_url", cloud.url());
        // The issued checkCode is 20 digits ending in 567890; the check test succeeds with those
        // last six in check_code6 and fails with 000000.
        cloud.issue(JSON.parseObject("{\"invoiceType\":\"3\",\"invoiceCode\":\"033001900104\",\"invoiceNo\":\"00000001\","
                + "\"invoiceDate\":\"2026-02-01\",\"invoiceAmount\":\"100.00\",\"totalAmount\":\"113.00\","
                + "\"checkCode\":\"12345678901234567890\",\"buyerName\":\"杭州测试有限公司\"}"));
        index = FormView.open("rim_mobile_index");
        view = open();
    }

    @AfterEach
    void tearDown() {
        // Stops the server started in setUp, so every test works against its own cloud.
        cloud.stop();
    }

    private FormView open() {
        return open("h5");
    }

    /**
     * resource is expected to be forwarded to the upload list (h5 by default); null covers a page
     * opened without it.
     */
    private FormView open(String resource) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_manual_add");
        p.setCustomParam("resource", resource);
        p.setCustomParam("indexPageId", index.getPageId());
        p.setCustomParam("showAttach", "1");
        p.setCloseCallBack(new CloseCallBack("index", "manual"));
        index.showForm(p);
        return index.lastChild;
    }

    /**
     * Row -1 addresses header fields rather than an entry row.
     */
    private void type(String code, String no) {
        view.edit("invoice_code", code, -1);
        view.edit("invoice_no", no, -1);
    }

    @Test
    void opensWithTheCameraAndTheDefaultFields() {
        // On open, the camera custom control holds camera_button, and fpzs_param_cache includes
        // the index page id.
        assertEquals("camera_button", ((Map<?, ?>) ((CustomControl) view.getControl("customcontrolap")).getData()).get("button"));
        assertTrue(view.getPageCache().get("fpzs_param_cache").contains(index.getPageId()));
        assertTrue(view.visible.get("invoice_amount"));
        // With no code typed, the amount field is shown while the check-code and type fields stay
        // hidden.
        assertFalse(view.visible.get("check_code6"));
        assertFalse(view.visible.get("invoice_type"));
    }

    @Test
    void showsTheFieldsTheInvoiceTypeNeeds() {
        // Each code selects a field set: 033001900104 shows check_code6 and hides invoice_amount,
        // 3300201130 shows invoice_amount, 144031900110 shows check_code5, and 133001920001 shows
        // motor_amount.
        type("033001900104", "00000001");
        assertTrue(view.visible.get("check_code6"));
        assertFalse(view.visible.get("invoice_amount"));
        type("3300201130", "00000001");
        assertTrue(view.visible.get("invoice_amount"));
        assertFalse(view.visible.get("check_code6"));
        type("144031900110", "00000001");
        assertTrue(view.visible.get("check_code5"));
        type("133001920001", "00000001");
        assertTrue(view.visible.get("motor_amount"));
        // A 20-digit number on its own switches to total_amount1, hides invoice_code and clears
        // its value to an empty string.
        view.edit("invoice_no", "26330000000000000001", -1);
        assertTrue(view.visible.get("total_amount1"));
        assertFalse(view.visible.get("invoice_code"));
        assertEquals("", view.getModel().getValue("invoice_code"));
    }

    /**
     * Saves the context org with an enterprise record whose check_type is 2, then reopens the
     * form; the view from setUp was opened before this row existed.
     */
    private void leqiChannel() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", RequestContext.get().getOrgId());
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("check_type", "2");
        org.set("epinfo", enterprise);
        Store.save("bdm_org", org);
        view = open();
    }

    @Test
    void leqiChannelLetsTheUserChooseTheType() {
        leqiChannel();
        // In this channel the type field is shown, and choosing type 4 shows the amount and
        // digital_sign fields.
        assertTrue(view.visible.get("invoice_type"));
        view.edit("invoice_type", "4", -1);
        assertTrue(view.visible.get("invoice_amount"));
        assertTrue(view.visible.get("digital_sign"));
    }

    @Test
    void nextStepChecksTheInvoiceAndShowsTheResult() {
        // The empty form is rejected first with the missing-number error, as notification 0.
        view.click("next_step");
        assertEquals("error: 请输入发票号码。", view.notifications.get(0));
        type("033001900104", "00000001");
        view.edit("invoice_date", DateUtils.stringToDate("2026-02-01"), -1);
        view.edit("check_code6", "000000", -1);
        view.click("next_step");
        // A wrong check code is reported as a mismatch, as notification 1.
        assertEquals("error: 发票信息不一致", view.notifications.get(1));
        view.edit("check_code6", "567890", -1);
        view.click("next_step");
        // On success the check-info form opens with invoice_info whose mainId points at a saved
        // rim_invoice with collect_type 7, plus the index page id and a snapshotUrl key.
        FormShowParameter p = view.lastChild.getFormShowParameter();
        assertEquals("rim_mobile_check_info", p.getFormId());
        JSONObject invoice = (JSONObject) p.getCustomParams().get("invoice_info");
        assertEquals("7", Store.byId("rim_invoice", invoice.getLong("mainId")).getString("collect_type"));
        assertEquals(index.getPageId(), p.getCustomParams().get("indexPageId"));
        assertTrue(invoice.containsKey("snapshotUrl"));
        assertEquals("00000001", view.lastChild.getModel().getValue("invoice_no"));
    }

    @Test
    void photosGoToTheUploadList() {
        // A successful photo opens rim_h5_inv_upload_list with the file array, forwarding
        // showAttach and resource.
        view.customEvent("customcontrolap", "cameraUpload", "{\"fileArray\":[{\"status\":\"success\",\"url\":\"u/a.jpg\",\"name\":\"a.jpg\"}]}");
        Map<String, Object> params = view.lastChild.getFormShowParameter().getCustomParams();
        assertEquals("rim_h5_inv_upload_list", view.lastChild.getFormShowParameter().getFormId());
        assertEquals("a.jpg", ((JSONArray) params.get("fileArray")).getJSONObject(0).getString("name"));
        assertEquals("1", params.get("showAttach"));
        assertEquals("h5", params.get("resource"));
    }

    @Test
    void childResultsArePassedUpAndThePageCloses() {
        view.customEvent("customcontrolap", "cameraUpload", "{\"fileArray\":[]}");
        // The upload list returning import makes this form return import too and close.
        view.lastChild.returnDataToParent("import");
        view.lastChild.close();
        assertEquals("import", view.returnedData);
        assertTrue(view.closed);
        FormView other = open();
        FormShowParameter p = new FormShowParameter();
        p.setFormId("rim_mobile_check_info");
        // A check-info child closed with no data under this callback still closes the manual-add
        // page, which then returns null.
        p.setCloseCallBack(new CloseCallBack(ManuallyAddPlugin.class.getName(), "closeCurrent"));
        other.showForm(p);
        other.lastChild.close();
        assertTrue(other.closed);
        assertNull(other.returnedData);
    }

    @Test
    void leqiChannelWantsAnInvoiceType() {
        leqiChannel();
        type("033001900104", "00000001");
        view.click("next_step");
        // The last notification is checked rather than a fixed index.
        assertEquals("error: 发票类型不能为空", view.notifications.get(view.notifications.size() - 1));
    }

    @Test
    void photosOfAPageOpenedWithoutResourceKeepTheIndexPage() {
        view = open(null);
        // Even with a null resource, the upload list still receives the index page id.
        view.customEvent("customcontrolap", "cameraUpload", "{\"fileArray\":[]}");
        assertEquals(index.getPageId(), view.lastChild.getFormShowParameter().getCustomParams().get("indexPageId"));
    }
}
