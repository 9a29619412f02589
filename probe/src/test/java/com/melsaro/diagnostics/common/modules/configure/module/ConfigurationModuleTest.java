package com.melsaro.diagnostics.common.modules.configure.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The configuration module loads its store; items read, validate and write their setting. */
public class ConfigurationModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void storeIsLoadedAndItemsValidateAndCommitToTheirPropertyFile() throws Exception {
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
                "init.module.names = configuration\n"
                + "configuration.class.name = com.melsaro.diagnostics.common.modules.configure.module.ConfigurationModule\n"
                + "configuration.properties = configuration.properties\n");
        write(new File(install, "etc/configuration.properties"), "configuration.store = store.properties\n");
        write(new File(install, "etc/store.properties"),
                "Root.modules = Monitoring\n"
                + "Monitoring.short = Monitoring\n"
                + "Monitoring.items = interval\n"
                + "interval.short = Sampling interval\n"
                + "interval.pattern = [0-9]+s\n"
                + "interval.restart = true\n"
                + "interval.reference = com.melsaro.diagnostics.common.modules.configure.base.JavaPropertyFileReference,"
                + " ${store.dir}/monitor.properties, logging_interval\n");
        File settings = new File(install, "etc/monitor.properties");
        write(settings, "logging_interval = 10s\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = new ModuleLoaderSingletonFactory("lib/probe.jar").getModuleLoader();
            ConfigurationModule module = (ConfigurationModule) loader.getModule("configuration");
            IConfigurationModule[] groups = module.getBaseModules();
            assertEquals(1, groups.length);
            assertEquals("Monitoring", groups[0].getShortDescription());

            IConfigurationItem item = groups[0].getItems()[0];
            assertEquals("Sampling interval", item.getShortDescription());
            assertEquals("10s", item.getValue());

            item.setProposedNewValue("soon");
            assertFalse(item.validateAndVerify().getResult());
            assertFalse(groups[0].verify().getResult());
            item.abortProposedNewValue();

            item.setProposedNewValue("20s");
            assertTrue(groups[0].verify().getResult());
            item.commitProposedNewValue();
            assertTrue(item.getRequiresRestart());
            String text = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
            assertTrue(text, text.indexOf("20s") >= 0);
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }
}
