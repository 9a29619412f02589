/*
 * Fans one metric out to up to two caches. createMetricRecords builds one record per non-null
 * cache, and updateRecords and removeMetricRecords take that same array back. The AppCriticCache
 * record comes first and the probe cache record second, so a record's slot depends on which caches
 * exist. Probe cache updates go through whileLocked with this object as the updator, which leads
 * back into updateWhileLocked.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.capture.onlinecache.AppCriticCache;
import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.probe.onlinecache.IProbeCache;

import java.util.LinkedList;
import java.util.List;

public class MetricCacheList implements IProbeCache.Updator
{
   final AppCriticCache appCriticCache;
   final IProbeCache probeCache;

   public final int getCacheCount() {
      // Example: with both caches set the count is 2; with only the probe cache it is 1, and that
      // record sits at index 0.
      int appCriticCacheCount = (appCriticCache != null ? 1 : 0), probeCacheCount = (probeCache != null ? 1 : 0);
      return (appCriticCacheCount + probeCacheCount);
   }

   public final IRecord[] createMetricRecords(String metricName, String collectorName, String description) throws MetricData
         .InvalidDescriptionException {
      int index = 0; IRecord[] ret = new IRecord[getCacheCount()];
      if (appCriticCache != null) ret[index++] = appCriticCache.createMetricRecord(metricName , collectorName , description);
      // The probe cache record is resolved from a one-element path holding the metric's node data.
      if (probeCache != null) { List path = new LinkedList(); INodeData lastElement = MetricData.getData(probeCache
            .getFactory() , metricName , collectorName , description ); path.add (lastElement); ret[index++] = probeCache.getActualRecord(path); }
      return ret;
   }

   public final void removeMetricRecords(IRecord[] records) {
      int index = 0;
      if (appCriticCache != null) { if (records[index] != null) { appCriticCache.removeMetricRecord(records[index]); } index++; }
      if (probeCache != null) {}
   }

   public final void updateRecords(IRecord[] records, double value, long timeStamp) {
      int index = 0;
      if (appCriticCache != null) appCriticCache.updateRecord(records[index++] , value, timeStamp);
      if (probeCache != null) probeCache.whileLocked(records[index++] , timeStamp, new Double(value), this);
   }

   public final void updateWhileLocked(IRecord record, long timeStamp, Object data, IAggregationContext context) {
      IAggregateMetricRecord m = (IAggregateMetricRecord) record ;
      // The Double cast holds because updateRecords boxes the value before handing it to
      // whileLocked.
      m.addSample(((Double) data).doubleValue() , (IAggregateMetricRecord.IMetricContext) context );
   }

   public MetricCacheList(AppCriticCache cache, IProbeCache probeCache) {
      super();
      appCriticCache = cache; this.probeCache = probeCache; }
}
