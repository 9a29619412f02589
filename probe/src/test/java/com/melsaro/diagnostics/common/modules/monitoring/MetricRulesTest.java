package com.melsaro.diagnostics.common.modules.monitoring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the monitor's metrics follow. */
public class MetricRulesTest {

    @Test
    public void rateIsCountPerSecondBetweenSamplesAndATimeNotAfterTheLastOnlyRestarts() {
        LongCounterMetric counter = new LongCounterMetric("dropped", "events", "d");
        RateMetric rate = new RateMetric(counter);
        counter.increment(1000);
        rate.sample(1000); // before the creation time: restarts the measure only
        assertEquals(0.0, rate.getValue().doubleValue(), 0.0);
        counter.increment(50);
        rate.sample(3000);
        assertEquals(25.0, rate.getValue().doubleValue(), 0.0);
        assertEquals("events/sec", rate.getType());
    }

    @Test
    public void sampleAverageIsMeanOfValuesSetSinceClear() {
        LongSampleAverage average = new LongSampleAverage("bytes", "size", "s");
        assertEquals(0.0, average.getValue().doubleValue(), 0.0);
        average.set(2);
        average.set(4);
        average.set(9);
        assertEquals(5.0, average.getValue().doubleValue(), 0.0);
        average.clear();
        average.set(7);
        assertEquals(7.0, average.getValue().doubleValue(), 0.0);
    }

    @Test
    public void compoundSumsNestedCountersAndKeepsTheCountOfARemovedOne() {
        CompoundLongCounterMetric accepted = new CompoundLongCounterMetric("accepted", "events", "a");
        LongCounterMetric thread1 = new LongCounterMetric("total", "events", "t1");
        LongCounterMetric thread2 = new LongCounterMetric("total", "events", "t2");
        accepted.addMetric(thread1);
        accepted.addMetric(thread2);
        LongCounterMetric dispatched = new LongCounterMetric("dispatched", "events", "d");
        CompoundLongCounterMetric buffered = new CompoundLongCounterMetric("buffered", "events", "b");
        buffered.addMetric(accepted);
        buffered.addMetric(dispatched);

        thread1.increment(5);
        thread2.increment();
        dispatched.increment(-4);
        assertEquals(6, accepted.longValue());
        assertEquals(2, buffered.longValue());

        accepted.removeMetric(thread1);
        thread1.increment(100);
        assertEquals(6, accepted.longValue());
        assertEquals(Long.valueOf(2), buffered.getValue());
    }
}
