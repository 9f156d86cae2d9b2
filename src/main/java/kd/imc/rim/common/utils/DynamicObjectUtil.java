/*
 * Converts platform data packages to plain maps and back, and reads numeric or formatted values
 * from them. dynamicObjectToMap and dynamicObjectColletction2ListMap call each other, so entries
 * nested at any depth become lists of maps, while referenced base data shrinks to its primary key.
 * jsonToDynamicObject goes the other way and copies only simple typed properties into an existing
 * package.
 */
package kd.imc.rim.common.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 数据包工具：数据包与 Map/JSON 的转换、取值
 */
public class DynamicObjectUtil {

    /**
     * 属性名 → 值；基础资料取其主键，分录转为 Map 列表。null 返回空 Map
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject object) {
        // LinkedHashMap keeps the keys in the entity's property order.
        Map<String, Object> map = new LinkedHashMap<>();
        if (object == null || object.getDataEntityType() == null) {
            return map;
        }
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property);
            // Reducing base data to its key keeps the map free of the referenced object's own
            // fields.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof DynamicObjectCollection) {
                value = dynamicObjectColletction2ListMap((DynamicObjectCollection) value);
            }
            map.put(property.getName(), value);
        }
        return map;
    }

    public static Map<String, Object> dynamicObject2Map(DynamicObject object) {
        return dynamicObjectToMap(object);
    }

    /**
     * 每行一个 Map（属性名 → 值）
     */
    public static List<Map<String, Object>> dynamicObjectColletction2ListMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (rows != null) {
            for (DynamicObject row : rows) {
                list.add(dynamicObjectToMap(row));
            }
        }
        return list;
    }

    /**
     * 取 Long 值：数据包取主键，Map 取 "id"，数字或数字串直接转换；null、空串或非数字为 0
     */
    public static Long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            // A Map with no "id" key passes null on to transDecimal.
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        return BigDecimalUtil.transDecimal(value).longValue();
    }

    /**
     * 把 JSON 中与目标数据包属性同名的值写入目标（按属性类型转换，基础资料和分录不写），返回目标
     */
    public static DynamicObject jsonToDynamicObject(JSONObject json, DynamicObject target) {
        if (json == null || target == null || target.getDataEntityType() == null) {
            return target;
        }
        for (IDataEntityProperty property : target.getDataEntityType().getProperties()) {
            Object value = json.get(property.getName());
            Class<?> type = property.getPropertyType();
            // Null values are skipped, so keys missing from the JSON leave the target's current
            // values. Base-data properties and list values (entries) are never written.
            if (value != null && !DynamicObject.class.equals(type) && !(value instanceof List)) {
                // fastjson casts the value to the property's Java type, for example a numeric
                // string to a BigDecimal property.
                target.set(property, TypeUtils.castToJavaBean(value, type));
            }
        }
        return target;
    }

    /**
     * 数字按格式（DecimalFormat 模式）输出，四舍五入；null 返回空串，其他值原样转文本
     */
    public static String fieldToString(Object value, String format) {
        if (value == null) {
            return "";
        }
        // Values that are not numbers, such as the string "12.5", are returned as they are,
        // without formatting.
        if (!(value instanceof Number) || StringUtils.isEmpty(format)) {
            return value.toString();
        }
        DecimalFormat decimalFormat = new DecimalFormat(format);
        // With HALF_UP, BigDecimal 2.345 and the pattern "0.00" give "2.35".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        return decimalFormat.format(value);
    }
}
