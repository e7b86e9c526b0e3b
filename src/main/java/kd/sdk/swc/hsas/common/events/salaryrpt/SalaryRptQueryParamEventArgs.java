/*
 * Hands an extension the report query parameters together with the caller's own filter list.
 * Because the list reference is shared, any condition an extension adds through getFilters() lands
 * directly in the caller's list.
 */
package kd.sdk.swc.hsas.common.events.salaryrpt;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 报表查询参数事件：扩展插件向过滤条件集合添加条件
 */
public class SalaryRptQueryParamEventArgs {

    private final ReportQueryParam queryParam;

    private final List<QFilter> filters;

    public SalaryRptQueryParamEventArgs(ReportQueryParam queryParam, List<QFilter> filters) {
        this.queryParam = queryParam;
        this.filters = filters;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
