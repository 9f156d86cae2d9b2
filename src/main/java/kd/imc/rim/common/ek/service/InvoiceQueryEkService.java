/*
 * Extension hooks for the invoice query list. Both methods have defaults, so an implementation
 * overrides only what it changes.
 */
package kd.imc.rim.common.ek.service;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 发票查询列表的扩展点
 */
public interface InvoiceQueryEkService {

    /**
     * 工具栏按钮点击前；返回 false 时列表不再处理该按钮，标准实现返回 true
     */
    default boolean beforeItemClick(String itemKey, AbstractFormPlugin plugin) {
        return true;
    }

    /**
     * 列表追加的过滤条件（参数为列表的自定义参数），标准实现没有
     */
    default List<QFilter> createFilters(Map<String, Object> listCustomParams) {
        // Returns an immutable empty list, so a caller must copy it before adding filters.
        return Collections.emptyList();
    }
}
