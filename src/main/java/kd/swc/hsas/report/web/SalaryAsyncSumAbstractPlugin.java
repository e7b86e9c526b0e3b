/*
 * Builds a grouped salary summary report one page of keys at a time. query resets the counters and
 * lets beforeQuery add required select fields. buildTotalCount then loads every primary key
 * matching the filters into calPersonIds. buildData checks how many distinct dimension
 * combinations exist, then walks the keys 1000 at a time. Each page's detail rows are folded into
 * two shared running sets: preDataSet holds per-group sums, and personDataSet holds distinct group
 * and employee pairs for later head counts. Progress rises from 0 to 99 as pages finish and
 * reaches 100 only in getColumns.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 分次查询的汇总报表插件
 * <p>
 * 查询显示逻辑：
 * 1、先按过滤条件查询全部人员id，赋值最大行数totalCount
 * 2、然后根据人员id分页查询明细数据并加工，直到人员id取不到数据时查询结束，按累计人员id数量alreadyCount更新进度
 * 3、汇总后的数据返回给前端
 * 大致步骤：
 * 1、beforeQuery前置方法：主要用于设置查询明细时查询哪些字段，并做一些特殊处理 &&
 * buildTotalCount构建查询人员id集合，赋值查询最大行数totalCount
 * 2、buildData 获取查询明细的每页人员id集合，进一步查询构造最终return出去的dataSet，其中
 * 3、buildDimDataSet构造有哪些维度值的dimDataSet
 * 4、buildPageData 每页分批查询明细数据并加工:
 * 5、buildPreDataSet构造每页加工后的preDataSet
 * 6、buildGroupDataSet构造汇总后的preDataSet
 */
public abstract class SalaryAsyncSumAbstractPlugin extends SalaryRptBaseAbstractPlugin {
    private static final Log log = LogFactory.getLog(SalaryAsyncSumAbstractPlugin.class);

    // 查询明细数据的总人次
    public Integer totalCount;


    // 已查询加工的明细数据量
    public Integer alreadyCount;

    // 是否已全部查询
    public boolean isLoadAllData;

    // 分组字段的维度值集合
    public Set<String> dimDataSet;

    /**
     * Running per-group sums carried from page to page; each new page is unioned with it and
     * regrouped, so it keeps one row per group no matter how many pages have been read.
     */
    public DataSet preDataSet;
    /**
     * Distinct rows of the group-by fields plus employee id, accumulated across pages;
     * addPersonNumField counts employees per group from it.
     */
    public DataSet personDataSet;

    /**
     * 是否展示合计数据
     */
    public boolean isShowTotal = true;

    public static final String FIELD_PERSON = "hsbs_employee.id";

    public static final String FIELD_PERSONNUM = "personnum";

    public static final String FIELD_SEQ = "seq";

    public static final int PAGESIZE = 1000;

    /**
     * Primary keys filled by buildTotalCount; each page is a subList view over this list, so the
     * list must stay unchanged while paging.
     */
    protected List<Object> calPersonIds;

    /**
     * Batch size of keys per detail query during the dimension pre-scan in buildDimDataSet.
     */
    public static final int DIMQUERYLIMIT = 10000;

    /**
     * Largest number of distinct dimension strings allowed; above it the report is refused with a
     * message.
     */
    public static final int DIMCOUNTLIMIT = 10000;

    @Override
    protected DataSet query(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        // 保证进度条能正常显示
        setProgress(0);
        this.queryInfo = queryInfo;
        // The order beforeQuery, then buildTotalCount, then buildData matters, because buildData
        // reads the totalCount and calPersonIds that buildTotalCount fills.
        totalCount = 0;
        alreadyCount = 0;
        this.isShowTotal = queryInfo.isShowTotal();
        calPersonIds = new ArrayList<>(10);
        timeLog.logStart("SalaryAsyncSumAbstractPlugin query beforeQuery");
        beforeQuery(reportQueryParam, selectObj, queryInfo);
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query beforeQuery");
        timeLog.logStart("SalaryAsyncSumAbstractPlugin query buildTotalCount");
        buildTotalCount();
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query buildTotalCount");
        log.info("SalaryAsyncSumAbstractPlugin totalCount {}", totalCount);
        timeLog.logStart("SalaryAsyncSumAbstractPlugin query buildData");
        DataSet dataSet = buildData(reportQueryParam, selectObj, queryInfo);
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin query buildData");

        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        columns = super.getColumns(columns);
        // 设置完列后更新进度
        setProgress(100);
        return columns;
    }

