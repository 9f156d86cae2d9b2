/*
 * Resolves a deduction-statistics row code to the invoice_type values it covers. The
 * purchase-ticket row and the split rows defined here all cover the ordinary-type list, and any
 * other code is treated as an awsType and mapped through InputInvoiceTypeEnum. The two predicates
 * compare a row code with the customs and withholding awsTypes.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 抵扣统计表的行类型（c_deduct_invoice_type）。行类型一般就是发票的 awsType，
 * 农产品等按特定业务拆分的行另有编码。
 */
public enum DeductInvoiceTypeEnum {

    /** 农产品收购发票 */
    PURCHASE_INVOICE("41"),
    /** 农产品销售发票：自产农产品销售，或已加工处理的收购票 */
    AGRICULTURE_INVOICE("42"),
    /** 其他普通发票 */
    OTHER_ORDINARY("44");

    /** 收购票（purchase_ticket 为 2）所在的行 */
    private static final String PURCHASE_TICKET = "24";

    /** 按特定业务拆分的行所含的发票类型：可开具农产品业务的普票 */
    private static final List<Long> ORDINARY_TYPES = Arrays.asList(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(),
            InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());

    private final String code;

    DeductInvoiceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 统计行包含的发票类型（rim_invoice.invoice_type）；未知行为空列表
     */
    public static List<Long> getActualInvoiceTypes(String statCode) {
        // The ordinary-type result is copied into a new list each time, so callers can change it
        // without touching the shared constant; the empty and singleton lists returned below
        // cannot be modified.
        if (PURCHASE_TICKET.equals(statCode)) {
            return new ArrayList<>(ORDINARY_TYPES);
        }
        for (DeductInvoiceTypeEnum type : values()) {
            if (type.code.equals(statCode)) {
                return new ArrayList<>(ORDINARY_TYPES);
            }
        }
        // Example: "4" resolves to invoice type 4, while an unknown code or null gives an empty
        // list.
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(statCode);
        return invoiceType == null ? Collections.emptyList() : Collections.singletonList(invoiceType);
    }

    public static boolean isCustomsInvoice(String statCode) {
        return InputInvoiceTypeEnum.HGJKS.getAwsType().equals(statCode);
    }

    public static boolean isWithholdingInvoice(String statCode) {
        return InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(statCode);
    }
}
