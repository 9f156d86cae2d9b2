// Stand-in for the form platform's dynamic property: one field of an entity design.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private String refEntity;
    private String displayName;
    private final Map<String, String> comboItems = new LinkedHashMap<>();
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind == null ? "text" : kind;
    }

    public String getName() {
        return name;
    }

    /** text, integer, long, decimal, date, boolean, combo, basedata or entry. */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public String getDisplayNameText() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    public Class<?> getPropertyType() {
        switch (kind) {
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            case "boolean": return Boolean.class;
            case "basedata": return DynamicObject.class;
            default: return String.class;
        }
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        switch (kind) {
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": case "combo": return "";
            default: return null;
        }
    }
}
