/*
 * Prepares the query for the department monthly summary report. It adds a period filter and
 * records which organisation structure and root organisation to summarise by. It then builds the
 * column list from that root's level down to the chosen last level, followed by the parent's
 * scheme columns. parseFilters must run before buildColumnInfoList, because the latter reads back
 * the adminOrgId and countStructure values that parseFilters stores in the custom parameter map.
 * Both filter hooks pass their inputs to extension plugins through event objects.
 */
package kd.swc.hsas.report.impl;

import java.util.ArrayList;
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
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryRptExtPlugin;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptHelper;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import kd.swc.hsas.report.web.SalaryDptMonthSumExtPlugin;
import kd.swc.hsas.report.web.SalaryRptExtPlugin;
import kd.swc.hsbp.business.report.AdminOrgHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 部门月度汇总报表参数处理
 */
public class SalaryDptMonthSumRptParamHandler extends SalarySchemeRptParamHandler {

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
        // The event carries the parent's data rule filters and the page filters. An extension
        // answers through getResultDataRuleFilters, since the callback below returns null and its
        // result is never used.
        BuildRptDataRuleFilterEventArgs paramEvent = new BuildRptDataRuleFilterEventArgs(filterInfo, filters,
            pageInfoFilters, salaryQueryInfo.getPermEntityCode());
        // 构建数据规则过滤条件的扩展
        HRPluginProxy<ISalaryRptExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(new SalaryDptMonthSumExtPlugin(), ISalaryRptExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddDataRuleFilter(paramEvent);
            return null;
        });
        // 返回自定义的数据权限过滤条件
        if (paramEvent.getResultDataRuleFilters() != null && !paramEvent.getResultDataRuleFilters().isEmpty()) {
            // Only a non-empty extension result replaces the parent's filters entirely. A null or
            // empty result cannot clear them; it falls back to the filters below.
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
        // The general SalaryRptExtPlugin, typed as ISalaryDptMonthSumExtPlugin, is the default
        // plugin. The proxy uses the same extension point name as the data rule hook above.
        ISalaryDptMonthSumExtPlugin rptQueryExtPlugin = new SalaryRptExtPlugin();
        HRPluginProxy<ISalaryDptMonthSumExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(rptQueryExtPlugin, ISalaryDptMonthSumExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumExtPlugin", null);
        // Nothing is read back after the call, so an extension takes effect only by changing
        // objects the event holds, such as the caller's filters list.
        hrPluginProxy.callReplaceIfPresent((extPlugin) -> {
            extPlugin.beforeQueryAddExtFilter(paramEvent);
            return null;
        });
    }
    
    /**
     * 处理基础参数
     * 
     * @param filterInfo 报表查询参数
     * @param salRptQueryInfo 薪资报表查询对象
     * @return
     */
    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salRptQueryInfo) {
        // 处理基础参数
        List<QFilter> filters = super.parseFilters(filterInfo, salRptQueryInfo);
        // 归属期间参数,统计时间范围使用期间
        QFilter timeFilter = SalaryRptQueryParamHelper.buildPeriodFilter(filterInfo);
        // A null period filter is skipped, leaving only the parent's filters.
        if(timeFilter != null) {
            filters.add(timeFilter);
        }
        // 汇总依据组织
        String countStructure = filterInfo.getString("countstructure");
        long adminOrgId = 0L;
        String filterFieldCode = "";
        // countstructure must be non-null, since switching on a null String throws
        // NullPointerException. Value 1 takes the organisation from the adminorg filter and the
        // field under hsbs_empposorgrelsndet. Value 2 takes it from attachadminorg and the plain
        // adminorg field. Any other value keeps adminOrgId at 0 and the empty field code.
        switch (countStructure) {
            case "1":
                adminOrgId = filterInfo.getLong("adminorg");
                filterFieldCode = "hsbs_empposorgrelsndet.adminorg";
                break;
            case "2":
                adminOrgId = filterInfo.getLong("attachadminorg");
                filterFieldCode = "adminorg";
                break;
            default:
                break;
        }
        
        // These values are stored even when no case matched, and buildColumnInfoList reads
        // adminOrgId and countStructure back from here.
        salRptQueryInfo.getCustomParaMap().put("adminOrgId", adminOrgId);
        salRptQueryInfo.getCustomParaMap().put("countStructure", countStructure);
        salRptQueryInfo.getCustomParaMap().put("filterFieldCode", filterFieldCode);
        return filters;

    }

    /**
     * 构造报表列信息集合
     * 
     * @param filterInfo 报表查询参数
     * @param salRptQueryInfo 薪资报表查询对象
     * @return
     */
    @Override
    protected List<SalaryRptColumnInfo> buildColumnInfoList(FilterInfo filterInfo,
        SalaryRptQueryInfo salRptQueryInfo) {
        List<SalaryRptColumnInfo> columnInfos = new ArrayList<>(10);
        // 序号
        String seqCaption = ResManager.loadKDString("序号", "SalarySumRptParamHandler_0",
            "swc-hsas-report", new Object[0]);
        SalaryRptColumnInfo seqCol = new SalaryRptColumnInfo("seq", seqCaption, 60, "text", false, false, true);
        columnInfos.add(seqCol);
        
        // 行政组织，从所选组织层级到最后层级逐级生成列
        long adminOrgId = salRptQueryInfo.getCustomPara("adminOrgId", long.class);
        // The organisation's longnumber gives its level, and that level becomes the first
        // organisation column.
        String countStructure = salRptQueryInfo.getCustomPara("countStructure", String.class);
        Map<String, Object> deptInfo = AdminOrgHelper.getAdminOrgDataMap(adminOrgId);
        String longNumber = MapUtils.getString(deptInfo, "longnumber");
        Integer deptLevel = AdminOrgHelper.getAdminOrgLevel(longNumber);
        Integer lastLevel = filterInfo.getInt("lastlevel");     // 最后层级
        List<String> orgFieldList = new ArrayList<>(10);
        // Adds one org_<level> column per level, from the root's level through lastlevel
        // inclusive. For example, level 3 with last level 5 gives org_3, org_4 and org_5, each
        // with the final flag true because each is below 10. If lastlevel is below the starting
        // level, no organisation columns are added.
        for (int i = deptLevel; i <= lastLevel; i++) {
            String fieldKey = "org_" + i;
            String orgNameCaption = SalaryRptHelper.getDeptNameKDString(fieldKey);
            SalaryRptColumnInfo orgNameCol = new SalaryRptColumnInfo(fieldKey, orgNameCaption, 200, "text", false, false, i < 10);
            columnInfos.add(orgNameCol);
            orgFieldList.add(fieldKey);
        }
        // The array keeps the same level order as the generated columns.
        salRptQueryInfo.getCustomParaMap().put("adminOrgFieldArr", orgFieldList.toArray(new String[0]));
        salRptQueryInfo.getCustomParaMap().put("adminOrgLongNumber", longNumber);
        salRptQueryInfo.getCustomParaMap().put("adminOrgLevel", deptLevel);

        // 行政组织编码，根据最后层级动态展示
        String orgNumberCaption = SalaryRptHelper.getDeptNumberKDString();
        // The final flag of this column and the next two visible columns uses lastlevel with
        // thresholds 10, 9 and 8. With last level 8, this column and periodstr get true, while
        // personnum gets false.
        SalaryRptColumnInfo orgNumberCol = new SalaryRptColumnInfo("adminorg.number", orgNumberCaption, 120, "text", false, false, lastLevel < 10);
        columnInfos.add(orgNumberCol);
        
        // 行政组织id，group by使用
        SalaryRptColumnInfo orgIdCol = new SalaryRptColumnInfo("adminorg.id", "adminorg.id", 120, "bigint", true, true, false);
        // With structure 1, the id is read from the same hsbs_empposorgrelsndet path that
        // parseFilters chose as filterFieldCode. Otherwise the column keeps adminorg.id.
        if (StringUtils.equals(countStructure, "1")) {
            orgIdCol.setDbFieldCode("hsbs_empposorgrelsndet.adminorg.id");
        }
        // The id column is grouped on but not built as a column. belongperiod below is likewise
        // not built, while periodstr is the grouped period column.
        orgIdCol.setGroupBy(true);
        orgIdCol.setBuildColumn(false);
        columnInfos.add(orgIdCol);
        SalaryRptColumnInfo orgLongNumberCol = new SalaryRptColumnInfo("structlongnumber", "structlongnumber", 120, "text", false, true, false);
        columnInfos.add(orgLongNumberCol);
        
        // 归属期间
        String periodCaption = SalaryRptHelper.getPeriodKDString();
        SalaryRptColumnInfo periodCol = new SalaryRptColumnInfo("belongperiod", periodCaption, 100, "text", true, true, false);
        periodCol.setBuildColumn(false);
        columnInfos.add(periodCol);
        
        String periodStrCaption = SalaryRptHelper.getPeriodKDString();
        SalaryRptColumnInfo periodStrCol = new SalaryRptColumnInfo("periodstr", periodStrCaption, 100, "text", false, false, lastLevel < 9);
        periodStrCol.setGroupBy(true);
        columnInfos.add(periodStrCol);

        // 人员数
        String personNumCaption = SalaryRptHelper.getPeopleCountKDString();
        // Per its tip, each row counts distinct payroll persons by employee number.
        SalaryRptColumnInfo personNumCol = new SalaryRptColumnInfo("personnum", personNumCaption, 120, "integer", false, false, lastLevel < 8);
        personNumCol.setTip(ResManager.loadKDString("在本汇总行数据中包含的计薪人员数量（根据工号去重）。", "SalaryDptMonthSumRptParamHandler_0", "swc-hsas-report", new Object[0]));
        columnInfos.add(personNumCol);

        // The parent's scheme columns come last, after every fixed column above.
        List<SalaryRptColumnInfo> salaryRptColumnInfos = super.buildColumnInfoList(filterInfo, salRptQueryInfo);
        columnInfos.addAll(salaryRptColumnInfos);
        return columnInfos;
    }
}
