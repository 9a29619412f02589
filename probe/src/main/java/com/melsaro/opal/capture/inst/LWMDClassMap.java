/*
 * Tracks which classes get light-weight memory diagnostics caller points and which scopes are
 * auto-disabled, and persists both as line files in the probe log directory. A class name is added
 * only when its reported parent is already listed, and each new name is appended to the
 * discovered-points file so that later runs pick it up at startup. generatePoints turns every
 * cached class name into a CallerLWMD point. Unless disabled points are set to be instrumented
 * anyway, it first adds each saved disabled scope to the ScopeData as an ignore scope. The
 * disabled-scope cache exists only when the persist property is true, and the scope methods do
 * nothing without it.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.io.StreamCopier;
import com.melsaro.diagnostics.common.loader.IModuleObject;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.AbstractCaptureAgent;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.LogDirectoryProvider;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.util.Regex;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LWMDClassMap implements ILoggerDefines {

    /**
     * Both file names are looked up in the log directory first, then in the config directory; the
     * caches pass the same literals to loadFile.
     */
    private static final String DISCOVERED_CLASSES_FILE_NAME = "lwmd.discovered.points";

    private static final String IGNORE_SCOPE_FILE_NAME = "lwmd.disabled_scope.points";
    /**
     * The field initializer runs before the constructor body, so the discovered-points file is
     * read for every instance whatever the properties say.
     */
    private ClassNameCache classNameCache = new ClassNameCache();

    /**
     * Null unless the persist property is true; every use checks for null.
     */
    private IgnoreScopeCache ignoreScopeCache;

    /**
     * When true, saved disabled scopes are not added as ignore scopes, so those points are
     * instrumented again.
     */
    private boolean instrumentAutoDisabled;

    /**
     * Adds interfaceName only if parentName is already cached. Example: with A cached,
     * checkClass("B", "A") adds B and writes it to the file; checkClass("C", "X") does nothing
     * until X is cached.
     */
    protected void checkClass(final String interfaceName, final String parentName) {
        classNameCache.addEntry(interfaceName, parentName);
    }

    /**
     * Does nothing when persistence is off; the cache drops values it already holds.
     */
    public void checkIgnoreScope(final String scope)
    {
    	if(ignoreScopeCache != null){
    		ignoreScopeCache.addEntry(scope);
    	}
    }
    
    public boolean shouldDisable(final LocationData location){
    	boolean shouldDisable = false;
    	// Tests the class name, a dot and the method signature against the saved scopes through
    	// the shared Regex matcher; without a cache the result is always false.
    	if(ignoreScopeCache != null && ignoreScopeCache.containsMatch(new StringBuffer().append(location.containingMethodData.classData.className).append(".").append(location.containingMethodData.methodSignature).toString())){
    		shouldDisable = true;
    	}
    	return shouldDisable;
    }
    
    protected void generatePoints(final String instanceName,
                                  final ProfileReader reader,
                                  final ScopeData scopeData,
                                  final Detail detail) {

        final InstrumentationControl control = AbstractInstrumentationPoint.getInstrumentationControl();
        // Takes a snapshot array, so classes added while points are being created do not change
        // the loop.
        final String[] classNames = classNameCache.getCachedValues();
        //when we generate points for LWMD, we know we should also add all disabled points to the
        //LWMD ignore scope.
        if(!instrumentAutoDisabled && ignoreScopeCache != null) {
            ignoreScopeCache.addIgnoreScope(scopeData);
        }
        for (int classIdx = 0; classIdx < classNames.length; classIdx++) {
            final String className = classNames[classIdx];
            // One caller point per cached class, all sharing instanceName, reader, scopeData and
            // detail.
            final CallerLWMD point = new CallerLWMD(instanceName, reader, scopeData, detail, 256);
            point.className = new Expression(className);
            control.addPoint(point);
        }
    }

    public LWMDClassMap(final IModuleObject moduleObject) {
        // Persist defaults to false, so by default no disabled-scope cache is kept and a warning
        // says its file is ignored.
        final DynamicPropertiesUtil properties = AbstractCaptureAgent.getDynamicProperties(moduleObject, 0);

        //check to see if we should utilize the caching.    
        final boolean persist = properties.getProperty("lwm.diagnostics.auto.point.disable.persist", false);
        if(persist) {
        	ignoreScopeCache = new IgnoreScopeCache();
        }
        else{
        	LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, "'lwm.diagnostics.auto.point.disable.persist' property in etc/dynamic.properties is disabled.  Contents of 'lwmd.disabled_scope.points' will be ignored.");
        }
        
        //defaults to true; forced to true in "deep diag mode", in which case, double instrumentation will occur.
        instrumentAutoDisabled = properties.getProperty("lwm.diagnostics.auto.point.disable.instrument_on_restart", true);
        final MainModule mainModule = (MainModule) moduleObject.getModule().getModuleLoader().getModule(MainModule.class);

        // When MainModule reports the product check as active and instrument_on_restart was false,
        // the flag is forced to true, so saved disabled scopes are instrumented anyway.
        if(mainModule.anyProductActive(1) && !instrumentAutoDisabled) {
            LoggerManager.log("com.melsaro.opal.capture/lwmd", Logger.WARNING, "Probe configured for 'DeepDiagnostics' mode.  Auto disabled scope in lwmd.disabled_scope.points will still be instrumented.");
            instrumentAutoDisabled = true;
        }
    }

    //Set of entries read from a file in the log directory.
    //New entries are appended to that file as they are found.

    private static abstract class DiscoveredCache {
        /**
         * The file that is read and then appended to: the log-directory copy, or the config file
         * when copying fails.
         */
        private File cacheFile;
        /**
         * Append-mode writer that stays null if it cannot be opened, which turns updateFile into a
         * no-op; it is also the lock for writes.
         */
        private PrintWriter fileWriter;
        /**
         * Makes the new-entry warning appear once per cache.
         */
        private boolean newLogged = false;

        /**
         * Must be called from a subclass constructor body, not from this class's constructor,
         * because readValue stores into subclass fields that are set only after super() returns.
         * Lookup order: an existing log-directory file; otherwise the config file, copied into the
         * log directory; if the copy fails, the config file itself; if neither exists, the
         * log-directory path, which the append writer then creates.
         */
        protected void loadFile(final String fileName) {
            final ModuleLoader loader = JavaProbe.getModuleLoader();

            final LogDirectoryProvider ldp = (LogDirectoryProvider) loader.getComponentInstanceOfType(LogDirectoryProvider.class);

            //Look for the file in the log directory of the probe.
            final String discoveredPointsFileName = new StringBuffer().append(ldp.getLogDir()).append(File.separator).append(fileName).toString();
            final File probeDiscoveredPoints = new File(discoveredPointsFileName);

            if (probeDiscoveredPoints.exists()) {
                cacheFile = probeDiscoveredPoints;
            } else {
                //else load from etc directory and copy to the probe log directory.
                final File etcDiscoveredPoints = loader.getConfigFile(fileName);

                if (!etcDiscoveredPoints.exists()) {
                    LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, new StringBuffer().append("Unable to locate ").append(fileName).append(" file.").toString());
                    cacheFile = probeDiscoveredPoints;
                } else {
                    //Copy to the logging directory
                    final boolean copiedPoints = copyFile(etcDiscoveredPoints, probeDiscoveredPoints);

                    if (copiedPoints) {
                        cacheFile = probeDiscoveredPoints;
                    } else {
                        cacheFile = etcDiscoveredPoints;
                    }
                }
            }

            // Each line is trimmed, and blank lines and lines starting with # are skipped before
            // readValue sees the rest.
            if (cacheFile.exists()) {
                try {
                    final BufferedReader reader = new BufferedReader(new FileReader(cacheFile));
                    String className;
                    do {
                        className = reader.readLine();
                        if (className != null) {
                            className = className.trim();
                            if (!className.startsWith("#") && className.length() != 0) {
                                readValue(className);
                            }
                        }
                    } while (className != null);
                } catch (final EOFException eof) {
                } catch (final IOException ioe) {
                    LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, new StringBuffer().append("Unable to read ").append(fileName).append(" file.").toString(), ioe);
                }
            }

            // Opened in append mode after reading, so new entries extend the file that was just
            // loaded.
            try {
                fileWriter = new PrintWriter(new FileWriter(cacheFile.getPath(), true));
            } catch (final IOException ioe) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, new StringBuffer().append("Unable to create ").append(fileName).append(" file writer.").toString(), ioe);
            }
        }

        /**
         * Flushes after each line so entries reach the file as soon as they are found.
         */
        protected void updateFile(final String newEntry) {
            if (fileWriter == null) {
                return;
            }
            synchronized (fileWriter) {
                if (!newLogged) {
                    newLogged = true;
                    LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, getNewEntryLogMessage());
                }
                fileWriter.println(newEntry);
                fileWriter.flush();
            }
        }

        protected abstract String getNewEntryLogMessage();

        protected abstract void readValue(String value);

        /**
         * Returns true only if the whole copy finished; both streams are closed in finally and
         * close failures are ignored.
         */
        private boolean copyFile(final File src, final File dst) {
            boolean copied = false;

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                StreamCopier.copy(in, out, 4096);
                copied = true;
            } catch (final IOException e) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, new StringBuffer().append("Unable to copy ").append(src).append(" to ").append(dst).toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                    }
                }
            }
            return copied;
        }
    }

    static class ClassNameCache extends DiscoveredCache {

        /**
         * Raw set holding the names from the file plus those added at run time; guarded by its own
         * lock.
         */
        protected final Set cachedValues = new HashSet();

        protected String getNewEntryLogMessage() {
            return new StringBuffer()
                    .append("Found at least one additional class for Light-weight ")
                    .append("memory diagnostics.  Run the application again to ")
                    .append("ensure all classes are instrumented properly.").toString();
        }

        protected void readValue(final String value) {
            cachedValues.add(value);
        }

        /**
         * The parent check and the add happen under one lock, and add returns false for a name
         * already present, so each name is written at most once. The file write happens after the
         * lock is released.
         */
        private void addEntry(final String entry, final String parentEntry) {
            boolean shouldUpdateFile = false;

            synchronized (cachedValues) {
                if (cachedValues.contains(parentEntry)) {
                    if (cachedValues.add(entry)) {
                        shouldUpdateFile = true;
                    }
                }
            }
            if (shouldUpdateFile) {
                updateFile(entry);
            }
        }

        /**
         * Copied under the lock; the order follows the HashSet and is unspecified.
         */
        private String[] getCachedValues() {
            String[] values;
            synchronized (cachedValues) {
                values = (String[]) cachedValues.toArray(new String[0]);
            }
            return values;
        }

        private ClassNameCache() {
            loadFile("lwmd.discovered.points");
        }

    }

    private static class IgnoreScopeCache extends DiscoveredCache {

        /**
         * Matcher passed to containsMatch on every lookup.
         */
        public final Regex regex = new Regex();

        /**
         * Saved scope patterns; lookups and adds synchronize on this list.
         */
        protected final ExpressionList disabledScope = new ExpressionList();

        protected String getNewEntryLogMessage() {
            return new StringBuffer().append("At least one LWMD caller point has automatically been disabled and saved in ").append("lwmd.disabled_scope.points").append(" for next startup.").toString();
        }

        protected void readValue(final String value) {
            disabledScope.add(value);
        }

        private void addEntry(final String value) {
            boolean shouldUpdateFile = false;

            synchronized (disabledScope) {
                // The check and the add happen under one lock, so a value whose exact text is
                // already present is neither added again nor written again.
                if (!disabledScope.containsExact(new Expression(value))) {
                    disabledScope.add(value);
                    shouldUpdateFile = true;
                }
            }
            if (shouldUpdateFile) {
                updateFile(value);
            }
        }

        private boolean containsMatch(final String value) {
            boolean containsMatch;
            synchronized (disabledScope) {
                containsMatch = disabledScope.containsMatch(value, regex);
            }
            return containsMatch;
        }

        /**
         * Prefixes each saved pattern with '!' before handing it to scopeData.
         */
        public void addIgnoreScope(final ScopeData scopeData) {
            final Iterator i = disabledScope.iterator();
            while (i.hasNext()) {
                scopeData.addIgnoreScope(new StringBuffer().append('!').append(((Expression) i.next()).getValue()).toString());
            }
        }

        /**
         * Warns at startup when the loaded scopes will disable points, and names the properties
         * that control this.
         */
        public IgnoreScopeCache() {
        	super();
            loadFile("lwmd.disabled_scope.points");
            if(disabledScope.size() > 0) {
	            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, new StringBuffer()
	            		.append("The file 'lwmd.disabled_scope.points' contains at least one LWMD point that will be disabled.")
	            		.append("  If you find that you are missing allocation points, you can remove the scope from this file and add to the 'lwm.diagnostics.auto.point.disable.exclude' property in etc/dynamic.properties.")
	            		.append("  You can also prevent disabled points from persisting across restarts by setting 'lwm.diagnostics.auto.point.disable.persist' property to false in etc/dynamic.properties")
	            		.toString());
            }
        }

    }

}
