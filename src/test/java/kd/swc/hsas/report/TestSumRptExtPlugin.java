/*
 * Feeds the summary report's query hooks from static fields that a test sets first: a non-null
 * extra filter is appended to the query's filters, and the data-rule filter list is handed over as
 * the result, null included.
 */
package kd.swc.hsas.report;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.salaryrpt.BuildRptDataRuleFilterEventArgs;
import kd.sdk.swc.hsas.common.events.salaryrpt.SalaryRptQueryParamEventArgs;
import kd.sdk.swc.hsas.formplugin.extpoint.salaryrpt.ISalarySumRptExtPlugin;

/** An extension listed for the summary report's extension point; a test sets what it adds. */
public class TestSumRptExtPlugin implements ISalarySumRptExtPlugin {
    /**
     * Static, so a value one test sets stays for the next test until it is reset.
     */
    static QFilter extFilter;
    static List<QFilter> dataRuleFilters;

    @Override
    public void beforeQueryAddExtFilter(SalaryRptQueryParamEventArgs args) {
        if (extFilter != null) {
            args.getFilters().add(extFilter);
        }
    }

    @Override
    public void beforeQueryAddDataRuleFilter(BuildRptDataRuleFilterEventArgs args) {
        args.setResultDataRuleFilters(dataRuleFilters);
    }
}
