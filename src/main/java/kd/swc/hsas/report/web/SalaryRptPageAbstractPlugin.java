/*
 * Splits report data into pages and batches. queryBatchBy queries only the first page and records
 * how many batches it produced; that count is also the index of an extra placeholder batch. When
 * the host asks for the first page's last batch or the placeholder, the remaining data is loaded
 * once. Ordinary batches then go straight to doQuery. The placeholder returns every batch added
 * after the first page as one union, or an empty set with the result row layout if none were
 * added.
 */
package kd.swc.hsas.report.web;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 分页查询的报表插件：先查首页并分批，另多返回一个占位批次；查询首页最后一批时先加载剩余数据，
 * 无新增批次则该批带出总计，否则占位批次依次返回新增的批次，总计行在最后
 */
public abstract class SalaryRptPageAbstractPlugin extends SalaryRptBaseAbstractPlugin {

    /**
     * 首页批次数，即占位批次的序号
     */
    private int firstPageBatch;

    @Override
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        DataSet batchDataSet = doQueryBatchBy(queryParam, queryInfo, false);
        // The count is read after the first page has been batched. For example, batches 0 to 2
        // give firstPageBatch 3, which is the placeholder's index.
        firstPageBatch = queryInfo.getTotalBatch();
        return batchDataSet;
    }

    @Override
    protected DataSet query(ReportQueryParam queryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        int currentBatchIndex = queryParam.byBatchInfo().getCurrentBatchIndex();
        // With firstPageBatch 3, a request for batch 2 or 3 triggers loading the rest. Loading is
        // skipped once the query info reports that everything is loaded.
        if (!queryInfo.isLoadAll() && currentBatchIndex >= firstPageBatch - 1) {
            doQueryBatchBy(queryParam, queryInfo, true);
        }
        if (currentBatchIndex != firstPageBatch) {
            return doQuery(queryParam, selectObj, queryInfo);
        }
        // 占位批次：依次返回首页之后新增的批次
        DataSet result = null;
        // If loading raised the total from 3 to 5, batches 3 and 4 are queried and unioned. If
        // nothing was added, the loop does not run.
        for (int batchIndex = firstPageBatch; batchIndex < queryInfo.getTotalBatch(); batchIndex++) {
            queryParam.byBatchInfo().setCurrentBatchIndex(batchIndex);
            DataSet batchDataSet = doQuery(queryParam, selectObj, queryInfo);
            result = result == null ? batchDataSet : result.union(batchDataSet);
        }
        // The host's batch index is put back after it was moved for each added batch.
        queryParam.byBatchInfo().setCurrentBatchIndex(currentBatchIndex);
        return result == null ? SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), null,
            this.getClass().getName()) : result;
    }

    /**
     * 缓存是否已全部加载
     */
    protected void cacheIsLoadAll(SalaryRptQueryInfo queryInfo) {
        // The flag is stored in the page cache under this report page's id.
        new SWCPageCache(queryInfo.getPageId()).put("isLoadAll", queryInfo.isLoadAll());
    }

    /**
     * 分页查询数据id并分批缓存
     *
     * @param isLoadAll 是否加载剩余全部数据
     * @return 每批一行的批次数据集
     */
    protected abstract DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo,
        boolean isLoadAll);

    /**
     * 查询当前批次的数据
     */
    protected abstract DataSet doQuery(ReportQueryParam queryParam, Object selectObj, SalaryRptQueryInfo queryInfo);
}
