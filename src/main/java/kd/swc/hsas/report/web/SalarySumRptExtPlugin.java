package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin;

/**
 * 薪酬福利报表模板-薪酬总额报表 扩展插件空实现
 */
public class SalarySumRptExtPlugin implements ISalarySumRptExtPlugin {
}
