package kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt;

/**
 * 薪资明细报表扩展插件
 */
public interface ISalaryDetailRptExtPlugin extends ISalaryRptExtPlugin {
}
