/*
 * Defines every incoming invoice type with its numeric code, awsType text, display name and detail
 * table, plus EnumSet groups that the static predicates test. Lookups from a Long go through of,
 * which scans values() and returns null for unknown or null codes, and in turns that into false.
 * Every predicate therefore answers false for unknown types instead of throwing, while
 * getInvoiceType falls back to OTHER_INVOICE. The list builders walk values(), so their output
 * follows declaration order.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 进项发票类型。
 * code 是发票上保存的发票类型（rim_invoice.invoice_type），awsType 是发票云、税局接口和抵扣统计用的类型编码；
 * 两者数值相同，所以报文中的 invoiceType 按哪一种解释都得到同一类型。entity 是该类型的明细表，
 * 没有单独明细表的增值税发票为 rim_invoice。
 */
public enum InputInvoiceTypeEnum {

    /** 发票池“全部发票”，不是真实类型 */
    ALL_INVOICE(0L, null, "全部发票", null),
    ORDINARY_ELECTRON(1L, "1", "增值税电子普通发票", "rim_invoice"),
    SPECIAL_ELECTRON(2L, "2", "增值税电子专用发票", "rim_invoice"),
    ORDINARY_PAPER(3L, "3", "增值税普通发票", "rim_invoice"),
    SPECIAL_PAPER(4L, "4", "增值税专用发票", "rim_invoice"),
    ORDINARY_ROLL(5L, "5", "增值税普通发票(卷票)", "rim_invoice"),
    TAXI_INVOICE(8L, "8", "出租车票", "rim_inv_taxi"),
    TRAIN_INVOICE(9L, "9", "火车票", "rim_inv_train"),
    AIR_INVOICE(10L, "10", "航空运输电子客票行程单", "rim_inv_air"),
    OTHER_INVOICE(11L, "11", "其他发票", "rim_inv_other"),
    MOTOR_INVOICE(12L, "12", "机动车销售统一发票", "rim_inv_motor"),
    USEDCAR_INVOICE(13L, "13", "二手车销售统一发票", "rim_inv_used_car"),
    QUOTA_INVOICE(14L, "14", "定额发票", "rim_inv_quota"),
    TOLL_ELECTRON(15L, "15", "通行费电子普通发票", "rim_invoice"),
    TRANSPORT_INVOICE(16L, "16", "客运汽车票", "rim_inv_bus"),
    ROAD_BRIDGE(17L, "17", "过路过桥费发票", "rim_inv_road_bridge"),
    TAX_PROOF(19L, "19", "完税证明", "rim_inv_tax_proof"),
    BOAT_INVOICE(20L, "20", "轮船票", "rim_inv_ship"),
    HGJKS(21L, "21", "海关缴款书", "rim_inv_customs"),
    TRAIN_REFUND(22L, "22", "火车票退票凭证", "rim_inv_train_refund"),
    FINANCIAL_INVOICE(25L, "25", "金融发票", "rim_inv_financial"),
    ELECTRIC_ORDINARY(26L, "26", "电子发票(普通发票)", "rim_inv_electric"),
    ELECTRIC_SPECIAL(27L, "27", "电子发票(增值税专用发票)", "rim_inv_electric"),
    AIR_ELE_INVOICE(28L, "28", "电子发票(航空运输电子客票行程单)", "rim_inv_air_ele"),
    TRAIN_ELE_INVOICE(29L, "29", "电子发票(铁路电子客票)", "rim_inv_train_ele"),
    /** 境外票据，金额为原币，发票上带币别 currencyId */
    OVERSEA_INVOICE(30L, "30", "境外票据", "rim_inv_oversea"),
    MOTOR_ELE_INVOICE(72L, "72", "电子发票(机动车销售统一发票)", "rim_inv_motor"),
    USEDCAR_ELE_INVOICE(73L, "73", "电子发票(二手车销售统一发票)", "rim_inv_used_car"),
    WITHHOLDING(83L, "83", "增值税代扣代缴完税凭证", "rim_inv_withholding");

    /** 增值税发票：有发票状态、金额和风险等级 */
    private static final Set<InputInvoiceTypeEnum> VAT = EnumSet.of(ORDINARY_ELECTRON, SPECIAL_ELECTRON,
            ORDINARY_PAPER, SPECIAL_PAPER, ORDINARY_ROLL, TOLL_ELECTRON, MOTOR_INVOICE, USEDCAR_INVOICE,
            ELECTRIC_ORDINARY, ELECTRIC_SPECIAL, MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE);

    /** 全电（数电）发票：只有20位号码，没有发票代码 */
    private static final Set<InputInvoiceTypeEnum> ELE = EnumSet.of(ELECTRIC_ORDINARY, ELECTRIC_SPECIAL,
            MOTOR_ELE_INVOICE, USEDCAR_ELE_INVOICE, AIR_ELE_INVOICE, TRAIN_ELE_INVOICE);

