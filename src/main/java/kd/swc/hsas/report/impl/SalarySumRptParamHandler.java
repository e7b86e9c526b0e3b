/*
 * Prepares the salary summary report on top of the shared organisation and time filtering.
 * Extension hooks under the ISalarySumRptExtPlugin extension point can add filters or replace the
 * data permission filters. The person count column is marked as not queried and given a tip, and a
 * frozen sequence column is placed at the front. The filter hooks pass their inputs through event
 * objects and read back only the data rule result.
 */
package kd.swc.hsas.report.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEventArgs;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEventArgs;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.web.SalaryRptExtPlugin;
import kd.swc.hsas.report.web.SalarySumRptExtPlugin;

/**
 * 薪资汇总报表参数处理
 */
public class SalarySumRptParamHandler extends SalaryRptParamCommonHandler {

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
        List<QFilter> filters = super.buildDataRuleFilter(filterInfo, salaryQueryInfo, pageInfoFilters);
        // Extensions answer through getResultDataRuleFilters on this event; the callback's null
        // return is ignored.
        BuildRptDataRuleFilterEventArgs paramEvent = new BuildRptDataRuleFilterEventArgs(filterInfo, filters,
            pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        // 构建数据规则过滤条件的扩展
        HRPluginProxy<ISalaryRptExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(new SalarySumRptExtPlugin(), ISalaryRptExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddDataRuleFilter(paramEvent);
            return null;
        });
        // 返回自定义的数据权限过滤条件
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            // Only a non-empty extension result replaces the parent's filters; a null or empty
            // result keeps them.
            return paramEvent.getResultDataRuleFilters();
        }
        return filters;
    }

    /**
     * 过滤条件的扩展
     * 
     * @param queryParam
     * @param filters
     */
    @Override
    protected void addExtFilter(ReportQueryParam queryParam, List<QFilter> filters) {
        SalaryRptQueryParamEventArgs paramEvent = new SalaryRptQueryParamEventArgs(queryParam, filters);
        // SalaryRptExtPlugin is the default plugin for this extension point. Nothing is read back,
        // so extensions act only through the objects the event holds.
        ISalarySumRptExtPlugin rptQueryExtPlugin = new SalaryRptExtPlugin();
        HRPluginProxy<ISalarySumRptExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(rptQueryExtPlugin, ISalarySumRptExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddExtFilter(paramEvent);
            return null;
        });
    }

    /**
     * 补充特殊处理的列信息
     * 
     * @param schemeEntry 方案信息
     * @param columnInfos 报表列信息集合
     * @param columnInfo
     */
    @Override
    protected void afterCreateColumnInfo(List<SalaryRptColumnInfo> columnInfos, SalaryRptColumnInfo columnInfo,
        DynamicObject schemeEntry) {
        // 重写该方法为了设置特殊处理的列信息
        if (columnInfo.getFieldCode().equals("personnum")) {
            // personnum is not queried as a plain field. The tip warns that persons are counted
            // once per row and once in the total, so the total can be smaller than the sum of the
            // rows.
            columnInfo.setQuery(false);
            columnInfo.setTip(ResManager.loadKDString("总计行和每个汇总行都不会重复计算相同的计薪人员，导致总计行人数可能小于其他所有行人数之和。",
                "SalarySumRptParamHandler_1", "swc-hsas-report", new Object[0]));
        }

    }

    /**
     * 添加其他的列信息
     * 
     * @param columnInfos 报表字段信息集合
     * @return
     */
    @Override
    protected List<SalaryRptColumnInfo> addCustomColumnInfos(List<SalaryRptColumnInfo> columnInfos) {
        // The parent's return value is not used. The sequence column is inserted at index 0 of the
        // list passed in, ahead of anything already there, and frozen.
        super.addCustomColumnInfos(columnInfos);
        String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0",
                "swc-hsas-report", new Object[0]);
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false);
        seqCol.setFreeze(true);
        columnInfos.add(0, seqCol);
        return columnInfos;
    }
}
