/*
 * Shared base for salary reports that filter by organisation and time. parseFilters adds the
 * parent's filters, then the attachadminorg and adminorg filters, and calls the overridable
 * buildTimeFilter hook last. afterSetColumnInfoList retypes the payroll date column as text after
 * the parent's post-processing has run.
 */
package kd.swc.hsas.report.impl;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.report.entity.SalaryRptColumnInfo;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;

public abstract class SalaryRptParamCommonHandler extends SalarySchemeRptParamHandler {
    /**
     * 处理基础参数
     * 
     * @param filterInfo 报表查询参数
     * @param salaryQueryInfo 薪资报表查询对象
     * @return
     */
    @Override
    protected List<QFilter> parseFilters(FilterInfo filterInfo, SalaryRptQueryInfo salaryQueryInfo) {
        // 处理基础参数
        List<QFilter> filterList = super.parseFilters(filterInfo, salaryQueryInfo);
        // 汇总依据组织
        QFilter attachAdminOrgFilter = SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "attachadminorg", "adminorg");
        // Each organisation filter is added only when the helper builds one. attachadminorg maps
        // to the adminorg field, and adminorg maps to the field under hsbs_empposorgrelsndet.
        if (attachAdminOrgFilter != null) {
            filterList.add(attachAdminOrgFilter);
        }
        // 所属行政组织
        QFilter adminOrgFilter = SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "adminorg", "hsbs_empposorgrelsndet.adminorg");
        if (adminOrgFilter != null) {
            filterList.add(adminOrgFilter);
        }

        // 补充时间过滤条件，子类可重写buildTimeFilter
        buildTimeFilter(filterList, filterInfo);
        return filterList;
    }
    
    /**
     * 后置处理
     * 
     * @param salRptQueryInfo 薪资报表查询对象
     */
    @Override
    protected void afterSetColumnInfoList(SalaryRptQueryInfo salRptQueryInfo) {
        super.afterSetColumnInfoList(salRptQueryInfo);
        // 查询字段转化
        List<SalaryRptColumnInfo> columnInfoList = salRptQueryInfo.getSalaryRptColumnInfoList();
        for (SalaryRptColumnInfo columnInfo : columnInfoList) {
            String fieldCode = columnInfo.getFieldCode();
            // Every column needs a non-null field code here, since equals is called on it.
            if (fieldCode.equals("hsas_calpayrolltask.payrolldate")) {
                // 算薪日期按文本类型处理
                columnInfo.setDataType("text");
            }
        }
    }
    
    /**
     * 构造时间过滤条件
     * 
     * @param filterList
     * @param filterInfo
     */
    protected void buildTimeFilter(List<QFilter> filterList, FilterInfo filterInfo) {
        // Subclasses can replace this with another time rule; a null result adds nothing.
        QFilter timeFilter = SalaryRptQueryParamHelper.buildTimeFilter(filterInfo);
        if (timeFilter != null) {
            filterList.add(timeFilter);
        }
    }
}
