// Stand-in for the host platform's data-set engine: a cached snapshot read page by page.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;

    CachedDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public List<Row> getList(int start, int count) {
        int from = Math.max(0, Math.min(start, rows.size()));
        int to = Math.max(from, (int) Math.min((long) from + Math.max(0, count), rows.size()));
        List<Row> page = new ArrayList<>(to - from);
        for (Object[] row : rows.subList(from, to)) {
            page.add(new Row(meta, row));
        }
        return page;
    }
}
