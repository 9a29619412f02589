/*
 * Holds the callee and caller point collections for instrumentation, both created empty by the
 * constructor and never null afterwards; the contains methods report whether either collection, or
 * both together, has any points.
 */
package com.melsaro.opal.capture.inst;

public class PointsToInstrument {

    public CalleePoints calleePoints;

    public CallerPoints callerPoints;

    public PointsToInstrument() {
        super();

        calleePoints = new CalleePoints();
        callerPoints = new CallerPoints();
    }
    public boolean containsCalleePoints() {
        return calleePoints.size() > 0;
    }

    public boolean containsCallerPoints() {
        return callerPoints.size() > 0;
    }

    public boolean containsPoints() {
        return containsCalleePoints() || containsCallerPoints();
    }

    public String toString() {
        return "\nCallee : " + calleePoints + "\nCaller : " + callerPoints;
    }
}
