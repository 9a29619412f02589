/*
 * Collects the instrumentation points that apply to one location. It keeps at most one point per
 * concrete class while merging every added point's sink metadata and keyword bits.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.dispatcher.SinkMetaData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AggregateData {
    public Set points = new HashSet();
    public SinkMetaData metaData = null;
    public int keywords;
    // If one is found we will be nice and store it here for later use.
    public CallerSynchronizedMethod callerSynchronizedMethod = null;

    public Iterator getPointIterator() {
        return points.iterator();
    }

    public int size() {
        return points.size();
    }

    /**
     * metaData must be set before the first add. Sink metadata and keywords are merged even for a
     * point whose class is already held, which is then dropped; for example, keywords 0x1 then 0x4
     * give 0x5.
     */
    public void add(IInstrumentationPoint newPoint) {
        metaData.aggregate(newPoint.getSinkMetaData());
        if(newPoint instanceof IKeywordInstrumentationPoint) {
            keywords |= ((IKeywordInstrumentationPoint)newPoint).getKeywords();
        }
        
        Iterator iterator = points.iterator();
        IInstrumentationPoint point;
        while(iterator.hasNext()) {
            point = (IInstrumentationPoint)iterator.next();
            if(point.getClass().equals(newPoint.getClass())) {
                return;
            }
        }

        if(newPoint instanceof CallerSynchronizedMethod) {
            callerSynchronizedMethod = (CallerSynchronizedMethod)newPoint;
        }
        points.add(newPoint);
    }
}
