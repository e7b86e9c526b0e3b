/*
 * Builds the payroll total report from the inherited pre-query data. Rows are grouped by the
 * configured group-by fields and every configured amount field is summed. Person counts, a rowtype
 * of 1, ordering, sequence numbers and hook columns are then added, and the result is projected
 * onto the report's row meta. When totals are shown, per-currency total rows with rowtype 3 are
 * built from those grouped rows and unioned after them. Both sets are projected onto the same
 * field list, which lets the union line up.
 */
package kd.swc.hsas.report.web;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.impl.SalarySumRptParamHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬福利报表模板-薪酬总额报表
 *
 */
public final class SalarySumQueryRpt extends SalaryAsyncSumAbstractPlugin {

    private final static Log log = LogFactory.getLog(SalarySumQueryRpt.class);
    private final String logPrefix = this.getClass().getSimpleName();

    @Override
    protected DataSet buildResultData() {
        log.info("{} buildResultData start", logPrefix);
        DataSet sumDataSet = null;
        DataSet totalDataSet = null;
        // The finally block closes the intermediate sets and ends the timer on every exit path,
        // exceptions included.
        try {
            timeLog.logStart(logPrefix + " buildSumDataSet");
            // Works on a copy so that grouping does not consume the shared preDataSet.
            sumDataSet = buildSumDataSet(preDataSet.copy());
            timeLog.logEnd(logPrefix + " buildSumDataSet");

            timeLog.logStart(logPrefix + " buildResultData");
            // 本位币合计行
            if (isShowTotal) {
                totalDataSet = buildTotalDataSet(sumDataSet.copy());
                return sumDataSet.union(totalDataSet);
            }
            // Returns a copy because sumDataSet itself is closed in the finally block.
            return sumDataSet.copy();
        } finally {
            if (sumDataSet != null) {
                sumDataSet.close();
            }
            if (totalDataSet != null) {
                totalDataSet.close();
            }
            timeLog.logEnd(logPrefix + " buildResultData");
            log.info("{} buildResultData end", logPrefix);
        }
    }

    /**
     * 按分组字段分组，构建业务数据
     *
     * @param dataSet 基础数据
     * @return 构建后的数据集
     */
    protected DataSet buildSumDataSet(DataSet dataSet) {
        timeLog.logStart(logPrefix + " buildSumDataSet 1");
        GroupbyDataSet groupByDataSet;
        // 分组
        groupByDataSet = dataSet.groupBy(queryInfo.getGroupByFields().toArray(new String[0]));

        // 汇总
        for (String sumField : queryInfo.getSumFieldCodes()) {
            // Uses the field code as its own alias, so summed columns keep their names and still
            // match the row meta used by select.
            groupByDataSet = groupByDataSet.sum(sumField, sumField);
        }
        DataSet sumDataSet = groupByDataSet.finish();
        timeLog.logEnd(logPrefix + " buildSumDataSet 1");

        // 人数明细
        timeLog.logStart(logPrefix + " buildSumDataSet 2");
        sumDataSet = addPersonNumField(sumDataSet);
        timeLog.logEnd(logPrefix + " buildSumDataSet 2");

        // 排序
        timeLog.logStart(logPrefix + " buildSumDataSet 3");
        // Detail rows get rowtype 1 and currency total rows get 3, which tells the two kinds apart
        // after the union.
        sumDataSet = sumDataSet.addField("1", "rowtype");
        if (!StringUtils.isEmpty(queryInfo.getOrderByStr())) {
            // The order string is split on commas, so "a,b desc" becomes two order expressions; a
            // null or empty string skips sorting.
            sumDataSet = sumDataSet.orderBy(queryInfo.getOrderByStr().split(","));
        }
        timeLog.logEnd(logPrefix + " buildSumDataSet 3");

        // 构造序号
        timeLog.logStart(logPrefix + " buildSumDataSet 4");
        sumDataSet = buildSeqDataSet(sumDataSet);
        timeLog.logEnd(logPrefix + " buildSumDataSet 4");

        // 给总结果集加字段
        timeLog.logStart(logPrefix + " buildSumDataSet 5");
        sumDataSet = addFiledWhenBuildSumDataSet(sumDataSet);

        // Projection fixes the column set and order to the row meta, so columns a hook adds
        // survive only if the row meta lists them.
        sumDataSet = sumDataSet.select(queryInfo.getRowMeta().getFieldNames());
        timeLog.logEnd(logPrefix + " buildSumDataSet 5");

        return sumDataSet;
    }

