// Stand-in for the form platform's event PropertyChangedArgs.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final kd.bos.dataentity.metadata.IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(kd.bos.dataentity.metadata.IDataEntityProperty property, ChangeData[] changeSet) {
        super(property);
        this.property = property;
        this.changeSet = changeSet;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
