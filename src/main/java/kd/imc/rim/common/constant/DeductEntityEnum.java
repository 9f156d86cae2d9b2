/*
 * Builds each deduct-page entry key from an invoice type's awsType at construction and offers
 * lookups both ways, from entry key to awsType and from awsType to constant. Both scan values()
 * linearly and return null when nothing matches.
 */
package kd.imc.rim.common.constant;

/**
 * 抵扣勾选页面的发票分录：每个可勾选的发票类型一个分录，分录标识为 "entryentity" + awsType，
 * 页签为 "tab_" + 分录标识。枚举顺序即页签顺序，电子专票为默认页签。
 */
public enum DeductEntityEnum {

    SPECIAL_ELECTRON(InputInvoiceTypeEnum.SPECIAL_ELECTRON),
    SPECIAL_PAPER(InputInvoiceTypeEnum.SPECIAL_PAPER),
    ELECTRIC_SPECIAL(InputInvoiceTypeEnum.ELECTRIC_SPECIAL),
    ELECTRIC_ORDINARY(InputInvoiceTypeEnum.ELECTRIC_ORDINARY),
    ORDINARY_ELECTRON(InputInvoiceTypeEnum.ORDINARY_ELECTRON),
    ORDINARY_PAPER(InputInvoiceTypeEnum.ORDINARY_PAPER),
    MOTOR_INVOICE(InputInvoiceTypeEnum.MOTOR_INVOICE),
    MOTOR_ELE_INVOICE(InputInvoiceTypeEnum.MOTOR_ELE_INVOICE),
    TOLL_ELECTRON(InputInvoiceTypeEnum.TOLL_ELECTRON),
    HGJKS(InputInvoiceTypeEnum.HGJKS),
    WITHHOLDING(InputInvoiceTypeEnum.WITHHOLDING),
    TRAIN_INVOICE(InputInvoiceTypeEnum.TRAIN_INVOICE),
    TRAIN_ELE_INVOICE(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE),
    AIR_INVOICE(InputInvoiceTypeEnum.AIR_INVOICE),
    AIR_ELE_INVOICE(InputInvoiceTypeEnum.AIR_ELE_INVOICE),
    TRANSPORT_INVOICE(InputInvoiceTypeEnum.TRANSPORT_INVOICE),
    BOAT_INVOICE(InputInvoiceTypeEnum.BOAT_INVOICE);

    private final String code;
    private final String name;

    /**
     * The code is read from InputInvoiceTypeEnum at class load, so each constant must wrap a type
     * with a non-null awsType. For example SPECIAL_PAPER, awsType "4", yields entry key
     * entryentity4.
     */
    DeductEntityEnum(InputInvoiceTypeEnum invoiceType) {
        this.code = invoiceType.getAwsType();
        this.name = "entryentity" + code;
    }

    /**
     * 分录标识
     */
    public String getName() {
        return name;
    }

    /**
     * 分录的 awsType，未知分录为 null
     */
    public static String getCodeByName(String name) {
        // The comparison runs as stored-name.equals(argument), so a null argument finds nothing
        // and returns null.
        for (DeductEntityEnum entity : values()) {
            if (entity.name.equals(name)) {
                return entity.code;
            }
        }
        return null;
    }

    /**
     * awsType 的分录，未知类型为 null
     */
    public static DeductEntityEnum getDeductEntityEnum(String awsType) {
        // Matching is exact string equality, so a padded value such as "04" finds nothing.
        for (DeductEntityEnum entity : values()) {
            if (entity.code.equals(awsType)) {
                return entity;
            }
        }
        return null;
    }
}
