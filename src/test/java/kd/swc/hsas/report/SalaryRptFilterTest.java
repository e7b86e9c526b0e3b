/*
 * Checks that each filter item narrows the rows of all three reports, that blank items add no
 * filter, and that the payroll date column is shown as text.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.ExampleHost;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.swc.hsas.report.helper.SalaryRptQueryParamHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SalaryRptFilterTest {

    /**
     * Each case is plugin, then space-separated filter items, then the expected row count. An
     * empty value such as "payrollgroup=" adds no filter, so all 6 rows remain.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "SalarySumQueryRpt|rptscheme=1 payrollgroup=101|4",
        "SalarySumQueryRpt|rptscheme=1 payrollgroup=101,102|6",
        "SalarySumQueryRpt|rptscheme=1 attachadminorg=3|2",
        "SalarySumQueryRpt|rptscheme=1 startdate=2026-02-01|3",
        "SalarySumQueryRpt|rptscheme=1 payrollgroup=|6",
        "SalaryDetailQueryRpt|rptscheme=2 sumtype=1 adminorg=4|4",
        "SalaryDetailQueryRpt|rptscheme=2 sumtype=1 adminorg=2,4|6",
        "SalaryDetailQueryRpt|rptscheme=2 sumtype=1 enddate=2026-01-31|6",
        "SalaryDetailQueryRpt|rptscheme=2 sumtype=1 startdate=2026-01-01 enddate=2026-01-31 payrollgroup=102|2",
        "SalaryDptMonthSumQueryRpt|rptscheme=3 countstructure=1 adminorg=1 lastlevel=2 startperiod=2026-02|3",
        "SalaryDptMonthSumQueryRpt|rptscheme=3 countstructure=1 adminorg=1 lastlevel=2 endperiod=2026-01|3",
    })
    void filterItemsNarrowTheRows(String plugin, String items, int rows) throws Exception {
        // showtotal=false is appended to every case, so total rows do not count toward the
        // expected number.
        String[] filterItems = (items + " showtotal=false").split(" ");
        assertEquals(rows, Reports.run(plugin, filterItems).rows().size());
    }

    @Test
    void emptyItemsAddNoFilter() {
        FilterInfo filterInfo = new FilterInfo();
        // A value of a single space is treated as empty, so each filter builder returns null.
        filterInfo.addFilterItem("adminorg", " ");
        assertNull(SalaryRptQueryParamHelper.buildBaseDataIdFilter(filterInfo, "adminorg", "adminorg"));
        assertNull(SalaryRptQueryParamHelper.buildTimeFilter(filterInfo));
        assertNull(SalaryRptQueryParamHelper.buildPeriodFilter(filterInfo));
    }

    @Test
    void payrollDateIsShownAsText() throws Exception {
        ExampleHost.Report report = Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=1");
        // The payroll date column's field type must be text.
        assertEquals("text", report.columns().stream().filter(c -> c.getFieldKey().endsWith("payrolldate"))
            .map(ReportColumn::getFieldType).findFirst().orElseThrow());
    }
}
