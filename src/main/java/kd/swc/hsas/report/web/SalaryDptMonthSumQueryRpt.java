/*
 * Builds a monthly department summary. Before the inherited summing, each detail row's
 * organisation is replaced by the organisation it is counted under: walking up from the row's
 * organisation, the first one whose level is no deeper than the last level. Rows whose path never
 * reaches the selected root are dropped by an inner join. The period string is taken from the
 * belonging period. After summing, buildResultData fills each row with the organisation names per
 * level, the organisation number and the structure long number, sorts by long number and period,
 * and renumbers the rows. Organisation paths come from AdminOrgHelper, once per distinct
 * organisation before summing and again for every result row.
 */
package kd.swc.hsas.report.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.swc.hsas.report.api.SalaryRptParamHandler;
import kd.swc.hsas.report.helper.SalaryRptAlgoHelper;
import kd.swc.hsas.report.impl.SalaryDptMonthSumRptParamHandler;
import kd.swc.hsbp.business.report.AdminOrgHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬福利报表模板-部门月度汇总报表：按组织（汇总到最后层级）和归属期间汇总
 */
public final class SalaryDptMonthSumQueryRpt extends SalaryAsyncSumAbstractPlugin {

    /**
     * buildResultData reads each summed row's organisation id from this field.
     */
    private static final String FIELD_ORG_ID = "adminorg.id";

    @Override
    protected SalaryRptParamHandler getRptQueryParamHandler() {
        return new SalaryDptMonthSumRptParamHandler();
    }

    /**
     * 汇总前：组织归到最后层级的上级组织，去掉所选组织以外的数据，期间字符串取归属期间
     */
    @Override
    protected void buildPreDataSet(DataSet detailDataSet) {
        // The organisation field name comes from a custom parameter set by the param handler, so
        // one code path serves whichever field the handler chose.
        String orgField = queryInfo.getCustomPara("filterFieldCode", String.class) + ".id";
        Map<Long, Long> countOrgIdMap = new HashMap<>(16);
        // Iterating a DataSet consumes it, so a copy is read here and detailDataSet is still
        // available for the join below.
        for (Row row : detailDataSet.copy()) {
            Long orgId = row.getLong(orgField);
            // Each distinct organisation is resolved only once. A null result (outside the
            // selected root) is cached as well, so that lookup is not repeated. Rows with a null
            // organisation id get no entry.
            if (orgId != null && !countOrgIdMap.containsKey(orgId)) {
                countOrgIdMap.put(orgId, getCountOrgId(orgId));
            }
        }
        List<Object[]> countOrgRows = new ArrayList<>(countOrgIdMap.size());
        countOrgIdMap.forEach((orgId, countOrgId) -> {
            // Organisations with no counted organisation are left out of the lookup table, so the
            // inner join below drops their rows. Rows with a null organisation id are dropped the
            // same way.
            if (countOrgId != null) {
                countOrgRows.add(new Object[] {orgId, countOrgId});
            }
        });
        // A two-column lookup table from each original organisation id to the organisation it is
        // counted under.
        DataSet countOrgDataSet = SalaryRptAlgoHelper.buildDataSet(RowMetaFactory.createRowMeta(
            new String[] {"orgid", "countorgid"}, new DataType[] {DataType.LongType, DataType.LongType}),
            countOrgRows, this.getClass().getName());
        // 关联后只保留所选组织以内的数据
        List<String> fields = Lists.newArrayList(detailDataSet.getRowMeta().getFieldNames());
        // The original organisation column is left out of the selection and the counted id is
        // selected instead. The next statement copies it back under the original name, so the
        // superclass groups by the counted organisation.
        fields.remove(orgField);
        fields.add("countorgid");
        DataSet dataSet = detailDataSet.join(countOrgDataSet).on(orgField, "orgid")
            .select(fields.toArray(new String[0])).finish();
        dataSet = dataSet.addField("countorgid", orgField).removeFields("countorgid");
        // The period string is set to the belonging period before the superclass sums, so the sums
        // are grouped per belonging period.
        super.buildPreDataSet(dataSet.addField("belongperiod", "periodstr"));
    }

