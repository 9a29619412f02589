package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.util.Date;

/**
 * The Baseline class is used to determine when the rolling baseline of
 * the dispatcher has to be reset.
 */
public class Baseline implements ILoggerDefines {
    
    //It is either manual or automatic. Note that this value should be distinct
    // from the automatic baseline value.
    private static final int MANUAL_BASELINE_TAKEN = -99;            
    
    private long baselineResetTime;
    private IAgent agent;

    private int autoBaselineInterval;
    private long lastBaselineTime;
    
    public long getLastBaselineTime() {
        return lastBaselineTime;
    }
    
    public synchronized void setBaselineResetTime(long value,String reason) {
        baselineResetTime = value;
        if (reason != null && agent.isAlive()) {
            if (baselineResetTime > 0) {
                reason = reason + " - will occur as soon as possible after " +
                                              (new Date(baselineResetTime));
            }
            LoggerManager.log("com.melsaro.opal.capture/lwmd", Logger.INFO, reason);
        }
    }

    /**
     * The baseline time values should be talen from property.
     * @param properties to access properties.
     */
    public synchronized void reset(PropertiesUtil properties) {
        long value = properties.getTimestampProperty(
                                       "lwm.diagnostics.manual.baseline",-1L);
        if (-1L != value ) {
             setBaselineResetTime(value,"Manual baseline");

             //This indicates that the manual value has been taken.
             autoBaselineInterval = MANUAL_BASELINE_TAKEN;
        }

        if ( MANUAL_BASELINE_TAKEN != autoBaselineInterval ) {

            // Check for automatic baseline reset interval. This is used if
            // No manual baseline property is specified 
            int newInterval = (int) properties.getTimeDurationProperty(
                                    "lwm.diagnostics.auto.baseline.interval",
                                    3600000L);

            if (newInterval != autoBaselineInterval) {
                autoBaselineInterval = newInterval;
                setBaselineResetTime(
                        System.currentTimeMillis() + newInterval,"Automatic baseline");
            }


        }
    }
    
    /**
     * Get the auto baseline interval.
     */
    public  int  getAutoBaseline() {
        return autoBaselineInterval;
    }


    /**
     * Whether the baseline reset time was exceeded.
     * @return true if and only if the baseline reset time was exceeded
     */
    public  synchronized boolean shouldBaseline(long timestamp) {
        boolean shouldBaseline = false;
        if (baselineResetTime > 0 && timestamp > baselineResetTime) {
            if ( MANUAL_BASELINE_TAKEN == autoBaselineInterval ) {
                setBaselineResetTime(0,
                        " Manual baseline - No further automatic baselining.");
            }
            else {
                setBaselineResetTime(timestamp + autoBaselineInterval,
                                                  "Automatic baseline");
            }
            shouldBaseline = true;
            lastBaselineTime = timestamp;
        }
        
        return shouldBaseline;
    }

    /**
     * This method is used to force a baseline.
     */
    public  synchronized void forceBaseline() {
        long timestamp = System.currentTimeMillis();
        setBaselineResetTime(timestamp,"Manual baseline");
        lastBaselineTime = timestamp;
    }
    
    /**
     * Constructor
     */
    public Baseline(IAgent agent) {
        this.agent = agent;
        if (agent == null) {
            throw new NullPointerException("Must specify a valid agent");
        }
        lastBaselineTime = System.currentTimeMillis();
    }

    /**
     * Interface IAgent defines required method for agent class.
     */
    public interface IAgent {
        public boolean isAlive();
    }
}
