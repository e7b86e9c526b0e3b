// Example host: does the host platform's part of a report run (load data, query, columns, print).
package host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DataStore;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

/**
 * Offers static entry points only; the private constructor below blocks instances.
 */
public final class ExampleHost {

    /** What a report run shows: the plug-in's message, its columns, its rows and the final progress. */
    public record Report(String message, List<ReportColumn> columns, List<Row> rows, int progress) {

        /**
         * Output is the message line (only when the message is non-null), a tab-joined caption
         * header, one line per row and a final progress line, e.g. "A\tB\nx\t1\nprogress 100\n".
         */
        public String text() {
            StringBuilder text = new StringBuilder();
            if (message != null) {
                text.append(message).append('\n');
            }
            text.append(columns.stream().map(ReportColumn::getCaption).collect(Collectors.joining("\t"))).append('\n');
            lines().forEach(line -> text.append(line).append('\n'));
            return text.append("progress ").append(progress).append('\n').toString();
        }

        /** Each row's values under the columns, tab-separated, null as empty. */
        public List<String> lines() {
            // Null values print as empty text so each line keeps one tab-separated cell per
            // column.
            return rows.stream().map(row -> columns.stream().map(column -> row.getString(column.getFieldKey()))
                .map(value -> value == null ? "" : value).collect(Collectors.joining("\t"))).collect(Collectors.toList());
        }
    }

    private ExampleHost() {
    }

    /** Arguments: plug-in class, data folder, then filter items as key=value. */
    public static void main(String[] args) throws Exception {
        // Keeps filter items in command-line order; a repeated key keeps the value given last.
        Map<String, String> filterItems = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            // The split limit of 2 lets a value contain '=': "a=b=c" gives key "a" and value
            // "b=c", and "flag" gives value "".
            String[] item = args[i].split("=", 2);
            filterItems.put(item[0], item.length > 1 ? item[1] : "");
        }
        // At least two arguments are required; with fewer, the args lookup throws
        // ArrayIndexOutOfBoundsException.
        System.out.print(run(args[0], Paths.get(args[1]), filterItems).text());
    }

    public static Report run(String pluginClass, Path dataFolder, Map<String, String> filterItems)
        throws Exception {
        // Loads the data first so the overload below queries the loaded store.
        DataStore.load(dataFolder);
        return run(pluginClass, filterItems);
    }

    /** Runs a report plug-in on the data already in the store. */
    public static Report run(String pluginClass, Map<String, String> filterItems) throws Exception {
        // The class needs a no-argument constructor and must extend AbstractReportListDataPlugin,
        // otherwise the cast throws ClassCastException.
        AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(pluginClass)
            .getDeclaredConstructor().newInstance();
        FilterInfo filter = new FilterInfo();
        filterItems.forEach(filter::addFilterItem);
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        param.setPageId(UUID.randomUUID().toString());

        List<Row> rows = new ArrayList<>();
        // A null result means no batching, so the plug-in is queried once. Otherwise there is one
        // query per batch row, with the batch index set first: three batch rows give indexes 0, 1
        // and 2, and their rows are appended in that order.
        DataSet batches = plugin.queryBatchBy(param);
        if (batches == null) {
            plugin.query(param, null).forEach(rows::add);
        } else {
            int batchIndex = 0;
            // The batch rows' contents are never read; only their count matters.
            for (Row ignored : batches) {
                param.byBatchInfo().setCurrentBatchIndex(batchIndex++);
                plugin.query(param, null).forEach(rows::add);
            }
        }
        List<ReportColumn> columns = new ArrayList<>();
        // Columns are requested after the queries, with a fresh empty list, and each one must be a
        // ReportColumn or the cast fails.
        for (AbstractReportColumn column : plugin.getColumns(new ArrayList<>())) {
            columns.add((ReportColumn) column);
        }
        // The message is read after the queries, so anything the plug-in set while querying is
        // shown.
        return new Report(param.getMessage(), columns, rows, plugin.getProgress());
    }
}
