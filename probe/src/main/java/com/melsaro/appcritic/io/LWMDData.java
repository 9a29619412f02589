package com.melsaro.appcritic.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The collection-leak (LWMD, lightweight memory diagnostics) table the profiler shows: the last
 * sample of every tracked collection, with the baseline it is measured from and the sample period.
 */
public class LWMDData implements Serializable {
    private static final long serialVersionUID = 1L;

    public long baselineTimestamp;
    public int baseline;
    public long samplePeriod;
    /** instance id (Integer) -> {@link Sample}, in the order first sampled */
    public final Map samples = new LinkedHashMap();

    public synchronized void clear() {
        samples.clear();
    }

    public synchronized void setBaselineTimestamp(long baselineTimestamp) {
        this.baselineTimestamp = baselineTimestamp;
    }

    public synchronized void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    public synchronized void setSamplePeriod(long samplePeriod) {
        this.samplePeriod = samplePeriod;
    }

    /** Adds the sample of a collection, replacing its earlier sample. */
    public synchronized void addSample(int instanceId, long allocationTimestamp, long lastIncreaseTimestamp,
                                       String collectionClass, String containedClass, String allocationPoint,
                                       int size, int growth, byte topNLists) {
        samples.put(new Integer(instanceId), new Sample(instanceId, allocationTimestamp, lastIncreaseTimestamp,
                collectionClass, containedClass, allocationPoint, size, growth, topNLists));
    }

    /** Sets the growth of every sample to 0: a new baseline was taken. */
    public synchronized void clearGrowth() {
        for (Iterator i = samples.values().iterator(); i.hasNext();) {
            ((Sample) i.next()).growth = 0;
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /** One sample of one collection. */
    public static class Sample implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int instanceId;
        public final long allocationTimestamp;
        public final long lastIncreaseTimestamp;
        public final String collectionClass;
        public final String containedClass;
        public final String allocationPoint;
        public final int size;
        public int growth;
        /** bits of the top-N lists the collection is in */
        public final byte topNLists;

        Sample(int instanceId, long allocationTimestamp, long lastIncreaseTimestamp, String collectionClass,
               String containedClass, String allocationPoint, int size, int growth, byte topNLists) {
            this.instanceId = instanceId;
            this.allocationTimestamp = allocationTimestamp;
            this.lastIncreaseTimestamp = lastIncreaseTimestamp;
            this.collectionClass = collectionClass;
            this.containedClass = containedClass;
            this.allocationPoint = allocationPoint;
            this.size = size;
            this.growth = growth;
            this.topNLists = topNLists;
        }
    }
}