    /** 普通发票（增值税普票），查验用校验码 */
    private static final Set<InputInvoiceTypeEnum> ORDINARY = EnumSet.of(ORDINARY_ELECTRON, ORDINARY_PAPER,
            ORDINARY_ROLL, TOLL_ELECTRON);

    /** 可勾选抵扣、不抵扣的类型 */
    private static final Set<InputInvoiceTypeEnum> DEDUCTION = EnumSet.of(SPECIAL_ELECTRON, SPECIAL_PAPER,
            ELECTRIC_SPECIAL, MOTOR_INVOICE, MOTOR_ELE_INVOICE, TOLL_ELECTRON, HGJKS, WITHHOLDING);

    /** 可作为自产农产品销售发票勾选抵扣的普票 */
    private static final Set<InputInvoiceTypeEnum> SELFPRODUCED_AGRIC = EnumSet.of(ORDINARY_ELECTRON, ORDINARY_PAPER);

    /** 纯旅客运输票据：用途固定为旅客运输（4），没有抵扣用途 */
    private static final Set<InputInvoiceTypeEnum> TRANSPORT_PRE = EnumSet.of(TRAIN_INVOICE, TRAIN_ELE_INVOICE,
            AIR_INVOICE, AIR_ELE_INVOICE, TRANSPORT_INVOICE, BOAT_INVOICE);

    /** 可退税勾选的增值税发票 */
    private static final Set<InputInvoiceTypeEnum> VAT_DRAWBACK = EnumSet.of(SPECIAL_ELECTRON, SPECIAL_PAPER,
            ELECTRIC_SPECIAL, MOTOR_INVOICE, MOTOR_ELE_INVOICE);

    /**
     * code is non-null for every constant, which of relies on when calling type.code.equals;
     * awsType and entity are null only for ALL_INVOICE.
     */
    private final Long code;
    private final String awsType;
    private final String name;
    private final String entity;

    InputInvoiceTypeEnum(Long code, String awsType, String name, String entity) {
        this.code = code;
        this.awsType = awsType;
        this.name = name;
        this.entity = entity;
    }

    public Long getCode() {
        return code;
    }

    public String getAwsType() {
        return awsType;
    }

    public String getName() {
        // The resource key uses the Long code, e.g. InputInvoiceTypeEnum_27, with the Chinese name
        // passed as the default text.
        return ResManager.loadKDString(name, "InputInvoiceTypeEnum_" + code, "imc-rim-common");
    }

