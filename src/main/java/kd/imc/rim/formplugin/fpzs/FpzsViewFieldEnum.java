/*
 * Describes the fields shown when viewing an invoice, a cover or an attachment. Each constant
 * pairs a message key with a localisable label, a value type and a masking flag. The three static
 * getters pick which constants a view shows, and encryptField lets a caller that holds only a raw
 * key ask whether its value is masked. Every getter builds a fresh array on each call, so a caller
 * may change its copy without affecting later calls.
 */
package kd.imc.rim.formplugin.fpzs;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;

/**
 * 查看发票时展示的字段：number 为发票、封面或附件报文的键，clazz 为值的类型（金额、日期按格式展示），
 * encrypt 为是否脱敏展示
 */
public enum FpzsViewFieldEnum {

    INVOICE_CODE("invoiceCode", "发票代码", String.class, false),
    INVOICE_NO("invoiceNo", "发票号码", String.class, false),
    INVOICE_DATE("invoiceDate", "开票日期", Date.class, false),
    INVOICE_AMOUNT("invoiceAmount", "金额", BigDecimal.class, false),
    TOTAL_TAX_AMOUNT("totalTaxAmount", "税额", BigDecimal.class, false),
    TOTAL_AMOUNT("totalAmount", "价税合计", BigDecimal.class, false),
    /**
     * CHECK_CODE is the only constant whose encrypt is true, so among known keys encryptField
     * returns true for "checkCode" alone.
     */
    CHECK_CODE("checkCode", "校验码", String.class, true),
    SALER_NAME("salerName", "销售方名称", String.class, false),
    SALER_TAX_NO("salerTaxNo", "销售方税号", String.class, false),
    BUYER_NAME("buyerName", "购买方名称", String.class, false),
    BUYER_TAX_NO("buyerTaxNo", "购买方税号", String.class, false),
    COVER_NO("coverNo", "封面编号", String.class, false),
    EXPENSE_NUM("expenseNum", "单据编号", String.class, false),
    ATTACH_NO("attachNo", "附件编号", String.class, false),
    ATTACH_NAME("attachName", "附件名称", String.class, false),
    ORIGINAL_NAME("originalName", "文件名称", String.class, false);

    private final String number;
    private final String name;
    private final Class<?> clazz;
    private final boolean encrypt;

    FpzsViewFieldEnum(String number, String name, Class<?> clazz, boolean encrypt) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
        this.encrypt = encrypt;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key is built from the constant name, so INVOICE_CODE looks up
        // "FpzsViewFieldEnum_INVOICE_CODE" and falls back to the Chinese label; renaming a
        // constant changes its key.
        return ResManager.loadKDString(name, "FpzsViewFieldEnum_" + name(), "imc-rim-formplugin");
    }

    public Class<?> getClazz() {
        return clazz;
    }

    /**
     * 发票类型展示的字段：全电发票没有发票代码和校验码，增值税发票展示全部票面字段，其他票据（及类型为空）只有代码、号码、日期和金额
     */
    public static FpzsViewFieldEnum[] getInvoiceViewFields(Long invoiceType) {
        // The e-invoice test runs before the VAT test, so a type for which both hold gets the list
        // without code and check code.
        if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            return new FpzsViewFieldEnum[] {INVOICE_NO, INVOICE_DATE, INVOICE_AMOUNT, TOTAL_TAX_AMOUNT, TOTAL_AMOUNT,
                SALER_NAME, SALER_TAX_NO, BUYER_NAME, BUYER_TAX_NO};
        }
        if (InputInvoiceTypeEnum.isVatType(invoiceType)) {
            return new FpzsViewFieldEnum[] {INVOICE_CODE, INVOICE_NO, INVOICE_DATE, INVOICE_AMOUNT, TOTAL_TAX_AMOUNT,
                TOTAL_AMOUNT, CHECK_CODE, SALER_NAME, SALER_TAX_NO, BUYER_NAME, BUYER_TAX_NO};
        }
        return new FpzsViewFieldEnum[] {INVOICE_CODE, INVOICE_NO, INVOICE_DATE, TOTAL_AMOUNT};
    }

    public static FpzsViewFieldEnum[] getCoverViewFields() {
        return new FpzsViewFieldEnum[] {COVER_NO, EXPENSE_NUM};
    }

    public static FpzsViewFieldEnum[] getAttachViewFields() {
        return new FpzsViewFieldEnum[] {ATTACH_NO, ATTACH_NAME, ORIGINAL_NAME};
    }

    /**
     * 字段是否脱敏展示；不是展示字段时为 defaultValue
     */
    public static boolean encryptField(String number, Boolean defaultValue) {
        // A linear scan compares with equals on the constant's side, so a null number matches
        // nothing; "invoiceNo" returns false, and a key such as "remark" returns defaultValue.
        for (FpzsViewFieldEnum field : values()) {
            if (field.number.equals(number)) {
                return field.encrypt;
            }
        }
        return defaultValue;
    }
}
