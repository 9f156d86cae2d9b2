// Stand-in for the form platform's business data service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> objs = Store.load(entity, filters);
        if (orderBy != null && !orderBy.isBlank()) {
            // Only the first field of orderBy is used, and descending is read only from the very
            // end of the text. "a desc, b" splits into "a", "desc," and "b", so it sorts by "a"
            // ascending, while the platform orders by every field listed.
            String field = orderBy.trim().split("\\s+")[0];
            objs.sort((a, b) -> QFilter.compare(a.get(field), b.get(field)));
            if (orderBy.trim().toLowerCase().endsWith(" desc")) {
                java.util.Collections.reverse(objs);
            }
        }
        return objs.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), new QFilter("id", "in", pks).toArray()).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> objs = Store.load(entity, filters);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.byId(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.byId(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, EntityMetadataCache.getDataEntityType(entity))) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
