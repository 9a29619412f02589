package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One metric of the probe: read as "value name type" (for example "12 dropped events").
 */
public interface IMonitorMetric {
    String getName();

    String getType();

    String getDescription();

    /** @return the current value (a Long or a Double) */
    Number getValue();

    /** Resets the metric to its initial value. */
    void clear();

    /** Writes the metric as one text line. */
    void print(DataOutput out) throws IOException;
}
