// Stand-in for the host platform's ORM filter: a condition on one field, and-ed with others.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final Set<String> inValues;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.inValues = this.cp.equals("in")
            ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.toSet()) : null;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** Whether a store row meets this filter and all that are and-ed to it. */
    public boolean test(Map<String, Object> row) {
        Object fieldValue = DataStore.value(row, property);
        boolean result;
        if (inValues != null) {
            result = fieldValue != null && inValues.contains(String.valueOf(fieldValue));
        } else if (fieldValue == null || value == null) {
            result = false;
        } else {
            int compare = fieldValue instanceof Number ? DataStore.compare(fieldValue, toNumber(value))
                : DataStore.compare(fieldValue.toString(), value.toString());
            // Only =, >, <, >= and <= are compared here, plus in above. Any other compare type
            // throws, including != and like, which the platform's QFilter accepts.
            result = switch (cp) {
                case "=" -> compare == 0;
                case ">" -> compare > 0;
                case "<" -> compare < 0;
                case ">=" -> compare >= 0;
                case "<=" -> compare <= 0;
                default -> throw new IllegalArgumentException("Unsupported compare type " + cp);
            };
        }
        return result && ands.stream().allMatch(filter -> filter.test(row));
    }

    private static Object toNumber(Object value) {
        return value instanceof Number ? value : new java.math.BigDecimal(value.toString());
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + value;
        return ands.isEmpty() ? text : text + " and " + ands;
    }
}
