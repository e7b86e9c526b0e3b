// Stand-in for the host platform's database: tables of rows loaded from CSV files, one file a table.
package kd.bos.db;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.exception.KDBizException;

public final class DataStore {
    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /**
     * Replaces the store with every *.csv of the folder: header = field names, empty = null, whole
     * numbers Long, decimals BigDecimal, anything else text. No quoting: values hold no commas.
     */
    public static synchronized void load(Path folder) throws IOException {
        TABLES.clear();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".csv"))::iterator) {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                String[] header = lines.get(0).split(",", -1);
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String line : lines.subList(1, lines.size())) {
                    if (line.isBlank()) {
                        continue;
                    }
                    String[] cells = line.split(",", -1);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < header.length; i++) {
                        row.put(header[i].trim(), parse(i < cells.length ? cells[i].trim() : ""));
                    }
                    rows.add(row);
                }
                String name = file.getFileName().toString();
                TABLES.put(name.substring(0, name.length() - ".csv".length()), rows);
            }
        }
    }

    private static Object parse(String cell) {
        if (cell.isEmpty()) {
            return null;
        }
        if (cell.matches("-?\\d{1,18}")) {
            return Long.valueOf(cell);
        }
        return cell.matches("-?\\d+\\.\\d+") ? new BigDecimal(cell) : cell;
    }

    /** The live rows of a table; callers may add rows. */
    public static synchronized List<Map<String, Object>> rows(String table) {
        List<Map<String, Object>> rows = TABLES.get(table);
        if (rows == null) {
            throw new KDBizException("No table " + table + " in the data store.");
        }
        return rows;
    }

    /** A field x.id that the row lacks reads column x. */
    public static Object value(Map<String, Object> row, String field) {
        if (!row.containsKey(field) && field.endsWith(".id")) {
            return row.get(field.substring(0, field.length() - ".id".length()));
        }
        return row.get(field);
    }

    /** Compares two values: numbers by value, anything else by its text; null first. */
    public static int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return left.toString().compareTo(right.toString());
    }

    /** Orders rows by "field ASC,field DESC". */
    public static Comparator<Map<String, Object>> comparator(String orderBys) {
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        if (orderBys == null || orderBys.isBlank()) {
            return comparator;
        }
        for (String orderBy : orderBys.split(",")) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<Map<String, Object>> next = (a, b) -> compare(value(a, parts[0]), value(b, parts[0]));
            comparator = comparator.thenComparing(
                parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? next.reversed() : next);
        }
        return comparator;
    }
}
