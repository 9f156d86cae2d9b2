/*
 * Immutable show flag for one list column or filter, fixed at construction.
 */
package kd.imc.rim.common.invoice.query.config;

/**
 * 列表列、过滤项的个性化设置：是否显示
 */
public class CustomConfig {

    private final boolean show;

    public CustomConfig(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
