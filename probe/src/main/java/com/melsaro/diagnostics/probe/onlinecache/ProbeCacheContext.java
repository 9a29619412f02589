/*
 * Aggregation context for the probe's online cache. It creates a ProbeTrendRecord for each
 * aggregate node, chooses the trend-point type for each sample, and stores the timestamp of the
 * aggregation in progress along with the data retention in seconds. It also listens to its own
 * aggregations and zeroes the target node's time-since-last-data; the owning cache reads that
 * counter to decide when a node is stale. Retention can change at runtime through dynamic
 * properties, but point resolution is fixed at construction.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord;
import com.melsaro.diagnostics.common.data.graph.node.BucketData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class ProbeCacheContext extends AggregateTreeNode.DefaultAggregationContext
         implements IAggregationContext.IAggregationListener,
                    ProbeTrendRecord.IProbeTrendContext,
                    DynamicPropertiesUtil.Listener {

  /**
   * Single-element array returned by getAggregationListeners, so this context receives the pre-
   * and post-aggregation callbacks for the nodes it aggregates.
   */
  public final IAggregationContext.IAggregationListener[] LISTENERS = {this};

  /**
   * The cache sets this under its lock before each aggregation; it is read back through
   * getAggregationTimestamp.
   */
  private long timestamp;
  /**
   * In seconds. The cache compares it against a node's stale-check ticks multiplied by the check
   * period in seconds.
   */
  private int dataRetention;
  private final short pointResolution;

  public ProbeCacheContext(PropertiesUtil properties) {
    // The cast applies before the division, so the default 60 * 1000 becomes 60.
    dataRetention =
            (int) properties.getTimeDurationProperty("cache.data.retention", 60 * 1000) / 1000;
    // Kept in the property's raw duration units (default 5000) and used as the alignment step in
    // getTrendPoint; the cast to short wraps values above Short.MAX_VALUE.
    pointResolution =
            (short) properties.getTimeDurationProperty("cache.trend.point.resolution", 5 * 1000);
    if (properties instanceof DynamicPropertiesUtil) {
      ((DynamicPropertiesUtil) properties).addListener(this, 30);
    }

  }

  public void propertiesScanned(DynamicPropertiesUtil properties) {
  }

  public void propertiesChanged(DynamicPropertiesUtil properties) {
    // The current retention, scaled back up, serves as the default, so a property that disappears
    // keeps the last value rather than falling back to 60.
    int newDataRetention =
            (int) properties.getTimeDurationProperty("cache.data.retention", dataRetention * 1000) / 1000;
    if (newDataRetention != dataRetention) {
      dataRetention = newDataRetention;
      LoggerManager.info(getClass(), "Cache data retention changed to: " + dataRetention
                                     + " seconds.");
    }
  }

  public IAggregateNode createNode(INodeData nodeData, INode parent) {
    return super.createNode(nodeData, parent);
  }


  public IAggregateRecord createRecord(IAggregateNode node, INode parent) {
    INodeData nodeData = node.getData();
    if (nodeData instanceof MetricData || nodeData instanceof BucketData) {
      return new ProbeTrendRecord(node, pointResolution);
    } else {
      return new ProbeTrendRecord(node, pointResolution);
    }
  }

  /**
   * The timestamp is rounded down to a multiple of pointResolution, so samples in one interval
   * share a point start; for example, 12345 with resolution 5000 gives 10000.
   */
  public IProbeTrendPoint getTrendPoint(INodeData data, long timestamp) {
    // align the timestamp to the point resolution
    timestamp -= timestamp % pointResolution;
    if (data instanceof MetricData
        && !MetricData.isLatencyMetric(data)) {
      // use AggregateMetricRecord for non-latency metric data
      return new AggregateMetricRecord(timestamp);
    } else {
      return new ProbeTimedRecord(timestamp);
    }
  }

  public void returnTrendPoint(IProbeTrendPoint point) {
  }

  public void setAggregationTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }


  public long getAggregationTimestamp() {
    return timestamp;
  }

  public int getDataRetention() {
    return dataRetention;
  }

  public IAggregationContext.IAggregationListener[] getAggregationListeners() {
    return LISTENERS;
  }

  public void postAggregation(IAggregationContext context, ITreeNode sourceNode, IAggregateTreeNode targetNode) {
    // mark as live data when aggregated or inserted
    targetNode.setTimeSinceLastData((byte) 0);
  }

  public void preAggregation(IAggregationContext context, ITreeNode sourceNode, IAggregateTreeNode targetNode) {
    // unused
  }


}
