// Stand-in for the form platform's host of an open list: its rows come from the store through the
// filters of the show parameter and of the plugins' setFilter; the user selects rows by primary key.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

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
        return bill != null ? bill : super.getEntityId();
    }

    /** Asks the plugins for their filters and loads the rows. */
    public void refresh() {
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
