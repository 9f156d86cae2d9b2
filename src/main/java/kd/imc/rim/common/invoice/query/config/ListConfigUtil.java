/*
 * Builds a ListConfig from a rim_list_config record chosen by query type and invoice type. Each
 * column entry is copied into a ColumnConfig and indexed for its show flag, reference field and
 * encryption. Each filter entry becomes a CommonFilterColumn with its show flag. getListColumn
 * then turns the column configs into platform list columns.
 */
package kd.imc.rim.common.invoice.query.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票列表配置，存于 rim_list_config：查询类型、发票类型（为空时适用于该查询类型的所有发票类型），
 * 分录 columns（列）和 filters（过滤项）
 */
public class ListConfigUtil {

    private static final String ENTITY = "rim_list_config";

    /**
     * 查询类型、发票类型的列表配置，优先取发票类型一致的，其次取发票类型为空的；都没有时为 null
     */
    public static ListConfig getListConfig(String queryType, String invoiceType) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "query_type,invoice_type,columns,filters",
                new QFilter("query_type", "=", queryType).toArray());
        // A row with the exact invoice type always takes over, and the last such row wins; a
        // blank-type row is taken only while nothing has been chosen yet. With invoiceType X, rows
        // [blank, X, blank] pick X, while rows [blank, Y] pick the blank row.
        DynamicObject row = null;
        for (DynamicObject r : rows) {
            if (StringUtils.equals(invoiceType, r.getString("invoice_type"))
                    || row == null && StringUtils.isBlank(r.getString("invoice_type"))) {
                row = r;
            }
        }
        if (row == null) {
            return null;
        }
        ListConfig config = new ListConfig();
        for (DynamicObject c : row.getDynamicObjectCollection("columns")) {
            ColumnConfig column = new ColumnConfig();
            column.key = c.getString("column_key");
            // Only the exact type text decimal marks a numeric column; any other value gives a
            // plain column.
            column.decimal = "decimal".equals(c.getString("column_type"));
            column.refField = c.getString("ref_field");
            column.displayFormatString = c.getString("display_format");
            column.show = c.getBoolean("is_show");
            column.encrypt = c.getBoolean("encrypt");
            config.listColumn.add(column);
            config.customColumns.put(column.key, new CustomConfig(column.show));
            // Columns with a blank ref field are left out of refMap.
            if (StringUtils.isNotBlank(column.refField)) {
                config.refMap.put(column.key, column.refField);
            }
            if (column.encrypt) {
                config.encryptFieldSet.add(column.key);
            }
        }
        for (DynamicObject f : row.getDynamicObjectCollection("filters")) {
            CommonFilterColumn filter = new CommonFilterColumn();
            filter.setFieldName(f.getString("field_name"));
            config.listFilterColumn.add(filter);
            // The filter's show flag is stored only in customFilters; the filter column itself
            // carries just the field name.
            config.customFilters.put(filter.getFieldName(), new CustomConfig(f.getBoolean("is_show")));
        }
        return config;
    }

    /**
     * 配置的列（数值列为 DecimalListColumn）；没有配置时为空
     */
    public static List<IListColumn> getListColumn(ListConfig config) {
        List<IListColumn> columns = new ArrayList<>();
        if (config == null) {
            return columns;
        }
        for (ColumnConfig c : config.listColumn) {
            ListColumn column = c.decimal ? new DecimalListColumn() : new ListColumn();
            // Both the key and the list field key are set to the configured column key.
            column.setKey(c.key);
            column.setListFieldKey(c.key);
            columns.add(column);
        }
        return columns;
    }
}
