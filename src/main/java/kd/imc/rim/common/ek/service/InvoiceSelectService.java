/*
 * Extension hook for extra pre-selection fields. The default returns an immutable empty list.
 */
package kd.imc.rim.common.ek.service;

import java.util.Collections;
import java.util.List;

/**
 * 预勾选的扩展点
 */
public interface InvoiceSelectService {

    /**
     * 预勾选查询时追加的发票池（rim_invoice）字段，标准实现没有
     */
    default List<String> getPreSelectedNewFileds() {
        return Collections.emptyList();
    }
}
