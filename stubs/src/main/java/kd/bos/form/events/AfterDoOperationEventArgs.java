// Stand-in for the form platform's event AfterDoOperationEventArgs.
package kd.bos.form.events;

public class AfterDoOperationEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String operateKey;
    private final kd.bos.entity.operate.result.OperationResult operationResult;

    public AfterDoOperationEventArgs(Object source, String operateKey, kd.bos.entity.operate.result.OperationResult operationResult) {
        super(source);
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
}
