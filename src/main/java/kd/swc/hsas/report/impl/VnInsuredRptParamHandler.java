/*
 * Prepares the Vietnam social insurance report. It keeps the parent's data rule filters unless an
 * extension supplies replacements, and it lets extensions add filters. Otherwise it switches off
 * the shared basic filters, extra columns and extra sort fields. Both extension hooks use the
 * generic ISalaryRptExtPlugin extension point with an empty anonymous implementation as the
 * default.
 */
package kd.swc.hsas.report.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEventArgs;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEventArgs;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;

/**
 * 越南社保报表参数处理
 */
public class VnInsuredRptParamHandler extends SalaryRptParamCommonHandler {

    /**
     * 过滤条件的扩展
     * 
     * @param queryParam
     * @param filters
     */
    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        SalaryRptQueryParamEventArgs paramEvent = new SalaryRptQueryParamEventArgs(queryParam, filters);
        // An empty anonymous class compiles only if the interface has no abstract methods, so the
        // default plugin adds nothing beyond the interface's own default methods.
        ISalaryRptExtPlugin rptQueryExtPlugin = new ISalaryRptExtPlugin() {};
        HRPluginProxy<ISalaryRptExtPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(rptQueryExtPlugin, ISalaryRptExtPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptExtPlugin", null);
        // Nothing is read back, so extensions act only through the objects held by paramEvent.
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddExtFilter(paramEvent);
            return null;
        });
    }

    /**
     * 构造数据权限规则过滤条件
     * 
     * @param filterInfo 报表查询参数
     * @param salaryQueryInfo 薪酬福利报表查询对象
     * @param pageInfoFilters 界面的过滤条件
     * @return
     */
    @Override
    protected List<QFilter> buildDataRuleFilter(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo,
        List<QFilter> pageInfoFilters) {
        // 构造数据权限规则过滤条件
        List<QFilter> qFilters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        BuildRptDataRuleFilterEventArgs paramEvent = new BuildRptDataRuleFilterEventArgs(filterInfo, qFilters,
                pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        // 构建数据规则过滤条件的扩展
        HRPluginProxy<ISalaryRptExtPlugin> hrPluginProxy =
                HRPlugInProxyFactory.create(new ISalaryRptExtPlugin() {}, ISalaryRptExtPlugin.class,
                        "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddDataRuleFilter(paramEvent);
            return null;
        });
        // 返回自定义的数据权限过滤条件
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            // A non-empty extension result replaces the parent's filters; a null or empty result
            // falls back to them.
            return paramEvent.getResultDataRuleFilters();
        }
        return qFilters;
    }

    /**
     * 不使用基础过滤条件
     * 
     * @param filterInfo 报表查询参数
     * @param salaryQueryInfo 薪资报表查询对象
     * @return
     */
    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        // super.parseFilters is not called, so neither the shared organisation filters nor
        // buildTimeFilter run. The list is a new mutable ArrayList, so later steps can still add
        // to it.
        return new ArrayList<>(0);
    }

    /**
     * 不添加其他的列信息
     * 
     * @param columnInfos 报表字段信息集合
     * @return
     */
    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The list is returned as received, without calling the parent, so no columns are added
        // here.
        return columnInfos;
    }

    /**
     * 不添加自定义字段排序
     *
     * @param orderByFieldMap orderBy别名 和 orderby方向,例如 通过orderByFieldMap.put("aa.name","asc")添加排序
     * @param salRptQueryInfo
     * @return Map
     */
    @Override
    protected Map<String, String> addCustomOrderByField(SalaryRptQueryInfo salRptQueryInfo,
                                                        Map<String, String> orderByFieldMap) {
        // The map is returned as received, without calling the parent, so no sort fields are
        // added.
        return orderByFieldMap;
    }
}
