package com.melsaro.diagnostics.common.util.collections;

import java.util.Iterator;

/**
 * The reusable iterator of a {@link LowmemLinkedList}.
 */
public class LowmemListIterator implements Iterator {

    private final LowmemLinkedList list;
    private Iterator current;

    LowmemListIterator(LowmemLinkedList list) {
        this.list = list;
    }

    void reset() {
        current = list.listIterator(0);
    }

    public boolean hasNext() {
        return current.hasNext();
    }

    public Object next() {
        return current.next();
    }

    public void remove() {
        current.remove();
    }

    /** Gives the iterator back to its list for reuse; do not use it afterwards. */
    public void returnIterator() {
        current = null;
        list.giveBack(this);
    }
}
