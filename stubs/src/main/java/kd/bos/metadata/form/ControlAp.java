// Stand-in for the form platform's control design (metadata) that a plugin builds at run time: what was set on it.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp {
    /** The settings, by name, as the control's design sent to the page. */
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("id", key);
    }

    public String getKey() {
        return (String) props.get("id");
    }

    public void setName(LocaleString name) {
        props.put("name", String.valueOf(name));
    }

    public void setStyle(Style style) {
        props.put("style", style.toMap());
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }

    public void setClickable(boolean clickable) {
        props.put("clickable", clickable);
    }

    public void setForeColor(String color) {
        props.put("foreColor", color);
    }

    public void setFontSize(int size) {
        props.put("fontSize", size);
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setAlignSelf(String align) {
        props.put("alignSelf", align);
    }

    /** The design as the page receives it: its settings and its type. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(props);
        control.put("type", getClass().getSimpleName().replace("Ap", ""));
        return control;
    }
}
