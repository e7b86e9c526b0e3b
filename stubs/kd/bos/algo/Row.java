// Stand-in for the host platform's data-set engine: one read-only row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.indexOf(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        return Values.text(get(field));
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : Values.decimal(v).intValue();
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Values.decimal(v).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Values.decimal(get(field));
    }
}
