// Stand-in for the HR base platform's extension-plug-in proxy factory.
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> pluginClass, String extPointName,
        Object pluginFilter) {
        return new HRPluginProxy<>(defaultPlugin, pluginClass, extPointName);
    }
}
