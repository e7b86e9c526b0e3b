/*
 * Adds detail-report behaviour on top of its parent handler. After the parent builds the query
 * info, it records the summary mode from the filter and two fixed batch sizes. It lets
 * detail-report extension plug-ins add filters or replace the permission filters. It also puts a
 * frozen sequence column at the front and makes employee number and employee id lead the sort
 * order.
 */
package kd.swc.hsas.report.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEventArgs;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEventArgs;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.web.SalaryDetailRptExtPlugin;

/**
 * 薪资明细报表参数处理
 */
public class SalaryDetailRptParamHandler extends SalaryRptParamCommonHandler {

    // 每次分页查询的人员数量
    private static final int QUERY_BY_BATCH_SIZE = 5000;

    // 每批数量
    private static final int BATCH_SIZE = 1000;

    private static final String EXT_POINT = "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptExtPlugin";

    @Override
    public SalaryRptQueryInfo buildQueryInfo(ReportQueryParam queryParam) {
        // The parent's query info is kept and only extended with detail-specific values.
        SalaryRptQueryInfo salRptQueryInfo = super.buildQueryInfo(queryParam);
        // 汇总方式
        salRptQueryInfo.setSumTypeSign(queryParam.getFilter().getString("sumtype"));
        // Both sizes are constants stored for the query side; this handler does not use them
        // itself.
        salRptQueryInfo.setQueryByBatchSize(QUERY_BY_BATCH_SIZE);
        salRptQueryInfo.setBatchSize(BATCH_SIZE);
        return salRptQueryInfo;
    }

    /**
     * 构造数据权限规则过滤条件
     */
    @Override
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
        List<QFilter> pageInfoFilters) {
        // The parent's permission filters are placed in the event so an extension can read them
        // before deciding on its own.
        List<QFilter> filters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        BuildRptDataRuleFilterEventArgs paramEvent = new BuildRptDataRuleFilterEventArgs(filterInfo, filters,
            pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        // A new proxy is created on every call, with a fresh default detail plug-in.
        HRPluginProxy<ISalaryDetailRptExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(new SalaryDetailRptExtPlugin(), ISalaryDetailRptExtPlugin.class, EXT_POINT, null);
        // The lambda returns null because only the event's side effects are used.
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddDataRuleFilter(paramEvent);
            return null;
        });
        // 返回自定义的数据权限过滤条件
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            // A non-empty result replaces the parent's filters outright instead of being added to
            // them; null or an empty list keeps the parent's filters.
            return paramEvent.getResultDataRuleFilters();
        }
        return filters;
    }

    /**
     * 过滤条件的扩展
     */
    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        // The event wraps the same filters list, so extension additions go straight into it and
        // nothing needs returning.
        SalaryRptQueryParamEventArgs paramEvent = new SalaryRptQueryParamEventArgs(queryParam, filters);
        HRPluginProxy<ISalaryDetailRptExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(new SalaryDetailRptExtPlugin(), ISalaryDetailRptExtPlugin.class, EXT_POINT, null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddExtFilter(paramEvent);
            return null;
        });
    }

    /**
     * 添加冻结的序号列
     */
    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The parent's additions run first; inserting at index 0 afterwards makes the sequence
        // column first whatever the parent added.
        super.addCustomColumnInfos(columnInfos);
        String seqCaption = ResManager.loadKDString("序号", "SalaryDetailRptParamHandler_0", "swc-hsas-report");
        // Width 60, text, not read from the query entity, visible and frozen.
        columnInfos.add(0, new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false, true));
        return columnInfos;
    }

    /**
     * 按工号、人员排序在前，保证同一人员的数据连续
     */
    @Override
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo,
        Map<String, String> orderByFieldMap) {
        // Building a new map puts the two keys first. putIfAbsent keeps them ASC even if the
        // scheme gave them DESC: {empnumber=DESC, name=ASC} becomes {empnumber=ASC,
        // hsbs_employee.id=ASC, name=ASC}.
        Map<String, String> newOrderByFieldMap = new LinkedHashMap<>(orderByFieldMap.size() + 2);
        newOrderByFieldMap.put("empnumber", "ASC");
        newOrderByFieldMap.put("hsbs_employee.id", "ASC");
        orderByFieldMap.forEach(newOrderByFieldMap::putIfAbsent);
        // The parent's ordering hook still runs, on the reordered map.
        return super.addCustomOrderByField(salRptQueryInfo, newOrderByFieldMap);
    }
}