    protected void beforeQuery(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        initDetailMainSelectFields(queryInfo);
    }

    private void initDetailMainSelectFields(SalaryRptQueryInfo queryInfo) {

        List<String> detailSelectProperties = queryInfo.getMainSelectFields();
        // 查询明细时至少要有人员和主键字段
        if (!detailSelectProperties.contains(FIELD_PERSON)) {
            // The employee id is needed by buildPersonGroupDataSet for head counts, and id is the
            // key of each detail row.
            detailSelectProperties.add(FIELD_PERSON);
        }
        if (!detailSelectProperties.contains("id")) {
            detailSelectProperties.add("id");
        }

    }

    protected void buildTotalCount() {
        List<QFilter> qFilters = new ArrayList<>(queryInfo.getFilters());

        QueryEntityType queryEntityType =
            (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        // Fetches only the primary keys that match the filters, and turns each one into a Long
        // through its string form. A null result leaves totalCount at 0 and calPersonIds as the
        // empty list set in query, so buildData returns an empty set.
        List<Object> list = HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType,
                qFilters.toArray(new QFilter[0]), null);
        if(list != null) {
            this.calPersonIds = list.stream().map( e -> Long.parseLong(e.toString())).collect(Collectors.toList());
            totalCount = this.calPersonIds.size();
        }
    }

    protected List<Object> getCalPersonIds(Integer currPageId) {
        // Example with 2500 keys: page 0 gives 0 to 1000, page 2 gives 2000 to 2500 because
        // endIndex is capped at the size, and page 3 starts at 3000, so an empty list is returned.
        int startIndex = currPageId * PAGESIZE;
        if ( calPersonIds != null && calPersonIds.size() > startIndex ) {
            int endIndex = (currPageId + 1) * PAGESIZE;
            endIndex = calPersonIds.size() >= endIndex ? endIndex : calPersonIds.size();
            return this.calPersonIds.subList(startIndex, endIndex);
        }
        return new ArrayList<>(0);
    }

