// Stand-in for the form platform's control style design: border, padding and margin.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private final Map<String, Object> sides = new LinkedHashMap<>();

    public void setBorder(Border border) {
        sides.put("b", border.toMap());
    }

    public void setPadding(Padding padding) {
        sides.put("p", padding.toMap());
    }

    public void setMargin(Margin margin) {
        sides.put("m", margin.toMap());
    }

    Map<String, Object> toMap() {
        return sides;
    }
}
