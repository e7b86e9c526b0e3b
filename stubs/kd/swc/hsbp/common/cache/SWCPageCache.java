// Stand-in for the payroll base platform's page cache: one map of values per page id.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWCPageCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, Object> values;

    public SWCPageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
