// Stand-in for the form platform's flex panel design: its layout settings and its child designs.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setCollapsible(boolean collapsible) {
        props.put("collapsible", collapsible);
    }

    public void setDefaultcollapse(boolean collapse) {
        props.put("defaultcollapse", collapse);
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignItems(String align) {
        props.put("alignItems", align);
    }

    public void setAlignContent(String align) {
        props.put("alignContent", align);
    }

    public void setJustifyContent(String justify) {
        props.put("justifyContent", justify);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    public void setWrap(boolean wrap) {
        props.put("wrap", wrap);
    }

    /** The design with its children's designs under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
