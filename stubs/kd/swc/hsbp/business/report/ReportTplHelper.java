// Stand-in for the payroll base platform's report template helper: sort keys stay as they are.
package kd.swc.hsbp.business.report;

import java.util.Map;

import kd.bos.entity.MainEntityType;

public final class ReportTplHelper {
    private ReportTplHelper() {
    }

    public static String getOrderByKey(String fieldCode, Map<String, MainEntityType> entityTypeMap) {
        return fieldCode;
    }
}
