// Stand-in for the form platform's combo property and its items.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    public ComboProp() {
        super("combo", "105", "等于", "106", "不等于", "25", "为空", "26", "不为空");
    }

    public void setComboItems(List<ValueMapItem> items) {
        getComboItems().clear();
        for (ValueMapItem item : items) {
            getComboItems().put(item.getValue(), String.valueOf(item.getName()));
        }
    }

    @Override
    protected Map<String, String> comboItems() {
        return new LinkedHashMap<>(getComboItems());
    }
}