    /**
     * A linear scan over all constants; a null code returns null without scanning, and code 0
     * finds ALL_INVOICE rather than counting as unknown.
     */
    private static InputInvoiceTypeEnum of(Long code) {
        if (code != null) {
            for (InputInvoiceTypeEnum type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * Null-safe membership test shared by the predicates: an unknown or null code yields false.
     */
    private static boolean in(Set<InputInvoiceTypeEnum> types, Long code) {
        InputInvoiceTypeEnum type = of(code);
        return type != null && types.contains(type);
    }

    /**
     * Copies the set's codes into a new mutable list in enum order, since an EnumSet iterates by
     * ordinal.
     */
    private static List<Long> codes(Set<InputInvoiceTypeEnum> types) {
        List<Long> codes = new ArrayList<>(types.size());
        for (InputInvoiceTypeEnum type : types) {
            codes.add(type.code);
        }
        return codes;
    }

    /**
     * 按发票类型取类型，未知或为空时为“其他发票”
     */
    public static InputInvoiceTypeEnum getInvoiceType(Long code) {
        // Callers always get a constant back; code 0 returns ALL_INVOICE itself, not
        // OTHER_INVOICE.
        InputInvoiceTypeEnum type = of(code);
        return type == null ? OTHER_INVOICE : type;
    }

    /**
     * 按发票类型的文本（如下拉项的值）取类型，未知或不是数字时为“其他发票”
     */
    public static InputInvoiceTypeEnum getInvoiceType(String code) {
        // The text is trimmed and must be all digits, so " 12 " gives MOTOR_INVOICE while "-1" or
        // "abc" fall back to OTHER_INVOICE.
        return getInvoiceType(code == null || !code.trim().matches("\\d+") ? null : Long.valueOf(code.trim()));
    }

    /**
     * awsType 对应的发票类型，未知时为 null
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        // The null check skips ALL_INVOICE, and a null argument matches nothing; because codes and
        // awsTypes share values, "21" returns 21.
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType != null && type.awsType.equals(awsType)) {
                return type.code;
            }
        }
        return null;
    }

    /**
     * 发票类型的明细表；未知类型和“全部发票”为 null
     */
    public static String getEntity(Long code) {
        // Tables are shared: six types use rim_invoice, both electric types use rim_inv_electric,
        // and the paper and electronic motor and used-car types share rim_inv_motor and
        // rim_inv_used_car.
        InputInvoiceTypeEnum type = of(code);
        return type == null ? null : type.entity;
    }

    /**
     * 明细在主表 rim_invoice 上的增值税发票类型，按枚举顺序
     */
    public static Long[] getExcelVatTypes() {
        // Currently yields [1, 2, 3, 4, 5, 15]; any new type whose table is rim_invoice joins this
        // array.
        List<Long> codes = new ArrayList<>();
        for (InputInvoiceTypeEnum type : values()) {
            if ("rim_invoice".equals(type.entity)) {
                codes.add(type.code);
            }
        }
        return codes.toArray(new Long[0]);
    }

    public static boolean isVatType(Long code) {
        return in(VAT, code);
    }

    /**
     * 需要到税局查验的类型：增值税发票和全电票据
     */
    public static boolean needCheck(Long code) {
        // VAT and ELE overlap on the four electric VAT types, so the union adds only the air and
        // rail electronic tickets.
        return in(VAT, code) || in(ELE, code);
    }

    /**
     * 能按发票数据生成票面（图片、PDF）的类型
     */
    public static boolean canGeneratePdf(Long code) {
        return in(VAT, code);
    }

    public static boolean isEleInvoice(Long code) {
        return in(ELE, code);
    }

    public static boolean isOrdinaryInvoiceByType(InputInvoiceTypeEnum type) {
        // Takes a constant rather than a code; null yields false.
        return type != null && ORDINARY.contains(type);
    }

    /**
     * 发票上带币别（currencyId）的类型
     */
    public static boolean containCurrencyId(Long code) {
        // Written as constant.equals(code), so a null code yields false instead of throwing.
        return OVERSEA_INVOICE.code.equals(code);
    }

    public static boolean containCurrencyIdByAwsType(String awsType) {
        return OVERSEA_INVOICE.awsType.equals(awsType);
    }

    public static boolean canDeduction(Long code) {
        return in(DEDUCTION, code);
    }

    /**
     * 可预勾选（用途为抵扣、不抵扣）的类型
     */
    public static boolean canDeductionPre(Long code) {
        // Extends DEDUCTION with the paper and electronic ordinary invoices and ELECTRIC_ORDINARY,
        // which is tested on its own because it is not in SELFPRODUCED_AGRIC.
        return in(DEDUCTION, code) || in(SELFPRODUCED_AGRIC, code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    public static boolean canSelfproducedAgric(Long code) {
        return in(SELFPRODUCED_AGRIC, code);
    }

    /**
     * 可按旅客运输勾选的类型：纯旅客运输票据，以及可开具旅客运输服务的电子普票
     */
    public static boolean canTransportDeduction(Long code) {
        // Beyond TRANSPORT_PRE this also accepts codes 1 and 26, so ORDINARY_ELECTRON passes both
        // this check and canDeductionPre.
        return in(TRANSPORT_PRE, code) || ORDINARY_ELECTRON.code.equals(code) || ELECTRIC_ORDINARY.code.equals(code);
    }

    public static boolean canTransportDeductionPre(Long code) {
        return in(TRANSPORT_PRE, code);
    }

    public static boolean canVatDrawbackDeduction(Long code) {
        return in(VAT_DRAWBACK, code);
    }

    public static boolean hasMotorAbnormalFlag(Long code) {
        // Matches the paper and electronic motor invoice codes 12 and 72.
        return MOTOR_INVOICE.code.equals(code) || MOTOR_ELE_INVOICE.code.equals(code);
    }

    /**
     * 有成品油异常标识的类型（专票）
     */
    public static boolean hasOilAbnormalSign(Long code) {
        return SPECIAL_ELECTRON.code.equals(code) || SPECIAL_PAPER.code.equals(code) || ELECTRIC_SPECIAL.code.equals(code);
    }

    /**
     * 抵扣勾选涉及的全部类型：可预勾选的和可按旅客运输勾选的，按枚举顺序
     */
    public static List<Long> getDeductionAllTypes() {
        // The result in enum order is 1, 2, 3, 4, 9, 10, 12, 15, 16, 20, 21, 26, 27, 28, 29, 72,
        // 83; ALL_INVOICE, the roll ticket and the non-deductible types are left out.
        List<Long> codes = new ArrayList<>();
        for (InputInvoiceTypeEnum type : values()) {
            if (canDeductionPre(type.code) || canTransportDeduction(type.code)) {
                codes.add(type.code);
            }
        }
        return codes;
    }

    /**
     * 可退税勾选的增值税发票类型，加上海关缴款书
     */
    public static List<Long> getVatDrawbackTypesAndHGJKS() {
        // codes returns a new list, so appending HGJKS leaves the shared set unchanged; the result
        // is 2, 4, 12, 27, 72, 21.
        List<Long> codes = codes(VAT_DRAWBACK);
        codes.add(HGJKS.code);
        return codes;
    }
}
