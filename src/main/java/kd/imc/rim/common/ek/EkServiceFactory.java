package kd.imc.rim.common.ek;

import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 扩展点（ek）服务：二开可替换的服务，没有扩展时为标准实现
 */
public class EkServiceFactory {

    private static final InvoiceSelectService INVOICE_SELECT_SERVICE = new InvoiceSelectService() {
    };

    public static InvoiceSelectService getInvoiceSelectService() {
        return INVOICE_SELECT_SERVICE;
    }
}
