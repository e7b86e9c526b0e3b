// Stand-in for the HR base platform's extension-plug-in proxy: the classes listed in the class-path
// file META-INF/services/<extension point name> replace the default plug-in.
package kd.hr.hbp.business.service.diff;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> pluginClass;
    private final String extPointName;

    HRPluginProxy(T defaultPlugin, Class<T> pluginClass, String extPointName) {
        this.defaultPlugin = defaultPlugin;
        this.pluginClass = pluginClass;
        this.extPointName = extPointName;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> plugins = loadExtensions();
        if (plugins.isEmpty()) {
            plugins.add(defaultPlugin);
        }
        List<R> results = new ArrayList<>(plugins.size());
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }

    private List<T> loadExtensions() {
        List<T> plugins = new ArrayList<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/services/" + extPointName))) {
                try (InputStream in = url.openStream()) {
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        String className = line.replaceAll("#.*", "").trim();
                        if (!className.isEmpty()) {
                            plugins.add(pluginClass.cast(
                                Class.forName(className, true, loader).getDeclaredConstructor().newInstance()));
                        }
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load extensions of " + extPointName, e);
        }
        return plugins;
    }
}
