package com.melsaro.diagnostics.capture.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.capture.onlinecache.AppCriticCache;
import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.onlinecache.ProbeOnlineCache;

import org.junit.Test;

/**
 * A collector's metric records in both caches: RATE lines turn samples into rates, the profiler's
 * records keep a rolling one-minute window of six slots.
 */
public class MetricRecordsTest {
    private static final Logger LOG = LoggerManager.getLogger(MetricRecordsTest.class);

    private static AppCriticCache appCriticCache() {
        AppCriticCache cache = new AppCriticCache();
        cache.initialize(null);
        return cache;
    }

    private static CollectorControl jvmCollector(String metric, String description, MetricCacheList caches)
            throws Exception {
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("/" + metric, description);
        return new CollectorControl("JVM", props, caches, LOG, 1000);
    }

    @Test
    public void rateLinesRecordTheChangePerSecondInBothCaches() throws Exception {
        MetricCacheList caches = new MetricCacheList(appCriticCache(), new ProbeOnlineCache(new PropertiesUtil()));
        CollectorControl control = jvmCollector("jvmheapused", "RATE[2](Heap growth|bytes per second|JVM)", caches);
        assertTrue(control.initialize(LOG, caches, new ClassLoader[0]));
        assertTrue(control.initialized);
        IRecord[] records = control.metrics[0].records;
        assertEquals(2, records.length);

        long t0 = System.currentTimeMillis();
        caches.updateRecords(records, 1000, t0);        // only primes the rate
        assertEquals(0, ((IAggregateMetricRecord) records[0]).getCount());
        assertEquals(0, ((IAggregateMetricRecord) records[1]).getCount());
        caches.updateRecords(records, 1500, t0 + 500);  // 2 x 500 per 0.5 s
        for (int i = 0; i < records.length; i++) {
            IAggregateMetricRecord r = (IAggregateMetricRecord) records[i];
            assertEquals(1, r.getCount());
            assertEquals(2000.0, r.getValue(), 1e-9);
        }
        caches.updateRecords(records, 1500, t0 + 500);  // no time passed: no rate
        assertEquals(1, ((IAggregateMetricRecord) records[0]).getCount());
    }

    @Test
    public void collectorWithBadMetricLinesDoesNotInitialize() throws Exception {
        MetricCacheList caches = new MetricCacheList(appCriticCache(), new ProbeOnlineCache(new PropertiesUtil()));
        assertFalse(jvmCollector("jvmheapused", "RATE[0](Heap growth|bytes|JVM)", caches)
                            .initialize(LOG, caches, new ClassLoader[0]));
        assertFalse(jvmCollector("jvmheapused", "Heap used", caches).initialize(LOG, caches, new ClassLoader[0]));
        try {
            new CollectorControl("nosuchcollector", new PropertiesUtil(), caches, LOG, 1000);
            fail("unknown collector alias accepted");
        } catch (CollectorCreationException expected) {
        }
    }

    @Test
    public void trendSlotIsResetWhenTheWindowRollsOverIt() throws Exception {
        AppCriticCache cache = appCriticCache();
        IMetricTrendRecord record = (IMetricTrendRecord) cache.createMetricRecord("jvmheapused", "JVM",
                                                                                  "Heap used|bytes|JVM");
        long t0 = 1000000L;              // interval 100 of 10 s: slot 100 % 6 = 4
        cache.updateRecord(record, 5, t0);
        cache.updateRecord(record, 7, t0 + 10000);
        assertEquals(1.0, record.getPersistedTrend(0)[4], 0);
        assertEquals(5.0, record.getPersistedTrend(1)[4], 0);
        assertEquals(7.0, record.getPersistedTrend(1)[5], 0);

        cache.updateRecord(record, 9, t0 + 60000);    // one minute later: slot 4 again, recycled
        assertEquals(1.0, record.getPersistedTrend(0)[4], 0);
        assertEquals(9.0, record.getPersistedTrend(1)[4], 0);
        assertEquals(7.0, record.getPersistedTrend(1)[5], 0);
        assertEquals(3, record.getCount());

        cache.updateRecord(record, 1, t0 + 100000);   // interval 110: recycles slots 5, 0, 1, 2, fills 2
        assertEquals(0.0, record.getPersistedTrend(0)[5], 0);
        assertEquals(1.0, record.getPersistedTrend(0)[2], 0);
        assertEquals(9.0, record.getPersistedTrend(1)[4], 0);
        try {
            cache.updateRecord(record, 1, t0);        // older than the window
            fail("time outside the trend window accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
