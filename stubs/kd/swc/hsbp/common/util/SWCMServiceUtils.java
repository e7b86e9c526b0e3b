// Stand-in for the payroll base platform's micro-service caller. No HR metadata service runs here, so
// every call answers null (no entity release info: query entities are not KSQL-sourced).
package kd.swc.hsbp.common.util;

public final class SWCMServiceUtils {
    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return null;
    }
}
