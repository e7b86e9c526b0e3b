// Stand-in for the host platform's report filter panel values: one value per filter item key.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> items = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public String getString(String key) {
        Object value = items.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        String value = getString(key);
        return value == null || value.isBlank() ? 0L : Long.parseLong(value.trim());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }
}
