// Stand-in for the form platform's chart series: its name and the properties set on it.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Series {
    private final String name;
    public final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
