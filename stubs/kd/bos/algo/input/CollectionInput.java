// Stand-in for the host platform's data-set engine: an input made of in-memory rows.
package kd.bos.algo.input;

import java.util.Collection;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta meta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    // Read by Algo, which lives in another package.
    public RowMeta getRowMeta() {
        return meta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
