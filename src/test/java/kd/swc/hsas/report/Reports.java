package kd.swc.hsas.report;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import host.ExampleHost;
import kd.bos.db.DataStore;

/** Runs a report plug-in through the example host, as the platform does. */
final class Reports {
    private Reports() {
    }

    /** Loads the sample data, then runs the report with items such as "rptscheme=1". */
    static ExampleHost.Report run(String plugin, String... items) throws Exception {
        DataStore.load(Paths.get("example/data"));
        return runLoaded(plugin, items);
    }

    /** Runs the report on the data already in the store. */
    static ExampleHost.Report runLoaded(String plugin, String... items) throws Exception {
        Map<String, String> filterItems = new LinkedHashMap<>();
        for (String item : items) {
            String[] keyValue = item.split("=", 2);
            filterItems.put(keyValue[0], keyValue[1]);
        }
        return ExampleHost.run("kd.swc.hsas.report.web." + plugin, filterItems);
    }
}
