package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The online-cache record: the totals since the last reset plus one trend point per
 * <code>pointResolution</code> ms, made by the {@link IProbeTrendContext}. Aggregating (even an empty peer)
 * under a metric context extends the time range to the context's timestamp.
 */
public class ProbeTrendRecord extends AggregateMetricRecord {
    private final short pointResolution;
    private final ArrayList points = new ArrayList(); // IProbeTrendPoint, oldest first

    public ProbeTrendRecord(IAggregateNode node, short pointResolution) {
        super(node);
        this.pointResolution = pointResolution;
    }

    public void addSample(double value, IAggregateMetricRecord.IMetricContext context) {
        super.addSample(value, context);
        ((IAggregateMetricRecord) pointAt(context.getAggregationTimestamp(), context)).addSample(value, context);
    }

    public void aggregate(IRecord peer, IAggregationContext context) {
        super.aggregate(peer, context);
        if (context instanceof IAggregateMetricRecord.IMetricContext) {
            widen(((IAggregateMetricRecord.IMetricContext) context).getAggregationTimestamp());
        }
        if (peer instanceof ProbeTrendRecord) {
            for (Iterator i = ((ProbeTrendRecord) peer).points.iterator(); i.hasNext(); ) {
                IProbeTrendPoint p = (IProbeTrendPoint) i.next();
                pointAt(p.getTimestamp(), context).aggregate(p, context);
            }
        } else if (peer instanceof IAggregateMetricRecord && ((IAggregateRecord) peer).getCount() > 0) {
            pointAt(((IAggregateRecord) peer).getTimestamp(), context).aggregate(peer, context);
        }
    }

    /** @return the point of time <code>t</code>, created through the context if it is new */
    private IAggregateRecord pointAt(long t, Object context) {
        long aligned = t - t % pointResolution;
        int i = points.size();
        while (i > 0 && ((IProbeTrendPoint) points.get(i - 1)).getTimestamp() > aligned) {
            i--;
        }
        if (i > 0 && ((IProbeTrendPoint) points.get(i - 1)).getTimestamp() == aligned) {
            return (IAggregateRecord) points.get(i - 1);
        }
        INodeData data = getData();
        IProbeTrendPoint point = context instanceof IProbeTrendContext
                                 ? ((IProbeTrendContext) context).getTrendPoint(data, aligned)
                                 : new AggregateMetricRecord(aligned);
        points.add(i, point);
        return point;
    }

    /** Drops the points older than the context's data retention. */
    public void releaseStaleData(IProbeTrendContext context, long now) {
        long oldest = now - context.getDataRetention() * 1000L;
        while (!points.isEmpty()
               && ((IProbeTrendPoint) points.get(0)).getTimestamp() + pointResolution <= oldest) {
            context.returnTrendPoint((IProbeTrendPoint) points.remove(0));
        }
    }

    /** Resets the record, giving its points back to the context. */
    public void reset(IProbeTrendContext context) {
        for (Iterator i = points.iterator(); i.hasNext(); ) {
            context.returnTrendPoint((IProbeTrendPoint) i.next());
        }
        reset();
    }

    public void reset() {
        super.reset();
        if (points != null) { // null while the super constructor resets
            points.clear();
        }
    }

    public IRecord createEmptyRecordOfSameType() {
        return new ProbeTrendRecord(node, pointResolution);
    }

    /** the totals, the point resolution, the number of points and each point (class name, fields) */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeShort(pointResolution);
        out.writeInt(points.size());
        for (Iterator i = points.iterator(); i.hasNext(); ) {
            IProbeTrendPoint p = (IProbeTrendPoint) i.next();
            out.writeUTF(p.getClass().getName());
            p.write(out);
        }
    }

    /** Makes the trend points and knows how long data is kept. */
    public interface IProbeTrendContext extends IAggregateMetricRecord.IMetricContext {
        IProbeTrendPoint getTrendPoint(INodeData data, long timestamp);

        void returnTrendPoint(IProbeTrendPoint point);

        /** @return seconds */
        int getDataRetention();
    }
}
