// Stand-in for the form platform's event CellClickEvent: a click on a cell of a card entry row.
package kd.bos.form.control.events;

public class CellClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final int row;

    public CellClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
