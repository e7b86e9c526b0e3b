/*
 * Turns filter panel values into query conditions. The id filter and both range filters return
 * null when their values are blank, so callers must check for null before adding a condition.
 */
package kd.swc.hsas.report.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 薪酬福利报表过滤条件工具类：把过滤面板的值转为查询条件，值为空时不生成条件
 */
public final class SalaryRptQueryParamHelper {

    private SalaryRptQueryParamHelper() {
    }

    /**
     * 基础资料id过滤条件，多个id以逗号分隔
     *
     * @param filterInfo 报表查询参数
     * @param filterKey 过滤项标识
     * @param fieldCode 查询字段
     * @return 过滤条件，无值时为null
     */
    public static QFilter buildBaseDataIdFilter(FilterInfo filterInfo, String filterKey, String fieldCode) {
        String value = filterInfo.getString(filterKey);
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // Pieces are trimmed and empty ones are skipped, so "1, 2,,3" gives [1, 2, 3]; a piece
        // that is not a number throws NumberFormatException.
        List<Long> ids = Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
            .map(Long::valueOf).collect(Collectors.toList());
        return new QFilter(fieldCode, "in", ids);
    }

    /**
     * 算薪日期过滤条件：startdate 至 enddate
     */
    public static QFilter buildTimeFilter(FilterInfo filterInfo) {
        return buildRangeFilter(filterInfo, "startdate", "enddate", "hsas_calpayrolltask.payrolldate");
    }

    /**
     * 归属期间过滤条件：startperiod 至 endperiod
     */
    public static QFilter buildPeriodFilter(FilterInfo filterInfo) {
        return buildRangeFilter(filterInfo, "startperiod", "endperiod", "belongperiod");
    }

    private static QFilter buildRangeFilter(FilterInfo filterInfo, String startKey, String endKey, String fieldCode) {
        String start = filterInfo.getString(startKey);
        String end = filterInfo.getString(endKey);
        // Both bounds give field >= start AND field <= end; only a start gives >=; only an end
        // gives <=; neither gives null. Bounds are trimmed text, passed as given.
        QFilter filter = StringUtils.isBlank(start) ? null : new QFilter(fieldCode, ">=", start.trim());
        if (StringUtils.isNotBlank(end)) {
            QFilter endFilter = new QFilter(fieldCode, "<=", end.trim());
            filter = filter == null ? endFilter : filter.and(endFilter);
        }
        return filter;
    }
}
