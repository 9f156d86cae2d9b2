// Stand-in for the form platform's label design.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    public void setTextAlign(String align) {
        props.put("textAlign", align);
    }

    public void setLabelStyle(String style) {
        props.put("labelStyle", style);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setCustomeStyles(String styles) {
        props.put("customeStyles", styles);
    }
}
