package com.melsaro.opal.capture.sample;

import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

import random.MersenneTwisterFast;

/***
 * <i/>
 * This class caters to the "dumb" sample method, that is used to return true 
 * based on the number generated in a random range (0 - 99) using the SampleData object.
 * Default sample method.
 * <i/>
 */

public class RandomSampleMethod extends SampleMethod {
    public static final String METHOD = "percent";

    public String toString() {
        return "Percentage method, " + (int) super.samplingRate + "% of samples";
    }

    public boolean shouldSample(ISampleData sData, LocationData ldata, Object fragmentID) {
        boolean should = false;
        // Rates at or above 100 always sample and rates at or below 0 never do, without touching
        // the generator.
        if(super.samplingRate >= 100.0) {
            return true;
        }
        if(super.samplingRate <= 0.0) {
            return false;
        }

        RandomSampleData rsData = (RandomSampleData) sData;
        // Values run 0 to 99, so rate 25 samples on 0 to 24, about a quarter of calls.
        int randomInt = rsData.sampleRandom.nextInt(100);
        if (super.samplingRate > randomInt) {
            should = true;
        }
        return should;
    }

    public ISampleData getSampleData(ThLocalContext threadLocalData) {
        // Each call builds fresh data with its own generator.
        return new RandomSampleData();
    }

    public RandomSampleMethod(double sampleRate) {
        super(METHOD, sampleRate);
    }

    /**
     * Lets subclasses reuse this logic under their own method name.
     */
    protected RandomSampleMethod(String name, double sampleRate) {
        super(name, sampleRate);
    }

    class RandomSampleData implements ISampleData {
        MersenneTwisterFast sampleRandom = new MersenneTwisterFast();
    }

}
