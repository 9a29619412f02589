/*
 * Holds the probe-wide configuration that other modules query: which products are active, the
 * probe id, the log directory and file, and whether the class map is used. The constructor parses
 * the product list into a bit mask, cleans the configured id and picks a log directory. Because
 * logging is not yet set up at that point, it queues any warnings in logMessages.
 * overrideProperties then hands the log file to the logger module, and initialize builds the
 * ProbeId, schedules the startup-log snapshot and only then writes the queued warnings. As
 * getProductModeString names them, the mask bits are 1 Deep Diagnostics, 2 Enterprise, 4 AD, 8 AM
 * and 16 PRO.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.capture.metrics.MetricsModule;
import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.module.ILoggingPropertiesOverride;
import com.melsaro.diagnostics.common.logging.module.LoggerModule;
import com.melsaro.diagnostics.common.logging.simple.FileLogger;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Module for capture specific utilties
 */
public class MainModule extends AbstractModule implements IMainModule, ILoggingPropertiesOverride, LogDirectoryProvider {

    /**
     * Base directory under which the per-probe log directory is created; calculateLogDir rejects
     * relative values.
     */
    private static final String LOG_DIR_PROPERTY = "log.dir";

    private static final String LOGGING_CATEGORY = "com.melsaro.opal.capture";

    /** Property key for the probe's id */
    private static final String PROBE_ID_PROPERTY = "id";

    /**
     * Property key for the probe's id in probe.properties after the calculate id has been determined.
     */
    private static final String CALCULATED_ID_PROPERTY = "_calculatedId_";

    /**
     * Set in initialize from use.class.map: "true" or "false" force it, and any other value turns
     * it on only when the Deep Diagnostics bit (1) is in activeProducts.
     */
    private boolean useClassMap;

    /**
     * Product bit mask fixed in the constructor; it always includes 16 because the constructor ORs
     * that bit in after parsing.
     */
    private final int activeProducts;

    /**
     * Cache for getProductModeString; it stays null until the first call builds the string.
     */
    private String displayableMode = null;

    /*
     * "points.file.name" from properties file
     */
    private String pointsFileName;

    /**
     * Default probe ID, uses property file
     */
    private ProbeId probeId;

    /** The deep diagnostics probe id.  This will always return a value */
    private String ddProbeId;

    /** The filename of the default log file. */
    private String logfile;

    /**
     * The base directory where all log files are stored. This value is derived
     * from the "log.dir" property, followed by the probe id.
     */
    private final String logDir;

    /**
     * Looked up in initialize; autoConnectDynamicProperties dereferences it, so that method must
     * not be called before initialize.
     */
    private IMediatorManager manager;

    /** Messages to log when available */
    private final List logMessages = new LinkedList();

    @Override
    public void overrideProperties(IModule module, PropertiesUtil properties)
    {
        // Only the logger module gets the per-probe log file path, which the constructor has
        // already computed, so logging writes into logDir.
        if (module instanceof LoggerModule)
        {
            properties.setProperty("logfile", logfile);

            if (Debug.ANY_DEBUG)
            {
                properties.setProperty("FileLogger.lowest_logging_level", "DEBUG");
            }
        }
    }