    /**
     * 构建本位币合计结果集
     *
     * @param dataSet 基础结果集
     * @return 本位币合计结果集
     */
    protected DataSet buildTotalDataSet(DataSet dataSet) {
        GroupbyDataSet groupByDataSet;
        // 分组
        groupByDataSet = dataSet.groupBy(new String[]{"hsas_calpayrolltask.payrollgroupv.currency"});
        for (String sumField : queryInfo.getSumFieldCodes()) {
            groupByDataSet = groupByDataSet.sum(sumField, sumField);
        }
        DataSet totalDataSet = groupByDataSet.finish();
        // Counts distinct employees over the whole person data rather than adding up the group
        // counts, so an employee in two groups counts once.
        int totalPersonCount = buildTotalPersonCount(personDataSet);
        // 人数统计
        totalDataSet = totalDataSet.addField(String.valueOf(totalPersonCount), FIELD_PERSONNUM);
        totalDataSet = totalDataSet.addField("3", "rowtype");

        // 添加其他分类字段
        for (String groupByField : queryInfo.getGroupByFields()) {
            // Currency is already the grouping key here; every other group-by column is filled
            // with null so the total rows fit the detail schema.
            if ("hsas_calpayrolltask.payrollgroupv.currency".equals(groupByField)) {
                continue;
            }
            totalDataSet = totalDataSet.addNullField(groupByField);
        }
        // 添加 序号
        String title = "'".concat(ResManager.loadKDString("总计", "SalarySumQueryRpt_1", "swc-hsas-report")).concat("'");
        totalDataSet = totalDataSet.addField(title, FIELD_SEQ);

        // 给合计见结果集添加字段
        totalDataSet = addFiledWhenBuildTotalDataSet(totalDataSet);

        totalDataSet = totalDataSet.select(queryInfo.getRowMeta().getFieldNames());
        return totalDataSet;
    }

    /**
     * 构建结果时加字段
     *
     * @param sumDataSet 基础结果集
     * @return 加字段后的结果集
     */
    protected DataSet addFiledWhenBuildSumDataSet(DataSet sumDataSet) {
        // Hook that returns the set unchanged; overriding it adds columns before the final select.
        return sumDataSet;
    }

    /**
     * 当构建本位币合计结果集时，给其扩展字段
     *
     * @param totalDataSet 基础结果集
     * @return 合计结果集
     */
    protected DataSet addFiledWhenBuildTotalDataSet(DataSet totalDataSet) {
        // Total-row counterpart of the hook above, also applied before select.
        return totalDataSet;
    }

    /**
     * 构建合计人数，结果为整型
     *
     * @param dataSet 人员信息
     * @return 集合人数
     */
    protected int buildTotalPersonCount(DataSet dataSet) {
        GroupbyDataSet groupByDataSet;
        // 分组
        DataSet personCopyDataSet = dataSet.copy();
        groupByDataSet = personCopyDataSet.groupBy(null);
        groupByDataSet = groupByDataSet.countDistinct(new String[]{FIELD_PERSON}, FIELD_PERSONNUM);
        // The single group yields one row, whose distinct count is returned.
        try (DataSet countDataSet = groupByDataSet.finish()) {
            return countDataSet.next().getInteger(FIELD_PERSONNUM);
        } finally {
            personCopyDataSet.close();
        }
    }

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalarySumRptParamHandler();
    }
}
