package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.IModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.Location;

import java.io.File;
import java.io.IOException;

public abstract class AbstractCaptureAgent extends AbstractModuleObject
                                           implements ILoggerDefines,
                                                      IModuleObject {
    protected static final boolean UT_EVENTS;                 // true iff we want UT events
    protected static final boolean LOG_METHOD_CALLS;          // true iff we want to log method calls
    protected static final boolean LOG_HTTP_CALLS;            // true iff we want to log HTTP calls
    protected static                 IUTListener  UT_EVENT_LISTENER;
    protected static                 boolean      anyCaptureActive = false;

    protected static ObjectContextAgent  contextAgent;                          // The object context agent we use
    protected static ThreadContextAgent  threadContextAgent;                    // The thread context agent we use


    static {
        // Boolean.getBoolean is true only when the system property is set to "true", ignoring
        // case; unset or any other value gives false.
        boolean ut_events = Boolean.getBoolean("pfmt.UT_allow_events");
        LOG_METHOD_CALLS = Boolean.getBoolean("mercury.log.methods");
        LOG_HTTP_CALLS = Boolean.getBoolean("mercury.log.http");
        // Logging either method calls or HTTP calls also turns on UT events, whatever
        // pfmt.UT_allow_events says.
        UT_EVENTS = ( ( ut_events  ) || (LOG_METHOD_CALLS) || (LOG_HTTP_CALLS) );
    }

    /**
     * Get the dynamic properties object used for the dispatcher.
     * @param object Module object that owns the object invoking this method
     * @param reloadTimeInSeconds Interval in seconds between checks for
     * changes to the file.
     * @return The dynamic properties object created, or null.
     */
    public static synchronized DynamicPropertiesUtil getDynamicProperties
    (IModuleObject object,int reloadTimeInSeconds) {
        DynamicPropertiesUtil ret = null;
        
        IModule dispatcherModule = object.getModule().getModule("dispatcher");
        PropertiesUtil dispatcherProperties = dispatcherModule.getModuleProperties();
        String fileName = dispatcherProperties.getProperty("dynamic.properties.file.name");
        // With no file name configured, null is returned.
        if (fileName != null) {
            try {
                File pFile = dispatcherModule.getModuleLoader().getConfigFile(fileName);
                // A reload listener is used only when the interval is positive and the caller
                // implements the listener; otherwise the file is loaded without a reload listener.
                if (reloadTimeInSeconds > 0 && object instanceof DynamicPropertiesUtil.Listener) {
                    ret = DynamicPropertiesUtil.createDynamicPropertiesUtil(pFile,
                                                (DynamicPropertiesUtil.Listener)object,
                                                reloadTimeInSeconds);
                }
                else {
                    ret = DynamicPropertiesUtil.createDynamicPropertiesUtil(pFile);
                }
            }
            catch (IOException ioe) {
                LoggerManager.severe("com.melsaro.opal.capture","Unable to read dynamic properties file",ioe);
            }
        }
        
        return ret;
    }

    protected   LocationData getLocationData(Location loc) {
        // The cast fails unless the location is a LocationData.
        LocationData data = (LocationData)loc;
        data.hitCount++;

        return data;
    }

    public LocationData shouldCapture(Location location) {
        // Hits are counted only while capture is active; inactive locations return null.
        if (location.captureActive) {
            LocationData data = (LocationData)location;
            data.hitCount++;
            return data;
        }
        return null;
    }
}
