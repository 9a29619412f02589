package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.io.LimitExceededException;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.event.JVMHeapEvent;
import com.melsaro.opal.capture.event.LWMDEndSamplesEvent;
import com.melsaro.opal.capture.event.LWMDSampleEvent;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.ILWMDCapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ProbeThread;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Light-weight memory diagnostics: keeps weak track of the collections and
 * maps allocated at LWMD locations (LWMDCaptureProxy.allocation) and, every
 * sample period (capture property lwm.diagnostics.sample.period, default 60 s),
 * writes one LWMDSampleEvent per live collection with its size and its growth
 * since the rolling baseline (Baseline, lwm.diagnostics.* properties), then an
 * LWMDEndSamplesEvent and a JVMHeapEvent. Samples flag the top ten by size (1)
 * and by growth (2).
 */
public class LWMDCaptureAgent extends AbstractCaptureAgent implements ILWMDCapture, Baseline.IAgent, Runnable {

    private static final int TOP_N = 10;

    private final Baseline baseline = new Baseline(this);
    private final List tracked = new ArrayList();
    private long samplePeriod = 60000L;
    private volatile Thread sampler;

    /** what is known of one tracked collection */
    public static class CollectionInfo {
        public String collectionClass;
        public String containedType = "";
        public long allocationTimestamp;
        public long lastIncreaseTimestamp;
        public long baselineTime;
        public int lastSize;
        public int growth;
        public LocationData allocationPoint;

        WeakReference ref;
        int objectId;
        int baselineSize;
        byte topN;
    }

    public void initialize(IModule module) {
        super.initialize(module);
        PropertiesUtil props = module.getModuleProperties();
        samplePeriod = props.getTimeDurationProperty("lwm.diagnostics.sample.period", samplePeriod);
        baseline.reset(props);
    }

    public void postInitialize(IModule module) {
        super.postInitialize(module);
        start();
    }

    public void allocation(Object source, Location location) {
        LocationData data = shouldCapture(location);
        if (data == null || !(source instanceof Collection || source instanceof Map)) {
            return;
        }
        CollectionInfo info = new CollectionInfo();
        info.ref = new WeakReference(source);
        info.objectId = System.identityHashCode(source);
        info.collectionClass = source.getClass().getName();
        info.allocationTimestamp = System.currentTimeMillis();
        info.baselineTime = info.allocationTimestamp;
        info.allocationPoint = data;
        synchronized (tracked) {
            tracked.add(info);
        }
    }

    public boolean isAlive() {
        return sampler != null;
    }

    public Baseline getBaseline() {
        return baseline;
    }

    public long getSamplePeriod() {
        return samplePeriod;
    }

    /** starts sampling (if stopped) and takes a new baseline at the next sample */
    public void startAndBaseline(String reason) {
        start();
        baseline.setBaselineResetTime(System.currentTimeMillis(), reason);
    }

    private synchronized void start() {
        if (sampler == null) {
            sampler = new ProbeThread(this, "LWMD sampler");
            sampler.start();
        }
    }

    public synchronized void stop() {
        Thread t = sampler;
        sampler = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /** the live tracked collections */
    public CollectionInfo[] getCollectionList() {
        synchronized (tracked) {
            expunge();
            return (CollectionInfo[]) tracked.toArray(new CollectionInfo[tracked.size()]);
        }
    }

    /** stops tracking the collections allocated at the location */
    public void removeInstances(int locationId) {
        synchronized (tracked) {
            for (Iterator i = tracked.iterator(); i.hasNext();) {
                if (((CollectionInfo) i.next()).allocationPoint.id == locationId) {
                    i.remove();
                }
            }
        }
    }

    public void run() {
        JavaProbe.waitUntilInitialized();
        while (sampler == Thread.currentThread()) {
            try {
                Thread.sleep(samplePeriod);
            } catch (InterruptedException e) {
                return;
            }
            try {
                sample(ProbeThreadContext.getContext(), System.currentTimeMillis());
            } catch (Throwable t) {
                LoggerManager.log("com.melsaro.opal.capture/lwmd", Logger.SEVERE, "Error sampling collections", t);
            }
        }
    }

    private void expunge() {
        for (Iterator i = tracked.iterator(); i.hasNext();) {
            if (((CollectionInfo) i.next()).ref.get() == null) {
                i.remove();
            }
        }
    }

    /** measures every live collection and writes the samples */
    void sample(ThLocalContext context, long now) throws IOException {
        boolean rebase = baseline.shouldBaseline(now);
        CollectionInfo[] infos;
        synchronized (tracked) {
            expunge();
            infos = (CollectionInfo[]) tracked.toArray(new CollectionInfo[tracked.size()]);
            for (int i = 0; i < infos.length; i++) {
                measure(infos[i], now, rebase);
            }
        }
        markTop(infos, true, (byte) 1);
        markTop(infos, false, (byte) 2);

        IStringSymbolTableGen symbols = context.getSymbolTable();
        for (int i = 0; i < infos.length; i++) {
            CollectionInfo info = infos[i];
            int collectionToken = symbols.getToken(info.collectionClass);
            int heldToken = symbols.getToken(info.containedType);
            try {
                writeSample(context, info, now, collectionToken, heldToken);
            } catch (LimitExceededException lee) {
                context.bufferFullException();
                writeSample(context, info, now, collectionToken, heldToken);
            }
        }
        LWMDEndSamplesEvent.endSamples(context, now, infos.length);
        JVMHeapEvent.sampleHeap(context, now);
    }

    private static void writeSample(ThLocalContext context, CollectionInfo info, long now,
                                    int collectionToken, int heldToken) throws IOException {
        LWMDSampleEvent.sample(context, info.allocationPoint, now, info.objectId, info.allocationTimestamp,
            info.lastIncreaseTimestamp, collectionToken, heldToken, info.lastSize, info.growth, info.topN);
    }

    private static void measure(CollectionInfo info, long now, boolean rebase) {
        Object o = info.ref.get();
        if (o == null) {
            return;
        }
        int size;
        Object element = null;
        try {
            if (o instanceof Map) {
                Map m = (Map) o;
                size = m.size();
                if (size > 0 && info.containedType.length() == 0) {
                    element = m.values().iterator().next();
                }
            } else {
                Collection c = (Collection) o;
                size = c.size();
                if (size > 0 && info.containedType.length() == 0) {
                    element = c.iterator().next();
                }
            }
        } catch (RuntimeException concurrentChange) {
            return; // measured again at the next sample
        }
        if (element != null) {
            info.containedType = element.getClass().getName();
        }
        if (rebase) {
            info.baselineSize = size;
            info.baselineTime = now;
        }
        if (size > info.lastSize) {
            info.lastIncreaseTimestamp = now;
        }
        info.lastSize = size;
        info.growth = size - info.baselineSize;
        info.topN = 0;
    }

    /** flags the TOP_N largest (by size or by positive growth) */
    private static void markTop(CollectionInfo[] infos, final boolean bySize, byte flag) {
        CollectionInfo[] sorted = infos.clone();
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                CollectionInfo x = (CollectionInfo) a;
                CollectionInfo y = (CollectionInfo) b;
                int vx = bySize ? x.lastSize : x.growth;
                int vy = bySize ? y.lastSize : y.growth;
                return vx > vy ? -1 : (vx == vy ? 0 : 1);
            }
        });
        for (int i = 0; i < sorted.length && i < TOP_N; i++) {
            if ((bySize ? sorted[i].lastSize : sorted[i].growth) > 0) {
                sorted[i].topN |= flag;
            }
        }
    }
}
