/*
 * Serves a Vietnamese insurance declaration report from fixed sample data instead of real queries.
 * The batch query returns a one-row set holding only id 1. The main query returns a single
 * employee row with placeholder name and number. The parameter handler is still supplied for the
 * inherited query flow.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.impl.VnInsuredRptParamHandler;

/**
 * Description: 越南五险一金申报表
 *
 */
public class VnInsuredQueryRpt extends SalaryRptBaseAbstractPlugin {

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new VnInsuredRptParamHandler();
    }

    /**
     * 返回示例批量数据
     *
     * @param queryParam 报表查询参数
     * @param queryInfo  报表查询封装类
     * @return 示例批量数据集
     */
    @Override
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        // Ignores both arguments, so every query yields the same batch row.
        return batchDataSet();
    }

    /**
     * 返回示例业务数据
     *
     * @param queryParam   报表查询参数
     * @param extParam     扩展查询参数
     * @param salaryRptQueryInfo 报表查询封装类
     * @return 示例业务数据集
     */
    @Override
    protected DataSet query(ReportQueryParam queryParam, Object extParam, SalaryRptQueryInfo salaryRptQueryInfo) {
        // Ignores all arguments, so filters have no effect on the returned row.
        return demoDataSet();
    }


    private DataSet batchDataSet() {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"id"}, new DataType[]{DataType.IntegerType});
        // The expected size is only a capacity hint; the list still grows to hold the added row.
        List<Object[]> values = Lists.newArrayListWithExpectedSize(0);
        values.add(new Object[]{1});

        // The name suffix gives this Algo instance a different name from the one built in
        // demoDataSet.
        return Algo.create(this.getClass().getName() + "5").createDataSet(values, rowMeta);
    }

    private DataSet demoDataSet() {
        // The three columns are typed integer, string and string, and each value in the row must
        // follow that order.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{"id", "employee.name", "employee.empnumber"},
                new DataType[]{DataType.IntegerType, DataType.StringType, DataType.StringType});
        List<Object[]> values = Lists.newArrayListWithExpectedSize(0);
        values.add(new Object[]{1, "testName", "testNumber"});

        return Algo.create(this.getClass().getName() + "6").createDataSet(values, rowMeta);
    }

}
