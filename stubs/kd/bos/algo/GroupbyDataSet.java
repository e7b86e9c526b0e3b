// Stand-in for the host platform's data-set engine: a group-by with aggregates, built step by step.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class GroupbyDataSet {
    private record Agg(Field field, Function<List<Object[]>, Object> fn) {
    }

    private final DataSet source;
    private final int[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.keys = Arrays.stream(fields).mapToInt(source.meta::indexOf).toArray();
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        Expr e = Expr.parse(expr, source.meta);
        DataType type = Values.integral(e.type) ? DataType.LongType : DataType.BigDecimalType;
        aggs.add(new Agg(new Field(alias, type), rows -> {
            Object total = null;
            for (Object[] row : rows) {
                Object v = e.eval(row);
                if (v != null) {
                    total = Values.add(total == null ? 0L : total, v);
                }
            }
            return total;
        }));
        return this;
    }

    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        int[] index = Arrays.stream(fields).mapToInt(source.meta::indexOf).toArray();
        aggs.add(new Agg(new Field(alias, DataType.IntegerType), rows -> {
            Set<List<Object>> seen = new HashSet<>();
            for (Object[] row : rows) {
                List<Object> combo = Arrays.asList(Arrays.stream(index).mapToObj(i -> Values.text(row[i])).toArray());
                if (!combo.contains(null)) {
                    seen.add(combo);
                }
            }
            return seen.size();
        }));
        return this;
    }

    public GroupbyDataSet maxP(String maxField, String valueField, String alias) {
        int maxIndex = source.meta.indexOf(maxField);
        int valueIndex = source.meta.indexOf(valueField);
        aggs.add(new Agg(new Field(alias, source.meta.field(valueIndex).getDataType()), rows -> {
            Object[] best = null;
            for (Object[] row : rows) {
                if (row[maxIndex] != null && (best == null || Values.compare(row[maxIndex], best[maxIndex]) > 0)) {
                    best = row;
                }
            }
            return best == null ? null : best[valueIndex];
        }));
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        List<Object[]> in = source.read();
        if (keys.length == 0) {
            groups.put(List.of(), in); // one group, even without rows
        }
        for (Object[] row : keys.length == 0 ? List.<Object[]>of() : in) {
            List<Object> key = Arrays.asList(Arrays.stream(keys).mapToObj(k -> Values.text(row[k])).toArray());
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(row);
        }
        List<Field> fields = new ArrayList<>();
        Arrays.stream(keys).forEach(k -> fields.add(source.meta.field(k)));
        aggs.forEach(agg -> fields.add(agg.field()));
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> rows : groups.values()) {
            List<Object> values = new ArrayList<>();
            Arrays.stream(keys).forEach(k -> values.add(rows.get(0)[k]));
            aggs.forEach(agg -> values.add(agg.fn().apply(rows)));
            out.add(values.toArray());
        }
        return new DataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }
}
