// Stand-in for the host platform's data-set engine: an immutable, in-memory table of rows. Like the
// host's, a data set is read once: an operation on it uses it up, except copy(), which gives another.
package kd.bos.algo;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    // What a closed or used-up data set reads from: any read fails.
    private static final List<Object[]> SPENT = new AbstractList<>() {
        @Override
        public Object[] get(int index) {
            throw new IllegalStateException("data set is closed or already read");
        }

        @Override
        public int size() {
            throw new IllegalStateException("data set is closed or already read");
        }
    };

    final RowMeta meta;
    private List<Object[]> rows; // never modified, nor are the arrays in it; SPENT once read or closed
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    // Reads the rows, which uses this data set up.
    List<Object[]> read() {
        List<Object[]> in = rows;
        in.size(); // fails once spent
        rows = SPENT;
        return in;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public DataSet select(String... items) {
        Expr.Item[] parsed = Arrays.stream(items).map(item -> Expr.item(item, meta)).toArray(Expr.Item[]::new);
        Field[] fields = Arrays.stream(parsed).map(p -> new Field(p.name(), p.expr().columnType())).toArray(Field[]::new);
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : read()) {
            out.add(Arrays.stream(parsed).map(p -> p.expr().eval(row)).toArray());
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet addField(String expr, String alias) {
        Expr e = Expr.parse(expr, meta);
        List<Object> column = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            column.add(e.eval(row));
        }
        return withColumn(alias, e.columnType(), column);
    }

    public DataSet addNullField(String... names) {
        DataSet result = this;
        List<Object> nulls = Arrays.asList(new Object[rows.size()]);
        for (String name : names) {
            result = result.withColumn(name, DataType.StringType, nulls);
        }
        return result;
    }

    public DataSet addBalanceField(String field, String alias) {
        int index = meta.indexOf(field);
        List<Object> column = new ArrayList<>(rows.size());
        Object balance = null;
        for (Object[] row : rows) {
            Object v = row[index];
            if (v != null) {
                balance = Values.add(balance == null ? 0L : balance, v);
            }
            column.add(balance);
        }
        DataType type = Values.integral(meta.field(index).getDataType()) ? DataType.LongType : DataType.BigDecimalType;
        return withColumn(alias, type, column);
    }

    // Appends a column, or replaces the values of an existing one of that name in place.
    private DataSet withColumn(String name, DataType type, List<Object> column) {
        int index = meta.getFieldIndex(name);
        Field[] fields = meta.getFields();
        if (index < 0) {
            index = fields.length;
            fields = Arrays.copyOf(fields, index + 1);
        }
        fields[index] = new Field(name, type);
        List<Object[]> in = read();
        List<Object[]> out = new ArrayList<>(in.size());
        for (int r = 0; r < in.size(); r++) {
            Object[] values = Arrays.copyOf(in.get(r), fields.length);
            values[index] = column.get(r);
            out.add(values);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet removeFields(String... names) {
        Set<String> drop = new HashSet<>(Arrays.asList(names));
        int[] keep = IntStream.range(0, meta.size()).filter(i -> !drop.contains(meta.field(i).getName())).toArray();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : read()) {
            out.add(Arrays.stream(keep).mapToObj(i -> row[i]).toArray());
        }
        return new DataSet(new RowMeta(Arrays.stream(keep).mapToObj(meta::field).toArray(Field[]::new)), out);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(read());
        for (Object[] row : other.read()) {
            out.add(Arrays.copyOf(row, meta.size()));
        }
        return new DataSet(meta, out);
    }

    public DataSet orderBy(String[] items) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("asc")) {
                throw new IllegalArgumentException("bad order item: " + item);
            }
            int index = meta.indexOf(parts[0]);
            Comparator<Object[]> one = Comparator.comparing(row -> row[index], Comparator.nullsFirst(Values::compare));
            order = order.thenComparing(desc ? one.reversed() : one);
        }
        List<Object[]> out = new ArrayList<>(read());
        out.sort(order);
        return new DataSet(meta, out);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    public CachedDataSet cache(CacheHint hint) {
        if (hint.getCacheId() == null) {
            hint.setCacheId(UUID.randomUUID().toString());
        }
        CachedDataSet cached = new CachedDataSet(meta, read());
        Algo.CACHE.put(hint.getCacheId(), cached);
        return cached;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = read().iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public void close() {
        // Sets built from this one keep their rows.
        rows = SPENT;
    }
}
