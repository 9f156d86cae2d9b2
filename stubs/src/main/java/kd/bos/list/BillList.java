// Stand-in for the form platform's list control: the rows of its list view and the user's selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.stub.ListView;

public class BillList extends kd.bos.form.control.Control {
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void clearSelection() {
        ((ListView) view).select();
    }

    private kd.bos.entity.filter.FilterParameter filterParameter;

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Listeners that may change the list's columns before they are built. */
    public final java.util.List<java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs>> columnListeners = new java.util.ArrayList<>();

    public void addCreateListColumnsListener(java.util.function.Consumer<kd.bos.form.events.BeforeCreateListColumnsArgs> listener) {
        columnListeners.add(listener);
    }

    /** Reloads the rows: a list view asks its plugins again; a list embedded in a form keeps its filter. */
    public void refresh() {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }
}
