/*
 * Handles the invoice number, sequence number and e-ticket number links of the invoice list. It
 * opens the clicked row's invoice read-only in a new main tab. The field key is kept as the
 * operation type, and the row's primary key becomes the form's primary key.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

/**
 * 发票列表上发票号码的超链接、双击行：在新页签查看该发票
 */
public class InvoiceDetailHyperLinkService extends InvoiceOperateService {

    public InvoiceDetailHyperLinkService(String fieldKey, AbstractFormPlugin plugin) {
        this.type = fieldKey;
        this.plugin = plugin;
    }

    @Override
    public void operate(ListSelectedRow row) {
        // A null row or a row without a primary key value is ignored, so no empty form opens.
        if (row == null || row.getPrimaryKeyValue() == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("rim_invoice");
        parameter.setPkId(row.getPrimaryKeyValue());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setCaption(ResManager.loadKDString("发票详情", "InvoiceDetailHyperLinkService_0", "imc-rim-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }
}
