/*
 * Maps a receiving-channel code to a deduction client. Channel 4 gets NewEtaxDeductService, the
 * other listed codes get the base DeductService, and any unlisted code, null included, gets null.
 * The recorded-handling variant also limits the codes to 4 and 5.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.invoice.collector.InvoiceMainInfoDownService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按收票通道创建税局抵扣服务
 */
public class DeductServiceFactory {

    /** 收票通道：1、2、3、6 税局其他通道，4 数电（电子税务局账号），5 乐企 */
    private static final List<String> DK_TYPES = Arrays.asList("1", "2", "3", "4", "5", "6");

    /** 支持税局入账的通道 */
    private static final List<String> RECORDED_DK_TYPES = Arrays.asList("4", "5");

    /**
     * 通道未配置或不支持时返回 null
     */
    public static DeductService newInstanceForDeduct(String dkType, Long orgId, AbstractFormPlugin plugin) {
        // The plugin is ignored; the result is the same as the two-argument form.
        return newInstanceForDeduct(dkType, orgId);
    }

    public static DeductService newInstanceForDeduct(String dkType, Long orgId) {
        // The code must match a listed string exactly, so null or "7" returns null.
        if (!DK_TYPES.contains(dkType)) {
            return null;
        }
        return "4".equals(dkType) ? new NewEtaxDeductService(orgId) : new DeductService(orgId);
    }

    /**
     * 进项发票表头下载服务，通道未配置或不支持时返回 null
     */
    public static InvoiceMainInfoDownService newInstanceForInvoiceMainInfoDown(String dkType, Long orgId, AbstractFormPlugin plugin) {
        // The plugin is ignored; any listed channel gets the same download service.
        return DK_TYPES.contains(dkType) ? new InvoiceMainInfoDownService(orgId) : null;
    }

    /**
     * 税局入账服务，只有通道 4、5 支持，其余返回 null
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        // Channel 4 yields NewEtaxDeductService and channel 5 the base service, both built with
        // org 0, so callers must pass the tax number explicitly rather than rely on
        // getTaxPeriod().
        return RECORDED_DK_TYPES.contains(dkType) ? newInstanceForDeduct(dkType, 0L) : null;
    }
}
