// Stand-in for the form platform's basedata (F7) field editor: its before-select listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** The user opens the picker: its listeners may narrow the list; returns the rows of the referenced entity it offers. */
    public List<kd.bos.dataentity.entity.DynamicObject> select() {
        String entity = ((kd.bos.stub.Model) getModel()).property(key).getRefEntity();
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId(entity);
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, parameter);
        beforeF7SelectListeners.forEach(l -> l.beforeF7Select(e));
        return kd.bos.stub.Store.load(entity, parameter.getListFilterParameter().getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
    }
}
