// Stand-in for the form platform's custom (front-end widget) control: keeps the data last sent to the page.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    /** Sends data to the widget on the page; the stand-in keeps the last one for the caller to read. */
    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
