/*
 * One list column as read by ListConfigUtil, which sets the package-private fields directly; only
 * refField and the display format have getters.
 */
package kd.imc.rim.common.invoice.query.config;

/**
 * 列表上配置的一列：列标识、取值的明细字段、显示格式
 */
public class ColumnConfig {

    /** 列标识（列表字段） */
    String key;

    /** 数值列 */
    boolean decimal;

    /** 取值的明细表字段，为空时取列表自身的值 */
    String refField;

    /** 日期、数值的显示格式，如 yyyy-MM-dd、#,##0.00 */
    String displayFormatString;

    boolean show;

    /** 显示时加密（脱敏） */
    boolean encrypt;

    public String getRefField() {
        return refField;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }
}
