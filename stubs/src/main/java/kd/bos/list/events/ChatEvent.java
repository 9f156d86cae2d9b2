// Stand-in for the form platform's event of a chat opened from a list.
package kd.bos.list.events;

public class ChatEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
