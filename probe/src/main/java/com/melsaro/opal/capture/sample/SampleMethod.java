/*
 * Base for sampling strategies that decide, call by call, whether an event is recorded. Each
 * strategy keeps a name and one numeric rate whose unit depends on the subclass: a percentage for
 * percent, fragments and roots, a call period for count, and milliseconds for timed. Callers get
 * per-thread state from getSampleData and pass it back to shouldSample on the same instance, which
 * casts it to its own type. getSampleMethod maps a configured name to a strategy.
 */
package com.melsaro.opal.capture.sample;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public abstract class SampleMethod implements ILoggerDefines {

    protected String sampleMethod;
    /**
     * Subclasses read this as super.samplingRate, often truncated to int or short when it is
     * compared or printed.
     */
    protected double samplingRate;

    public void setSampleRate(double sampleRate) {
        this.samplingRate  = sampleRate;
    }

    public double getSampleRate(){
        return samplingRate;
    }

    /**
     * ldata and fragmentID may be null, and subclasses react differently: timed refuses to sample
     * without ldata, while percent ignores both.
     */
    public abstract boolean shouldSample(ISampleData sData,
                                         LocationData ldata,
                                         Object fragmentID);
    
    public abstract ISampleData getSampleData(ThLocalContext threadLocalData);

    public String toString() {
        return "Unknown sample method.  Rate: " + samplingRate;
    }

    public String getMethodString(){
        return sampleMethod;
    }

    /**
     * Marker for per-thread sampling state; each strategy supplies its own implementation.
     */
    public interface ISampleData {}

    /**
     * Names are matched ignoring case. An unknown name logs a warning and falls back to percent. A
     * roots setup that fails with IOException is logged and yields null. count throws
     * InvalidSampleRateException for rates of 1 or less. Only roots uses locationMap.
     */
    public static SampleMethod getSampleMethod(String sampleMethod, double sampleRate,
                                               ILocationMap locationMap) throws InvalidSampleRateException{
        SampleMethod ret = null;

        if (sampleMethod.equalsIgnoreCase(CounterSampleMethod.METHOD)) {
            ret = new CounterSampleMethod(sampleRate);
        }
        else if (sampleMethod.equalsIgnoreCase(RandomSampleMethod.METHOD)) {
            ret = new RandomSampleMethod(sampleRate);
        }
        else if (sampleMethod.equalsIgnoreCase(RootNodeSampleMethod.METHOD)) {
            try {
                ret = new RootNodeSampleMethod(sampleRate, locationMap);
            }
            catch(IOException ioe) {
                LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING, "Unable to initialize event root sampling", ioe);
            }
        }
        else if(sampleMethod.equalsIgnoreCase(FragmentsSampleMethod.METHOD)) {
            ret = new FragmentsSampleMethod(sampleRate);
        }
        else if(sampleMethod.equalsIgnoreCase(TimedSampleMethod.METHOD)) {
            ret = new TimedSampleMethod(sampleRate);
        }
        else {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING,
                              "Invalid sample method '" + sampleMethod + "' " +
                              "defaulting to '"
                              + RandomSampleMethod.METHOD + "'");
            ret = new RandomSampleMethod(sampleRate);
        }

        return ret;
    }


    /**
     * Sets the rate through setSampleRate rather than assigning the field directly.
     */
    public SampleMethod(String sampleMethod, double sampleRate) {
        this.sampleMethod = sampleMethod;
        setSampleRate(sampleRate);
    }
}
