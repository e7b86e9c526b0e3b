/*
 * Empty implementation of ISalaryDiffRptExtPlugin that adds no members of its own.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDiffRptExtPlugin;

public class SalaryDiffRptExtPlugin implements ISalaryDiffRptExtPlugin {
}
