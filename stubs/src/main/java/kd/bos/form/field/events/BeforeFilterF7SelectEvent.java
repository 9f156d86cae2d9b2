// Stand-in for the form platform's event before a filter panel's F7 look-up opens: filters and params for the look-up.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
