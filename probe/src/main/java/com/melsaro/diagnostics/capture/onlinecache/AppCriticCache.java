/*
 * Concrete cache named "accache" that keeps each metric as a rolling trend of 6 points, managed by
 * a RollingTrendManager built with a 10000 span argument. updateRecord maps a sample's time to a
 * trend slot through the manager and adds the sample to that slot. When the manager reports a slot
 * reset through resetTrendAtIndex, the cache clears that slot in every metric record under the
 * root. The cache also serves as the metric context passed to each sample, exposing the time of
 * the last accepted update.
 */
package com.melsaro.diagnostics.capture.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RollingTrendManager;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;

import java.util.Iterator;

public class AppCriticCache extends AbstractCache implements ITrendManager.ResetListener, IAggregateMetricRecord.IMetricContext {
  private ITrendManager manager = new RollingTrendManager(6, 10000L, this /* reset listener */);
  private long timestamp;

  IAggregateRecord createMetricRecord(IAggregateNode node) {
    // Each record is sized to the manager's point count, so any index that getIndexForTime returns
    // fits inside the record.
    return new MetricTrendRecord(manager.getNumberOfPoints(), node);
  }

  public void removeMetricRecord(IRecord record) {
    record.reset();
  }

  public long getAggregationTimestamp() {
    return timestamp;
  }

  public void updateRecord(IRecord record, double current, long now) {
    IMetricTrendRecord r = (IMetricTrendRecord) record;
    int trendIndex = manager.getIndexForTime(now);
    // A negative index means the time falls outside the manager's window; the sample is rejected
    // before timestamp changes, so the aggregation timestamp keeps the last accepted time.
    if (trendIndex < 0) {
      throw new IllegalArgumentException("Time [" + now + "] out of range (" + manager + ")");
    }
    // Set before addSample because the record receives this cache as its context and can read
    // getAggregationTimestamp during the call.
    timestamp = now;
    r.addSample(trendIndex, current, this);
  }

  public void resetTrendAtIndex(int index, long currentTimestamp) {
    // Only MetricData children are visited; the cast below relies on createMetricRecord having
    // given each of them a MetricTrendRecord.
    for (Iterator i = getRootNode().getChildIterator(MetricData.class);
         i.hasNext(); ) {
      INode node = (INode) i.next();
      IMetricTrendRecord record = (IMetricTrendRecord) node.getRecord();
      record.reset(index);
    }
  }

  public AppCriticCache() {
    super("accache");
  }
}
