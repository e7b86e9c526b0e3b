/*
 * Builds an in-memory data set of calculated persons. It reads the chosen main fields for the
 * given ids from a query entity, then reads all result rows of those persons from the result entry
 * entity and lays each requested item out as its own column. Columns are the select fields in
 * their given order, followed by one column per item id named itemType_itemId in the item map's
 * iteration order. Values are matched by person id and item column and converted to that column's
 * data type; a person with no result for an item gets null in that column.
 */
package kd.swc.hsas.report.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;

/**
 * 核算人员明细查询：按id查询查询实体的主表字段，并把核算结果项目逐项转为列
 */
public class CalPersonQueryHelper {

    // 核算结果分录：calperson、itemtype、itemid、value
    private static final String RESULT_ENTITY = "hsas_caltableentry";

    public DataSet buildDetailDataSet(String queryEntityCode, List<?> ids, List<String> selectFields,
        Map<String, List<Long>> itemIdMap, Map<String, String> dataTypeMap,
        Map<String, List<Long>> statisticsTagRelMap) {
        // Resolves metadata by code; the cast throws ClassCastException if the code does not name
        // a query entity.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityCode);
        return buildDetailDataSet(queryEntityType, ids, selectFields, itemIdMap, dataTypeMap, statisticsTagRelMap);
    }

    /**
     * 构造明细数据集：主表字段 + 每个项目一列（列名 itemType_itemId），无结果的项目为null
     */
    public DataSet buildDetailDataSet(QueryEntityType queryEntityType, List<?> ids, List<String> selectFields,
        Map<String, List<Long>> itemIdMap, Map<String, String> dataTypeMap,
        Map<String, List<Long>> statisticsTagRelMap) {
        // Works on a copy so adding id leaves the caller's list unchanged. The id is needed to
        // match results, but it becomes a data set column only if the caller selected it.
        List<String> queryFields = new ArrayList<>(selectFields);
        if (!queryFields.contains("id")) {
            queryFields.add("id");
        }
        DynamicObjectCollection calPersons = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType,
            String.join(",", queryFields), new QFilter[] {new QFilter("id", "in", ids)}, null);

        List<Field> fields = new ArrayList<>(selectFields.size() + 8);
        for (String selectField : selectFields) {
            fields.add(new Field(selectField, getFieldType(selectField, dataTypeMap)));
        }
        List<String> itemFields = new ArrayList<>(8);
        // An item type x with ids 11 and 12 yields the columns x_11 and x_12.
        itemIdMap.forEach((itemType, itemIds) -> itemIds.forEach(itemId -> itemFields.add(itemType + '_' + itemId)));
        for (String itemField : itemFields) {
            fields.add(new Field(itemField, getFieldType(itemField, dataTypeMap)));
        }
        // All result values are fetched in one query for every person, rather than one query per
        // person.
        Map<String, Object> itemValueMap = queryItemValues(ids, itemFields);

        List<Object[]> rows = new ArrayList<>(calPersons.size());
        for (DynamicObject calPerson : calPersons) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < selectFields.size(); i++) {
                row[i] = calPerson.get(selectFields.get(i));
            }
            for (int i = 0; i < itemFields.size(); i++) {
                // The key must match the one built in queryItemValues; for person 1001 and column
                // x_11 it is "1001|x_11".
                Object value = itemValueMap.get(calPerson.getString("id") + '|' + itemFields.get(i));
                // Item columns sit after the select columns: with three select fields, item i goes
                // to index 3 + i.
                row[selectFields.size() + i] = convert(value, fields.get(selectFields.size() + i).getDataType());
            }
            rows.add(row);
        }
        // The helper's class name serves as the algo key for the data set.
        return SalaryRptAlgoHelper.buildDataSet(new RowMeta(fields.toArray(new Field[0])), rows,
            this.getClass().getName());
    }

    /**
     * 查询核算结果，key 为 核算人员id|itemType_itemId
     */
    private Map<String, Object> queryItemValues(List<?> ids, List<String> itemFields) {
        Map<String, Object> itemValueMap = new HashMap<>(16);
        // With no item columns nothing is looked up, so the result entity is never queried.
        if (itemFields.isEmpty()) {
            return itemValueMap;
        }
        QueryEntityType resultEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(RESULT_ENTITY);
        DynamicObjectCollection results = HRQueryEntityHelper.getInstance().getQueryDyoColl(resultEntityType,
            "calperson,itemtype,itemid,value", new QFilter[] {new QFilter("calperson", "in", ids)}, null);
        for (DynamicObject result : results) {
            String itemField = result.getString("itemtype") + '_' + result.getString("itemid");
            // Results for items that were not requested are dropped; if two rows share a person
            // and an item, the one read last wins.
            if (itemFields.contains(itemField)) {
                itemValueMap.put(result.getString("calperson") + '|' + itemField, result.get("value"));
            }
        }
        return itemValueMap;
    }

    /**
     * An explicit data type in the map wins. Otherwise "id" and any field ending in ".id" are
     * long, and every other field is a string.
     */
    private static DataType getFieldType(String field, Map<String, String> dataTypeMap) {
        if (dataTypeMap.containsKey(field)) {
            return SalaryRptAlgoHelper.getDataType(dataTypeMap.get(field));
        }
        return field.equals("id") || field.endsWith(".id") ? DataType.LongType : DataType.StringType;
    }

    /**
     * Conversion goes through toString, so text that does not parse as a number throws
     * NumberFormatException. Null stays null, and any other type becomes text.
     */
    private static Object convert(Object value, DataType dataType) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
            case BigDecimalType:
                return new BigDecimal(value.toString());
            case IntegerType:
                return Integer.valueOf(value.toString());
            case LongType:
                return Long.valueOf(value.toString());
            default:
                return value.toString();
        }
    }
}
