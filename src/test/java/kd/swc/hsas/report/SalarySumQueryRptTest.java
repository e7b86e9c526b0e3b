/*
 * Runs the summary report through the example host. The tests check grouping, people counts, one
 * total per currency, hidden totals, an empty result, the refusal of too many dimension values, a
 * missing item result counted as zero, and that a subclass's person-count hook keeps its extra
 * column.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.ExampleHost;
import kd.bos.algo.DataSet;
import kd.bos.db.DataStore;
import kd.bos.entity.report.ReportColumn;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.impl.SalarySumRptParamHandler;
import kd.swc.hsas.report.web.SalaryAsyncSumAbstractPlugin;
import org.junit.jupiter.api.Test;

class SalarySumQueryRptTest {

    @Test
    void sumsEachGroupCountsPeopleAndAddsCurrencyTotals() throws Exception {
        ExampleHost.Report report = Reports.run("SalarySumQueryRpt", "rptscheme=1");
        assertEquals(List.of("序号", "归属期间", "组织", "币别", "人数", "基本工资", "绩效奖金"),
            report.columns().stream().map(ReportColumn::getCaption).toList());
        // Data rows are ordered by period and then organisation. One total row follows for each
        // currency, each counting all 6 people.
        assertEquals(List.of(
            "1\t2026-01\t总公司\t1\t1\t13000.00\t750.50",
            "2\t2026-01\t研发中心\t1\t3\t29000.00\t1751.50",
            "3\t2026-01\t销售中心\t2\t2\t21000.00\t600.50",
            "4\t2026-02\t总公司\t1\t1\t13100.00\t750.50",
            "5\t2026-02\t研发中心\t1\t3\t29300.00\t1751.50",
            "6\t2026-02\t销售中心\t2\t2\t21200.00\t1251.00",
            "总计\t\t\t1\t6\t84400.00\t5004.00",
            "总计\t\t\t2\t6\t42200.00\t1851.50"), report.lines());
        assertEquals(100, report.progress());
    }

    @Test
    void hidesTotalsAndShowsColumnsWithoutRows() throws Exception {
        // Without totals, 6 rows remain. A filter matching nothing still yields the 7 columns and
        // progress 100.
        assertEquals(6, Reports.run("SalarySumQueryRpt", "rptscheme=1", "showtotal=false").rows().size());
        ExampleHost.Report empty = Reports.run("SalarySumQueryRpt", "rptscheme=1", "payrollgroup=999");
        assertEquals(List.of(), empty.rows());
        assertEquals(7, empty.columns().size());
        assertEquals(100, empty.progress());
    }

    @Test
    void refusesTooManyDimensions() throws Exception {
        DataStore.load(java.nio.file.Paths.get("example/data"));
        List<Map<String, Object>> rows = DataStore.rows("hsas_calpersonrptquery");
        Map<String, Object> template = rows.get(0);
        // The loop adds 10001 rows, each with its own period, which is too many dimension values,
        // so the report returns only a message and no rows.
        for (long i = 0; i <= 10000; i++) {
            Map<String, Object> row = new HashMap<>(template);
            row.put("id", 100000 + i);
            row.put("belongperiod", "P" + i);
            rows.add(row);
        }
        ExampleHost.Report report = Reports.runLoaded("SalarySumQueryRpt", "rptscheme=1");
        assertTrue(report.message().startsWith("查询维度数据过大"), report.message());
        assertEquals(List.of(), report.rows());
    }

    @Test
    void missingItemResultCountsAsZero() throws Exception {
        // The filters narrow to one group and one month, and the first row's item 1002 sum is
        // still 600.50.
        ExampleHost.Report report = Reports.run("SalarySumQueryRpt", "rptscheme=1", "showtotal=false",
            "payrollgroup=102", "startdate=2026-01-01", "enddate=2026-01-31");
        assertEquals(new BigDecimal("600.50"), report.rows().get(0).getBigDecimal("item_1002"));
    }

    /** A report whose person-count hook adds a column. */
    public static class PersonNumHookRpt extends SalaryAsyncSumAbstractPlugin {
        @Override
        protected DataSet buildResultData() {
            // Returns the person-count result directly, so the hook's column reaches the report.
            return addPersonNumField(preDataSet.copy());
        }

        @Override
        protected DataSet addCustomFieldWhenAddPersonNumField(DataSet dataSet) {
            // Adds a constant text column from the hook.
            return dataSet.addField("'hooked'", "hookfield");
        }

        @Override
        protected SalaryRptParamHandler getRptQueryParamHandler() {
            return new SalarySumRptParamHandler();
        }
    }

    @Test
    void personNumHookResultIsKept() throws Exception {
        // The plug-in is run by its class name on the sample data directory.
        ExampleHost.Report report = ExampleHost.run(PersonNumHookRpt.class.getName(), Paths.get("example/data"),
            Map.of("rptscheme", "1"));
        assertEquals("hooked", report.rows().get(0).getString("hookfield"));
    }
}