    @Override
    public void initialize()
    {
        super.initialize();

        PropertiesUtil properties = getModuleProperties();

        manager = (IMediatorManager) getObjectByType(IMediatorManager.class);

        // The system metrics group name comes from the metrics module's own properties and
        // defaults to Default.
        IModule metricsModule = (IModule) getObjectByType(MetricsModule.class);
        String systemGroupName = metricsModule.getModuleProperty("system.metrics.group", "Default");

        String probeGroup = properties.getProperty("group", "Default");

        // The constructor stored the cleaned id under _calculatedId_, so the id read here has
        // already had invalid characters removed.
        String id = properties.getProperty(CALCULATED_ID_PROPERTY);

        probeId = new ProbeId(id, probeGroup, systemGroupName, (byte) 1);

        // Depends on logDir from the constructor, because it deletes any old startup.log found
        // there.
        saveInitialLog(properties);

        // Warnings queued by the constructor are written only now, once logging is available.
        Iterator iterator = logMessages.iterator();
        while (iterator.hasNext())
        {
            String message = (String) iterator.next();
            LoggerManager.warning(LOGGING_CATEGORY, message);
        }

        // The Deep Diagnostics id falls back in order: the deepdiagnostics.id property, then the
        // pfmt.godel.application.name system property, then the probe id. An empty string counts
        // as unset at each step.
        ddProbeId = properties.getProperty("deepdiagnostics.id");
        if ((ddProbeId == null) || (ddProbeId.length() == 0))
        {
            ddProbeId = System.getProperty("pfmt.godel.application.name");
            if ((ddProbeId == null) || (ddProbeId.length() == 0))
            {
                ddProbeId = probeId.id;
            }
        }

        if (activeProducts == 0)
        {
            LoggerManager.warning(LOGGING_CATEGORY, "WARNING: 'active.product' not set properly probe.properties.");
        }

        pointsFileName = properties.getProperty("points.file.name");

        String useClassMapProp = properties.getProperty("use.class.map", "auto");
        if (useClassMapProp.equalsIgnoreCase("true"))
        {
            useClassMap = true;
        }
        else if (useClassMapProp.equalsIgnoreCase("false"))
        {
            useClassMap = false;
        }
        else
        {
            // Auto mode example: active.products="dd" gives mask 17, and 17 & 1 is 1, so the class
            // map is on.
            useClassMap = (activeProducts & 1) != 0;
        }
    }

    /**
     * Reads the id property, defaulting to ProbeName when it is absent or empty, strips disallowed
     * characters and writes the cleaned value back under _calculatedId_ for initialize. Any change
     * is reported through logMessages; e.g. "my probe#1" becomes "myprobe1" with a warning.
     */
    private String calculateProbeId(PropertiesUtil properties, List logMessages)
    {
        String id = properties.getProperty(PROBE_ID_PROPERTY, "ProbeName");
        if ((id == null) || (id.length() == 0))
            id = "ProbeName";

        String oldProbeId = id;
        id = getCleanProbeName(id);
        properties.setProperty(CALCULATED_ID_PROPERTY, id);

        if (!oldProbeId.equals(id))
            logMessages.add("WARNING: id '" + oldProbeId + "' contains invalid characters that will be removed.  Using id '" + id + "' instead");

        return id;
    }

    public String getLogDir() {
        return logDir;
    }

    /**
     * Joins log.dir (default installDir/log) and the probe id. The default is used instead, with a
     * queued warning, when the configured path is relative, cannot be created or names a file.
     * E.g. log.dir=logs is relative, so id probe1 ends up in installDir/log/probe1. The fallback
     * directory itself is not created here.
     */
    private String calculateLogDir(PropertiesUtil properties, String theId, ModuleLoader loader,
            List logMessages) {
        String logDir = null;
        String probePath = loader.getInstallDir().getAbsolutePath();
        String defaultLogDir = probePath + File.separator + "log";
        logDir = properties.getProperty(LOG_DIR_PROPERTY, defaultLogDir)
                + File.separator + theId;
        File dir = new File(logDir);
        // Because || short-circuits, mkdirs is attempted only when the directory does not already
        // exist.
        if (!dir.isAbsolute() || !(dir.exists() || dir.mkdirs()) || dir.isFile()) {
            logDir = defaultLogDir + File.separator + theId;
            logMessages.add("WARNING: Using default log directory because the specified logging dir could not be created.");
        }
        return logDir;
    }

    /**
     * Acts only when the active log factory is a FileLogger. It deletes any startup.log left in
     * logDir. If the interval is positive, it then schedules a task on the shared scheduler that
     * copies the current log to startup.log and enables rotation only if the copy succeeds. A zero
     * or negative interval leaves both the snapshot and rotation off.
     */
    private void saveInitialLog(PropertiesUtil properties)
    {
        int runAfter = properties.getProperty("initial.log.snapshot.interval", 60);

        LogFactory logFactory = JavaProbe.getLogFactory();

        if (logFactory instanceof FileLogger)
        {
            File prevStartLog = new File(logDir + File.separator + "startup.log");
            if (prevStartLog.exists())
            {
                prevStartLog.delete();
            }

            if (runAfter > 0)
            {
                InfrequentEventScheduler.getSharedInstance().addEvent(new Runnable()
                {
                    // Counts invocations so the first scheduler call does nothing and the snapshot
                    // is taken on the second call.
                    private int times = 0;

                    public void run()
                    {
                        if (times++ == 0)
                        {
                            return;
                        }

                        // The task removes itself before saving, so the snapshot is attempted once
                        // even if the save fails.
                        InfrequentEventScheduler.getSharedInstance().removeEvent(this);

                        // The factory is fetched again and rechecked because it may no longer be a
                        // FileLogger when the task runs.
                        LogFactory factory = JavaProbe.getLogFactory();
                        if (!(factory instanceof FileLogger))
                        {
                            return;
                        }

                        FileLogger logger = (FileLogger)factory;
                        if (logger.saveCurrentFileTo("startup.log"))
                        {
                            logger.enableRotation();
                        }
                        else
                        {
                           LoggerManager.info(LOGGING_CATEGORY, "Initial log snapshot failed; disable log rotation");
                        }
                    }
                }, runAfter);
            }
            else
            {
                LoggerManager.info(LOGGING_CATEGORY, "Initial log snapshot and log rotation disabled");
            }
        }
    }

