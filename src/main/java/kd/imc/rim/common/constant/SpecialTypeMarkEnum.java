/*
 * Lists special business type codes together with their localized names.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 特定业务类型：编码保存在发票的 special_type_mark 上
 */
public enum SpecialTypeMarkEnum {

    AGRICULTURAL_PRODUCTS_PURCHASE("02", "农产品收购"),
    SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES("03", "自产农产品销售"),
    PASSENGER_TRANSPORT("12", "旅客运输服务");

    private final String code;
    private final String name;

    SpecialTypeMarkEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key uses the code rather than the constant name, e.g.
        // SpecialTypeMarkEnum_12 for PASSENGER_TRANSPORT.
        return ResManager.loadKDString(name, "SpecialTypeMarkEnum_" + code, "imc-rim-common");
    }
}
