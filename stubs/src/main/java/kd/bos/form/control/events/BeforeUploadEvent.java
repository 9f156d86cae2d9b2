// Stand-in for the form platform's before-upload event: the chosen files, one map ("name", ...) each.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }
}