    /**
     * Lowercases active.products, splits it on commas and trims each token. No tokens give 16,
     * more than three give 1 with a warning, and one to three tokens are matched by name. The
     * first loop sets the mask by assignment: enterprise gives 2 and scanning continues, AM-family
     * names give 10 (8|2) and stop, and AD-family names give 6 (4|2) and stop. The dd loop then
     * ORs in 1. E.g. "AD, dd" gives tokens ad and dd, so the mask becomes 6 and then 7.
     */
    private int parseActiveProducts(PropertiesUtil properties)
    {
        int products = 0;

        StringTokenizer activeProductsString_TOK = new StringTokenizer(((Properties) properties).getProperty("active.products", "").toLowerCase(), ",");
        String[] activeProductsStrings = null;
        switch (activeProductsString_TOK.countTokens()) {
            case 0:
                activeProductsStrings = new String[0];
                products |= 0x10;
                break;

            case 1:
                activeProductsStrings = new String[1];
                activeProductsStrings[0] = activeProductsString_TOK.nextToken().trim();
                break;

            case 2:
                activeProductsStrings = new String[2];
                activeProductsStrings[0] = activeProductsString_TOK.nextToken().trim();
                activeProductsStrings[1] = activeProductsString_TOK.nextToken().trim();
                break;

            case 3:
                activeProductsStrings = new String[3];
                activeProductsStrings[0] = activeProductsString_TOK.nextToken().trim();
                activeProductsStrings[1] = activeProductsString_TOK.nextToken().trim();
                activeProductsStrings[2] = activeProductsString_TOK.nextToken().trim();
                break;

            default:
                activeProductsStrings = new String[0];
                products |= 1;
                LoggerManager.warning(LOGGING_CATEGORY, "WARNING: 'active.product' not set properly probe.properties.  Defaulting to Deep Diagnostics.");
                break;
        }

        for (int i = 0; i < activeProductsStrings.length; i++) {
            if (activeProductsStrings[i].equals("enterprise")) {
                products = 2;
            } else if (activeProductsStrings[i].equals("topaz")
                    || activeProductsStrings[i].equals("tz")
                    || activeProductsStrings[i].equals("am")
                    || activeProductsStrings[i].equals("aruba")) {
                products = 10;
                break;
            } else if (activeProductsStrings[i].equals("ad")
                    || activeProductsStrings[i].equals("loadrunner")
                    || activeProductsStrings[i].equals("pc")
                    || activeProductsStrings[i].equals("performancecenter")) {
                products = 6;
                break;
            }
        }
        for (int i = 0; i < activeProductsStrings.length; i++)
        {
            if (activeProductsStrings[i].equals("dd") ||
                activeProductsStrings[i].equals("deepdiagnostics"))
            {
                products |= 1;
                break;
            }
        }
        for (int i = 0; i < activeProductsStrings.length; i++)
        {
            if (activeProductsStrings[i].equals("ac") ||
                activeProductsStrings[i].equals("appcritic") ||
                activeProductsStrings[i].equals("pro"))
            {
                break;
            }
        }

        return products;
    }

    public boolean isClassMapOn()
    {
        return useClassMap;
    }

    public int getActiveProducts()
    {
        return activeProducts;
    }

    /**
     * True when any bit of product is in the mask, so a combined argument such as 18 matches if
     * either 2 or 16 is active.
     */
    public boolean anyProductActive(int product)
    {
        return (activeProducts & product) != 0;
    }

