// Stand-in for the form platform's event before a basedata (F7) selection opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }
}
