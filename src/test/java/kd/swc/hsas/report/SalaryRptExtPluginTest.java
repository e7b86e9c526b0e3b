/*
 * Checks the summary report's extension hooks through static fields of a test extension plug-in:
 * an extension filter, and data-rule filters that take effect only when non-empty.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SalaryRptExtPluginTest {

    /**
     * The static filters are cleared after each test, so later reports run without them.
     */
    @AfterEach
    void reset() {
        TestSumRptExtPlugin.extFilter = null;
        TestSumRptExtPlugin.dataRuleFilters = null;
    }

    private static List<String> summaryLines() throws Exception {
        return Reports.run("SalarySumQueryRpt", "rptscheme=1", "showtotal=false").lines();
    }

    @Test
    void extensionFilterNarrowsTheRows() throws Exception {
        TestSumRptExtPlugin.extFilter = new QFilter("empnumber", "in", List.of("E003"));
        // Only E003's rows remain, one per period.
        assertEquals(List.of("1\t2026-01\t销售中心\t2\t1\t10000.00\t600.50",
            "2\t2026-02\t销售中心\t2\t1\t10100.00\t600.50"), summaryLines());
    }

    @Test
    void onlyNonEmptyDataRuleFiltersTakeEffect() throws Exception {
        // An empty rule list leaves all 6 rows. One rule on the period keeps only February's 3
        // rows.
        TestSumRptExtPlugin.dataRuleFilters = List.of();
        assertEquals(6, summaryLines().size());
        TestSumRptExtPlugin.dataRuleFilters = List.of(new QFilter("belongperiod", "=", "2026-02"));
        assertEquals(3, summaryLines().size());
    }
}
