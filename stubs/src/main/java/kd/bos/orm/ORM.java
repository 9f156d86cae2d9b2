// Stand-in for the form platform's ORM: queries the in-memory store and hands out ids.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null, -1);
    }

    public long genLongId(DynamicObjectType type) {
        return Store.newId();
    }
}
