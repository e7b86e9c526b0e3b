// Stand-in for the host platform's data-set engine: an inner join of two data sets, built step by step.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<int[]> conditions = new ArrayList<>();
    private String[] fields; // null: all left fields, then the right ones the left lacks

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        conditions.add(new int[] {left.meta.indexOf(leftField), right.meta.indexOf(rightField)});
        return this;
    }

    public JoinDataSet select(String... fields) {
        this.fields = fields.clone();
        return this;
    }

    public DataSet finish() {
        if (conditions.isEmpty()) {
            throw new IllegalStateException("join without on()");
        }
        String[] names = fields != null ? fields : Stream.concat(Stream.of(left.meta.getFieldNames()),
                Stream.of(right.meta.getFieldNames())).distinct().toArray(String[]::new);
        Field[] out = new Field[names.length];
        int[] from = new int[names.length]; // index into left, or -1 - index into right
        for (int i = 0; i < names.length; i++) {
            int l = left.meta.getFieldIndex(names[i]);
            from[i] = l >= 0 ? l : -1 - right.meta.indexOf(names[i]);
            out[i] = l >= 0 ? left.meta.field(l) : right.meta.field(-1 - from[i]);
        }
        Map<List<String>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.read()) {
            List<String> key = key(row, 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.read()) {
            List<String> key = key(l, 0);
            for (Object[] r : key == null ? List.<Object[]>of() : index.getOrDefault(key, List.of())) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = from[i] >= 0 ? l[from[i]] : r[-1 - from[i]];
                }
                rows.add(values);
            }
        }
        return new DataSet(new RowMeta(out), rows);
    }

    // Join key of a row (side 0 = left, 1 = right); null when a key value is null.
    private List<String> key(Object[] row, int side) {
        List<String> key = new ArrayList<>();
        for (int[] c : conditions) {
            Object v = row[c[side]];
            if (v == null) {
                return null;
            }
            key.add(String.valueOf(v));
        }
        return key;
    }
}
