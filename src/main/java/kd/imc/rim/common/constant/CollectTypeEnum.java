/*
 * Enumerates collection methods as code and name pairs. getName looks the display text up through
 * ResManager under a key built from the code, passing the Chinese name as the default text.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 采集方式：编码保存在发票的 collect_type 上
 */
public enum CollectTypeEnum {

    PC_UPLOAD("1", "本地上传"),
    PC_SCANNER("2", "扫描仪"),
    PC_INPUT("3", "手工录入"),
    PC_SCAN_GUN("4", "扫码枪"),
    PC_SHUIPAN("5", "税盘下载"),
    WEIXIN("6", "微信卡包"),
    H5_HANDWORK("7", "移动端手工添加");

    private final String code;
    private final String name;

    CollectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // The resource key is "CollectTypeEnum_" plus the code, e.g. CollectTypeEnum_3, so
        // changing a code changes which translation is found.
        return ResManager.loadKDString(name, "CollectTypeEnum_" + code, "imc-rim-common");
    }
}
