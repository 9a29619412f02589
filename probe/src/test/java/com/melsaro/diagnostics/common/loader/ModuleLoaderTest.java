package com.melsaro.diagnostics.common.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.module.LoggerModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts the loader the way JavaProbe does, on an install directory laid out here. */
public class ModuleLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @Test
    public void createsInitializesAndConfiguresModulesSkippingUndefinedOnes() throws Exception {
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
                "init.module.names = nosuch, logger\n"
                + "logger.class.name = com.melsaro.diagnostics.common.logging.module.LoggerModule\n"
                + "logger.properties = logging.properties\n");
        write(new File(install, "etc/logging.properties"),
                "logfile = log/test.log\nFileLogger.lowest_logging_level = INFO\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = new ModuleLoaderSingletonFactory("lib/probe.jar").getModuleLoader();
            loader.waitUntilInitialized();

            IModule logger = loader.getModule("logger");
            assertTrue(logger instanceof LoggerModule);
            assertTrue(logger.isInitialized());
            assertEquals("log/test.log", logger.getModuleProperty("logfile", null));
            assertFalse(loader.hasModule("nosuch"));

            LoggerManager.info("test", "hello from the test");
            String log = new String(Files.readAllBytes(new File(install, "log/test.log").toPath()));
            assertTrue(log, log.indexOf("hello from the test") >= 0);
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }
}
