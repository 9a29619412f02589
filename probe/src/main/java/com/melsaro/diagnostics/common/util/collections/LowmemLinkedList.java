package com.melsaro.diagnostics.common.util.collections;

import java.util.LinkedList;

/**
 * A linked list that hands out one reusable iterator ({@link #lowmemIterator()}), so that a list
 * walked over and over does not make a new iterator each time.
 */
public class LowmemLinkedList extends LinkedList {

    private static final long serialVersionUID = 1L;

    private transient LowmemListIterator spare;

    /** An iterator from the start of the list; give it back with {@link LowmemListIterator#returnIterator()}. */
    public synchronized LowmemListIterator lowmemIterator() {
        LowmemListIterator i = spare;
        spare = null;
        if (i == null)
            i = new LowmemListIterator(this);
        i.reset();
        return i;
    }

    synchronized void giveBack(LowmemListIterator i) {
        spare = i;
    }
}
