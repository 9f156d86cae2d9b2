// Stand-in for the form platform's event BizDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
