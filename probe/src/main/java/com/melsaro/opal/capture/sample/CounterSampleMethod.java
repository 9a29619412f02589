package com.melsaro.opal.capture.sample;

import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

/***
 * <i/>
 * This class is used to return true after every "sampleRate" number of calls to shouldSample().  THe ISampleData used with this implementation
 * is technically not thread safe.
 * <i/>
 */

public class CounterSampleMethod extends SampleMethod{
    public static final String METHOD = "count";

    public String toString() {
        return "Count method, every " + super.samplingRate + " samples";
    }

    public boolean shouldSample(ISampleData sData, LocationData ldata, Object fragmentID) {
        boolean should = false;
        CounterSampleData ssData = (CounterSampleData) sData;
        // A new counter starts at 0, so the first call samples. After that the count resets to the
        // rate truncated to int, e.g. rate 3 samples calls 1, 4, 7.
        if (--ssData.sampleCount <= 0) {
            ssData.sampleCount = (int) super.samplingRate;
            should = true;
        }
        return should;
    }

    public ISampleData getSampleData(ThLocalContext threadLocalData) {
        return new CounterSampleData();
    }

    public CounterSampleMethod(double rate) throws InvalidSampleRateException {
        super(METHOD, rate);
        // Rates of 1 or less are rejected after super runs, since the superclass call must come
        // first.
        if (rate <= 1) {
            throw new InvalidSampleRateException("Invalid rate : " + rate + ", " +
                                                 "cannot be 0 or 1 for " + METHOD + " sample method.");
        }
    }

    class CounterSampleData implements ISampleData {
        int sampleCount;
    }
}
