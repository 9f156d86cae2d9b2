// Stand-in for the form platform's vector (font icon) design.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {
    public void setfontClass(String fontClass) {
        props.put("fontClass", fontClass);
    }
}
