// Stand-in for the form platform's upload event: the control's callback key and the uploaded files' urls.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String callbackKey;
    private final Object[] urls;

    public UploadEvent(Object source, String callbackKey, Object[] urls) {
        super(source);
        this.callbackKey = callbackKey;
        this.urls = urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
