/*
 * Maps statistics-table status codes to localized names by a linear scan over the constants.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 抵扣统计表状态，编码与税局返回的 createTjbbStatus 一致
 */
public enum StatisticsStatusEnum {

    UN_CREATE("01", "未生成统计表"),
    CREATED_CONFIRM("02", "已生成统计表"),
    APPLY_CREATE("03", "申请生成统计表中"),
    APPLY_CONFIRM("04", "申请确认统计表中"),
    CONFIRMED("05", "已确认统计表"),
    CREATING("21", "统计表生成中"),
    CANCEL_CONFIRMED("24", "已撤销确认统计表"),
    PRE_CREATED("25", "已生成预统计表");

    private final String code;
    private final String name;

    StatisticsStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 状态的名称，未知编码为空串
     */
    public static String getNameByCode(String code) {
        for (StatisticsStatusEnum status : values()) {
            // equals is called on the constant's code, so a null argument matches nothing and
            // falls through to the empty result.
            if (status.code.equals(code)) {
                // The resource key comes from the code, e.g. 05 gives StatisticsStatusEnum_05.
                return ResManager.loadKDString(status.name, "StatisticsStatusEnum_" + code, "imc-rim-common");
            }
        }
        return "";
    }
}
