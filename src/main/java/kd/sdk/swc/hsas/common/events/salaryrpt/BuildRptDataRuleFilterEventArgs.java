/*
 * Carries a data-permission filter event to an extension plug-in and brings back its answer. The
 * filter panel, the permission filters built so far, the page filters and the permission entity
 * code are fixed at construction. The result filters start as null and are the only part that can
 * change afterwards.
 */
package kd.sdk.swc.hsas.common.events.salaryrpt;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;

/**
 * 构造报表数据权限过滤条件事件：扩展插件通过 setResultDataRuleFilters 返回数据权限过滤条件
 */
public class BuildRptDataRuleFilterEventArgs {

    private final FilterInfo filterInfo;

    private final List<QFilter> dataRuleFilters;

    private final List<QFilter> pageInfoFilters;

    private final String permEntityCode;

    /**
     * Stays null until an extension calls the setter; the detail handler uses it only when it is
     * non-null and non-empty.
     */
    private List<QFilter> resultDataRuleFilters;

    public BuildRptDataRuleFilterEventArgs(FilterInfo filterInfo, List<QFilter> dataRuleFilters,
        List<QFilter> pageInfoFilters, String permEntityCode) {
        this.filterInfo = filterInfo;
        this.dataRuleFilters = dataRuleFilters;
        this.pageInfoFilters = pageInfoFilters;
        this.permEntityCode = permEntityCode;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public List<QFilter> getDataRuleFilters() {
        return dataRuleFilters;
    }

    public List<QFilter> getPageInfoFilters() {
        return pageInfoFilters;
    }

    public String getPermEntityCode() {
        return permEntityCode;
    }

    public List<QFilter> getResultDataRuleFilters() {
        return resultDataRuleFilters;
    }

    public void setResultDataRuleFilters(List<QFilter> resultDataRuleFilters) {
        this.resultDataRuleFilters = resultDataRuleFilters;
    }
}
