// Stand-in for the form platform's metadata service: reads the form and entity designs
// (src/main/resources/metadata/<number>.json) and builds entity types from them.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, JSONObject> DESIGNS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The design of a form, list or entity, or an empty one when none ships. */
    public static JSONObject design(String number) {
        // Designs are parsed once per number and cached for the process; a missing resource yields
        // a design holding only its number, so unknown forms and entities still resolve.
        return DESIGNS.computeIfAbsent(number, n -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + n + ".json")) {
                JSONObject d = in == null ? new JSONObject() : JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                d.putIfAbsent("number", n);
                return d;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The number of the entity a form edits or a list shows: its "entity", else itself. */
    public static String entityOf(String formNumber) {
        String entity = design(formNumber).getString("entity");
        return entity == null ? formNumber : entity;
    }

    public static MainEntityType entityType(String number) {
        return TYPES.computeIfAbsent(number, n -> {
            JSONObject d = design(n);
            MainEntityType type = new MainEntityType(n);
            addFields(type, d.getJSONObject("fields"));
            JSONObject entries = d.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    DynamicObjectType rowType = new DynamicObjectType(key);
                    rowType.addProperty(new DynamicProperty("id", "long"));
                    rowType.addProperty(new DynamicProperty("seq", "integer"));
                    addFields(rowType, entries.getJSONObject(key));
                    DynamicProperty entry = new DynamicProperty(key, "entry");
                    entry.setItemType(rowType);
                    type.addProperty(entry);
                }
            }
            return type;
        });
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (type.getProperty("id") == null && type instanceof MainEntityType) {
            type.addProperty(new DynamicProperty("id", "long"));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
            // A field's value is either a bare type string or an object giving type, entity, name
            // and items.
            DynamicProperty p = new DynamicProperty(f.getKey(), spec.isEmpty() ? (String) f.getValue() : spec.getString("type"));
            p.setRefEntity(spec.getString("entity"));
            p.setDisplayName(spec.getString("name"));
            JSONObject items = spec.getJSONObject("items");
            if (items != null) {
                items.forEach((k, v) -> p.getComboItems().put(k, String.valueOf(v)));
            }
            type.addProperty(p);
        }
    }
}
