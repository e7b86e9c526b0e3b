// Stand-in for the host platform's report data plug-in base class, which its report framework calls.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportListDataPlugin {
    private int progress;

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj);

    /** Null: the report is not queried in batches. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        return columns;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
