/*
 * Reads cached entity metadata to list an entity's property names or to find the display name of a
 * combo value.
 */
package kd.imc.rim.common.utils;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体元数据工具
 */
public class MetadataUtil {

    /**
     * 实体的全部属性名，逗号分隔，用作查询的字段列表
     */
    public static String getFields(String entityName) {
        StringJoiner fields = new StringJoiner(",");
        // The property order in the metadata becomes the column order in the joined string.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            fields.add(property.getName());
        }
        return fields.toString();
    }

    /**
     * 下拉字段某个值的显示名称；不是下拉字段或没有该值时返回空串
     */
    public static String getComboItemName(String entityName, String fieldName, String value) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // An unknown entity, an unknown field or a null value all give the empty string.
        DynamicProperty property = entityType == null ? null : entityType.getProperty(fieldName);
        if (property == null || value == null) {
            return "";
        }
        // The lookup uses the exact value; a value with no matching item gives "".
        return property.getComboItems().getOrDefault(value, "");
    }
}
