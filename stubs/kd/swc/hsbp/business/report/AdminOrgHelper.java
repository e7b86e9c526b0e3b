// Stand-in for the payroll base platform's administrative-organisation helper, over store table
// haos_adminorg (id, number, name, longnumber, parent); long numbers are segments joined by "/".
package kd.swc.hsbp.business.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DataStore;

public final class AdminOrgHelper {
    private AdminOrgHelper() {
    }

    /** The organisation's fields, or an empty map when there is none with this id. */
    public static Map<String, Object> getAdminOrgDataMap(long adminOrgId) {
        return DataStore.rows("haos_adminorg").stream()
            .filter(row -> row.get("id") != null && ((Number) row.get("id")).longValue() == adminOrgId)
            .findFirst().<Map<String, Object>>map(HashMap::new).orElseGet(HashMap::new);
    }

    /** The level of a long number: its number of segments. */
    public static Integer getAdminOrgLevel(String longNumber) {
        return longNumber == null || longNumber.isEmpty() ? 0 : longNumber.split("/").length;
    }
}
