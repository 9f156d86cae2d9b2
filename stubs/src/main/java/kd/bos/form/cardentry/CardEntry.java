// Stand-in for the form platform's card entry: an entry grid whose rows are cards with child panels.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** "row#childKey" → shown. */
    public final Map<String, Boolean> childVisible = new HashMap<>();

    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new java.util.ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** The user taps a card: its row becomes the current row, then the listeners hear the click. */
    public void cellClick(int row) {
        getModel().setEntryCurrentRowIndex(key, row);
        new java.util.ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(new kd.bos.form.control.events.CellClickEvent(this, row)));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "#" + key, visible);
        }
    }
}
