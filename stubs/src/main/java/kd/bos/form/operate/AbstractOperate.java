// Stand-in for the form platform's operation of a form: its key.
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    private final kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
