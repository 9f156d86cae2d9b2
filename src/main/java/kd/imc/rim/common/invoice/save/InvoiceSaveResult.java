/*
 * An immutable holder for the id returned by a save, which it exposes as an Object.
 */
package kd.imc.rim.common.invoice.save;

/**
 * 保存发票的结果：发票池（rim_invoice）中发票的id
 */
public class InvoiceSaveResult {

    private final Long mainId;

    public InvoiceSaveResult(Long mainId) {
        this.mainId = mainId;
    }

    public Object getMainId() {
        return mainId;
    }
}
