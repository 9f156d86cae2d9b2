// Stand-in for the form platform's toolbar: fires item clicks to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The platform fires a click of one item to the toolbar's listeners. */
    public void itemClick(String itemKey, String operationKey) {
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
    }

    private final java.util.Map<String, kd.bos.entity.BadgeInfo> badges = new java.util.HashMap<>();

    public void setBadgeInfo(String itemKey, kd.bos.entity.BadgeInfo badge) {
        badges.put(itemKey, badge);
    }

    public kd.bos.entity.BadgeInfo getBadgeInfo(String itemKey) {
        return badges.get(itemKey);
    }
}
