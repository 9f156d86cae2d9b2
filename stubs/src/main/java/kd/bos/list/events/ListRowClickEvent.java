// Stand-in for the form platform's event of a click on a list row.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;
    private boolean cancel;

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
