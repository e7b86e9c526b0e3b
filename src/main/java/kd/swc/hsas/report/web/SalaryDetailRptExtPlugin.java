/*
 * Empty implementation of ISalaryDetailRptExtPlugin that adds no members of its own.
 */
package kd.swc.hsas.report.web;

import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalaryDetailRptExtPlugin;

public class SalaryDetailRptExtPlugin implements ISalaryDetailRptExtPlugin {
}