    /**
     * 汇总到的组织：自下而上第一个不超过最后层级的组织；不在所选组织以内时为null
     */
    private Long getCountOrgId(long orgId) {
        // The last level is the root's level plus one level for each further organisation column.
        // For example, a root at level 1 with two organisation fields gives last level 2, matching
        // the two level columns in the test with lastlevel=2.
        long rootId = queryInfo.getCustomPara("adminOrgId", Long.class);
        int lastLevel = queryInfo.getCustomPara("adminOrgLevel", Integer.class)
            + queryInfo.getCustomPara("adminOrgFieldArr", String[].class).length - 1;
        Long countOrgId = null;
        // The path runs bottom-up. Example with root level 1 and last level 2: for an organisation
        // at level 4, levels 4 and 3 are skipped, the level-2 ancestor is chosen, and it is
        // returned when the level-1 root is met. If the root is not on the path, null is returned.
        // The choice is made before the root check, so the root itself can be chosen when the
        // row's organisation is the root.
        for (Map<String, Object> org : getOrgPath(orgId)) {
            if (countOrgId == null && getOrgLevel(org) <= lastLevel) {
                countOrgId = MapUtils.getLong(org, "id");
            }
            if (MapUtils.getLongValue(org, "id") == rootId) {
                return countOrgId;
            }
        }
        return null;
    }

    /**
     * 补充各层级组织名称、组织编码、长编码，按组织结构和期间排序后生成序号
     */
    @Override
    protected DataSet buildResultData() {
        // The person-count step runs on a copy, so preDataSet itself stays readable.
        DataSet dataSet = addPersonNumField(preDataSet.copy());
        List<String> fieldNames = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        String[] resultFields = queryInfo.getRowMeta().getFieldNames();
        List<Object[]> rows = new ArrayList<>(16);
        for (Row row : dataSet) {
            // The organisation path is looked up again for every result row.
            Map<String, Object> orgInfo = getOrgInfo(row.getLong(FIELD_ORG_ID));
            Object[] values = new Object[resultFields.length];
            for (int i = 0; i < resultFields.length; i++) {
                String field = resultFields[i];
                // Organisation-derived values win over data fields of the same name. Result fields
                // found in neither get null.
                values[i] = orgInfo.containsKey(field) ? orgInfo.get(field)
                    : fieldNames.contains(field) ? row.get(field) : null;
            }
            rows.add(values);
        }
        // Sorting by long number puts an organisation's rows before those of organisations whose
        // long numbers extend it, as HQ before HQ01 in the tests. The old sequence field is
        // dropped so buildSeqDataSet can number the rows again in this order.
        dataSet = SalaryRptAlgoHelper.buildDataSet(queryInfo.getRowMeta(), rows, this.getClass().getName())
            .orderBy(new String[] {"structlongnumber", "periodstr"}).removeFields(FIELD_SEQ);
        // Every row gets the row type "1". The final select restores the result column order.
        return buildSeqDataSet(dataSet).addField("1", "rowtype").select(resultFields);
    }

    /**
     * The first path entry is the organisation itself, so its number and long number are used, and
     * the path must not be empty. Each level's name goes under org_<level>, for example org_1 and
     * org_2. Levels with no matching result column are never read.
     */
    private static Map<String, Object> getOrgInfo(long orgId) {
        List<Map<String, Object>> orgPath = getOrgPath(orgId);
        Map<String, Object> orgInfo = new HashMap<>(16);
        orgInfo.put("adminorg.number", orgPath.get(0).get("number"));
        orgInfo.put("structlongnumber", orgPath.get(0).get("longnumber"));
        for (Map<String, Object> org : orgPath) {
            orgInfo.put("org_" + getOrgLevel(org), org.get("name"));
        }
        return orgInfo;
    }

    /**
     * 组织及其各级上级组织，自下而上
     */
    private static List<Map<String, Object>> getOrgPath(long orgId) {
        // The loop climbs through parent ids until AdminOrgHelper returns an empty map. A missing
        // parent value is read as 0.
        List<Map<String, Object>> orgPath = new ArrayList<>(8);
        for (Map<String, Object> org = AdminOrgHelper.getAdminOrgDataMap(orgId); !org.isEmpty();
            org = AdminOrgHelper.getAdminOrgDataMap(MapUtils.getLongValue(org, "parent"))) {
            orgPath.add(org);
        }
        return orgPath;
    }

    /**
     * The level is derived from the organisation's long number, not stored separately.
     */
    private static int getOrgLevel(Map<String, Object> org) {
        return AdminOrgHelper.getAdminOrgLevel(MapUtils.getString(org, "longnumber"));
    }
}
