/*
 * Opens the general-ledger vouchers linked to an invoice. The invoice's vouch_no is split into
 * voucher numbers, which are matched against gl_voucher billno to get ids. The number of ids found
 * decides the action: a tip for none, the voucher itself for one, or a modal chooser for several.
 * The chooser closes with the caller's callBackId as its action id, and the caller must then pass
 * the chooser's return data to showVouchDetail, which opens the chosen voucher.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;

/**
 * 打开发票关联的凭证：发票池的 vouch_no 记着凭证号（多个以逗号分隔），凭证为总账凭证 gl_voucher（billno）
 */
public class OpenVoucherDetailService {

    private static final String VOUCHER = "gl_voucher";

    /** 多个凭证时的选择页，选中后返回 {id} */
    private static final String CHOOSE_FORM = "rim_voucher_choose";

    /**
     * 只有一个凭证时直接打开；多个时打开选择页，关闭回调为 callBackId；没有时提示
     */
    public static void openVoucherViewBySerialNo(AbstractFormPlugin plugin, String serialNo, String callBackId) {
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "vouch_no", new QFilter("serial_no", "=", serialNo).toArray());
        // A missing invoice is passed on as a null value, so it ends in the same no-voucher tip as
        // an empty vouch_no.
        List<String> vouchNos = CommonUtils.getMultiValues(invoice == null ? null : invoice.getString("vouch_no"));
        List<Object> vouchers = new ArrayList<>();
        // The query is skipped for an empty list; numbers with no matching billno add nothing, so
        // if only one of two numbers matches, that voucher opens directly.
        if (!vouchNos.isEmpty()) {
            for (DynamicObject voucher : QueryServiceHelper.query(VOUCHER, "id", new QFilter("billno", "in", vouchNos).toArray())) {
                vouchers.add(voucher.get("id"));
            }
        }
        if (vouchers.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票没有关联的凭证。", "OpenVoucherDetailService_0",
                    "imc-rim-formplugin"));
        } else if (vouchers.size() == 1) {
            showVoucher(plugin, vouchers.get(0));
        } else {
            FormShowParameter param = new FormShowParameter();
            param.setFormId(CHOOSE_FORM);
            // The chooser receives voucher ids, not voucher numbers.
            param.setCustomParam("voucherIds", vouchers);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(plugin, callBackId));
            plugin.getView().showForm(param);
        }
    }

    /**
     * 打开选择页选中的凭证
     */
    public static void showVouchDetail(AbstractFormPlugin plugin, Map<String, Object> returnData, String actionId) {
        // Null return data or a missing id opens nothing.
        Object id = returnData == null ? null : returnData.get("id");
        if (id != null) {
            showVoucher(plugin, id);
        }
    }

    private static void showVoucher(AbstractFormPlugin plugin, Object id) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(VOUCHER);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(param);
    }
}
