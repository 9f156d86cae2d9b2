// Stand-in for the form platform's event BeforeDoOperationEventArgs.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
