package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;

/**
 * The counters of the external store: bytes stored and storage errors.
 */
public class ExternalStorageMetrics implements IMetricProvider {
    public final LongCounterMetric bytesStored = new LongCounterMetric("stored", "bytes", "total # of bytes written to external storage");
    public final LongCounterMetric totalIOExceptions = new LongCounterMetric("I/O errors", "count", "total # of I/O errors of external storage");
    public final LongCounterMetric totalThrowables = new LongCounterMetric("other errors", "count", "total # of other errors of external storage");

    public String getMetricProviderName() {
        return "ExternalStorage";
    }

    public void incrementBytesStored(long bytes) {
        bytesStored.increment(bytes);
    }

    public void registerMetrics(IMonitor monitor) {
        monitor.addMetric(this, bytesStored);
        monitor.addMetric(this, totalIOExceptions);
        monitor.addMetric(this, totalThrowables);
    }
}
