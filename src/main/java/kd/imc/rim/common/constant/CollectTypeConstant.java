/*
 * Turns a stored collection-type code into its localized name by scanning CollectTypeEnum, and
 * passes any value that is not a code through unchanged.
 */
package kd.imc.rim.common.constant;

/**
 * 采集来源
 */
public class CollectTypeConstant {

    /**
     * 发票来源的显示名称：旧数据的来源存的是采集方式编码，换成采集方式名称；其它值原样返回
     */
    public static String getOldResouceName(String resource) {
        for (CollectTypeEnum type : CollectTypeEnum.values()) {
            if (type.getCode().equals(resource)) {
                return type.getName();
            }
        }
        return resource;
    }
}
