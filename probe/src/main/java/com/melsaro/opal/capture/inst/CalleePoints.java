package com.melsaro.opal.capture.inst;

import java.util.HashSet;

/**
 * @description <p>
 * Set that only accepts callee points.
 * </p>
 */
public class CalleePoints extends HashSet {

    public boolean add(Object ob) {
        if (ob instanceof ICalleePoint) {
            return super.add(ob);
        }
        else {
            // Null fails the instanceof check, so getClass() throws NullPointerException here
            // instead.
            throw new IllegalArgumentException("Cannot add non-callee point: "
                + ob.getClass().getName ());
        }
    }
}
