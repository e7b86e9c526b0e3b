package kd.swc.hsas.report.web;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 分页查询的报表插件：先查首页并分批，未全部加载时多返回一个占位批次，查询该批次时加载剩余数据
 */
public abstract class SalaryRptPageAbstractPlugin extends SalaryRptBaseAbstractPlugin {

    @Override
    protected DataSet queryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo) {
        return doQueryBatchBy(queryParam, queryInfo, false);
    }

    @Override
    protected DataSet query(ReportQueryParam queryParam, Object selectObj, SalaryRptQueryInfo queryInfo) {
        int currentBatchIndex = queryParam.byBatchInfo().getCurrentBatchIndex();
        if (queryInfo.isLoadAll() || currentBatchIndex != queryInfo.getTotalBatch()) {
            return doQuery(queryParam, selectObj, queryInfo);
        }
        // 最后的占位批次：加载剩余数据，依次返回新增的批次，总计行在最后
        doQueryBatchBy(queryParam, queryInfo, true);
        DataSet result = null;
        for (int batchIndex = currentBatchIndex; batchIndex < queryInfo.getTotalBatch(); batchIndex++) {
            queryParam.byBatchInfo().setCurrentBatchIndex(batchIndex);
            DataSet batchDataSet = doQuery(queryParam, selectObj, queryInfo);
            result = result == null ? batchDataSet : result.union(batchDataSet);
        }
        queryParam.byBatchInfo().setCurrentBatchIndex(currentBatchIndex);
        return result == null ? SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), null,
            this.getClass().getName()) : result;
    }

    /**
     * 缓存是否已全部加载
     */
    protected void cacheIsLoadAll(SalaryRptQueryInfo queryInfo) {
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
