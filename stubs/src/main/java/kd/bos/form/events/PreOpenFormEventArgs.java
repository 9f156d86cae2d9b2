// Stand-in for the form platform's event PreOpenFormEventArgs.
package kd.bos.form.events;

public class PreOpenFormEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public kd.bos.form.FormShowParameter getFormShowParameter() {
        return (kd.bos.form.FormShowParameter) getSource();
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
