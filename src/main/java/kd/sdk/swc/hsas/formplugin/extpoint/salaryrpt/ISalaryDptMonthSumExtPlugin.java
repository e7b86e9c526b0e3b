package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

/**
 * 部门月度汇总报表扩展插件
 */
public interface ISalaryDptMonthSumExtPlugin extends ISalaryRptExtPlugin {
}
