/*
 * Collects the home page's selection and hands it back to the page that opened the current one.
 * Invoice ids come from the keys of selected_invoice and attachment ids from selected_attach. Each
 * set is looked up in its own table to fetch the returned columns. Both arrays are then sent in
 * one object before the current view closes.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入单据：把首页已选的发票和附件带回打开采集的页面 {invoiceData: [{mainId, serialNo, invoiceNo, totalAmount}],
 * attachData: [{attachId, attachName, originalName, attachType}]}，并关闭当前页面
 */
public class PushPcOperateService extends AbstractOperateService {

    public PushPcOperateService(String operateKey, AbstractFormPlugin plugin) {
        super(operateKey, plugin);
    }

    @Override
    public void operate() {
        String indexPageId = (String) getCustomParams().get("indexPageId");
        List<Long> invoiceIds = new ArrayList<>();
        // Keys were written with String.valueOf in addSelected, so Long.valueOf turns them back
        // into ids for the id filter.
        getSelected(indexPageId, SELECTED_INVOICE).keySet().forEach(id -> invoiceIds.add(Long.valueOf(id)));
        JSONArray invoiceData = new JSONArray();
        // Ids that no longer exist in rim_invoice produce no row, so invoiceData can be shorter
        // than the selection.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "id,serial_no,invoice_no,total_amount",
                new QFilter("id", "in", invoiceIds).toArray())) {
            JSONObject row = new JSONObject();
            row.put("mainId", invoice.getLong("id"));
            row.put("serialNo", invoice.getString("serial_no"));
            row.put("invoiceNo", invoice.getString("invoice_no"));
            row.put("totalAmount", invoice.getBigDecimal("total_amount"));
            invoiceData.add(row);
        }
        JSONArray attachData = new JSONArray();
        for (DynamicObject attach : QueryServiceHelper.query("rim_attach", "id,attach_name,original_name,attach_type",
                new QFilter("id", "in", getSelectedAttachIds(indexPageId)).toArray())) {
            JSONObject row = new JSONObject();
            row.put("attachId", attach.getLong("id"));
            row.put("attachName", attach.getString("attach_name"));
            row.put("originalName", attach.getString("original_name"));
            row.put("attachType", attach.getString("attach_type"));
            attachData.add(row);
        }
        JSONObject data = new JSONObject();
        data.put("invoiceData", invoiceData);
        data.put("attachData", attachData);
        // The data is set while the view is still open; close comes after it.
        plugin.getView().returnDataToParent(data);
        plugin.getView().close();
    }
}
