/*
 * Maps an operation key on the invoice-assistant page to an action object. Keys in FORMS open the
 * matching collection form as a modal dialog, and the two scanner keys start the page's scanner
 * control; any other key yields null. The modal's close callback carries the form id as its action
 * id, so its return reaches the page under that id rather than under the operation key.
 */
package kd.imc.rim.formplugin.fpzs.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * 发票助手的采集方式（操作表格中的一行）：打开采集表单（关闭回调为表单id，由发票助手页面处理返回的数据），或让扫描仪开始扫描
 */
public abstract class FpzsOperateService {

    /** 打开表单的采集方式：操作键 → 表单id */
    private static final Map<String, String> FORMS = new HashMap<>(8);

    static {
        FORMS.put("operate_company", "rim_fpzs_company_invoice");
        FORMS.put("operate_input", "rim_inv_collect_enter");
        FORMS.put("operate_oversea_input", "rim_inv_oversea_enter");
        FORMS.put("operate_scan_gun", "rim_san_gun");
        FORMS.put("operate_attach_upload", "rim_attach_upload");
        FORMS.put("operate_attach_list", "rim_fpzs_attach_list");
    }

    protected final AbstractFormPlugin plugin;

    protected FpzsOperateService(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 采集方式的服务；key 也可为关闭回调的标识，本服务打开的表单都由页面处理，没有对应服务时为 null
     */
    public static FpzsOperateService newInstance(AbstractFormPlugin plugin, String key) {
        // Only operation keys are map keys, so a callback action id such as "rim_san_gun" finds
        // nothing here and, not being a scanner key, gets null.
        String formId = FORMS.get(key);
        if (formId != null) {
            return new FpzsOperateService(plugin) {
                @Override
                public void operate() {
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId(formId);
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The page's own collection parameters go to the form, and the page id is
                    // added as an event code, tying the form's results to this page.
                    parameter.setCustomParams(FpzsMainService.getCustomParam(plugin));
                    FpzsAnonymousUserService.addEventCode(parameter, plugin.getView().getPageId());
                    parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
                    plugin.getView().showForm(parameter);
                }
            };
        }
        if ("operate_scanner".equals(key) || "operate_attach_scanner".equals(key)) {
            return new FpzsOperateService(plugin) {
                @Override
                public void operate() {
                    CustomControl scanner = plugin.getControl("custom_scanner");
                    // The scan target follows the key: "operate_scanner" scans "invoice" and
                    // "operate_attach_scanner" scans "attach".
                    ScannerService.scanner(scanner, plugin.getView().getPageId(), "operate_scanner".equals(key) ? "invoice" : "attach");
                }
            };
        }
        return null;
    }

    public abstract void operate();

    /**
     * 本服务自己处理的表单返回；打开的采集表单的返回都由发票助手页面处理
     */
    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
