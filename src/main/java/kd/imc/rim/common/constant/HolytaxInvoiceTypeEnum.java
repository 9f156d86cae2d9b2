/*
 * Maps the unpadded invoice-type codes in tax-bureau statistics to awsType values taken from
 * InputInvoiceTypeEnum, so each awsType text is defined in only one place.
 */
package kd.imc.rim.common.constant;

/**
 * 税局统计信息（tjInfo：类型=份数=金额=税额;...）中的发票类型代码（不补零）与 awsType 的对应
 */
public enum HolytaxInvoiceTypeEnum {

    SPECIAL_PAPER("1", InputInvoiceTypeEnum.SPECIAL_PAPER),
    MOTOR_INVOICE("3", InputInvoiceTypeEnum.MOTOR_INVOICE),
    ORDINARY_PAPER("4", InputInvoiceTypeEnum.ORDINARY_PAPER),
    SPECIAL_ELECTRON("8", InputInvoiceTypeEnum.SPECIAL_ELECTRON),
    ORDINARY_ELECTRON("10", InputInvoiceTypeEnum.ORDINARY_ELECTRON),
    TOLL_ELECTRON("14", InputInvoiceTypeEnum.TOLL_ELECTRON),
    HGJKS("17", InputInvoiceTypeEnum.HGJKS),
    ELECTRIC_SPECIAL("81", InputInvoiceTypeEnum.ELECTRIC_SPECIAL),
    ELECTRIC_ORDINARY("82", InputInvoiceTypeEnum.ELECTRIC_ORDINARY),
    MOTOR_ELE_INVOICE("83", InputInvoiceTypeEnum.MOTOR_ELE_INVOICE);

    private final String code;
    private final String awsType;

    HolytaxInvoiceTypeEnum(String code, InputInvoiceTypeEnum invoiceType) {
        this.code = code;
        // Example: code "8" resolves to SPECIAL_ELECTRON's awsType "2"; a padded "08" matches
        // nothing and gives an empty string, not null.
        this.awsType = invoiceType.getAwsType();
    }

    /**
     * 税局类型代码对应的 awsType，没有对应时为空串
     */
    public static String getAwsTypeByHolytaxType(String code) {
        for (HolytaxInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type.awsType;
            }
        }
        return "";
    }
}
