package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumExtPlugin;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin;

/**
 * 薪酬福利报表 汇总类报表扩展插件空实现
 */
public class SalaryRptExtPlugin implements ISalarySumRptExtPlugin, ISalaryDptMonthSumExtPlugin {
}
