// Stand-in for the host platform's data-set engine: the entry point that creates data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.algo.input.CollectionInput;

public class Algo {
    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSet createDataSet(Input[] inputs) {
        if (inputs.length == 0) {
            throw new IllegalArgumentException("no inputs");
        }
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            if (!(input instanceof CollectionInput)) {
                throw new IllegalArgumentException("unsupported input: " + input);
            }
            CollectionInput in = (CollectionInput) input;
            meta = meta == null ? in.getRowMeta() : meta;
            for (Object[] row : in.getRows()) {
                rows.add(Arrays.copyOf(row, meta.size()));
            }
        }
        return new DataSet(meta, rows);
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta meta) {
        return createDataSet(new Input[] {new CollectionInput(meta, rows)});
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("no cached data set: " + cacheId);
        }
        return cached;
    }
}
