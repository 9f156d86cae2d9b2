// Stand-in for the form platform's data model: a DynamicObject of the form's entity type; entry fields
// are read and written on the entry's current row; basedata values given as ids are loaded from the store.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

public class Model implements IDataModel {
    private final DynamicObjectType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();

    public Model(DynamicObjectType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if ("entry".equals(dp.getKind()) && dp.getItemType().getProperty(key) != null) {
                return dp.getName();
            }
        }
        return null;
    }

    /** The property of a header or entry field. */
    public DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? type.getProperty(key) : type.getProperty(entry).getItemType().getProperty(key);
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    /**
     * Setting a value here only converts and stores it and fires no property-changed event to the
     * plugins, unlike the platform, where setValue raises propertyChanged.
     */
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            data.set(key, convert(type.getProperty(key), value));
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.get(row).set(key, convert(property(key), value));
        }
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (p == null || value == null) {
            return value;
        }
        switch (p.getKind()) {
            case "decimal":
                return value instanceof BigDecimal ? value : "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "text":
                return value instanceof String ? value : String.valueOf(value);
            case "basedata":
                return value instanceof DynamicObject ? value : Store.byId(p.getRefEntity(), value);
            default:
                return value;
        }
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        // a row's seq is 1-based, as on the platform
        rows.addNew().set("seq", rows.size());
        currentRows.put(entry, rows.size() - 1);
        return rows.size() - 1;
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        currentRows.put(entry, Math.min(getEntryCurrentRowIndex(entry), all.size() - 1));
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, getEntryRowCount(entry) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /**
     * Empty here, since this model raises no change events at all. On the platform, beginInit and
     * endInit bracket changes whose property-changed events are held back.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    public void putContextVariable(String key, Object value) {
        context.put(key, value);
    }
}
