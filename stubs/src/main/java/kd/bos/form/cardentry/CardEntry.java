// Stand-in for the form platform's card entry: an entry grid whose rows are cards with child panels.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    /** "row#childKey" → shown. */
    public final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + "#" + key, visible);
        }
    }
}
