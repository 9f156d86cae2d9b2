// Stand-in for the form platform's style parts (border, margin, padding): top, left, right and bottom.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Sides {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void setTop(String value) {
        values.put("t", value);
    }

    public void setLeft(String value) {
        values.put("l", value);
    }

    public void setRight(String value) {
        values.put("r", value);
    }

    public void setBottom(String value) {
        values.put("b", value);
    }

    Map<String, Object> toMap() {
        return values;
    }
}
