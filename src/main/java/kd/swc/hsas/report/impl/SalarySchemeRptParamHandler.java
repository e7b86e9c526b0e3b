/*
 * Builds a report's query info from a saved report scheme, as a template whose steps subclasses
 * can refine. buildQueryInfo first loads the scheme and its entries into an instance field. It
 * then builds the filters (page filters, then permission filters, then extension filters), the
 * column list, the derived query fields and row metadata, and finally the sort order. The scheme
 * entries are shared through that field by buildColumnInfoList and the sort step, so loadScheme
 * must run before either of them, and each call replaces the entries of the previous one.
 */
package kd.swc.hsas.report.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 按报表方案处理报表参数的模板：过滤条件 -> 报表列 -> 查询字段 -> 排序
 */
public abstract class SalarySchemeRptParamHandler implements SalaryRptParamHandler {

    // 扩展项目字段：itemTypeCode_itemId
    private static final Pattern ITEM_FIELD = Pattern.compile("(item\\w*?)_(\\d+)");

    // 当前报表方案的分录
    private DynamicObjectCollection schemeEntries;

    @Override
    public SalaryRptQueryInfo buildQueryInfo(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        SalaryRptQueryInfo salRptQueryInfo = new SalaryRptQueryInfo();
        salRptQueryInfo.setPageId(queryParam.getPageId());
        // Only the exact text "false" turns totals off; null or any other value keeps them on.
        salRptQueryInfo.setShowTotal(!"false".equals(filterInfo.getString("showtotal")));
        // Must come before the column and sort steps, which read the entries loaded here.
        loadScheme(filterInfo.getLong("rptscheme"), salRptQueryInfo);

        // 过滤条件：基础过滤条件 -> 数据权限 -> 扩展
        List<QFilter> filters = parseFilters(filterInfo, salRptQueryInfo);
        // The permission hook receives the page filters as they stand, and its result is then
        // appended to that same list.
        filters.addAll(buildDataRuleFilter(filterInfo, salRptQueryInfo, filters));
        // Extensions work on the combined list in place, so they see the permission filters
        // already added.
        addExtFilter(queryParam, filters);
        salRptQueryInfo.setFilters(filters);

        // 报表列
        List<SalaryRptColumnInfo> columnInfos = buildColumnInfoList(filterInfo, salRptQueryInfo);
        // The hook may add to the list or return a different one; whatever it returns is what gets
        // stored.
        salRptQueryInfo.setSalaryRptColumnInfoList(addCustomColumnInfos(columnInfos));
        // Runs after the columns are set but before initQueryFields, so a subclass can still
        // change column flags such as query or buildColumn and have them shape the derived fields.
        afterSetColumnInfoList(salRptQueryInfo);
        initQueryFields(salRptQueryInfo);

        // 排序
        Map<String, String> orderByFieldMap = new LinkedHashMap<>(16);
        // Only entries with a sort type count, in scheme seq order. " desc" becomes "DESC". For a
        // repeated field code the later value wins but the key keeps its first position.
        for (DynamicObject schemeEntry : schemeEntries) {
            String sortType = schemeEntry.getString("sorttype");
            if (StringUtils.isNotBlank(sortType)) {
                orderByFieldMap.put(schemeEntry.getString("fieldcode"), sortType.trim().toUpperCase());
            }
        }
        orderByFieldMap = addCustomOrderByField(salRptQueryInfo, orderByFieldMap);
        salRptQueryInfo.setOrderByFieldMap(orderByFieldMap);
        // {a=ASC, b=DESC} becomes "a ASC,b DESC"; an empty map gives an empty string.
        salRptQueryInfo.setOrderByStr(orderByFieldMap.entrySet().stream()
            .map(entry -> entry.getKey() + ' ' + entry.getValue()).collect(Collectors.joining(",")));
        return salRptQueryInfo;
    }

    /**
     * Reads the scheme's query and permission entity codes, then its entries in ascending seq,
     * which fixes the column order.
     */
    private void loadScheme(long schemeId, SalaryRptQueryInfo salRptQueryInfo) {
        HRQueryEntityHelper queryHelper = HRQueryEntityHelper.getInstance();
        DynamicObject scheme = queryHelper.getQueryDyoColl(queryEntityType("hsas_salaryrptscheme"),
            "id,queryentity,permentity", new QFilter[] {new QFilter("id", "=", schemeId)}, null).get(0);
        salRptQueryInfo.setQueryEntityCode(scheme.getString("queryentity"));
        salRptQueryInfo.setPermEntityCode(scheme.getString("permentity"));
        schemeEntries = queryHelper.getQueryDyoColl(queryEntityType("hsas_salaryrptschemeentry"),
            "fieldcode,fieldname,datatype,width,groupby,sorttype",
            new QFilter[] {new QFilter("scheme", "=", schemeId)}, "seq ASC");
    }

    private static QueryEntityType queryEntityType(String entityCode) {
        return (QueryEntityType) EntityMetadataCache.getDataEntityType(entityCode);
    }

