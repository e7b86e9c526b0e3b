/*
 * Empty implementation of ISalaryDptMonthSumExtPlugin that adds no members of its own.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDptMonthSumExtPlugin;

public class SalaryDptMonthSumExtPlugin implements ISalaryDptMonthSumExtPlugin {
}
