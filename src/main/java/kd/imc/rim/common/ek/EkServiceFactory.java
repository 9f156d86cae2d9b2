/*
 * Hands out single shared instances of the extension services, each an anonymous class that keeps
 * every default method of its interface.
 */
package kd.imc.rim.common.ek;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 扩展点（ek）服务：二开可替换的服务，没有扩展时为标准实现
 */
public class EkServiceFactory {

    /**
     * Created once at class load and shared by all callers, so these instances hold no per-call
     * state.
     */
    private static final InvoiceSelectService INVOICE_SELECT_SERVICE = new InvoiceSelectService() {
    };

    public static InvoiceSelectService getInvoiceSelectService() {
        return INVOICE_SELECT_SERVICE;
    }

    private static final InvoiceQueryEkService INVOICE_QUERY_EK_SERVICE = new InvoiceQueryEkService() {
    };

    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        return INVOICE_QUERY_EK_SERVICE;
    }
}
