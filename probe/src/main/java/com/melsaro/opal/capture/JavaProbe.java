package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.LoaderNotInitializedException;
import com.melsaro.diagnostics.common.loader.ModuleClassLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.ModuleLoaderSingletonFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;

import java.io.File;

/**
 * Static entry point for the probe module; every accessor goes through the one factory built for
 * "lib/probe.jar", so all callers in this loader context share one ModuleLoader.
 */
public final class JavaProbe {

    /*
    ** Member Variables. **
    */

    private static final ModuleLoaderSingletonFactory singletonFactory = new ModuleLoaderSingletonFactory("lib/probe.jar");

    /*
    ** Implementation Methods. **
    */

    /**
     * Returns the <code>ModuleLoader</code> instance for this ClassLoader context.
     * This allows the Java Probe module's <code>ModuleLoader</code> to be found
     * at runtime.
     *
     * @return <code>ModuleLoader</code> instance.
     */
    public static ModuleLoader getModuleLoader()
    throws LoaderNotInitializedException {
        // main calls this without catching or declaring LoaderNotInitializedException, so that
        // exception must be unchecked; the other accessors can throw it too.
        return singletonFactory.getModuleLoader();
    }

    /**
     * Waits for the ModuleLoader to finish the initialization process.
     */
    public static void waitUntilInitialized() {
        singletonFactory.waitUntilInitialized();
    }

    /**
     * Returns the installation directory for the Java Probe Module.
     *
     * @return Java Probe Install Directory.
     * @throws LoaderNotInitializedException
     */
    public static File getInstallDir() {
        return singletonFactory.getModuleLoader().getInstallDir();
    }

    /**
     * Returns the configuration file for this Probe Module.
     *
     * @param fileName name of the configuration file.
     * @return <code>File</code> instance.
     */
    public static File getConfigFile(String fileName) {
        return singletonFactory.getModuleLoader().getConfigFile(fileName);
    }

    /**
     * Returns the <code>LogFactory</code> for this Module.
     *
     * @return Module Log Factory.
     */
    public static LogFactory getLogFactory() {
        return singletonFactory.getModuleLoader().getLogFactory();
    }

    /**
     * Returns the <code>Logger</code> instance for a given Object context.
     *
     * @param cxt Object context for currently running logic.
     * @return <code>Logger</code> instance
     */
    public static Logger getLog(Object cxt) {
        return getLogFactory().getLog(cxt);
    }

    /**
     * Main interface for the Java Probe Module.  Loads the <code>ModuleLoader</code>
     * and, if the first argument is true, keeps the JVM from exiting.
     *
     * @param args Command Line Arguments.
     */
    public static void main(String args[]) {
        boolean block = false;

        if (args.length > 0) {
            // Only "true", in any case, turns blocking on; any other first argument means no
            // blocking.
            block = new Boolean(args[0]).booleanValue();
        }

        // Load the ModuleLoader.
        getModuleLoader();

        // block never changes inside the loop, so once true the JVM stays up; an interrupt only
        // restarts the sleep.
        while (block) {
            // Block this JVM from exiting.
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException ie) {
                // Do Nothing.
            }
        }
    }

    /**
     * Returns whether classes of the given loader may be instrumented; only
     * <code>ModuleClassLoader</code> instances can refuse.
     */
    public static boolean canInstrumentClassLoader(ClassLoader cl) {
        // A null (bootstrap) loader fails instanceof and so counts as instrumentable, like every
        // other non-module loader.
        if (cl instanceof ModuleClassLoader) {
            return ((ModuleClassLoader) cl).canInstrument();
        }

        return true;
    }
}
