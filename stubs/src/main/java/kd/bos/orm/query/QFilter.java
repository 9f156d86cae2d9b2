// Stand-in for the form platform's query filter: a condition on a (dotted) property path,
// joined with and/or, evaluated against the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : copy(a).and(b);
    }

    public static QFilter or(QFilter a, QFilter b) {
        return a == null ? b : b == null ? a : copy(a).or(b);
    }

    private static QFilter copy(QFilter f) {
        QFilter c = new QFilter(f.property, f.cp, f.value);
        c.nests.addAll(f.nests);
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path this filter reads. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] n : nests) {
            paths.addAll(((QFilter) n[1]).paths());
        }
        return paths;
    }

    /** Evaluates left to right, "and" binding tighter than "or", on values read by the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = false;
        boolean term = matches(resolver.apply(property));
        for (Object[] n : nests) {
            boolean next = ((QFilter) n[1]).test(resolver);
            if ("and".equals(n[0])) {
                term = term && next;
            } else {
                result = result || term;
                term = next;
            }
        }
        return result || term;
    }

    private boolean matches(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=": return compare(actual, value) == 0;
            case "!=": case "<>": return compare(actual, value) != 0;
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            case "in": return in(actual);
            case "not in": return !in(actual);
            case "is null": return actual == null || "".equals(actual);
            case "is not null": return actual != null && !"".equals(actual);
            case "like": return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like": return actual == null || !like(actual.toString(), String.valueOf(value));
            default: throw new IllegalArgumentException("operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray())
                : Arrays.asList(value);
        for (Object item : items) {
            if (compare(actual, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /** Compares as numbers, dates, or text; a missing value is below any other. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? ("".equals(b) ? 0 : -1) : ("".equals(a) ? 0 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            ns.add(new Object[] {n[0], ((QFilter) n[1]).toJson()});
        }
        json.put("n", ns);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        for (Object o : json.getJSONArray("n")) {
            JSONArray n = (JSONArray) o;
            f.nests.add(new Object[] {n.getString(0), fromJson(n.getJSONObject(1))});
        }
        return f;
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
