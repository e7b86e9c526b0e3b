/*
 * Runs the department monthly summary through the example host. The tests check the column
 * captions, the roll-up of organisations to the last level under the chosen root, sorting by
 * organisation then period, the choice between the two organisation structures, and an
 * organisation with no data.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.ExampleHost;
import kd.bos.entity.report.ReportColumn;
import org.junit.jupiter.api.Test;

class SalaryDptMonthSumQueryRptTest {

    @Test
    void countsEachOrganisationAndPeriodUpToTheLastLevel() throws Exception {
        // Root 1 with last level 2 rolls every deeper organisation up to its level-2 ancestor, so
        // there are two level-name columns.
        ExampleHost.Report report = Reports.run("SalaryDptMonthSumQueryRpt", "rptscheme=3", "countstructure=1",
            "adminorg=1", "lastlevel=2");
        assertEquals(List.of("序号", "1级组织", "2级组织", "组织编码", "归属期间", "人数", "币别", "基本工资", "绩效奖金"),
            report.columns().stream().map(ReportColumn::getCaption).toList());
        assertEquals(List.of(
            "1\t总公司\t\tHQ\t2026-01\t1\t1\t13000.00\t750.50",
            "2\t总公司\t\tHQ\t2026-02\t1\t1\t13100.00\t750.50",
            "3\t总公司\t研发中心\tHQ01\t2026-01\t3\t1\t29000.00\t1751.50",
            "4\t总公司\t研发中心\tHQ01\t2026-02\t3\t1\t29300.00\t1751.50",
            "5\t总公司\t销售中心\tHQ02\t2026-01\t2\t2\t21000.00\t600.50",
            "6\t总公司\t销售中心\tHQ02\t2026-02\t2\t2\t21200.00\t1251.00"), report.lines());
        // A finished report reports progress 100.
        assertEquals(100, report.progress());
    }

    @Test
    void eachStructureTakesItsOwnOrganisationAndRoot() throws Exception {
        // 任职组织：平台组的 E001、E005 在最后层级 3 单独汇总
        assertEquals(List.of(
            "1\t研发中心\t\tHQ01\t2026-01\t1\t1\t9000.00\t550.50",
            "2\t研发中心\t\tHQ01\t2026-02\t1\t1\t9100.00\t550.50",
            "3\t研发中心\t平台组\tHQ0101\t2026-01\t2\t1\t20000.00\t1201.00",
            "4\t研发中心\t平台组\tHQ0101\t2026-02\t2\t1\t20200.00\t1201.00"),
            Reports.run("SalaryDptMonthSumQueryRpt", "rptscheme=3", "countstructure=1", "adminorg=2",
                "lastlevel=3").lines());
        // 核算组织：三人都在研发中心
        assertEquals(List.of(
            "1\t研发中心\t\tHQ01\t2026-01\t3\t1\t29000.00\t1751.50",
            "2\t研发中心\t\tHQ01\t2026-02\t3\t1\t29300.00\t1751.50"),
            Reports.run("SalaryDptMonthSumQueryRpt", "rptscheme=3", "countstructure=2", "attachadminorg=2",
                "lastlevel=3").lines());
        // Organisation 4 in the second structure has no data, so there are no rows.
        assertEquals(List.of(), Reports.run("SalaryDptMonthSumQueryRpt", "rptscheme=3", "countstructure=2",
            "attachadminorg=4", "lastlevel=3").rows());
    }
}
