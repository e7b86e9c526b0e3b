/*
 * Runs VnInsuredQueryRpt with rptscheme=4 and expects exactly the column captions 姓名 then 工号, and
 * a single line with testName and testNumber separated by a tab.
 */
package kd.swc.hsas.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.ExampleHost;
import kd.bos.entity.report.ReportColumn;
import org.junit.jupiter.api.Test;

class VnInsuredQueryRptTest {

    @Test
    void showsTheSampleRowUnderTheSchemeColumns() throws Exception {
        ExampleHost.Report report = Reports.run("VnInsuredQueryRpt", "rptscheme=4");
        assertEquals(List.of("姓名", "工号"), report.columns().stream().map(ReportColumn::getCaption).toList());
        assertEquals(List.of("testName\ttestNumber"), report.lines());
    }
}
