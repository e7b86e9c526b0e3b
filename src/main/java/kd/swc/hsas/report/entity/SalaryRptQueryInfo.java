/*
 * Holds everything one report query needs, filled in by a parameter handler. It records the scheme
 * entity codes, filters and column infos, plus the select, group-by, sum, item and data-type
 * collections derived from those columns. It also carries the row metadata, sort order, summary
 * mode and batch sizes. Collection fields start as empty mutable containers, and several have only
 * getters, so callers fill them in place. Filters, column infos and the sort map can instead be
 * swapped whole through their setters, which keep the passed reference. A free-form custom
 * parameter map carries anything else between stages.
 */
package kd.swc.hsas.report.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

/**
 * 薪酬福利报表查询对象：一次报表查询的方案、过滤条件、字段与分批状态
 */
public class SalaryRptQueryInfo {

    private String pageId;

    private String queryEntityCode;

    // 数据权限实体
    private String permEntityCode;

    /**
     * Defaults to true; the scheme handler turns it off only when the filter's showtotal value is
     * exactly "false".
     */
    private boolean showTotal = true;

    /**
     * setFilters replaces this with the caller's list itself, so later changes to that list show
     * up here.
     */
    private List<QFilter> filters = new ArrayList<>(10);

    private List<SalaryRptColumnInfo> salaryRptColumnInfoList = new ArrayList<>(10);

    // 查询明细的主表字段
    private List<String> mainSelectFields = new ArrayList<>(10);

    /**
     * Filled in column order with the field codes of columns marked as group-by.
     */
    private List<String> groupByFields = new ArrayList<>(10);

    // 汇总字段（金额列）
    private Set<String> sumFieldCodes = new LinkedHashSet<>(16);

    // 项目类型 -> 项目id
    private Map<String, List<Long>> itemTypeToIdMap = new LinkedHashMap<>(16);

    // 字段 -> 数据类型
    private Map<String, String> dataTypeMap = new HashMap<>(16);

    // 统计标签关系
    private Map<String, List<Long>> statisticsTagRelMap = new HashMap<>(16);

    /**
     * Built from the final columns whose buildColumn flag is true, with an integer rowtype field
     * always appended last.
     */
    private RowMeta rowMeta;

    // 排序字段 -> ASC/DESC
    private Map<String, String> orderByFieldMap = new LinkedHashMap<>(16);

    /**
     * The sort map rendered as "field DIR" pairs joined by commas, e.g. "empnumber
     * ASC,hsbs_employee.id ASC"; an empty map gives "".
     */
    private String orderByStr;

    // 明细报表汇总方式：0 按人合计，1 不按人合计，2 明细及按人合计
    private String sumTypeSign;

    // 每次分页查询的数量
    private int queryByBatchSize;

    // 每批数量
    private int batchSize;

    private int totalBatch;

    private boolean loadAll;

    private Map<String, Object> customParaMap = new HashMap<>(16);

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getQueryEntityCode() {
        return queryEntityCode;
    }

    public void setQueryEntityCode(String queryEntityCode) {
        this.queryEntityCode = queryEntityCode;
    }

    public String getPermEntityCode() {
        return permEntityCode;
    }

    public void setPermEntityCode(String permEntityCode) {
        this.permEntityCode = permEntityCode;
    }

    public boolean isShowTotal() {
        return showTotal;
    }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<SalaryRptColumnInfo> getSalaryRptColumnInfoList() {
        return salaryRptColumnInfoList;
    }

    public void setSalaryRptColumnInfoList(List<SalaryRptColumnInfo> salaryRptColumnInfoList) {
        this.salaryRptColumnInfoList = salaryRptColumnInfoList;
    }

    public List<String> getMainSelectFields() {
        return mainSelectFields;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public Set<String> getSumFieldCodes() {
        return sumFieldCodes;
    }

    public Map<String, List<Long>> getItemTypeToIdMap() {
        return itemTypeToIdMap;
    }

    public Map<String, String> getDataTypeMap() {
        return dataTypeMap;
    }

    public Map<String, List<Long>> getStatisticsTagRelMap() {
        return statisticsTagRelMap;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Map<String, String> getOrderByFieldMap() {
        return orderByFieldMap;
    }

    public void setOrderByFieldMap(Map<String, String> orderByFieldMap) {
        this.orderByFieldMap = orderByFieldMap;
    }

    public String getOrderByStr() {
        return orderByStr;
    }

    public void setOrderByStr(String orderByStr) {
        this.orderByStr = orderByStr;
    }

    public String getSumTypeSign() {
        return sumTypeSign;
    }

    public void setSumTypeSign(String sumTypeSign) {
        this.sumTypeSign = sumTypeSign;
    }

    public int getQueryByBatchSize() {
        return queryByBatchSize;
    }

    public void setQueryByBatchSize(int queryByBatchSize) {
        this.queryByBatchSize = queryByBatchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getTotalBatch() {
        return totalBatch;
    }

    public void setTotalBatch(int totalBatch) {
        this.totalBatch = totalBatch;
    }

    public boolean isLoadAll() {
        return loadAll;
    }

    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }

    public Map<String, Object> getCustomParaMap() {
        return customParaMap;
    }

    /**
     * A second put under the same key replaces the earlier value.
     */
    public void addCustomPara(String key, Object value) {
        customParaMap.put(key, value);
    }

    /**
     * 取自定义参数；类型可为基本类型（如 long.class），取值由调用方拆箱
     */
    @SuppressWarnings("unchecked")
    public <T> T getCustomPara(String key, Class<T> type) {
        // The cast is unchecked and erased, and type is never consulted. A wrong type therefore
        // fails only where the caller uses the value, and a missing key returns null, which throws
        // NullPointerException if the caller unboxes it to long.
        return (T) customParaMap.get(key);
    }
}
