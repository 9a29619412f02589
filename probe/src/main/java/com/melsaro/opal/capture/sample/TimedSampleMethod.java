/*
 * Allows at most one sample per key in each window of samplingRate milliseconds, where the key is
 * the fragmentSamplingKey of the calling thread's context. One map, shared by all threads, stores
 * the next time each key may be sampled, and access to it is serialized on the map itself.
 */
package com.melsaro.opal.capture.sample;

import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

public class TimedSampleMethod extends SampleMethod {
	
    public static final String METHOD = "timed";
    
    /**
     * Maps a fragment sampling key to the earliest millisecond at which it may be sampled again.
     */
    private OpenLongObjectHashMap locationSampleTimes =
        new OpenLongObjectHashMap();

    public String toString() {
        return "Timed method, 1 every " + (int)super.samplingRate + " milliseconds";
    }

    public boolean shouldSample(ISampleData sampleData, LocationData ldata,
            Object fragmentID) {
    	TimedSampleData timedData = (TimedSampleData)sampleData;
    	
    	// Without a location nothing is sampled, even though the key comes from the context.
    	if(ldata == null)
    		return false;
    		
        long currentTime = timedData.context.timestamp.getMilliseconds();
        // A negative reading is treated as unset and refreshed by taking a new timestamp.
        if(currentTime < 0) {
        	timedData.context.timestamp();
        	currentTime = timedData.context.timestamp.getMilliseconds();
        }

        synchronized(locationSampleTimes) {
            Long nextSampleTime = (Long)(locationSampleTimes.get(
            		timedData.context.fragmentSamplingKey));
        	// Example: with rate 500, a sample at 1000 stores 1500; a call at 1499 is refused and
        	// a call at 1500 samples, because only a later stored time blocks it. A key not seen
        	// before has no entry and is sampled at once.
        	if(nextSampleTime != null && nextSampleTime > currentTime) {
        		return false;
        	}

            locationSampleTimes.put(timedData.context.fragmentSamplingKey,
                                    new Long(currentTime +
                                             (long)getSampleRate()));
            return true;
        }
    }

    /**
     * threadLocalData must not be null, because shouldSample reads its timestamp and key.
     */
    public ISampleData getSampleData(ThLocalContext threadLocalData) {
    	return new TimedSampleData(threadLocalData);
    }
    
    public TimedSampleMethod(double rate) {
        super(METHOD, rate);
    }
    
    class TimedSampleData implements ISampleData {
    	ThLocalContext context;
    	
    	public TimedSampleData(ThLocalContext context) {
    		this.context = context;
    	}
    }
}
