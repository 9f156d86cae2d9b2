// Stand-in for the form platform's chart axis: keeps its name, type, categories and properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    public final String name;
    public final AxisType type;
    public final boolean x;
    public String[] categorys;
    public final Map<String, Object> props = new LinkedHashMap<>();

    Axis(String name, AxisType type, boolean x) {
        this.name = name;
        this.type = type;
        this.x = x;
    }

    public void setCategorys(String[] categorys) {
        this.categorys = categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }
}
