package com.melsaro.opal.capture.sample;

import com.melsaro.diagnostics.common.util.MutableInteger;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Always sample a fragment the first time it is seen. Fragments that have presumably
 * been sent already are run through the <code>RandomSampleMethod</code> mechanism.
 * <p/>
 * The strategy is to keep a record of presumably logged events in hash sets. 
 * The count of times the shouldSample() method is called so far is kept in "acessCounter".
 * If it reaches 1,000 times, the events in "synchronizedSentFragments" are moved
 * to "rarelySynchronizedSentFragments".
 */
public class FragmentsSampleMethod extends RandomSampleMethod {
    public static final
    String METHOD = "fragments";

    private HashSet synchronizedSentFragments = new HashSet();
    private HashSet rarelySynchronizedSentFragments = new HashSet();
    private int acessCounter = 0;

    class SampleData extends RandomSampleMethod.RandomSampleData {
        Set rarelySynchronizedSentFragments;
        MutableInteger reusableInt = new MutableInteger(0);
        SampleData() {
            super();
        }
    }

    public boolean shouldSample(ISampleData isdata, LocationData ldata, Object fragmentID) {
        if(super.samplingRate >= 100.0)
            return true;
        if(super.samplingRate <= 0.0)
            return false;

        boolean wasAdded = false;
        SampleData sData          = (SampleData) isdata;
        Object     key            = null;
        boolean    wasALocationID = false;

        if(fragmentID != null) {
            key = fragmentID;
        }
        else if(ldata != null) {
            sData.reusableInt.set(ldata.id);
            key = sData.reusableInt;
            wasALocationID = true;
        }

        if (key != null) {
            if (sData.rarelySynchronizedSentFragments != this.rarelySynchronizedSentFragments) {
                synchronized(this) {
                    sData.rarelySynchronizedSentFragments =
                        this.rarelySynchronizedSentFragments;
                }
            }

            // Keys already in rarelySynchronizedSentFragments fall through to random sampling
            if (!this.rarelySynchronizedSentFragments.contains(key)) {
                synchronized(this) {
                    try {
                        // First time this key is seen: always sample it
                        if(!synchronizedSentFragments.contains(key)) {
                            wasAdded = synchronizedSentFragments.add(
                                (wasALocationID) ? new MutableInteger(((MutableInteger) key).intValue()) : key);
                            return wasAdded;
                        }
                    }
                    finally {
                        // every thousand accesses, move 'synchronizedSentFragments'
                        // into 'rarelySynchronizedSentFragments'.
                        acessCounter += 1;
                        if (acessCounter >= 1000 && synchronizedSentFragments.size() > 0) {
                            acessCounter = 0;

                            HashSet newForeverStash =
                                (HashSet) rarelySynchronizedSentFragments.clone();

                            newForeverStash.addAll(synchronizedSentFragments);
                            this.rarelySynchronizedSentFragments = newForeverStash;

                            synchronizedSentFragments.clear();

                            // Have the sampling data record the additions.
                            sData.rarelySynchronizedSentFragments =
                                this.rarelySynchronizedSentFragments;
                        }
                    }
                }
            }
        }

        return super.shouldSample(sData, null, null);
    }

    public ISampleData getSampleData(ThLocalContext threadLocalData) {
        return new SampleData();
    }

    public FragmentsSampleMethod(double rate) {
        super(METHOD, rate);
    }
}
