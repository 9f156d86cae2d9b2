// Stand-in for the form platform's database: one in-memory table per entity number, with
// ids generated on save, queries over dotted paths and entry rows, order by and top.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    /**
     * Ids are shared by all entities and start above 100000; clear() empties the tables but never
     * resets this counter.
     */
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    public static void clear() {
        TABLES.clear();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    /** Writes copies of the objects, giving each object and entry row without an id a new one. */
    public static void save(String entity, DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            assignIds(obj);
            table(entity).put(key(obj.getPkValue()), copy(obj));
        }
    }

    public static void save(DynamicObject... objects) {
        for (DynamicObject obj : objects) {
            save(obj.getDataEntityType().getName(), obj);
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        // Null, zero and the empty string count as no id; entry rows are numbered again from 1 on
        // every save, in their current order.
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            obj.set("id", newId());
        }
        for (String name : obj.propertyNames()) {
            if (obj.get(name) instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) obj.get(name)) {
                    assignIds(row);
                    row.set("seq", seq++);
                }
            }
        }
    }

    private static Object key(Object id) {
        return id instanceof Number ? (Object) ((Number) id).longValue() : id;
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = load(entity, filters);
        for (DynamicObject obj : found) {
            table(entity).remove(key(obj.getPkValue()));
        }
        return found.size();
    }

    public static DynamicObject byId(String entity, Object id) {
        // Digit-only string ids are turned into longs so they find rows keyed by numeric ids, e.g.
        // "100001" finds the row saved with 100001L.
        DynamicObject obj = id == null ? null : table(entity).get(key(id instanceof String && ((String) id).matches("\\d+") ? Long.valueOf((String) id) : id));
        return obj == null ? null : copy(obj);
    }

    /** Copies of the whole objects that any of whose rows match all filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        addPaths(paths, filters);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : snapshot(entity)) {
            for (Map<String, DynamicObject> rows : expand(obj, paths)) {
                if (matches(obj, rows, filters)) {
                    result.add(copy(obj));
                    break;
                }
            }
        }
        return result;
    }

    /** Flat rows: one per matching entry row; keys are the select aliases or the paths as written. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        String[][] fields = parseSelect(entity, select);
        List<String> paths = new ArrayList<>();
        // The rows' type holds the selected names, as the platform's query result does.
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            paths.add(f[0]);
            rowType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(f[1], null));
        }
        addPaths(paths, filters);
        String[] orders = orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",");
        for (String o : orders) {
            paths.add(o.trim().split("\\s+")[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : snapshot(entity)) {
            for (Map<String, DynamicObject> ctx : expand(obj, paths)) {
                if (matches(obj, ctx, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] f : fields) {
                        Object v = resolve(obj, ctx, f[0]);
                        row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                    Object[] sortKeys = new Object[orders.length];
                    for (int i = 0; i < orders.length; i++) {
                        sortKeys[i] = resolve(obj, ctx, orders[i].trim().split("\\s+")[0]);
                    }
                    rows.add(new Object[] {row, sortKeys});
                }
            }
        }
        // Sorting runs from the last order key to the first; List.sort is stable, so earlier keys
        // win and later ones break ties, e.g. "a, b desc" sorts by a, then by b descending.
        for (int i = orders.length - 1; i >= 0; i--) {
            final int idx = i;
            boolean desc = orders[i].trim().toLowerCase().endsWith(" desc");
            Comparator<Object[]> c = (a, b) -> QFilter.compare(((Object[]) a[1])[idx], ((Object[]) b[1])[idx]);
            rows.sort(desc ? c.reversed() : c);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] r : rows) {
            // A top of zero or less means no limit; it applies after sorting.
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add((DynamicObject) r[0]);
        }
        return result;
    }

    private static String[][] parseSelect(String entity, String select) {
        List<String[]> fields = new ArrayList<>();
        if (select == null || select.isBlank() || "*".equals(select.trim())) {
            for (var p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
                fields.add(new String[] {p.getName(), p.getName()});
            }
            return fields.toArray(new String[0][]);
        }
        for (String part : select.split(",")) {
            // "a as b", "a b" and "a" give path a with alias b, b and a.
            String[] words = part.trim().split("\\s+(?i:as)\\s+|\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[] {words[0], words.length > 1 ? words[words.length - 1] : words[0]});
            }
        }
        return fields.toArray(new String[0][]);
    }

    private static void addPaths(List<String> paths, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
    }

    private static List<DynamicObject> snapshot(String entity) {
        Map<Object, DynamicObject> t = table(entity);
        synchronized (t) {
            return new ArrayList<>(t.values());
        }
    }

    /** One context per combination of the rows of the entries the paths name (left-joined). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new LinkedHashMap<>());
        List<String> done = new ArrayList<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (done.contains(head) || !path.contains(".") || !(obj.get(head) instanceof DynamicObjectCollection)) {
                continue;
            }
            done.add(head);
            DynamicObjectCollection entry = (DynamicObjectCollection) obj.get(head);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                // An entry with no rows yields one null row so its object still appears, as in a
                // left join; paths into that entry then resolve to null.
                for (DynamicObject row : entry.isEmpty() ? Arrays.asList((DynamicObject) null) : entry) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(head, row);
                    next.add(c);
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    private static Object resolve(DynamicObject obj, Map<String, DynamicObject> ctx, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && ctx.containsKey(path.substring(0, dot))) {
            DynamicObject row = ctx.get(path.substring(0, dot));
            return row == null ? null : row.get(path.substring(dot + 1));
        }
        return obj.get(path);
    }

    private static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> resolve(obj, ctx, p))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A deep copy: entries copied, references kept as copies of the referenced objects. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(type);
        for (String name : src.propertyNames()) {
            Object v = src.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else {
                dst.set(name, v instanceof DynamicObject ? copy((DynamicObject) v) : v);
            }
        }
        return dst;
    }
}
