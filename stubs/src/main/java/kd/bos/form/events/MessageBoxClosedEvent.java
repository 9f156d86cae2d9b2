// Stand-in for the form platform's event MessageBoxClosedEvent.
package kd.bos.form.events;

public class MessageBoxClosedEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String callBackId;
    private final kd.bos.form.MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, kd.bos.form.MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public kd.bos.form.MessageBoxResult getResult() {
        return result;
    }

    public int getResultValue() {
        return result.ordinal();
    }
}
