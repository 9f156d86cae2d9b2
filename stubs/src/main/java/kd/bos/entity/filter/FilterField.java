// Stand-in for the form platform's filter field: the column a filter grid shows for a property.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterField {
    private final String fieldName;
    private final String caption;
    private final List<CompareTypeDto> compareTypes;
    private final Map<String, String> comboItems;

    public FilterField(String fieldName, String caption, List<CompareTypeDto> compareTypes, Map<String, String> comboItems) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.compareTypes = compareTypes;
        this.comboItems = comboItems;
    }

    /** The column: fieldName, caption, compareTypes (List of CompareTypeDto) and, for a combo, its items. */
    public Map<String, Object> createFilterColumn(boolean withCompareTypes) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        if (withCompareTypes) {
            column.put("compareTypes", new ArrayList<>(compareTypes));
        }
        if (comboItems != null) {
            column.put("comboItems", comboItems);
        }
        return column;
    }
}
