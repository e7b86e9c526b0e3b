/*
 * Runs the detail report through the example host on the sample data. The tests check the row
 * layout for each sum type, the grand total, and an empty result. They also check larger generated
 * data that exceeds one 5000-row page, making sure every row appears once and each employee's rows
 * stay together.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.ExampleHost;
import kd.bos.algo.Row;
import kd.bos.db.DataStore;
import org.junit.jupiter.api.Test;

class SalaryDetailQueryRptTest {

    /**
     * The grand total counts 6 people and is the same for every sum type.
     */
    private static final String TOTAL = "总计\t6人数\t\t\t\t\t2\t126600.00\t6855.50";

    @Test
    void listsEveryResultRowThenTheGrandTotal() throws Exception {
        // Sum type 1 lists the 12 detail rows and then the total: 13 lines.
        List<String> lines = Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=1").lines();
        assertEquals(13, lines.size());
        assertEquals("1\tE001\t张三\t研发中心\t2026-01-25\t2026-01\t1\t8000.00\t500.50", lines.get(0));
        assertEquals("8\tE004\t赵六\t销售中心\t2026-02-25\t2026-02\t2\t11100.00\t650.50", lines.get(7));
        assertEquals(TOTAL, lines.get(12));
    }

    @Test
    void sumTypesGiveSubtotalsPerEmployee() throws Exception {
        // Sum type 0 gives one subtotal for each of the 6 employees, then the total: 7 lines.
        List<String> subtotals = Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=0").lines();
        assertEquals(7, subtotals.size());
        assertEquals("小计\tE004\t赵六\t\t\t\t2\t22100.00\t650.50", subtotals.get(3));
        assertEquals(TOTAL, subtotals.get(6));

        // Sum type 2 gives 12 detail rows plus 6 subtotals plus the total: 19 lines.
        List<String> both = Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=2").lines();
        assertEquals(19, both.size());
        assertEquals("3\tE002\t李四\t研发中心\t2026-01-25\t2026-01\t1\t9000.00\t550.50", both.get(3));
        assertEquals("小计\tE002\t李四\t\t\t\t1\t18100.00\t1101.00", both.get(5));
        assertEquals(TOTAL, both.get(18));

        // Hiding the total leaves the 12 detail rows.
        assertEquals(12, Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=1", "showtotal=false")
            .rows().size());
        // A payroll group that matches nothing gives no rows but still all 9 columns.
        ExampleHost.Report empty = Reports.run("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=2",
            "payrollgroup=999");
        assertEquals(List.of(), empty.rows());
        assertEquals(9, empty.columns().size());
    }

    /** More employees with one result per period each, e.g. 1800 with three: 5412 rows, over one page of 5000. */
    private static void addEmployees(int employees, int periods) throws Exception {
        // The sample data is reloaded first, so rows added by an earlier test do not carry over.
        DataStore.load(Paths.get("example/data"));
        List<Map<String, Object>> calPersons = DataStore.rows("hsas_calpersonrptquery");
        Map<String, Object> template = calPersons.get(0);
        for (int employee = 0; employee < employees; employee++) {
            for (int period = 0; period < periods; period++) {
                Map<String, Object> calPerson = new HashMap<>(template);
                // The ids stay unique for up to three periods. For example, employee 1, period 0
                // gives 100003, after employee 0's 100000 to 100002.
                long id = 100000L + employee * 3 + period;
                calPerson.put("id", id);
                calPerson.put("empnumber", String.format("F%04d", employee));
                calPerson.put("hsbs_employee.id", 10000L + employee);
                calPerson.put("belongperiod", "2026-0" + (period + 1));
                calPersons.add(calPerson);
                // Each generated row has one result of 1.00 for item 1001.
                DataStore.rows("hsas_caltableentry").add(Map.of("calperson", id, "itemtype", "item",
                    "itemid", 1001L, "value", new java.math.BigDecimal("1.00")));
            }
        }
    }

    @Test
    void reportOverMoreThanOnePageHoldsEveryRowOnce() throws Exception {
        addEmployees(1800, 3);
        List<Row> rows = Reports.runLoaded("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=1").rows();
        // 1800 × 3 = 5400 generated rows plus 12 sample rows gives 5412, plus the total row. The
        // sequence must run 1 to 5412 without a gap across the page edge.
        assertEquals(5413, rows.size());
        for (int i = 0; i < 5412; i++) {
            assertEquals(String.valueOf(i + 1), rows.get(i).getString("seq"));
        }
        // 1800 new people plus the 6 sample people gives 1806. Item 1001 totals 126600.00 + 5400 ×
        // 1.00 = 132000.00.
        assertEquals("1806人数", rows.get(5412).getString("empnumber"));
        assertEquals("132000.00", rows.get(5412).getString("item_1001"));
    }

    @Test
    void reportOfExactlyOnePageEndsWithItsGrandTotal() throws Exception {
        // 2494 × 2 + 12 = 5000 rows, exactly one page. The total comes after them, with 2494 + 6 =
        // 2500 people.
        addEmployees(2494, 2);
        List<Row> rows = Reports.runLoaded("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=1").rows();
        assertEquals(5001, rows.size());
        assertEquals("5000", rows.get(4999).getString("seq"));
        assertEquals("2500人数", rows.get(5000).getString("empnumber"));
    }

    @Test
    void employeeCutAtThePageEdgeStaysWhole() throws Exception {
        addEmployees(1800, 3);
        // 5412 detail rows, 1806 subtotals and one total.
        List<Row> rows = Reports.runLoaded("SalaryDetailQueryRpt", "rptscheme=2", "sumtype=2").rows();
        assertEquals(5412 + 1806 + 1, rows.size());
        List<String> seqs = new ArrayList<>();
        String employee = null;
        int employeeRows = 0;
        // The 12 sample detail rows and their 6 subtotals come first and are skipped, and the
        // total at the end is excluded.
        for (Row row : rows.subList(12 + 6, rows.size() - 1)) {
            if ("小计".equals(row.getString("seq"))) {
                assertEquals(employee, row.getString("empnumber"));
                // Every generated employee must show all 3 rows before its subtotal, even where a
                // page edge falls inside them, so the subtotal is 3.00.
                assertEquals(3, employeeRows, employee);
                assertEquals("3.00", row.getString("item_1001"));
                employeeRows = 0;
            } else {
                employee = row.getString("empnumber");
                employeeRows++;
                seqs.add(row.getString("seq"));
            }
        }
        assertEquals(5400, seqs.size());
        // Generated detail rows continue the numbering from 13 up to 5412.
        assertEquals("13", seqs.get(0));
        assertEquals("5412", seqs.get(5399));
        assertEquals("总计", rows.get(rows.size() - 1).getString("seq"));
        assertEquals("1806人数", rows.get(rows.size() - 1).getString("empnumber"));
    }
}
