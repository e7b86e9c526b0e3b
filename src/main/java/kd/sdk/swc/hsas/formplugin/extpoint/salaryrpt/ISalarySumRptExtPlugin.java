package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

/**
 * 薪酬总额报表扩展插件
 */
public interface ISalarySumRptExtPlugin extends ISalaryRptExtPlugin {
}
