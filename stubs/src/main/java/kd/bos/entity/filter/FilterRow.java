// Stand-in for the form platform's filter row: field, compare type, values, brackets and logic as saved in JSON.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;

public class FilterRow extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public String getFieldName() {
        return (String) get("fieldName");
    }

    public String getCompareType() {
        return (String) get("compareType");
    }
}
