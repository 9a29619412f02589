package com.melsaro.opal.capture.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;

/**
 * The conflict rules of two points on the same method or call site: each point's
 * conflictsWith code, looked up in InstrumentationPointFactory.CONFLICT_RESOLUTION,
 * decides whether both are instrumented (the aggregate collects the one that joins),
 * the new one replaces the existing one, or they conflict.
 */
public class PointConflictTest {

    private static IInstrumentationPoint point(Class pointClass) throws Exception {
        ProfileReader reader = new ProfileReader(new BufferedReader(new StringReader(
            "[P]\nclass = test.A\nmethod = run\nsignature = ()V\n")));
        ScopeData scope = new ScopeData("P", reader);
        Detail detail = new Detail("P", reader, new PropertiesUtil());
        if (pointClass == RMIServerInstrumenter.class) {
            return new RMIServerInstrumenter("P", reader, scope, detail, false);
        }
        return (IInstrumentationPoint) pointClass.getConstructor(new Class[] {String.class, ProfileReader.class,
            ScopeData.class, Detail.class}).newInstance(new Object[] {"P", reader, scope, detail});
    }

    private static int check(IInstrumentationPoint existing, IInstrumentationPoint added, AggregateData aggregate) {
        aggregate.metaData = existing.getSinkMetaData().copy();
        return InstrumentationPointFactory.checkForConflict(existing, added, aggregate);
    }

    @Test
    public void pointsOfTheSameKindAggregateAndASynchronizedCallJoinsTheCallerPoint() throws Exception {
        AggregateData aggregate = new AggregateData();
        IInstrumentationPoint added = point(CalleeMethod.class);
        assertEquals(InstrumentationPointFactory.C_NONE, check(point(CalleeMethod.class), added, aggregate));
        assertTrue(aggregate.points.contains(added));

        aggregate = new AggregateData();
        IInstrumentationPoint synchronizedCall = point(CallerSynchronizedMethod.class);
        assertEquals(InstrumentationPointFactory.C_NONE, check(point(CallerMethod.class), synchronizedCall, aggregate));
        assertSame(synchronizedCall, aggregate.callerSynchronizedMethod);
    }

    @Test
    public void aClientStubPointReplacesTheServerPointAndTwoStubPointsConflict() throws Exception {
        AggregateData aggregate = new AggregateData();
        assertEquals(InstrumentationPointFactory.C_REPLACE,
            check(point(RMIServerInstrumenter.class), point(RMIStubInstrumenter.class), aggregate));
        assertEquals(0, aggregate.size());

        assertEquals(InstrumentationPointFactory.C_CONFLICT,
            check(point(RMIStubInstrumenter.class), point(IIOPStubInstrumenter.class), new AggregateData()));
    }
}
