/*
 * Loads translated column captions from the report's resource project, each by a fixed resource
 * key.
 */
package kd.swc.hsas.report.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪酬福利报表多语言标题
 */
public final class SalaryRptHelper {

    private SalaryRptHelper() {
    }

    /**
     * 组织层级列标题，如 org_2 为“2级组织”
     */
    public static String getDeptNameKDString(String fieldKey) {
        // Takes the text after the last underscore: "org_2" gives "2". A key with no underscore is
        // used whole, because lastIndexOf returns -1 and substring starts at 0.
        String level = fieldKey.substring(fieldKey.lastIndexOf('_') + 1);
        return String.format(ResManager.loadKDString("%s级组织", "SalaryRptHelper_0", "swc-hsas-report"), level);
    }

    public static String getDeptNumberKDString() {
        return ResManager.loadKDString("组织编码", "SalaryRptHelper_1", "swc-hsas-report");
    }

    public static String getPeriodKDString() {
        return ResManager.loadKDString("归属期间", "SalaryRptHelper_2", "swc-hsas-report");
    }

    public static String getPeopleCountKDString() {
        return ResManager.loadKDString("人数", "SalaryRptHelper_3", "swc-hsas-report");
    }
}