    protected DataSet buildData(ReportQueryParam reportQueryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {

        // 若总人次等于0则不走下面通过人员分页构造
        if (totalCount == 0) {
            setProgress(99);
            return createEmptyDataSet();
        }

        try {
            // 先构造维度数据集
            if (!buildDimDataSet(reportQueryParam)) {
                setProgress(99);
                return createEmptyDataSet();
            }

            int currPageIndex = 0;
            // Only buildPageData sets isLoadAllData, and it does so when it reads an empty page,
            // so this loop always runs one extra call past the last full page.
            while (!isLoadAllData) {
                timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData");
                buildPageData(currPageIndex);
                currPageIndex++;
                timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData");
                log.info("SalaryAsyncSumAbstractPlugin alreadyCount {}", alreadyCount);
            }

            return buildResultData();
        } finally {
            // Both running sets are closed after buildResultData has returned, so any override
            // that reads personDataSet, such as through addPersonNumField, must do it inside
            // buildResultData.
            if (preDataSet != null) {
                preDataSet.close();
            }
            if (personDataSet != null) {
                personDataSet.close();
            }
            // 查询数据结束，更新进度条到99，等加载完列之后再设置为100
            setProgress(99);
        }
    }

    protected boolean buildDimDataSet(ReportQueryParam reportQueryParam) {

        List<String> groupByFields = queryInfo.getGroupByFields();
        List<String> mainSelectFields = queryInfo.getMainSelectFields();
        List<String> selectFields = new ArrayList<>(10);
        Map<String, List<Long>> itemIdMap = new HashMap<>(16);
        // 分组中有哪些维度就查询哪些：主表字段直接查询，扩展项目字段以“itemTypeCode_itemId”规则解析
        for (String groupByField : groupByFields) {
            if (mainSelectFields.contains(groupByField)) {
                selectFields.add(groupByField);
            } else {
                // item是标识扩展项目字段的公共前缀
                if (groupByField.startsWith("item")) {
                    // Expects a name of the form prefix_number. For example, "itemx_42" gives the
                    // type code "itemx" and the id 42. A name with no '_' or with a non-numeric
                    // suffix throws here.
                    String itemTypeCode = groupByField.substring(0, groupByField.indexOf('_'));
                    String itemId = groupByField.substring(groupByField.indexOf('_') + 1);
                    if (itemIdMap.get(itemTypeCode) == null) {
                        itemIdMap.put(itemTypeCode, new ArrayList<>(10));
                    }
                    itemIdMap.get(itemTypeCode).add(Long.valueOf(itemId));
                }
            }
        }
        // id is always selected so the helper has a row key, but getDimStr skips it, so it never
        // changes the dimension string.
        if (!selectFields.contains("id")) {
            selectFields.add("id");
        }
        CalPersonQueryHelper queryHelper = new CalPersonQueryHelper();
        QueryEntityType queryEntityType =
            (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        // The limit is checked after each batch of 10000 keys, so an oversized result stops before
        // reading the remaining batches.
        List<List<Object>> subCalPersonIds = ListUtils.partition(this.calPersonIds, DIMQUERYLIMIT);

        this.dimDataSet = new HashSet<>(16);
        for (List<Object> subIds : subCalPersonIds) {

            // 查询明细中的维度数据
            try (DataSet detailDataSet = queryHelper.buildDetailDataSet(queryEntityType, subIds, selectFields,
                itemIdMap,
                queryInfo.getDataTypeMap(), queryInfo.getStatisticsTagRelMap())) {
                if (detailDataSet != null) {
                    for (Row row : detailDataSet) {
                        // Collecting into a set makes its size the number of distinct dimension
                        // combinations seen so far.
                        this.dimDataSet.add(getDimStr(selectFields, row));
                    }
                } else {
                    log.error("SalaryAsyncSumAbstractPlugin buildDetailDataSet error");
                }
            }
            if (this.dimDataSet.size() > DIMCOUNTLIMIT) {
                String message = ResManager.loadKDString("查询维度数据过大，请减少查询维度或查询数据范围后重新查询。",
                    "SalaryAsyncSumAbstractPlugin_0", "swc-hsas-report");
                reportQueryParam.setMessage(message);
                return false;
            }
        }

        return true;
    }

    @NotNull
    private String getDimStr(List<String> selectFields, Row row) {
        // Values are joined with no separator, in selectFields order. For example, dept "A" and
        // level "1" give "A1".
        StringBuilder dimStringBuilder = new StringBuilder();
        for (String selectField : selectFields) {
            if (selectField.equals("id")) {
                continue;
            }
            dimStringBuilder.append(row.getString(selectField));
        }
        return dimStringBuilder.toString();
    }

    private void buildPageData(int currPageIndex) {
        timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData queryId");
        List<Object> pkList = getCalPersonIds(currPageIndex);// 拿列表中一页的数据

        // The empty page marks the end: isLoadAllData turns true and getCurrentPercent then
        // reports 99.
        if (pkList == null || pkList.size() == 0) {
            isLoadAllData = true;
            setProgress(getCurrentPercent());
            return;
        }
        timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData queryId");
        timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData queryDetail");
        CalPersonQueryHelper queryHelper = new CalPersonQueryHelper();
        QueryEntityType queryEntityType =
            (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        try (DataSet detailDataSet = queryHelper.buildDetailDataSet(queryEntityType, pkList,
            queryInfo.getMainSelectFields(), queryInfo.getItemTypeToIdMap(), queryInfo.getDataTypeMap(),
            queryInfo.getStatisticsTagRelMap())) {
            timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData queryDetail");

            // 查询并加工数据
            timeLog.logStart("SalaryAsyncSumAbstractPlugin buildPageData buildPreDataSet");
            if (detailDataSet != null) {
                buildPreDataSet(detailDataSet);
            } else {
                log.error("SalaryAsyncSumAbstractPlugin buildDetailDataSet error");
            }

            timeLog.logEnd("SalaryAsyncSumAbstractPlugin buildPageData buildPreDataSet");
        }

        // 加工完这页数据后，增加已加工的总人次，并更新进度条
        alreadyCount += pkList.size();
        setProgress(getCurrentPercent());
    }

    // 构造满足汇总需求的数据集，子类可以重写
    protected void buildPreDataSet(DataSet detailDataSet) {
        try {
            // When the custom parameter countStructure is "1", the admin org column is copied
            // under the name adminorg.id and the long name is dropped, so later steps can use the
            // shorter name.
            if ("1".equals(queryInfo.getCustomPara("countStructure", String.class))) {
                detailDataSet = detailDataSet.addField("hsbs_empposorgrelsndet.adminorg.id", "adminorg.id");
                detailDataSet = detailDataSet.removeFields("hsbs_empposorgrelsndet.adminorg.id");
            }
            // 汇总数据前，获取人员：用于计算人数
            buildPersonGroupDataSet(detailDataSet);

            // 汇总数据
            buildGroupDataSet(detailDataSet);
        } finally {
            // detailDataSet is closed here unless it is the same object as the running preDataSet.
            if (!detailDataSet.equals(this.preDataSet)) {
                detailDataSet.close();
            }
        }
    }

    // 分页数据汇总
    protected void buildGroupDataSet(DataSet detailDataSet) {

        List<String> groupByFields = new ArrayList<>(queryInfo.getGroupByFields());
        List<String> fieldNameList = new ArrayList<>(groupByFields);
        Set<String> sumFieldCodes = Sets.newLinkedHashSet(queryInfo.getSumFieldCodes());
        // 只保留明细数据中存在的汇总字段
        sumFieldCodes.retainAll(Lists.newArrayList(detailDataSet.getRowMeta().getFieldNames()));
        fieldNameList.addAll(sumFieldCodes);
        String[] fieldNames = fieldNameList.toArray(new String[0]);
        // 如果preDataSet不为空，则需要union之前查询的数据
        if (this.preDataSet != null) {
            // Both sides are reduced to the same group and sum columns in the same order so the
            // union can line them up; copy leaves detailDataSet itself for the caller to close.
            detailDataSet = detailDataSet.copy().select(fieldNames).union(this.preDataSet);
        }
        // 和其他现有数据进行汇总
        GroupbyDataSet groupByDataSet = detailDataSet.groupBy(groupByFields.toArray(new String[0]));
        // sum计算前处理：sum的Field数据为null转换为0，不然最终结果也会是null
        for (String sumField : sumFieldCodes) {
            // For sum field "f", the expression is "case when f is null then 0 else f end", stored
            // back under the name f.
            groupByDataSet = groupByDataSet.sum(
                "case when " + sumField + " is null then 0 else " + sumField + " end ",
                sumField);
        }
        this.preDataSet = groupByDataSet.finish();
        // The final select fixes the column order to the group fields and then the sums, which
        // matches what the next page selects before its union.
        this.preDataSet = this.preDataSet.select(fieldNameList.toArray(new String[0]));
    }

    /**
     * 构造最终返回给前端普通报表框架的DataSet
     * 
     * @return DataSet
     */
    protected DataSet buildResultData() {
        // Keeps only the columns of the report's row meta, in that order.
        return this.preDataSet.select(queryInfo.getRowMeta().getFieldNames());
    }

    /**
     * 添加人数字段
     */
    public DataSet addPersonNumField(DataSet dataSet) {
        DataSet personSumDataSet = null;
        try {
            // 人数字段制作：
            StringBuilder joinStringBuilder = new StringBuilder("' ' + ");
            for (String groupByField : queryInfo.getGroupByFields()) {
                joinStringBuilder.append(groupByField).append('+');
            }
            String joinStr = joinStringBuilder.substring(0, joinStringBuilder.length() - 1);
            dataSet = dataSet.addField(joinStr, "joinstr");

            // 汇总人员字段
            GroupbyDataSet personGroupByDataSet =
                personDataSet.copy().groupBy(queryInfo.getGroupByFields().toArray(new String[0]));
            // 按照所有分组字段，统计计数，获得人数字段
            personGroupByDataSet = personGroupByDataSet.countDistinct(new String[] {FIELD_PERSON}, FIELD_PERSONNUM);
            personSumDataSet = personGroupByDataSet.finish();
            personSumDataSet = personSumDataSet.addField(joinStr, "joinstr");
            // 去除所有其他字段只剩人数字段
            personSumDataSet = personSumDataSet.removeFields(queryInfo.getGroupByFields().toArray(new String[0]));
            // 原本的dataset字段中，最后一列joinstr替换为人数字段
            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            // After addField, joinstr is the last column. Putting personnum in its place keeps
            // every original column, drops joinstr and takes personnum from the joined side.
            fieldNames[fieldNames.length - 1] = FIELD_PERSONNUM;
            // 按joinstr关联人数数据
            dataSet = dataSet.join(personSumDataSet).on("joinstr", "joinstr").select(fieldNames).finish();

            dataSet = addCustomFieldWhenAddPersonNumField(dataSet);
            return dataSet;
        } finally {
            if (personSumDataSet != null) {
                personSumDataSet.close();
            }
        }

    }

    /**
     * 添加人数字段后的扩展处理，子类可以重写
     */
    protected DataSet addCustomFieldWhenAddPersonNumField(DataSet dataSet) {
        return dataSet;
    }

    /**
     * 构造字段名为seq的序号DataSet
     */
    public DataSet buildSeqDataSet(DataSet dataSet) {
        String temp = "seq_str";
        String balance = "seq_balance";
        // The constant 1 and its running balance give 1, 2, 3 down the rows. That number is cast
        // to a string as seq, and both helper columns are then removed.
        DataSet seqDataSet = dataSet.addField("1", temp).addBalanceField(temp, balance);
        seqDataSet = seqDataSet.addField("cast(" + balance + " as string)", FIELD_SEQ);
        seqDataSet = seqDataSet.removeFields(temp).removeFields(balance);
        return seqDataSet;
    }

    /**
     * 返回空数据集
     */
    public DataSet createEmptyDataSet() {
        // Built from the report row meta, so the empty result has the same columns as a normal
        // one.
        CollectionInput inputs = new CollectionInput(queryInfo.getRowMeta(), new ArrayList<>());
        return Algo.create(this.getClass().getName()).createDataSet(new Input[] {inputs});
    }

    private void buildPersonGroupDataSet(DataSet detailDataSet) {
        List<String> groupByPersonFields = new ArrayList<>(queryInfo.getGroupByFields());
        // With the employee id added to the key, grouping without any aggregate gives distinct
        // group and employee rows.
        if (!groupByPersonFields.contains(FIELD_PERSON)) {
            groupByPersonFields.add(FIELD_PERSON);
        }
        DataSet currPersonDataSet = null;
        try {
            currPersonDataSet = detailDataSet.copy().select(groupByPersonFields.toArray(new String[0]));
            if (this.personDataSet != null) {
                // Unioning with the earlier pages and grouping again keeps the pairs distinct
                // across pages. For example, an employee who has rows on two pages in the same
                // group stays a single row.
                this.personDataSet = currPersonDataSet.union(this.personDataSet).groupBy(groupByPersonFields.toArray(
                    new String[0]))
                    .finish();
            } else {
                this.personDataSet =
                    currPersonDataSet.groupBy(groupByPersonFields.toArray(new String[0])).finish();
            }
        } finally {
            if (currPersonDataSet != null) {
                currPersonDataSet.close();
            }
        }

    }

    private int getCurrentPercent() {
        int percent = 0;

        if (isLoadAllData) {
            percent = 99;
        } else {
            // Example: 1000 of 2500 gives 0.4000, times 99 is 39.6, and intValue truncates that to
            // 39. Rounding down to four places means the value only reaches 99 by the cap.
            percent = new BigDecimal(this.alreadyCount).divide(new BigDecimal(this.totalCount), 4, BigDecimal.ROUND_DOWN)
                .multiply(new BigDecimal("99")).intValue();
            percent = percent > 99 ? 99 : percent;
        }
        log.info("SalaryAsyncSumAbstractPlugin percent {}", percent);
        return percent;
    }
}
