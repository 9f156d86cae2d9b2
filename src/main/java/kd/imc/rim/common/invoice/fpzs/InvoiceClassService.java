/*
 * Reads and writes the labels attached to invoices in the rim_invoice pool. Each label is a row of
 * the multi-select field mul_class that points at a rim_invoice_class record. Lookups load
 * invoices by serial number or id and turn their label rows into a JSON array of {id, name} stored
 * under invoiceClass, which setValueInvoiceClass then turns into display text. Editing runs
 * openSelect, then the form's close callback named select_class, then selectCloseCallBack, which
 * replaces the rows, saves, and re-reads the labels from the stored invoice before showing them.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;
import kd.imc.rim.common.utils.ListUtils;

/**
 * 发票标签（rim_invoice_class）：发票池 rim_invoice 的多选基础资料 mul_class（行上的 fbasedataid）
 */
public class InvoiceClassService {

    /** 发票报文中标签的键：[{id, name}] */
    public static final String INVOICE_CLASS = "invoiceClass";

    /**
     * Stateless shared instance; every method works only on its arguments and the database.
     */
    private static final InvoiceClassService INSTANCE = new InvoiceClassService();

    public static InvoiceClassService getInstance() {
        return INSTANCE;
    }

    /**
     * 给各发票（按 serialNo）填上标签
     */
    public void initInvoiceClassBySerialNo(List<Map<String, Object>> invoices) {
        for (Map<String, Object> invoice : invoices) {
            // Invoices without serialNo get no invoiceClass key at all, rather than an empty
            // array.
            Object serialNo = invoice.get("serialNo");
            if (serialNo != null) {
                invoice.put(INVOICE_CLASS, classes(new QFilter("serial_no", "=", serialNo.toString())));
            }
        }
    }

    /**
     * 给发票（按 mainId，没有时按 serialNo）填上标签
     */
    public void initInvoiceClass(JSONObject invoice) {
        // mainId wins whenever it is present, even when serialNo is also set.
        QFilter filter = invoice.get("mainId") != null ? new QFilter("id", "=", invoice.getLong("mainId"))
                : new QFilter("serial_no", "=", invoice.getString("serialNo"));
        invoice.put(INVOICE_CLASS, classes(filter));
    }

    /**
     * Collects rows from every invoice the filter matches, invoice by invoice in load order and
     * then in row order; no match gives an empty array, never null.
     */
    private static JSONArray classes(QFilter filter) {
        JSONArray classes = new JSONArray();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("rim_invoice", "id,mul_class", filter.toArray())) {
            for (DynamicObject row : invoice.getDynamicObjectCollection("mul_class")) {
                DynamicObject invoiceClass = row.getDynamicObject("fbasedataid");
                // The ordered JSONObject keeps id before name when serialized.
                JSONObject item = new JSONObject(true);
                item.put("id", invoiceClass.getPkValue());
                item.put("name", invoiceClass.getString("name"));
                classes.add(item);
            }
        }
        return classes;
    }

    /**
     * 在表单的字段 invoice_class 上显示发票的标签名称
     */
    public void setValueInvoiceClass(AbstractFormPlugin plugin, JSONObject invoice) {
        JSONArray classes = invoice.getJSONArray(INVOICE_CLASS);
        List<String> names = new ArrayList<>();
        // A missing invoiceClass array gives an empty name list, so the field is set to an empty
        // string; labels A and B become "A、B".
        for (int i = 0; classes != null && i < classes.size(); i++) {
            names.add(classes.getJSONObject(i).getString("name"));
        }
        plugin.getModel().setValue("invoice_class", StringUtils.join(names, "、"));
    }

    /**
     * 打开标签选择（rim_invoice_class_select，返回所选标签的id），关闭回调为 select_class
     */
    public void openSelect(AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_invoice_class_select");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        FpzsAnonymousUserService.addEventCode(parameter, plugin.getView().getPageId());
        // The callback key select_class is the one the form plugin must route to
        // selectCloseCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "select_class"));
        plugin.getView().showForm(parameter);
    }

    /**
     * 把选择的标签保存到发票上并显示；关闭时未返回数据（取消）则不变
     */
    public void selectCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent e, Long mainId) {
        // A null mainId means there is no stored invoice to put the labels on.
        if (e.getReturnData() == null || mainId == null) {
            return;
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(mainId, "rim_invoice");
        if (invoice == null) {
            return;
        }
        DynamicObjectCollection rows = invoice.getDynamicObjectCollection("mul_class");
        // Clearing first makes the selection a full replacement, so labels left out of the new
        // selection are removed on save.
        rows.clear();
        for (Long classId : ListUtils.parseLongList(e.getReturnData())) {
            DynamicObject invoiceClass = BusinessDataServiceHelper.loadSingle(classId, "rim_invoice_class");
            // Ids with no matching label record are skipped rather than failing the save.
            if (invoiceClass != null) {
                rows.addNew().set("fbasedataid", invoiceClass);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {invoice});
        JSONObject json = new JSONObject();
        json.put("mainId", mainId);
        // Re-reading by mainId shows what was stored, not the raw selection.
        initInvoiceClass(json);
        setValueInvoiceClass(plugin, json);
    }
}
