// Stand-in for the form platform's event before a list page's cells are packed (source: the list model).
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforePackageDataEvent(Object source) {
        super(source);
    }
}
