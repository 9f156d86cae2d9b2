// Stand-in for the form platform's event before a basedata (F7) selection opens.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private kd.bos.form.FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source) {
        super(source);
    }

    /** The parameters of the picker's list about to open (a ListShowParameter for a basedata field). */
    public BeforeF7SelectEvent(Object source, kd.bos.form.FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
