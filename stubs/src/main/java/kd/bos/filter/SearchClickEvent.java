// Stand-in for the form platform's filter panel search: the values chosen per filter ("customfilter": [{FieldName, Value}]).
package kd.bos.filter;

import java.util.List;
import java.util.Map;

public class SearchClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
