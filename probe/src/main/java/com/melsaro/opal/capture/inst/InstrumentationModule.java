/*
 * Module that answers instrumentation questions for the rest of the probe, mostly by delegating to
 * objects and modules found through AbstractModule. initialize records the log directory before
 * the base class starts, and postInitialize then loads the proxy classes by name. The probe info
 * string, port setting, class map updates, output directories and the LWMD keyword check are each
 * answered from that stored state or by looking up the matching object or module.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.LogDirectoryProvider;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IInstrumentationModule;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.File;
import java.util.Properties;

public class InstrumentationModule extends AbstractModule implements IInstrumentationModule, ILoggerDefines {

    public static final String MODULE_NAME = "inst";
    public static final String INFO_DELIMITER = ";";
    
    /**
     * Static, so one value is shared by every instance; it stays null until initialize runs, and
     * getOutputDir would then start with the text "null".
     */
    private static String outputDirectory = null;

    private String probeInfo = "";

    public void initialize() {
        LogDirectoryProvider ldp = (LogDirectoryProvider)
            getObjectByType(LogDirectoryProvider.class);
        // Read before super.initialize() so the directory is already known when base
        // initialization runs.
        outputDirectory = ldp.getLogDir(); 

        super.initialize();
    }
    
    public void postInitialize() {
        super.postInitialize();
        // Class.forName loads and initializes each proxy class in turn. The first missing class
        // skips all the ones after it and is only logged as severe, not rethrown.
        try {
            Class.forName("com.melsaro.opal.capture.proxy.MethodCaptureProxy");
            Class.forName("com.melsaro.opal.capture.proxy.ThreadContextProxy");
            Class.forName("com.melsaro.opal.capture.proxy.RMICaptureProxy");
            Class.forName("com.melsaro.opal.capture.proxy.MonitorCaptureProxy");
            Class.forName("com.melsaro.opal.capture.proxy.ObjectContextProxy");
        } catch( ClassNotFoundException cnfe ) {
            LoggerManager.severe("com.melsaro.opal.capture.proxy", "Error loading proxy classes", cnfe);
        }
    }

    public void setProbeInfo(String id, String info, long timestamp) {
        // For example, id "p1", info "x" and timestamp 42 give "p1;x;42". Parts that themselves
        // contain ";" are not escaped.
        probeInfo = id + INFO_DELIMITER + info + INFO_DELIMITER + timestamp;
    }

    public String getProbeInfo() {
        return probeInfo;
    }

    public void setPortNumber(int portNumber) {
        ICaptureModule captureModule = (ICaptureModule)getModule("capture");
        captureModule.setPortNumber(portNumber, "points file");
    }
    
    public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime,
                                      int maxNumBytesHint,
                                      String startClassName) {
        ClassMapUpdates cmu = null;
        ClassInstrumenter classInstrumenter = (ClassInstrumenter) getObjectByType(
            ClassInstrumenter.class);
        ClassMap classMap = classInstrumenter.getClassMap();
        // Returns null when the instrumenter has no class map yet.
        if(classMap!=null) cmu=classMap.getClassMapUpdates(lastRefreshProbeTime, maxNumBytesHint, startClassName);
        return cmu;
    }

    public String getOutputDir(String propertyName, String defaultValue) {
        Properties properties=getModuleProperties();
        // When the property is absent the default is appended, giving the log directory, the
        // separator and then defaultValue.
        return outputDirectory+File.separator+properties.getProperty(propertyName, defaultValue);
    }

    public boolean willInstrumentLWMD() {
        InstrumentationControl instrumentationControl = (InstrumentationControl)
                getObjectByType(
                    InstrumentationControl.class);
        return instrumentationControl.usingKeyword(IKeywordInstrumentationPoint.LWMD_KEYWORD);
      }

}
