/*
 * Builds a paged salary detail report in two phases: doQueryBatchBy reads only row ids page by
 * page from a query entity, splits them into batches and caches each batch under the page id, and
 * then doQuery is called once per batch index to load that batch's full rows. A batch is either a
 * fixed run of ids (sum type "1") or runs of whole employees, so subtotals per employee never
 * straddle two batches. Running state lives in the query info's custom parameters: the last
 * employee number read, the last sequence number, the sort keys and the grand total map, all
 * carried from one batch to the next. Detail rows get rowtype 1, subtotal rows 2 and the grand
 * total row 3, and sorting on rowtype keeps each subtotal after its employee's rows.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.entity.SalaryRptQueryInfo;
import kd.swc.hsas.report.helper.CalPersonQueryHelper;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.impl.SalaryDetailRptParamHandler;
import kd.swc.hsbp.business.report.ReportTplHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪资明细查询报表
 */
public final class SalaryDetailQueryRpt extends SalaryRptPageAbstractPlugin {

    /**
     * Logger for this report. Several methods also use the inherited logger and timeLog.
     */
    private final Log LOGGER = LogFactory.getLog(SalaryDetailQueryRpt.class);

    /**
     * 分页缓存人员编号
     */
    private final String CACHEKEY_LASTBATCHENDEMPNUMBER = "lastBatchEndEmpNumber";

    /**
     * Key in the running total map that holds the person count shown in the total row's employee
     * number column.
     */
    private final String CACHEKEY_COUNT = "count";

    /**
     * Custom parameter key for the total map, which accumulates sums across batches until the last
     * batch adds the total row.
     */
    private final String CACHEKEY_TOTALMAP = "totalMap";

