// Stand-in for the form platform's host of an open list: its rows come from the store through the
// filters of the show parameter and of the plugins' setFilter; the user selects rows by primary key.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SearchClickEvent;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    /** The rows the list shows. */
    public DynamicObjectCollection rows = new DynamicObjectCollection();

    ListView(FormShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    @Override
    public String getEntityId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? Metadata.entityOf(bill) : super.getEntityId();
    }

    /** The columns shown after the plugins changed them (null before the first load). */
    public List<IListColumn> columns;
    /** The filter panel's common filter columns after the plugins' filterContainerInit. */
    public final List<FilterColumn> filterColumns = new ArrayList<>();
    /** The cells shown: per row, column field key → the value shown. */
    public final List<Map<String, Object>> cells = new ArrayList<>();

    /** The design a list opens with: for the platform's list form "bos_list", its bill's list design "<bill>_list". */
    static String designOf(FormShowParameter p) {
        String bill = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
        return "bos_list".equals(p.getFormId()) && bill != null ? bill + "_list" : p.getFormId();
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /**
     * Built once: toolbar clicks reach the list plugins, then the filter panel and the columns of the design
     * ("filters": [{"field", "type": filter column class}], "columns": [{"key", "type": "decimal" or none}]).
     */
    private void build() {
        JSONObject design = Metadata.design(designOf(parameter));
        Toolbar toolbar = getControl("toolbarap");
        if (toolbar != null) {
            plugins.forEach(toolbar::addItemClickListener);
        }
        JSONArray filters = design.getJSONArray("filters");
        if (filters != null) {
            filters.forEach(f -> {
                try {
                    JSONObject filter = (JSONObject) f;
                    FilterColumn c = (FilterColumn) Class.forName("kd.bos.filter." + filter.getString("type")).getDeclaredConstructor().newInstance();
                    c.setFieldName(filter.getString("field"));
                    c.setEntityType(Metadata.entityType(getEntityId()));
                    filterColumns.add(c);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("filter column " + f, e);
                }
            });
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(init));
        List<IListColumn> list = new ArrayList<>();
        JSONArray cols = design.getJSONArray("columns");
        if (cols != null) {
            cols.forEach(col -> {
                JSONObject column = (JSONObject) col;
                ListColumn c = "decimal".equals(column.getString("type")) ? new DecimalListColumn() : new ListColumn();
                c.setKey(column.getString("key"));
                c.setListFieldKey(column.getString("key"));
                list.add(c);
            });
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, list);
        BillList bill = getControl("billlistap");
        if (bill != null) {
            bill.columnListeners.forEach(l -> l.accept(args));
        }
        columns = args.getListColumns();
    }

    /** The page's cells: beforePackageData for the page, then packageData for each cell. */
    private void pack() {
        BeforePackageDataEvent before = new BeforePackageDataEvent(new ListModel(rows));
        fireList(p -> p.beforePackageData(before));
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(c.getListFieldKey()), row, row.get(c.getListFieldKey()));
                fireList(p -> p.packageData(e));
                shown.put(c.getListFieldKey(), e.getFormatValue());
            }
            cells.add(shown);
        }
    }

    /** The user clicks a hyperlink cell of the row with this primary key. */
    public void hyperLink(String fieldName, Object pk) {
        select(pk);
        // The hyperlink event always carries row index -1 here, while the platform passes the
        // index of the clicked row. The clicked row's primary key is only in the selection, which
        // select replaces just before.
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, -1));
        fireList(p -> p.billListHyperLinkClick(args));
    }

    /** The user double-clicks the row with this primary key. */
    public void doubleClick(Object pk) {
        select(pk);
        ListRowClickEvent e = new ListRowClickEvent(getControl("billlistap"), new ListSelectedRow(pk));
        fireList(p -> p.listRowDoubleClick(e));
    }

    /** The user opens a filter panel field's look-up; the event holds the filters and params the plugins gave it. */
    public BeforeFilterF7SelectEvent f7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        return e;
    }

    /** The user searches with these values chosen in the filter panel (field → values); the list reloads. */
    public void search(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((field, value) -> {
            Map<String, List<Object>> m = new HashMap<>();
            m.put("FieldName", new ArrayList<Object>(List.of(field)));
            m.put("Value", value);
            custom.add(m);
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, new SearchClickEvent(this, filterValues));
        fireList(p -> p.filterContainerSearchClick(args));
        refresh();
    }

    /** Asks the plugins for their filters and loads the rows. */
    public void refresh() {
        if (columns == null) {
            build();
        }
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
        }
        SetFilterEvent e = new SetFilterEvent(this, filters);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows = Store.query(getEntityId(), "*", all.toArray(new QFilter[0]), "id", -1);
        pack();
    }

    /** The user selects these rows (by primary key), replacing the selection. */
    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }
}
