/*
 * Turns an operation or callback key into the matching InvoiceOperateService subclass. Known keys
 * map straight to a service. For an unknown key, the operation key stored in the page cache under
 * operateType is used instead. A shared callback such as choose_account_callback thus reaches the
 * operation that opened it, with that operation's key as its type.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * 按操作标识创建发票操作服务。弹窗、确认框的回调标识不是操作标识时（多个操作共用的回调，如
 * choose_account_callback），交给打开它的操作：该操作的标识记在页面缓存 operateType 中
 */
public class InvoiceOperateFactory {

    /** 页面缓存：打开弹窗或确认框的操作标识 */
    public static final String OPERATE_TYPE = "operateType";

    public static InvoiceOperateService newInstance(String key, Long orgId, AbstractFormPlugin plugin) {
        return newInstance(key, orgId, plugin, null);
    }

    /**
     * 不处理的标识返回 null；resultConsumer 在操作结束时收到结果标题
     */
    public static InvoiceOperateService newInstance(String key, Long orgId, AbstractFormPlugin plugin, Consumer<String> resultConsumer) {
        InvoiceOperateService service = create(key, orgId, plugin, resultConsumer);
        // For example, key "choose_account_callback" creates nothing and the cache holds
        // "deduct_login_select", so a DeductSelectLoginOperateService with type
        // "deduct_login_select" is returned. Without a plugin there is no cache, and the result
        // stays null.
        if (service == null && plugin != null) {
            String operateType = plugin.getPageCache().get(OPERATE_TYPE);
            // Skipping a stored key equal to key avoids repeating a lookup that has already
            // failed.
            if (operateType != null && !operateType.equals(key)) {
                service = create(operateType, orgId, plugin, resultConsumer);
            }
        }
        return service;
    }

    private static InvoiceOperateService create(String key, Long orgId, AbstractFormPlugin plugin, Consumer<String> resultConsumer) {
        if (key == null) {
            return null;
        }
        switch (key) {
            case "deduct_login_ready_select":
                // Only the two login-based services take resultConsumer; the other services never
                // report a result title.
                return new ReadySelectConfirmLoginOperateService(key, orgId, plugin, resultConsumer);
            case "deduction_select":
            case "deduction_unselect":
                return new DeductOperateService(key, orgId, plugin);
            case "deduct_login_select":
                return new DeductSelectLoginOperateService(key, orgId, plugin, resultConsumer);
            case "template_export":
                return new TemplateExportOperateService(key, plugin);
            case "recorded_commit":
            case "recorded_update":
            case "recorded_revoke":
            case "maintain_recorded_time":
            case "maintain_recorded_purpose":
                return new TaxRecordedOperateService(key, plugin);
            case "invoice_no":
            case "sequence_no":
            case "eticket_no":
                return new InvoiceDetailHyperLinkService(key, plugin);
            default:
                return null;
        }
    }
}