    /**
     * Fetches ids in pages of queryByBatchSize and assigns them to batches of about batchSize,
     * continuing the batch numbering stored in queryInfo. Without isLoadAll only the first page is
     * read. With isLoadAll the remaining pages are read until a page comes back short. Batch ids
     * are cached, and the returned placeholder data set has one row per batch; doQuery later
     * resolves each row to real ids by index.
     */
    @Override
    protected DataSet doQueryBatchBy(ReportQueryParam queryParam, SalaryRptQueryInfo queryInfo, boolean isLoadAll) {
        // 查询分页数量
        int queryByBatchSize = queryInfo.getQueryByBatchSize();
        // 单页数量
        int batchSize = queryInfo.getBatchSize();
        // The report's query entity; the cast assumes the configured code resolves to a query
        // entity type.
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        // For KSQL-sourced query entities the sort field keys are rewritten before any select or
        // ORDER BY string is built from them.
        if (isKsqlQueryType(queryEntityType.getName())) {
            resetOrderByFieldMap(queryInfo);
        }
        String selectFields = getSelectFields(queryInfo);
        // Guava copies the filters, so the empnumber filter added below for load-all only affects
        // this query.
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        LOGGER.info("SalaryDetailQueryRpt doQueryBatchBy filters:{}", filters);
        timeLog.logStart("SalaryDetailQueryRpt doQueryBatchBy queryId");
        Map<Integer, List<Long>> batchIdMap = Maps.newLinkedHashMapWithExpectedSize(16);
        int totalSize = 0;
        int totalBatch = 0;
        if (isLoadAll) {
            // In the person-grouped modes this excludes employees already loaded by an earlier
            // call, using the last employee number remembered from that call.
            addEndPersonNumFilter(queryInfo, filters);
            // 不按人合计
            if (queryInfo.getSumTypeSign().equals("1")) {
                // In fixed-size mode the first page was already read by the initial non-load-all
                // call, so the offset starts one page in. For example, with pages of 5000, reading
                // resumes at row 5000.
                totalSize = queryByBatchSize;
            } else {
                // Cleared only after the filter above was built from its old value. Each employee
                // is then judged afresh, and the first row always opens a new batch because
                // pageNum is 0.
                queryInfo.addCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, "");
            }
            DynamicObjectCollection idCollection;
            int pageNum = 0;
            do {
                // The offset is totalSize, the count read so far, and the page size is
                // queryByBatchSize. A full page means more rows may follow, so the loop ends on
                // the first short page.
                idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields, filters.toArray(new QFilter[0]), queryInfo.getOrderByStr(), totalSize, queryByBatchSize);
                if (idCollection == null) {
                    break;
                }
                totalBatch = countTotalBatch(idCollection, queryInfo, batchIdMap, batchSize, selectFields,
                        isLoadAll, pageNum++);
                // Stored after every page because the batching methods continue numbering from
                // queryInfo.getTotalBatch().
                queryInfo.setTotalBatch(totalBatch);
                totalSize += idCollection.size();
            } while (idCollection.size() >= queryByBatchSize);
        } else {
            DynamicObjectCollection idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields, filters.toArray(new QFilter[0]), queryInfo.getOrderByStr(), 0, queryByBatchSize);
            if (idCollection != null) {
                totalSize = idCollection.size();
                totalBatch = countTotalBatch(idCollection, queryInfo, batchIdMap, batchSize, selectFields, isLoadAll, 0);
                queryInfo.setTotalBatch(totalBatch);
            }

        }
        logger.info("SalaryDetailQueryRpt doQueryBatchBy totalSize {} - totalBatch：{}", totalSize, totalBatch);
        // A first page shorter than the page size means every row was read, so the report is
        // marked fully loaded and that flag is cached for later calls.
        if (!isLoadAll && totalSize < queryByBatchSize) {
            queryInfo.setLoadAll(true);
            cacheIsLoadAll(queryInfo);
        } else {
            queryInfo.setLoadAll(isLoadAll);
        }
        cacheBatchIds(queryInfo, batchIdMap);
        // One row per batch: each placeholder row below stands for one batch, and its index is
        // what doQuery receives as currentBatchIndex.
        queryParam.byBatchInfo().setCountPerBatch(1);
        List<Long> queryByIds = Lists.newArrayListWithCapacity(0);
        if (!isLoadAll) {
            // One zero id per batch plus one, so the framework pages over totalBatch + 1 rows. In
            // load-all mode the list stays empty and buildBatchDataSet returns null.
            queryByIds = rebuildBatchIds(totalBatch + 1);
        }
        return buildBatchDataSet(queryByIds);
    }

    /**
     * Asks the HR metadata service for the entity's release info. The result is true only when its
     * datasourcetype is exactly "KSQL"; no info gives false.
     */
    private boolean isKsqlQueryType(String name) {
        DynamicObject data = (DynamicObject) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSQueryService", "getEntityReleaseInfoByName", new Object[]{name});
        if (data == null) {
            return false;
        }
        String dataSourceType = data.getString("datasourcetype");
        if ("KSQL".equals(dataSourceType)) {
            return true;
        }
        return false;
    }

    /**
     * Replaces each sort field key with the key returned by ReportTplHelper.getOrderByKey and
     * keeps the sort directions and order through a linked map. entityTypeMap is shared so entity
     * types are looked up once per call. Nothing changes when there is no sort or the page cache
     * flag forbidUseIdOrder is true.
     */
    private void resetOrderByFieldMap(SalaryRptQueryInfo queryInfo) {
        Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
        if (orderByFieldMap == null || orderByFieldMap.size() == 0) {
            return;
        }
        SWCPageCache pageCache = new SWCPageCache(queryInfo.getPageId());
        Boolean forbidUseIdOrder = pageCache.get("forbidUseIdOrder", Boolean.class);
        if (forbidUseIdOrder != null && forbidUseIdOrder == true) {
            return;
        }
        Map<String, MainEntityType> entityTypeMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> newOrderByFieldMap = Maps.newLinkedHashMapWithExpectedSize(orderByFieldMap.size());
        for (Map.Entry<String, String> entry : orderByFieldMap.entrySet()) {
            String fieldCode = entry.getKey();
            String orderBy = ReportTplHelper.getOrderByKey(fieldCode, entityTypeMap);
            newOrderByFieldMap.put(orderBy, entry.getValue());
        }
        queryInfo.setOrderByFieldMap(newOrderByFieldMap);
    }

    /**
     * Loads and shapes one batch: it fetches the cached ids for currentBatchIndex, builds the
     * detail rows, sorts and numbers them, then adds subtotals and, on the last batch, the grand
     * total. A missing or empty batch yields an empty data set with the report's row meta rather
     * than null.
     */
    @Override
    protected DataSet doQuery(ReportQueryParam reportQueryParam, Object param, SalaryRptQueryInfo queryInfo) {
        int currentBatchIndex = reportQueryParam.byBatchInfo().getCurrentBatchIndex();
        List<Long> idList = getCurrentBatchInfo(currentBatchIndex, queryInfo);
        LOGGER.info("SalaryDetailQueryRpt doQuery currentBatchIndex:{}", currentBatchIndex);
        if (idList == null || idList.isEmpty()) {
            LOGGER.info("SalaryDetailQueryRpt doQuery currentBatchIndex:{} idList is null or empty, return null.", currentBatchIndex);
            return SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), null, this.getClass().getName());
        }
        LOGGER.info("SalaryDetailQueryRpt doQuery idList size {}", idList.size());
        timeLog.logStart("SalaryDetailQueryRpt doQuery queryDetail");
        List<String> mainSelectFieldList = queryInfo.getMainSelectFields();
        Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
        if (orderByFieldMap != null) {
            // Sort fields are added to the selected fields because orderBy can only sort on
            // columns that exist in the detail data set.
            for (String orderField : orderByFieldMap.keySet()) {
                if (!mainSelectFieldList.contains(orderField)) {
                    mainSelectFieldList.add(orderField);
                }
            }
        }
        // 只关闭不作为最终结果返回的结果集
        DataSet dataSetFinal = null;
        DataSet resultSet = null, detailDataSetCopy = null;
        DataSet detailDataSet = new CalPersonQueryHelper().buildDetailDataSet(queryInfo.getQueryEntityCode(), idList, mainSelectFieldList, queryInfo.getItemTypeToIdMap(), queryInfo.getDataTypeMap(), queryInfo.getStatisticsTagRelMap());
        timeLog.logEnd("SalaryDetailQueryRpt doQuery queryDetail");

        try {
            // Constant 1 marks detail rows. Subtotal rows use 2 and the total row 3, so sorting
            // with rowtype places them after the rows they summarise.
            detailDataSet = detailDataSet.addField("1", "rowtype");
            String[] orderBy = getOrderBy(queryInfo);
            if (orderBy != null) {
                detailDataSet = detailDataSet.orderBy(orderBy);
            }
            // Sequence numbers are assigned after sorting, so they follow display order and
            // continue from the previous batch.
            detailDataSet = addSeq(queryInfo, detailDataSet, idList.size());
            // The copy feeds the subtotal path, which closes its input. The original is kept for
            // the totals in addTotalDataSet.
            detailDataSetCopy = detailDataSet.copy();
            resultSet = addSubTotalDataSet(queryInfo, detailDataSetCopy, orderBy);
            dataSetFinal = addTotalDataSet(resultSet, detailDataSet, queryInfo, currentBatchIndex);
            return dataSetFinal;
        } finally {
            // Closes every intermediate data set except the one returned, which the caller still
            // has to read.
            if (detailDataSet != dataSetFinal) {
                detailDataSet.close();
            }
            if (resultSet != null && resultSet != dataSetFinal) {
                resultSet.close();
            }
            if (detailDataSetCopy != null && detailDataSetCopy != dataSetFinal) {
                detailDataSetCopy.close();
            }
        }

    }

    /**
     * Chooses fixed-size batching for sum type "1" and employee-aligned batching otherwise. Both
     * add entries to batchIdMap and return the new highest batch number.
     */
    private int countTotalBatch(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap, int batchSize, String selectFields, boolean isLoadAll, int pageNum) {
        int totalBatch;
        if (queryInfo.getSumTypeSign().equals("1")) {
            totalBatch = collectionBatchBy(idCollection, queryInfo, batchIdMap, batchSize);
        } else {
            totalBatch = collectionPersonBatchBy(idCollection, queryInfo, batchIdMap, batchSize, isLoadAll, selectFields, pageNum);
        }
        return totalBatch;
    }

    /**
     * Numbers rows 1..n with a running balance over a constant 1, shifts them by the previous
     * batch's last number and stores the result as a string in seq. For example, lastSeq 200 and
     * three rows give "201", "202", "203", and 203 is saved for the next batch.
     */
    private DataSet addSeq(SalaryRptQueryInfo queryInfo, DataSet detailDataSet, int size) {
        Integer lastSeq = queryInfo.getCustomPara("lastSeq", Integer.class);
        if (lastSeq == null) {
            lastSeq = 0;
        }
        queryInfo.addCustomPara("lastSeq", size + lastSeq);
        detailDataSet = detailDataSet.addField("1", "seqnumber").addBalanceField("seqnumber", "balance");
        detailDataSet = detailDataSet.addField("balance + " + lastSeq, "balance");
        detailDataSet = detailDataSet.addField("cast(balance as string)", "seq");
        return detailDataSet.removeFields("seqnumber").removeFields("balance");
    }

    /**
     * Starts a new list at the first id and whenever the current one is full, numbering batches
     * from queryInfo's count. For example, with count 0, batchSize 2 and ids a..e, the result is
     * {1:[a,b], 2:[c,d], 3:[e]} and the method returns 3. Keys are 1-based; cacheBatchIds
     * subtracts one.
     */
    private int collectionBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap, int batchSize) {
        List<Long> batchIds = Lists.newArrayListWithExpectedSize(batchSize);
        int totalBatch = queryInfo.getTotalBatch();
        for (int i = 0; i < idCollection.size(); i++) {
            if (i == 0 || batchIds.size() == batchSize) {
                totalBatch++;
                batchIds = Lists.newArrayListWithExpectedSize(batchSize);
                batchIdMap.put(totalBatch, batchIds);
            }
            batchIds.add(idCollection.get(i).getLong("id"));
        }
        return totalBatch;
    }

    /**
     * Groups ids by employee number, which the sort keeps contiguous, and opens a new batch only
     * where the employee changes and the current batch has reached batchSize. One person's rows
     * therefore always share a batch, and a batch may exceed batchSize. For example, with
     * batchSize 2, rows A,A,A,B give [A,A,A] then [B]. Filling resumes in the batch left open by
     * the previous page.
     */
    private int collectionPersonBatchBy(DynamicObjectCollection idCollection, SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap, int batchSize, boolean isLoadAll, String selectFields, int pageNum) {
        String lastEmpNumber = queryInfo.getCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, String.class), currEmpNumber;
        lastEmpNumber = lastEmpNumber == null ? "" : lastEmpNumber;
        int totalBatch = queryInfo.getTotalBatch();
        List<Long> batchIds = batchIdMap.computeIfAbsent(totalBatch,
                key -> Lists.newArrayListWithExpectedSize(batchSize));
        Set<Long> lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);
        for (int i = 0; i < idCollection.size(); i++) {
            DynamicObject dyn = idCollection.get(i);
            currEmpNumber = dyn.getString("empnumber");
            // The very first row opens a new batch even when the previous page ended with the same
            // employee number.
            boolean firstRcdOfFirstBatch = (pageNum == 0 && i == 0);
            if (firstRcdOfFirstBatch || !lastEmpNumber.equals(currEmpNumber)) {
                // Tracks the ids of the current employee only, so after the loop it holds just the
                // last employee's ids from this page.
                lastEmpNumberIds = Sets.newHashSetWithExpectedSize(16);
                if (firstRcdOfFirstBatch || batchIds.size() >= batchSize) {
                    totalBatch++;
                    batchIds = batchIdMap.computeIfAbsent(totalBatch,
                            key -> Lists.newArrayListWithExpectedSize(batchSize));
                }
            }
            Long id = dyn.getLong("id");
            batchIds.add(id);
            lastEmpNumberIds.add(id);
            lastEmpNumber = currEmpNumber;
        }
        // A full page may have cut the last employee's rows off at the page edge. Their ids are
        // removed and all of that employee's rows are queried again, so the batch holds the
        // complete person.
        if (!isLoadAll && idCollection.size() >= queryInfo.getQueryByBatchSize() && !CollectionUtils.isEmpty(batchIds)) {
            batchIds.removeAll(lastEmpNumberIds);
            addPersonData(queryInfo, batchIds, lastEmpNumber, selectFields);
        }
        // Saved for the next page's comparison and for addEndPersonNumFilter on the load-all call.
        queryInfo.addCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, lastEmpNumber);
        return totalBatch;
    }

    /**
     * Applies the sum type: "1" returns the detail rows unchanged, "0" returns only the
     * per-employee subtotal rows, and "2" returns details and subtotals unioned. Any other type
     * returns null. The result is re-sorted so subtotal rows fall in place.
     */
    private DataSet addSubTotalDataSet(SalaryRptQueryInfo queryInfo, DataSet detailDataSet, String[] orderBy) {
        DataSet resultSet = null;
        switch (queryInfo.getSumTypeSign()) {
            case "1":
                // 不按人汇总直接展示完整人员数据
                return detailDataSet;
            case "0":
                resultSet = buildSubTotalDataSet(detailDataSet, queryInfo);
                break;
            case "2":
                try (DataSet subTotalDataSet = buildSubTotalDataSet(detailDataSet.copy(), queryInfo)) {
                    resultSet = detailDataSet.union(subTotalDataSet);
                }
                break;
            default:
                break;
        }
        if (orderBy != null && resultSet != null) {
            resultSet = resultSet.orderBy(orderBy);
        }
        return resultSet;
    }

    /**
     * Splits the comma-separated order string into sort keys. For sum type "2" rowtype is inserted
     * as the third key and the rest shift right, so a,b,c becomes a,b,rowtype,c and each subtotal
     * sorts after its employee's detail rows. That array is built once and reused from the custom
     * parameters.
     */
    private String[] getOrderBy(SalaryRptQueryInfo queryInfo) {
        String orderByStr = queryInfo.getOrderByStr();
        if (StringUtils.isEmpty(orderByStr)) {
            return null;
        }
        String[] orderBy = orderByStr.split(",");
        if (queryInfo.getSumTypeSign().equals("2")) {
            String[] newOrderBy = queryInfo.getCustomPara("newOrderBy", String[].class);
            if (newOrderBy == null) {
                newOrderBy = new String[orderBy.length + 1];
                for (int i = 0; i < newOrderBy.length; i++) {
                    if (i < 2) {
                        // 前两个排序字段不变
                        newOrderBy[i] = orderBy[i];
                    } else if (i == 2) {
                        // rowtype 排序
                        newOrderBy[i] = "rowtype";
                    } else {
                        // 其余往后推一位
                        newOrderBy[i] = orderBy[i - 1];
                    }
                }
                queryInfo.addCustomPara("newOrderBy", newOrderBy);
            }
            return newOrderBy;
        } else {
            return orderBy;
        }
    }

    /**
     * Reads the id list cached by cacheBatchIds under pageId_batch_index. Any failure fetching the
     * cache, such as an expired or unknown id, is logged and gives null, which doQuery treats as
     * an empty batch.
     */
    private List<Long> getCurrentBatchInfo(int currentBatchIndex, SalaryRptQueryInfo queryInfo) {
        String cacheId = queryInfo.getPageId() + "_batch_" + currentBatchIndex;
        CachedDataSet idDataSet;
        try {
            idDataSet = Algo.getCacheDataSet(cacheId);
        } catch (Exception exception) {
            LOGGER.info("SalaryDetailQueryRpt getCurrentBatchInfo getCacheDataSet(cacheId:{}) error : ", cacheId, exception);
            return null;
        }
        List<Row> list = idDataSet.getList(0, idDataSet.getRowCount());
        List<Long> idList = Lists.newArrayListWithExpectedSize(idDataSet.getRowCount());
        list.forEach(obj -> idList.add(obj.getLong("id")));
        return idList;
    }

    /**
     * Returns resultSet as is when totals are hidden. Otherwise this batch's figures are added to
     * the running totals, and the total row is appended only on the last batch index (totalBatch -
     * 1) and only once all data is loaded. detailDataSet is always closed here.
     */
    private DataSet addTotalDataSet(DataSet resultSet, DataSet detailDataSet, SalaryRptQueryInfo queryInfo, int currentBatchIndex) {
        try {
            if (!queryInfo.isShowTotal()) {
                return resultSet;
            }
            Map<String, Object> totalRowInfoMap = cacheTotalRowInfo(detailDataSet, queryInfo);
            // 总计
            if (currentBatchIndex == queryInfo.getTotalBatch() - 1 && queryInfo.isLoadAll()) {
                try (DataSet totalDataSet = buildTotalDataSet(detailDataSet, totalRowInfoMap)) {
                    resultSet = resultSet.union(totalDataSet);
                }
            }
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
        return resultSet;
    }

    /**
     * Builds a select list that turns every column into a constant: seq gets the localized total
     * label, empnumber gets the person count followed by its label, rowtype gets 3, accumulated
     * sums and the currency get their values, and every other column gets null. Keeping the detail
     * column order lets the row union with the detail rows.
     */
    private DataSet buildTotalDataSet(DataSet dataSet, Map<String, Object> totalRowInfoMap) {
        String totalStr = ResManager.loadKDString("总计", "SalaryDetailQueryRpt_1", "swc-hsas-report");
        String personStr = ResManager.loadKDString("人数", "SalaryDetailQueryRpt_2", "swc-hsas-report");
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        String[] totalFieldNames = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Object itemValue = totalRowInfoMap.get(fieldName);
            if (fieldName.equals("seq")) {
                fieldName = "'" + totalStr + "' " + "seq";
            } else if (fieldName.equals("empnumber")) {
                fieldName = "'" + totalRowInfoMap.get(CACHEKEY_COUNT) + personStr + "' as " + "empnumber";
            } else if (fieldName.equals("rowtype")) {
                fieldName = "3 " + "rowtype";
            } else if (itemValue != null) {
                if (itemValue instanceof BigDecimal) {
                    // toPlainString keeps the number out of exponent notation, which could not be
                    // written as a plain literal in the select expression.
                    itemValue = ((BigDecimal) itemValue).toPlainString();
                }
                fieldName = itemValue + " " + fieldName;
            } else {
                fieldName = "null " + fieldName;
            }
            totalFieldNames[i] = fieldName;
        }
        // Grouping with no keys reduces the data set to grouped output, so the constant
        // expressions are selected over that and not repeated once per detail row.
        dataSet = dataSet.groupBy().finish();
        return dataSet.select(totalFieldNames);
    }

    /**
     * Reuses the total map from the custom parameters, or creates one sized for the sum fields
     * plus the count. Each counting step gets its own copy because both close the data set they
     * are given.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> cacheTotalRowInfo(DataSet detailDataSet, SalaryRptQueryInfo queryInfo) {
        Map<String, Object> totalRowInfoMap = queryInfo.getCustomPara(CACHEKEY_TOTALMAP, Map.class);
        if (CollectionUtils.isEmpty(totalRowInfoMap)) {
            totalRowInfoMap = Maps.newLinkedHashMapWithExpectedSize(queryInfo.getSumFieldCodes().size() + 1);
            queryInfo.addCustomPara(CACHEKEY_TOTALMAP, totalRowInfoMap);
        }
        itemValueCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        fileNumberCount(detailDataSet.copy(), queryInfo, totalRowInfoMap);
        return totalRowInfoMap;
    }

    /**
     * Sums each sum field per currency and adds every group's sum to the running value in the map,
     * with null on either side counted as zero. The map's currency entry is overwritten by each
     * group, so it ends up as the currency of the last group read.
     */
    private void itemValueCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo, Map<String, Object> totalRowInfoMap) {
        DataSet totalDataSet = null;
        try {
            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            GroupbyDataSet groupbyDataSet = detailDataSet.groupBy(new String[]
                    {"hsas_calpayrolltask.payrollgroupv.currency"});
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(groupbyDataSet::sum);
            }
            totalDataSet = groupbyDataSet.finish();
            for (Row row : totalDataSet) {
                for (String sumFieldCode : sumFieldCodes) {
                    Object oldValue = totalRowInfoMap.get(sumFieldCode);
                    if (oldValue == null) {
                        oldValue = BigDecimal.ZERO;
                    }
                    BigDecimal currentValue = row.getBigDecimal(sumFieldCode) == null ? BigDecimal.ZERO :
                            row.getBigDecimal(sumFieldCode);
                    currentValue = currentValue.add((BigDecimal) oldValue);
                    totalRowInfoMap.put(sumFieldCode, currentValue);
                }
                // 币别
                totalRowInfoMap.put("hsas_calpayrolltask.payrollgroupv.currency", row.get("hsas_calpayrolltask.payrollgroupv.currency"));
            }
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
            if (totalDataSet != null) {
                totalDataSet.close();
            }
        }

    }

    /**
     * Updates the distinct person count. In sum type "1" one employee can span batches, so a set
     * of employee numbers kept across batches removes duplicates and its size is the count. In the
     * employee-aligned modes each person falls in exactly one batch, so this batch's distinct
     * numbers are added to the stored count; for example, 10 earlier plus 4 here gives 14.
     */
    private void fileNumberCount(DataSet detailDataSet, SalaryRptQueryInfo queryInfo, Map<String, Object> totalRowInfoMap) {
        try {
            int empNumberCount;
            if (queryInfo.getSumTypeSign().equals("1")) {
                Set<String> empNumberSet = queryInfo.getCustomPara("empNumberSet", Set.class);
                if (empNumberSet == null) {
                    empNumberSet = Sets.newHashSetWithExpectedSize(16);
                    queryInfo.addCustomPara("empNumberSet", empNumberSet);
                }
                collectEmpNum(detailDataSet, empNumberSet);
                empNumberCount = empNumberSet.size();
            } else {
                Set<String> currPageEmpNumberSet = Sets.newHashSetWithExpectedSize(16);
                collectEmpNum(detailDataSet, currPageEmpNumberSet);
                Object oldPersonCount = totalRowInfoMap.get(CACHEKEY_COUNT) == null ? 0 :
                        totalRowInfoMap.get(CACHEKEY_COUNT);
                empNumberCount = currPageEmpNumberSet.size() + (int) oldPersonCount;
            }
            totalRowInfoMap.put(CACHEKEY_COUNT, empNumberCount);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }

    }

    /**
     * Adds every non-empty employee number from the rows to the set; rows without one are not
     * counted.
     */
    private void collectEmpNum(DataSet detailDataSet, Set<String> empNumberSet) {
        if (detailDataSet == null || empNumberSet == null) {
            return;
        }
        for (Row row : detailDataSet) {
            String empNumber = row.getString("empnumber");
            if (StringUtils.isEmpty(empNumber)) {
                continue;
            }
            empNumberSet.add(empNumber);
        }
    }

    /**
     * Groups the rows by employee number, employee id and currency, summing each sum field and
     * carrying the name through maxP. It then lays the result out in the detail column order: seq
     * holds the localized subtotal label, rowtype is 2, the group, sum and name columns keep their
     * values and every other column becomes null. The input data set is closed.
     */
    private DataSet buildSubTotalDataSet(DataSet detailDataSet, SalaryRptQueryInfo queryInfo) {
        try {
            Set<String> sumFieldCodes = queryInfo.getSumFieldCodes();
            String subTotalStr = ResManager.loadKDString("'小计'", "MonthlyDeptSalaryQueryRpt_1", "swc-hsas-report");
            GroupbyDataSet subTotalGroupBy =
                    detailDataSet.groupBy(new String[]
                            {"empnumber", "hsbs_employee.id", "hsas_calpayrolltask.payrollgroupv.currency"});
            if (!CollectionUtils.isEmpty(sumFieldCodes)) {
                sumFieldCodes.forEach(subTotalGroupBy::sum);
            }
            // 姓名
            subTotalGroupBy.maxP("hsas_calpayrolltask.payrollgroupv.currency", "name", "name");
            DataSet subTotalDataSet = subTotalGroupBy.finish();
            String[] fieldNames = detailDataSet.getRowMeta().getFieldNames();
            String[] subTotalFieldNames = new String[fieldNames.length];
            for (int i = 0; i < fieldNames.length; i++) {
                String fieldName = fieldNames[i];
                if (fieldName.equals("seq")) {
                    fieldName = subTotalStr + " " + "seq";
                } else if (fieldName.equals("rowtype")) {
                    fieldName = "2 " + "rowtype";
                } else if (sumFieldCodes.contains(fieldName) || fieldName.equals("empnumber") ||
                        fieldName.equals("hsas_calpayrolltask.payrollgroupv.currency") ||
                        fieldName.equals("name") || fieldName.equals("hsbs_employee.id")) {
                } else {
                    fieldName = "null " + fieldName;
                }
                subTotalFieldNames[i] = fieldName;
            }
            return subTotalDataSet.select(subTotalFieldNames);
        } finally {
            if (detailDataSet != null) {
                detailDataSet.close();
            }
        }
    }

    /**
     * Only in the person-grouped modes and only after an employee number was remembered: it keeps
     * rows beyond that number in the sort direction, so > for ASC and < otherwise. This requires
     * an empnumber entry in the sort map.
     */
    private void addEndPersonNumFilter(SalaryRptQueryInfo queryInfo, List<QFilter> filters) {
        String lastBatchEndEmpNumber = queryInfo.getCustomPara(CACHEKEY_LASTBATCHENDEMPNUMBER, String.class);
        if (!queryInfo.getSumTypeSign().equals("1") && !StringUtils.isEmpty(lastBatchEndEmpNumber)) {
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            String employeeSortType = orderByFieldMap.get("empnumber");
            String comparator = employeeSortType.equals("ASC") ? ">" : "<";
            filters.add(new QFilter("empnumber", comparator, lastBatchEndEmpNumber));
        }
    }

    /**
     * Queries all rows of one employee under the report's base filters, with no paging, and
     * appends their ids to the batch, so a person cut off at a page edge is complete.
     */
    private void addPersonData(SalaryRptQueryInfo queryInfo, List<Long> batchIds, String lastEmpNumber, String selectFields) {
        List<QFilter> filters = Lists.newArrayList(queryInfo.getFilters());
        filters.add(new QFilter("empnumber", "=", lastEmpNumber));
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryInfo.getQueryEntityCode());
        DynamicObjectCollection idCollection = HRQueryEntityHelper.getInstance().getQueryDyoColl(queryEntityType, selectFields, filters.toArray(new QFilter[0]), queryInfo.getOrderByStr());
        for (DynamicObject obj : idCollection) {
            batchIds.add(obj.getLong("id"));
        }
    }

    /**
     * Caches each batch as a one-column id data set under pageId_batch_(key - 1), matching the
     * 0-based index that getCurrentBatchInfo reads. A page id is required because it scopes the
     * cache ids. An empty id list, such as the one collectionPersonBatchBy can leave under the
     * starting key, yields null and is skipped.
     */
    private void cacheBatchIds(SalaryRptQueryInfo queryInfo, Map<Integer, List<Long>> batchIdMap) {
        String pageId = queryInfo.getPageId();
        if (StringUtils.isEmpty(pageId)) {
            throw new KDBizException("SalaryDetailQueryRpt cacheBatchIds : pageId can not null when cache idDataSet.");
        }
        // cache batchIds
        if (CollectionUtils.isEmpty(batchIdMap)) {
            return;
        }
        for (Map.Entry<Integer, List<Long>> batchEntry : batchIdMap.entrySet()) {
            try (DataSet idDataSet = buildBatchDataSet(batchEntry.getValue())) {
                if (idDataSet == null) {
                    continue;
                }
                CacheHint cacheHint = CacheHint.getDefault();
                cacheHint.setCacheId(pageId + "_batch_" + (batchEntry.getKey() - 1));
                idDataSet.cache(cacheHint);
                logger.info("SalaryDetailQueryRpt cacheBatchIds cacheHint：" + cacheHint.getCacheId());
            }
        }
    }

    /**
     * Returns totalBatch zero placeholders; only their count matters to the batching framework.
     */
    private List<Long> rebuildBatchIds(int totalBatch) {
        List<Long> queryByIds = Lists.newArrayListWithCapacity(totalBatch);
        for (int i = 0; i < totalBatch; i++) queryByIds.add(0L);
        return queryByIds;
    }

    /**
     * Selects id, employee number and employee id plus every sort field, in a set so repeats
     * appear once. The joined string is computed once per report and reused from the custom
     * parameters; its field order follows the hash set.
     */
    private String getSelectFields(SalaryRptQueryInfo queryInfo) {
        String batchBySelectFields = queryInfo.getCustomPara("batchBySelectFields", String.class);
        if (batchBySelectFields == null) {
            Set<String> selectFields = Sets.newHashSet("id", "empnumber", "hsbs_employee.id");
            Map<String, String> orderByFieldMap = queryInfo.getOrderByFieldMap();
            if (orderByFieldMap != null) {
                orderByFieldMap.entrySet().forEach(obj -> selectFields.add(obj.getKey()));
            }
            batchBySelectFields = String.join(",", selectFields);
            queryInfo.addCustomPara("batchBySelectFields", batchBySelectFields);
        }
        return batchBySelectFields;
    }

    /**
     * Wraps the ids in a single LongType column named id, the column getCurrentBatchInfo reads
     * back. An empty or null list gives null.
     */
    private DataSet buildBatchDataSet(List<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        logger.info("SalaryDetailQueryRpt buildBatchDataSet ids：" + ids.size());
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType)});
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for (Object id : ids) {
            dataSetBuilder.append(new Object[]{id});
        }
        return dataSetBuilder.build();
    }

    /**
     * Supplies the parameter handler that prepares this report's SalaryRptQueryInfo.
     */
    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDetailRptParamHandler();
    }

}
