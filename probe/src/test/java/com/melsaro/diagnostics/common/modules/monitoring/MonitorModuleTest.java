package com.melsaro.diagnostics.common.modules.monitoring;

import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The monitor module started by the loader writes the current metric values to its XML file. */
public class MonitorModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static void awaitInFile(File file, String text) throws Exception {
        String content = "";
        for (int i = 0; i < 100 && content.indexOf(text) < 0; i++) {
            Thread.sleep(50);
            content = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        assertTrue(content, content.indexOf(text) >= 0);
    }

    @Test
    public void changedMetricValueAppearsInTheXmlFile() throws Exception {
        File install = folder.getRoot();
        File xml = new File(install, "log/metrics.xml");
        write(new File(install, "etc/modules.properties"),
                "init.module.names = monitor\n"
                + "monitor.class.name = com.melsaro.diagnostics.common.modules.monitoring.MonitorModule\n"
                + "monitor.properties = monitor.properties\n"
                + "monitor.object.names = monitor\n"
                + "monitor/monitor.class.name = com.melsaro.diagnostics.common.modules.monitoring.Monitor\n");
        write(new File(install, "etc/monitor.properties"),
                "logging_interval = 100ms\nxml.filename = " + xml.getPath().replace('\\', '/') + "\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = new ModuleLoaderSingletonFactory("lib/probe.jar").getModuleLoader();
            Monitor monitor = (Monitor) loader.getComponentInstanceOfType(Monitor.class);
            LongCounterMetric counter = new LongCounterMetric("seen", "requests", "test counter");
            monitor.addMetric(new IMetricProvider() {
                public String getMetricProviderName() {
                    return "TestProvider";
                }
            }, counter);

            counter.set(41);
            awaitInFile(xml, "<provider name=\"TestProvider\">");
            awaitInFile(xml, "name=\"seen\" type=\"requests\" description=\"test counter\" value=\"41\"");
            counter.increment();
            awaitInFile(xml, "value=\"42\"");
            monitor.shutdown();
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }
}
