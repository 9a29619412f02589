/*
 * Reports JVM heap figures from Runtime (total, free, used and maximum memory), each placed at the
 * index its name has in the metrics chosen at initialize.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.metrics.CollectionFailedException;

public class BasicJVMCollector extends AbstractJVMCollector {
    /**
     * Names are interned so they can be compared by reference with the interned names kept by
     * initialize.
     */
    public static final String HEAP_USED = "jvmheapused".intern();
    public static final String HEAP_TOTAL = "jvmheaptotal".intern();
    public static final String HEAP_FREE = "jvmheapfree".intern();
    public static final String HEAP_MAX = "jvmheapmax".intern();

    public static final String[] AVAILABLE_METRICS = new String[] {HEAP_USED,
                                                                   HEAP_TOTAL,
                                                                   HEAP_FREE,
                                                                   HEAP_MAX
                                                                  };

    public static final String CONFIG_NAME = "JVM".intern();


    private final Runtime runtime = Runtime.getRuntime();

    public BasicJVMCollector() {
    }

    public String toString() {
        return "Basic JVM Collector";
    }

    public String[] getAvailableMetrics() {
        return AVAILABLE_METRICS;
    }

    protected boolean isMetricValid(String metric) {
        if (HEAP_MAX == metric) {
            // maxMemory is called once just to check that it exists; a NoSuchMethodError drops
            // jvmheapmax from the accepted metrics.
            try {
                runtime.maxMemory();
            }
            catch (NoSuchMethodError nsme) {
                return false;
            }
        }

        return true;
    }

    public void collect(double[] values) throws CollectionFailedException {
        // Total and free are read once, so that used agrees with them within one call.
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();

        for (int i = 0; i < super.metrics.length; i++) {
            if (HEAP_TOTAL == super.metrics[i]) {
                values[i] = total;
            } else if (HEAP_FREE == super.metrics[i]) {
                values[i] = free;
            } else if (HEAP_USED == super.metrics[i]) {
                // Bytes in use: for example, 268435456 total and 67108864 free gives 201326592
                // used.
                values[i] = total - free;
            } else if (HEAP_MAX == super.metrics[i]) {
                values[i] = runtime.maxMemory();
            }
        }
    }
}