    /**
     * 由最终的列信息生成查询字段、分组字段、汇总字段、项目、数据类型和行元数据
     */
    private void initQueryFields(SalaryRptQueryInfo salRptQueryInfo) {
        // Every column records its data type, even one that gets no data set field.
        List<Field> fields = new ArrayList<>(16);
        for (SalaryRptColumnInfo columnInfo : salRptQueryInfo.getSalaryRptColumnInfoList()) {
            String fieldCode = columnInfo.getFieldCode();
            salRptQueryInfo.getDataTypeMap().put(fieldCode, columnInfo.getDataType());
            Matcher itemMatcher = ITEM_FIELD.matcher(fieldCode);
            // The whole code must match. "item_7" gives item type "item" and id 7; item columns
            // never join the main select fields, even when marked as queried.
            if (itemMatcher.matches()) {
                salRptQueryInfo.getItemTypeToIdMap().computeIfAbsent(itemMatcher.group(1), key -> new ArrayList<>(8))
                    .add(Long.valueOf(itemMatcher.group(2)));
            } else if (columnInfo.isQuery()) {
                // A non-empty dbFieldCode is selected in place of the field code.
                salRptQueryInfo.getMainSelectFields().add(StringUtils.defaultIfEmpty(columnInfo.getDbFieldCode(),
                    fieldCode));
            }
            if (columnInfo.isGroupBy()) {
                salRptQueryInfo.getGroupByFields().add(fieldCode);
            }
            // Every amount column becomes a sum field, whatever its other flags.
            if ("amount".equals(columnInfo.getDataType())) {
                salRptQueryInfo.getSumFieldCodes().add(fieldCode);
            }
            if (columnInfo.isBuildColumn()) {
                fields.add(new Field(fieldCode, SalaryRptAlgoHelper.getDataType(columnInfo.getDataType())));
            }
        }
        // Always appended last, after all column fields.
        fields.add(new Field("rowtype", DataType.IntegerType));
        salRptQueryInfo.setRowMeta(new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 处理基础参数：薪资核算组
     *
     * @param filterInfo 报表查询参数
     * @param salaryQueryInfo 薪资报表查询对象
     * @return 过滤条件
     */
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        // Only the payroll group is turned into a condition; a blank value leaves the list empty.
        List<QFilter> filters = new ArrayList<>(10);
        QFilter payrollGroupFilter = SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "payrollgroup",
            "hsas_calpayrolltask.payrollgroup");
        if (payrollGroupFilter != null) {
            filters.add(payrollGroupFilter);
        }
        return filters;
    }

    /**
     * 构造数据权限规则过滤条件：此处不接权限服务，不添加条件，由扩展插件提供
     *
     * @param filterInfo 报表查询参数
     * @param salaryQueryInfo 薪酬福利报表查询对象
     * @param pageInfoFilters 界面的过滤条件
     * @return 数据权限过滤条件
     */
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
        List<QFilter> pageInfoFilters) {
        // Returns an empty list, so appending it in buildQueryInfo changes nothing.
        return new ArrayList<>(0);
    }

    /**
     * 过滤条件的扩展
     *
     * @param queryParam 报表查询参数
     * @param filters 过滤条件
     */
    protected abstract void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters);

    /**
     * 构造报表列信息集合：方案的每个分录一列
     *
     * @param filterInfo 报表查询参数
     * @param salRptQueryInfo 薪资报表查询对象
     * @return 报表列信息集合
     */
    protected List<SalaryRptColumnInfo> buildColumnInfoList(FilterInfo filterInfo,
        SalaryRptQueryInfo salRptQueryInfo) {
        // One column per entry in seq order, each queried, visible and unfrozen.
        List<SalaryRptColumnInfo> columnInfos = new ArrayList<>(schemeEntries.size());
        for (DynamicObject schemeEntry : schemeEntries) {
            SalaryRptColumnInfo columnInfo = new SalaryRptColumnInfo(schemeEntry.getString("fieldcode"),
                schemeEntry.getString("fieldname"), schemeEntry.getInt("width"), schemeEntry.getString("datatype"),
                true, false);
            columnInfo.setGroupBy(schemeEntry.getBoolean("groupby"));
            columnInfos.add(columnInfo);
            // Runs after the add, so the hook sees the current column as the last element and can
            // append extra columns after it.
            afterCreateColumnInfo(columnInfos, columnInfo, schemeEntry);
        }
        return columnInfos;
    }

    /**
     * 补充特殊处理的列信息，子类可重写
     *
     * @param columnInfos 报表列信息集合
     * @param columnInfo 当前列信息
     * @param schemeEntry 方案分录
     */
    protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
        DynamicObject schemeEntry) {
    }

    /**
     * 添加其他的列信息，子类可重写
     *
     * @param columnInfos 报表字段信息集合
     * @return 报表字段信息集合
     */
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The default returns the list unchanged.
        return columnInfos;
    }

    /**
     * 列信息设置后的后置处理，子类可重写
     *
     * @param salRptQueryInfo 薪资报表查询对象
     */
    protected void afterSetColumnInfoList(SalaryRptQueryInfo salRptQueryInfo) {
    }

    /**
     * 添加自定义字段排序，子类可重写
     *
     * @param salRptQueryInfo 薪资报表查询对象
     * @param orderByFieldMap orderBy别名 和 orderby方向
     * @return Map
     */
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo,
        Map<String, String> orderByFieldMap) {
        // The default keeps the scheme's order as is.
        return orderByFieldMap;
    }
}
