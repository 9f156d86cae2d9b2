// Stand-in for the form platform's page cache: every PageCache of one page id sees the same entries.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> entries;

    public PageCache(String pageId) {
        this.entries = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return entries.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }

    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public Map<String, String> getAll() {
        return new HashMap<>(entries);
    }
}
