package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.metrics.InitializationException;

import java.io.IOException;
import java.util.Set;

/**
 * The record proxy calculates the rate per second of the sample values
 * provided to it from the timestamps supplied to it.  The rate is simply a
 * calculation of sample value delta divided by time difference between the two,
 * and multiplied by 1000.
 *
 */
public abstract class SampleToRateProxy
{
   protected transient double rateMultiplier = 1.0d;

   private transient long lastSampleTimestamp = 0L;
   private transient double lastSampleValue;

   /**
    * @param record the record to wrap with the SampleToRate proxy
    * @param rateMultiplier - the record's multiplier which scales the sample value before it is passed to the
    * IMetricRecord to which the proxy delegates.
    * @return an instance of a record proxy that is an instance of the supplied Record.  May not be null.
    * @throws InitializationException if the multiplier is 0
    */
   public static IRecord createProxy(IRecord record, double rateMultiplier) throws InitializationException
   {
      if(record == null)
      {
         throw new IllegalArgumentException("The record proxied by SampleToRateProxy cannot be null");
      }
      if(rateMultiplier == 0.0d)
      {
         throw new InitializationException("The record proxied by SampleToRateProxy cannot have a multiplier of " +
               "0.0");
      }
      if(record instanceof IMetricTrendRecord)
      {
         return new SampleToRateProxy.SampleToRateMetricTrendRecordProxy((IMetricTrendRecord) record, rateMultiplier);
      }
      else if(record instanceof IAggregateMetricRecord)
      {
         return new SampleToRateProxy.SampleToRateAggregateMetricRecordProxy((IAggregateMetricRecord) record,
               rateMultiplier);
      }
      else
      {
         return record;
      }
   }

   public void addSampleAsRate(IAggregateMetricRecord record, double value, IAggregateMetricRecord.IMetricContext context)
   {
      final long timestamp = context.getAggregationTimestamp();
      final double rate = calculateRateOfChange(value, timestamp);
      if(!Double.isNaN(rate))
      {
         record.addSample(rate, context);
      }
   }

   public void addSampleAsRate(IMetricTrendRecord record, int trendFieldIndex, double value,
         IAggregateMetricRecord.IMetricContext context)
   {
      final long timestamp = context.getAggregationTimestamp();
      final double rate = calculateRateOfChange(value, timestamp);
      if(!Double.isNaN(rate))
      {
         record.addSample(trendFieldIndex, rate, context);
      }
   }

   /**
    * Calulates the rate of change compared to the last value sampled.  if 0 == lastSampleTimestamp, then this was
    * the first sample and it stores the value and timestamp internally and returns NaN
    *
    * @param value - the sample value
    * @param timestamp - the time of the sample
    *
    * @return the rate of change in value since the last sample, or NaN if this was the first sample.
    */
   private double calculateRateOfChange(double value, final long timestamp)
   {
      double rate;
      if(0L == this.lastSampleTimestamp)
      {
         rate = Double.NaN;
         this.lastSampleValue = value;
         this.lastSampleTimestamp = timestamp;
      }
      else
      {
         final long timeDiff = timestamp - this.lastSampleTimestamp;
         if(timeDiff > 0)
         {
            final double valueDiff = value - this.lastSampleValue;
            rate = (1000d * rateMultiplier * valueDiff) / (double) timeDiff;
            this.lastSampleValue = value;
            this.lastSampleTimestamp = timestamp;
         }
         else
         {
            rate = Double.NaN;
         }
      }

      return rate;
   }

   private static class SampleToRateAggregateMetricRecordProxy extends SampleToRateProxy implements
         IAggregateMetricRecord
   {
      private final IAggregateMetricRecord record;

      public void addSample(double value, IAggregateMetricRecord.IMetricContext context)
      {
         addSampleAsRate(this.record, value, context);
      }

      public double getValue()
      {
         return this.record.getValue();
      }

      public boolean hasAnyData(INode.RecordContext prc)
      {
         return this.record.hasAnyData(prc);
      }

      public INode getNode()
      {
         return this.record.getNode();
      }

      public INodeData getData()
      {
         return this.record.getData();
      }

      public void reset()
      {
         this.record.reset();
      }

      public Number getValueForMetric(Metric metric)
      {
         return this.record.getValueForMetric(metric);
      }

      public Set getMetricTypes()
      {
         return this.record.getMetricTypes();
      }

      public void write(IWritable.DataOut dataOut) throws IOException
      {
         this.record.write(dataOut);
      }

      public long getTimestamp()
      {
         return this.record.getTimestamp();
      }

      public int getDuration()
      {
         return this.record.getDuration();
      }

      public long getCount()
      {
         return this.record.getCount();
      }

      public double getMinimum()
      {
         return this.record.getMinimum();
      }

      public double getMaximum()
      {
         return this.record.getMaximum();
      }

      public double getAverage()
      {
         return this.record.getAverage();
      }

      public void aggregate(IRecord peer, IAggregationContext context)
      {
         this.record.aggregate(peer, context);
      }

      public IRecord createEmptyRecordOfSameType()
      {
         throw new UnsupportedOperationException("this class is too specialized to implement this properly");
      }

      private SampleToRateAggregateMetricRecordProxy(IAggregateMetricRecord record, double mult)
      {
         this.record = record;
         this.rateMultiplier = mult;
      }
   }

   private static class SampleToRateMetricTrendRecordProxy extends SampleToRateAggregateMetricRecordProxy implements
         IMetricTrendRecord
   {
      private final IMetricTrendRecord record;

      public void addSample(int fieldIndex, double value, IAggregateMetricRecord.IMetricContext context)
      {
         addSampleAsRate(this.record, fieldIndex, value, context);
      }

      public void reset(int trendIndex)
      {
         this.record.reset(trendIndex);
      }

      public Summary createOrUpdateSummary(Summary summary,
            IBucketedAggregateTreeNode.BucketedRecordContext recordContext)
      {
         return this.record.createOrUpdateSummary(summary, recordContext);
      }

      public long clearTrendIndex(int index, boolean current)
      {
         return this.record.clearTrendIndex(index, current);
      }

      public Trend createOrUpdateTrend(Trend trend, ITrendManager trendManager, Metric.Type type)
      {
         return this.record.createOrUpdateTrend(trend, trendManager, type);
      }

      public int getPersistedFields()
      {
         return this.record.getPersistedFields();
      }

      public int getTrendedPersistedFields()
      {
         return this.record.getTrendedPersistedFields();
      }

      public double getPersistedFieldValue(int fieldIndex)
      {
         return this.record.getPersistedFieldValue(fieldIndex);
      }

      public double[] getPersistedTrend(int fieldIndex)
      {
         return this.record.getPersistedTrend(fieldIndex);
      }

      public short getPersistedRecordId()
      {
         return this.record.getPersistedRecordId();
      }

      public IRecord createEmptyRecordOfSameType()
      {
         throw new UnsupportedOperationException("this class is too specialized to implement this properly");
      }

      private SampleToRateMetricTrendRecordProxy(IMetricTrendRecord record, double multiplier)
      {
         super(record, multiplier);
         this.record = record;
      }
   }
}
