// Stand-in for the HR base platform's query-entity helper: filters, orders and pages store rows.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DataStore;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

public class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    public List<Object> queryAllPkByKSql(QueryEntityType entityType, QFilter[] filters, String orderBys) {
        return find(entityType, filters, orderBys).map(row -> DataStore.value(row, "id")).collect(Collectors.toList());
    }

    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields, QFilter[] filters,
        String orderBys) {
        return getQueryDyoColl(entityType, selectFields, filters, orderBys, 0, Integer.MAX_VALUE);
    }

    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields, QFilter[] filters,
        String orderBys, int start, int limit) {
        List<String> fields = Arrays.stream(selectFields.split(",")).map(String::trim).collect(Collectors.toList());
        DynamicObjectCollection collection = new DynamicObjectCollection();
        find(entityType, filters, orderBys).skip(start).limit(limit).forEach(row -> {
            Map<String, Object> values = new LinkedHashMap<>();
            fields.forEach(field -> values.put(field, DataStore.value(row, field)));
            collection.add(new DynamicObject(values));
        });
        return collection;
    }

    private Stream<Map<String, Object>> find(QueryEntityType entityType, QFilter[] filters, String orderBys) {
        List<QFilter> filterList = filters == null ? List.of() : Arrays.asList(filters);
        return DataStore.rows(entityType.getName()).stream()
            .filter(row -> filterList.stream().allMatch(filter -> filter.test(row)))
            .sorted(DataStore.comparator(orderBys));
    }
}
