/*
 * Base class for the report list plug-ins. Both platform entry points, batch splitting and
 * querying, first obtain the report query info and pass it to subclass hooks. The query info is
 * built once by the subclass's param handler and then kept in the queryInfo field for the life of
 * the plug-in instance. getColumns turns the info's column list into report columns, so it needs
 * the query info built by an earlier query call. TimeLog records how long named steps take, at
 * debug level.
 */
package kd.swc.hsas.report.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;

/**
 * 薪酬福利报表插件基类：每次查询只构造一次报表查询对象，并按其列信息生成报表列
 */
public abstract class SalaryRptBaseAbstractPlugin extends AbstractReportListDataPlugin {

    /**
     * The logger is named after the concrete subclass.
     */
    protected final Log logger = LogFactory.getLog(this.getClass());

    protected final TimeLog timeLog = new TimeLog(logger);

    protected SalaryRptQueryInfo queryInfo;

    @Override
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return queryBatchBy(queryParam, getQueryInfo(queryParam));
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectObj) {
        return query(queryParam, selectObj, getQueryInfo(queryParam));
    }

    private SalaryRptQueryInfo getQueryInfo(ReportQueryParam queryParam) {
        // The query info is built only on the first call. Later calls reuse it, even when they
        // pass a different query parameter.
        if (queryInfo == null) {
            timeLog.logStart("SalaryRptBaseAbstractPlugin buildQueryInfo");
            queryInfo = getRptQueryParamHandler().buildQueryInfo(queryParam);
            timeLog.logEnd("SalaryRptBaseAbstractPlugin buildQueryInfo");
        }
        return queryInfo;
    }

    /**
     * 分批查询，默认不分批
     *
     * @param queryParam 报表查询参数
     * @param queryInfo 报表查询对象
     * @return 批次数据集，null 表示不分批
     */
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        // Returning null means the report is not split into batches.
        return null;
    }

    protected abstract DataSet query(ReportQueryParam queryParam, Object selectObj, SalaryRptQueryInfo queryInfo);

    protected abstract SalaryRptParamHandler getRptQueryParamHandler();

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        // queryInfo must already have been built by queryBatchBy or query before this method runs.
        for (SalaryRptColumnInfo columnInfo : queryInfo.getSalaryRptColumnInfoList()) {
            // Hidden columns and columns not marked for building are skipped. The remaining
            // columns are appended after those passed in, in the order of the info's list.
            if (columnInfo.isHide() || !columnInfo.isBuildColumn()) {
                continue;
            }
            ReportColumn column = new ReportColumn();
            column.setFieldKey(columnInfo.getFieldCode());
            column.setCaption(columnInfo.getCaption());
            column.setFieldType(columnInfo.getDataType());
            column.setWidth(columnInfo.getWidth());
            column.setFreeze(columnInfo.isFreeze());
            column.setTip(columnInfo.getTip());
            columns.add(column);
        }
        return columns;
    }

    /**
     * 分步耗时日志
     */
    protected static class TimeLog {
        private final Log log;

        /**
         * Start times are keyed by step name, so starting a step again before it ends overwrites
         * its start time.
         */
        private final Map<String, Long> startTimes = new HashMap<>(16);

        TimeLog(Log log) {
            this.log = log;
        }

        public void logStart(String step) {
            startTimes.put(step, System.currentTimeMillis());
        }

        public void logEnd(String step) {
            // Removing the start time means each start is logged at most once. Ending a step that
            // was never started logs nothing.
            Long startTime = startTimes.remove(step);
            if (startTime != null) {
                log.debug("{} cost {} ms", step, System.currentTimeMillis() - startTime);
            }
        }
    }
}
