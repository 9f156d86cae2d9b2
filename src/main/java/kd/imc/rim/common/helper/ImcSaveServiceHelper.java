/*
 * Thin pass-throughs to SaveServiceHelper. save handles both new and existing objects and returns
 * their keys, while update only writes changes to existing rows.
 */
package kd.imc.rim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存数据（不经过表单操作）
 */
public class ImcSaveServiceHelper {

    /**
     * 保存新建或修改的数据，新建的得到主键
     */
    public static Object[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    /**
     * 保存已有数据的修改
     */
    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.update(objects);
    }
}