    /**
     * Maps point-file names to a Boolean. The points file is added when Enterprise or PRO (18) is
     * active. The Deep Diagnostics id is added when Deep Diagnostics or PRO (17) is active, with
     * value true only if Deep Diagnostics itself is on. Null names are skipped; if both names are
     * equal they share one key and the later entry wins.
     */
    public Map getPointFiles()
    {
        Map pointFiles = new HashMap(2);
        if (anyProductActive(18))
        {
            if (pointsFileName != null)
            {
                pointFiles.put(pointsFileName, new Boolean(true));
            }
        }
        if (anyProductActive(17))
        {
            if (ddProbeId != null)
            {
                pointFiles.put(ddProbeId, new Boolean(anyProductActive(1)));
            }
        }

        return pointFiles;
    }

    public ProbeId getProbeId()
    {
        return probeId;
    }

    public String getDeepDiagnosticsProbeId()
    {
        return ddProbeId;
    }

    public String getLogFile() {
        return logfile;
    }

    /**
     * Built once and then cached: it starts with the first of AD, AM or Enterprise that is active,
     * then appends Deep Diagnostics and PRO with comma separators. E.g. mask 23 (16|4|2|1) gives
     * "AD, Deep Diagnostics, PRO".
     */
    public String getProductModeString() {
        if (displayableMode == null)
        {
            if (anyProductActive(4))
                displayableMode = ("AD");

            else if (anyProductActive(8))
                displayableMode = ("AM");

            else if (anyProductActive(2))
                displayableMode = ("Enterprise");
            else
                displayableMode = "";

            if (anyProductActive(1)) {
                if (displayableMode.length() > 0)
                    displayableMode = displayableMode + ", ";
                displayableMode = displayableMode + "Deep Diagnostics";
            }
            if (anyProductActive(16))
            {
                if (displayableMode.length() > 0)
                    displayableMode = displayableMode + ", ";
                displayableMode = displayableMode + "PRO";
            }
        }

        return displayableMode;
    }

    ///////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////

    private String getCleanProbeName(String name)
    {
        // Keeps only letters, digits, hyphens and underscores; a name made only of other
        // characters becomes an empty string.
        if (name == null) {
            throw new NullPointerException();
        }
        StringBuffer newName = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                newName.append(c);
            }
        }
        return newName.toString();
    }

    /////////////////////////////////////////////////
    // IMainModule Implementation
    /////////////////////////////////////////////////

    public ProbeId getProbeId(String anId)
    {
        // anId must not be null; any id other than this probe's own yields null.
        if (anId.equals(probeId.id)) {
            return probeId;
        }
        return null;
    }

    public ProbeId[] getProbes()
    {
        return new ProbeId[]{probeId};
    }

    public boolean enterpriseEnabled()
    {
        return anyProductActive(2);
    }

    public boolean trackMediatorAvailability()
    {
        return false;
    }

    /**
     * Whether dynamic properties are connected automatically.
     */
    public boolean autoConnectDynamicProperties()
    {
        // Returns false in run-id mode or when AD (4) is active.
        if (manager.getRunId() != null)
        {
            return false; // in Run Id mode
        }

        return !anyProductActive(4);
    }

    public void getStatusTitleString(StringBuffer title)
    {
        title.append("Probe [id=");
        title.append(getProbeId().id);
        title.append("]");
    }

    public void getStatusBodyString(StringBuffer body)
    {
        body.append("Current modes: ");
        body.append(getProductModeString());
    }

    /////////////////////////////////////////////////////////////////////////
    // Constructors
    /////////////////////////////////////////////////////////////////////////

    public MainModule(PropertiesUtil properties, ModuleLoader moduleLoader)
    {
        // Configure the products here.  If there is no configuration, the
        // default is Appcritic.
        int products = parseActiveProducts(properties);

        // needs to be set for the point files to be properly set up.
        products |= 0x10;

        // Order matters here: the id must be computed before the log directory, which embeds it,
        // and the log file path is derived from that directory.
        activeProducts = products;

        String id = calculateProbeId(properties, logMessages);

        logDir = calculateLogDir(properties, id, moduleLoader, logMessages);

        logfile = logDir + File.separator + "probe.log";
    }
}
