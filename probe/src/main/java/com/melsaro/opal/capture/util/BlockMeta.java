package com.melsaro.opal.capture.util;

/**
* Describes a logical block of data in a buffer: where it starts
* and how long it is.  Blocks are chained through <code>next</code>.<p>
*/
public class BlockMeta {
    
    protected static final int BLOCK_DATA_SIZE = 20;
    public BlockMeta next;
    
    // previous is only used internally;
    // the circular list by which the head is accessible
    // must have ONE previous pointer and it must be accurate.
    
    protected BlockMeta previous;
    public int index;
    public int length = -1;
    public BlockMeta getNext() {
        return next;
    }

    
    /**
     * The code argument is ignored. Index and length go back to their initial values, but next and
     * previous are kept.
     */
    public void clear(int code) {
        index = 0;
        length = -1;
    }
    
    public String toString() {
        // Prints only the hash code of next rather than walking the chain, so a circular list
        // cannot recurse forever.
        return new StringBuffer().append(hashCode()).append(" index: ").append(index)
            .append(", len: ").append(length)
            .append(", next : ").append( (next == null)?"null":""+next.hashCode()).toString();
    }
    
}
