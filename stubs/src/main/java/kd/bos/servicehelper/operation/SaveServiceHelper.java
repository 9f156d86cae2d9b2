// Stand-in for the form platform's save service: writes to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.save(objects);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }
}
