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

    public void refresh() {
        ((ListView) view).refresh();
    }
}
