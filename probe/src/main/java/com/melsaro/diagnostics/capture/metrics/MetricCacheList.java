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
      int ic0 = (appCriticCache != null ? 1 : 0), ic1 = (probeCache != null ? 1 : 0);
      return (ic0 + ic1);
   }

   public final IRecord[] createMetricRecords(String name, String group, String id) throws MetricData
         .InvalidDescriptionException {
      int t = 0; IRecord[] ret = new IRecord[getCacheCount()];
      if (appCriticCache != null) ret[t++] = appCriticCache.createMetricRecord(name , group , id);
      if (probeCache != null) { List l = new LinkedList(); INodeData lastElement = MetricData.getData(probeCache
            .getFactory() , name , group , id ); l.add (lastElement); ret[t++] = probeCache.getActualRecord(l); }
      return ret;
   }

   public final void removeMetricRecords(IRecord[] records) {
      int t = 0;
      if (appCriticCache != null) { if (records[t] != null) { appCriticCache.removeMetricRecord(records[t]); } t++; }
      if (probeCache != null) {}
   }

   public final void updateRecords(IRecord[] records, double value, long timeStamp) {
      int t = 0;
      if (appCriticCache != null) appCriticCache.updateRecord(records[t++] , value, timeStamp);
      if (probeCache != null) probeCache.whileLocked(records[t++] , timeStamp, new Double(value), this);
   }

   public final void updateWhileLocked(IRecord record, long timeStamp, Object data, IAggregationContext context) {
      IAggregateMetricRecord m = (IAggregateMetricRecord) record ;
      m.addSample(((Double) data).doubleValue() , (IAggregateMetricRecord.IMetricContext) context );
   }

   public MetricCacheList(AppCriticCache cache, IProbeCache probeCache) {
      super();
      appCriticCache = cache; this.probeCache = probeCache; }
}
