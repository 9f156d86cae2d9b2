/*
 * Filled in place by ListConfigUtil.getListConfig through its package-private fields. The getters
 * return the live collections, not copies, so callers share them and can change them.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.filter.FilterColumn;

/**
 * 某查询类型、发票类型的发票列表配置：列、过滤项及其显示设置（见 ListConfigUtil）
 */
public class ListConfig {

    /**
     * Columns in entry order, which getListColumn keeps.
     */
    final List<ColumnConfig> listColumn = new ArrayList<>();

    final List<FilterColumn> listFilterColumn = new ArrayList<>();

    /**
     * Show flags by column key; a repeated key keeps the later column's flag.
     */
    final Map<String, CustomConfig> customColumns = new HashMap<>();

    /**
     * Show flags by filter field name, with the same last-wins rule.
     */
    final Map<String, CustomConfig> customFilters = new HashMap<>();

    /** 列标识 → 取值的明细字段 */
    final Map<String, String> refMap = new HashMap<>();

    /** 显示时加密的列标识 */
    final Set<String> encryptFieldSet = new HashSet<>();

    public List<ColumnConfig> getListColumn() {
        return listColumn;
    }

    public List<FilterColumn> getListFilterColumn() {
        return listFilterColumn;
    }

    public Map<String, CustomConfig> getCustomColumns() {
        return customColumns;
    }

    public Map<String, CustomConfig> getCustomFilters() {
        return customFilters;
    }

    public Map<String, String> getRefMap() {
        return refMap;
    }

    public Set<String> getEncryptFieldSet() {
        return encryptFieldSet;
    }
}
