// Stand-in for the form platform's entry grid control.
package kd.bos.form.control;

import java.util.Map;

public class EntryGrid extends Control {
    private Map<String, Object> floatButtomData;

    /** Sets the grid's footer (summary) row: field key → value. */
    public void setFloatButtomData(Map<String, Object> data) {
        this.floatButtomData = data;
    }

    public Map<String, Object> getFloatButtomData() {
        return floatButtomData;
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new java.util.ArrayList<>();
    private java.util.List<kd.bos.form.field.FieldEdit> fieldEdits;
    private int[] selectRows = new int[0];

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The platform fires a click on a hyperlink cell to the grid's listeners. */
    public void hyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    /** One editor per column of the entry (a ComboEdit for a combo field), kept with what is set on it. */
    public java.util.List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        if (fieldEdits == null) {
            fieldEdits = new java.util.ArrayList<>();
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entry =
                    getModel().getDataEntity().getDataEntityType().getProperty(key);
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : entry.getItemType().getProperties()) {
                kd.bos.form.field.FieldEdit edit = "combo".equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getKind())
                        ? new kd.bos.form.field.ComboEdit() : new kd.bos.form.field.FieldEdit();
                edit.setKey(p.getName());
                edit.setView(view);
                fieldEdits.add(edit);
            }
        }
        return fieldEdits;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row: it becomes the selected and current row, then the listeners hear the click. */
    public void rowClick(int row) {
        selectRows(row);
        getModel().setEntryCurrentRowIndex(key, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new java.util.ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** Selects these rows (none clears the selection) and focuses one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    /** The entry this grid shows: the grid's key. */
    public String getEntryKey() {
        return key;
    }
}
