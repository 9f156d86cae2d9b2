/*
 * Opens one invoice from the invoice pool by serial number. A query fetches only its id, and the
 * invoice form is then shown in a new main tab in edit status, with that id as the primary key.
 * When no row has the serial number, only a tip is shown and no form opens.
 */
package kd.imc.rim.formplugin.query;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 打开发票详情
 */
public class OpenInvoiceDetailService {

    /**
     * 按流水号在新页签打开发票池（rim_invoice）中的发票，可编辑；发票不存在时提示
     */
    public static void openEditViewBySerialNo(AbstractFormPlugin plugin, String serialNo) {
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter("serial_no", "=", serialNo).toArray());
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票不存在或已删除。", "OpenInvoiceDetailService_0",
                    "imc-rim-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("rim_invoice");
        param.setPkId(invoice.get("id"));
        // Edit status here differs from the list hyperlink, which opens the same form in view
        // status.
        param.setStatus(OperationStatus.EDIT);
        param.setCaption(ResManager.loadKDString("发票详情", "OpenInvoiceDetailService_1", "imc-rim-formplugin"));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(param);
    }
}
