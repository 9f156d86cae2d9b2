// Stand-in for the form platform's distributed cache: string values with a lifetime in seconds, in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /** The value, or null when absent or expired. */
    public String get(String key) {
        Object[] e = entries.get(key);
        if (e != null && (Long) e[1] < System.currentTimeMillis()) {
            entries.remove(key, e);
            return null;
        }
        return e == null ? null : (String) e[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
