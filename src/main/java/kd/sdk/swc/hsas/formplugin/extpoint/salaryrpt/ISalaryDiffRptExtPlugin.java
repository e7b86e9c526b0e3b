package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

/**
 * 薪资差异报表扩展插件
 */
public interface ISalaryDiffRptExtPlugin extends ISalaryRptExtPlugin {
}
