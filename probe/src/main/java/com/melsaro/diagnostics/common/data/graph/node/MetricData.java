package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;

/**
 * A metric node: the metric, its collector and its description <code>label|unit|group</code>.
 */
public class MetricData implements INodeData {
    private final String metricName;
    private final String collectorName;
    private final String description;
    private final Metric.Desc desc;

    public MetricData(String metricName, String collectorName, String description, Metric.Desc desc) {
        this.metricName = metricName;
        this.collectorName = collectorName;
        this.description = description;
        this.desc = desc;
    }

    /** Parses <code>label|unit|group</code>; the label may not be empty. */
    public static Metric.Desc getDesc(String description) throws InvalidDescriptionException {
        int first = description == null ? -1 : description.indexOf('|');
        int second = first < 0 ? -1 : description.indexOf('|', first + 1);
        if (first <= 0 || second < 0 || description.indexOf('|', second + 1) >= 0) {
            throw new InvalidDescriptionException("Invalid metric description [" + description
                                                  + "], expected label|unit|group");
        }
        return new Metric.Desc(description.substring(0, first), description.substring(first + 1, second),
                               description.substring(second + 1));
    }

    /** @return the metric's data, interned through the factory */
    public static INodeData getData(NodeDataFactory factory, String metricName, String collectorName,
                                    String description) throws InvalidDescriptionException {
        return TypedDataMapping.intern(factory, new MetricData(metricName, collectorName, description,
                                                           getDesc(description)));
    }

    /** @return true for a metric whose label names a latency (its trend points keep times) */
    public static boolean isLatencyMetric(INodeData data) {
        return data instanceof MetricData
               && ((MetricData) data).desc.label.toLowerCase().indexOf("latency") >= 0;
    }

    public String getName() {
        return metricName;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(metricName);
        out.writeUTF(collectorName);
        out.writeUTF(description);
    }

    public boolean equals(Object o) {
        if (!(o instanceof MetricData)) {
            return false;
        }
        MetricData m = (MetricData) o;
        return m.metricName.equals(metricName) && m.collectorName.equals(collectorName)
               && m.description.equals(description);
    }

    public int hashCode() {
        return metricName.hashCode() * 31 + collectorName.hashCode();
    }

    /** A metric description that cannot be parsed. */
    public static class InvalidDescriptionException extends Exception {
        public InvalidDescriptionException(String message) {
            super(message);
        }
    }
}
