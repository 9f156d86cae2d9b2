// Stand-in for the form platform's event OnGetControlArgs: the view asks the plugins for a control its design lacks.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String key;
    private transient Control control;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
