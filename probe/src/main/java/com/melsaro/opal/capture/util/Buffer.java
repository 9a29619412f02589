package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.io.LimitExceededException;
import com.melsaro.opal.capture.Debug;

import java.io.IOException;

/**
* A reusable, contiguous buffer of data.  To write to the buffer,
* first register the buffer to a ThLocalContext, write as usual,
* then mark the buffer as fully written in the head context.  At this
* point the head context has no currently written block of data and
* can begin writing to a new buffer.  When the data is ready to be
* flushed, call the flush method on the buffer.  Repeated calls to
* flush will flush incremental blocks of data.
*/
public abstract class Buffer implements IBuffer {


    private static final int ED_BLOCK_SIZE = 20;

    protected BufferPool bufferPool;
    protected Buffer nextFree;
    protected Buffer nextDirty;

    protected boolean reallocated = false;

    protected ThLocalContext thread;

    private byte status = FREE;

    protected boolean shouldFreeBuffer = false;

    // buffer size constants
    protected final int maximumSize;

    /** keeps track of freeBlocks */
    protected BlockMeta freeBlocks;

    protected BlockMeta currentBlock;

    /**
     * used to track flushes and blocks:
     * whether writing has wrapped around past the start of the dirty region,
     * and where the dirty (not yet flushed) region starts.
     */
    protected boolean wrapped = false;
    protected BlockMeta logicalDirtyStart = null;
    protected int dataDirtyStart = 0;

    /** the end mark as set by markFlushRegion_fl( ) / flush( ) */
    protected boolean markedWrapped = false;
    protected BlockMeta markedNextDirtyStart = null;

    // thread-local versions
    protected boolean wrapped_th = false;
    protected int dataDirtyStart_th = 0;

    public int index;


    public String toString() {

        StringBuffer ret = new StringBuffer("buffer [");

        ret.append(index);
        ret.append(" ");
        ret.append(status());

        if(reallocated)
            ret.append(" REALLOC ");

        ret.append(" checked out: ");
        ret.append(isCheckedOut());

        ret.append(" [");
        ret.append((int)(((double)getDirtySize_fl() / getMaximumSize())*100));
        ret.append("%] ");

        if(thread != null) {
            ret.append(" thread: ");
            ret.append(thread.threadName);
        }

        ret.append("]");

        return ret.toString();
    }


    public String toVerboseString() {

        StringBuffer ret = new StringBuffer(toString()).append(" ");

        ret.append("pos: ").append(getPosition()).append("\n");
        ret.append("logical current: [").append(currentBlock).append("]\n");

        ret.append("logicalDirtyStart: [").append(logicalDirtyStart).append("]\n");
        ret.append("wrapped: [").append(wrapped).append("]\n");

        return ret.toString();
    }


    protected abstract BlockMeta newLogicalBlock();

    protected synchronized void debugEventBlocks(String where) {

	if(!Debug.ANY_DEBUG || !Debug.enabled(Debug.LOG_BUFFER_DETAIL)) return;

	    Debug.LOG.println("Buf-"+index+" : event block summary ["+where+"]");
	    Debug.LOG.println("Buf-"+index+" : \n"
			    + "       wrapped_th       : " + wrapped_th + "\n"
			    + "       dataDirtyStart_th: " + dataDirtyStart_th + "\n"
			    + "       position         : " + getPosition() + "");

    		countBlocksIn(freeBlocks, "free blocks", false);
    		countBlocksIn(logicalDirtyStart, "dirty blocks", true);
    		countBlocksIn(markedNextDirtyStart, "next dirty", false);
    }


    private void countBlocksIn(BlockMeta block, String what, boolean compareToCurrent) {

    		int i = 0;

    		Debug.LOG.println("   Buf-"+index+" : " + what);

    		while(block != null) {
    			// the current block is not counted as dirty
    			if(compareToCurrent) if(block == currentBlock) i--;
    			block = block.next;
    			i++;
    		}

    		Debug.LOG.println("   Buf-"+index+" " + what + " : " + i);
    }


    public String getThreadName() {

        if(thread == null)
            return "<no thread>";
        else
            return thread.threadName;
    }

    protected synchronized void returnToFreeBlocks(BlockMeta block) {

        if(freeBlocks == null) {
            freeBlocks = block;
        }
        else {
            // append the chain to the tail of the free list
            BlockMeta freeBlocksTail = freeBlocks.previous;
			freeBlocksTail.next = block;
			freeBlocks.previous = block.previous;
			block.previous = freeBlocksTail;
			freeBlocks.previous.next = null;
        }

    }


    protected final synchronized BlockMeta getFreeLogicalBlock() {

        BlockMeta ret = null;

        if(freeBlocks == null) {

	    // refill the free list in bulk
	    for(int i = 0;i < ED_BLOCK_SIZE-1;i++) {
		    BlockMeta block = newLogicalBlock();

		    if(freeBlocks == null) {
                freeBlocks = block;
                freeBlocks.previous = freeBlocks;
                freeBlocks.next = null;
		    }
		    else {
                block.next = freeBlocks;
                block.previous = freeBlocks.previous;
                freeBlocks = block;
                block.next.previous = block;
		    }

	    }

	    ret = newLogicalBlock();
        }
        else {
		    ret = freeBlocks;
		    freeBlocks = ret.next;
		    if(freeBlocks != null) freeBlocks.previous = ret.previous;
	    }

        ret.clear(-1);
	    ret.next = null;
	    ret.previous = null;

        return ret;
    }

    protected synchronized void blockComplete() {

        BlockMeta previous = currentBlock;
        currentBlock = getFreeLogicalBlock();
        previous.next = currentBlock;
        currentBlock.previous = previous;
        currentBlock.next = null;

        currentBlock.index = getPosition();
    }

    public abstract int getPosition();

    protected abstract int _flush(BlockMeta start) throws IOException;

    /**
     * resets the current position to zero
     */

    protected abstract void resetPositionToZero();

    /**
     * future writes to the buffer will start
     * at the current block's beginning.
     */

    protected abstract void resetToLogicalBlockStart_th();

    /**
     * Copy the block of data from start to start+length to
     * the current write position.
     *
     * <p>May throw a LimitExceededException if attempt to move past buffer.
     */

    protected abstract void moveLogicalBlock_th(int start, int length) throws LimitExceededException;

    /**
     * makes the given block the current block; later writes start at it.
     */

    protected void resetToLogicalBlockStart_th(BlockMeta block) {

	    // a block starting after the current one means the wrap-around is undone
	    if(block.index > currentBlock.index ) {
	        revertWrapAround_th();
	    }

	    currentBlock = block;
	    currentBlock.next = null;
    }


    public int getMaximumSize() {
        return maximumSize;
    }

    public int getDirtySize_fl() {
        return maximumSize - getRemainingSize_fl();
    }


    /**
     * determines if the remaining contiguous region is
     * sufficient for minCapacity;
     * if false, use flush, if true, write it.
     *
     * <p>Copies the flushed state into the thread-local state first.
     * If the space is only available at the start of the buffer,
     * the position wraps around to zero.
     */

    public boolean resetForCapacity_th_l(int minCapacity) {

        wrapped_th = wrapped;
        dataDirtyStart_th = dataDirtyStart;

        // if we are already wrapped...
        if(wrapped_th) {
            return (dataDirtyStart_th - getPosition() >= minCapacity);
        }

        // enough room up to the end of the buffer
        if(maximumSize - getPosition() >= minCapacity)
            return true;

        // if beyond current position, we must find a way to hold
        // the min capacity
        else {

            // make sure that the space before the dirty start is
            // enough
            if(dataDirtyStart_th >= minCapacity) {
                // count off wrapping
                wrapAround_th();
                // good
                return true;
            }
        }

        return false;
    }


    public int getRemainingSize_fl() {

        if(wrapped) return dataDirtyStart - getPosition();
        else return maximumSize - getPosition()  + dataDirtyStart;
    }


    /**
     * write the end marker for the current logical block
     * and set up the end mark for a future flush.
     */

    protected final synchronized void markFlushRegion_fl() {

	    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
            Debug.LOG.println("Buf-"+index+" marking flush region.");

	    // if some external code calls this method twice on the same buffer
	    // with no intermediary write and flush, this will have bad consequences.

	    if(markedNextDirtyStart != null) {
            if(Debug.ANY_DEBUG) {
                Debug.LOG.println("Attempt to mark flushing region which is already marked!");
                Debug.LOG.flush();
            }

            return;
	    }

	    BlockMeta dirtyEnd = currentBlock.previous;

	    if(dirtyEnd == null) {

            if(isWrittenTo()) {

                if(Debug.ANY_DEBUG) {
                    Debug.LOG.println("Attempt to mark flushing region with no previous block!");
                    Debug.LOG.flush();
                }
            }

            return;
	    }

	    markedNextDirtyStart = currentBlock;
	    markedWrapped = wrapped;

	    // detach the dirty chain from the current block
	    dirtyEnd.next = null;
	    currentBlock.previous = null;

	    logicalDirtyStart.previous = dirtyEnd;

	    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
	        Debug.LOG.println("Buf-"+index+" mark-end set to " + markedNextDirtyStart.index
		    + " (dirtystart=" + dataDirtyStart + ")");
    }

    public final boolean isWrittenTo() {

        return logicalDirtyStart != currentBlock;
    }

    private void wrapAround_th() {
        resetPositionToZero();
        wrapped_th = true;
        wrapped = true;
    }

    private void revertWrapAround_th() {

        wrapped_th = false;
        wrapped = false;
    }

    protected void incrementPosition_th(int toWrite) throws LimitExceededException {

	    int position = getPosition();

	    int newPosition = position + toWrite;

	    if(!wrapped_th) {
			if(newPosition > maximumSize) {

			    // the current block has to move to the start of the buffer
                int written = position - currentBlock.index;
                newPosition = written + toWrite;

                if(newPosition > dataDirtyStart_th) {
                    resetToLogicalBlockStart_th();
                    throw new LimitExceededException();
                }

			    int blockStart = currentBlock.index;

                wrapAround_th();
                moveLogicalBlock_th(blockStart, written);
			}
	    }
	    else {
		if(newPosition > dataDirtyStart_th) {
                resetToLogicalBlockStart_th();
                throw new LimitExceededException();
		}
	    }


    }

    /**
     * Flushes the marked region of the buffer to the buffer sink.
     *
     * @return the amount flushed.
     * @exception IOException if an I/O error occurs.
     */

    public final int flush() throws IOException {

        // nothing written, nothing to flush
        if(!isWrittenTo()) {
			return 0;
	    }

	    // if flusing region is not registered, do so
		if (markedNextDirtyStart == null) {
			markFlushRegion_fl();

			// no region could be marked (e.g. everything was unwritten)
			// --> there is no need to flush.
			if(markedNextDirtyStart == null)  {
				return 0;
			}
		}

	    int amtFlushed = _flush(logicalDirtyStart);
		if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
		    Debug.LOG.println("Buf-"+index+" dirtyStart reset to mark @ " + markedNextDirtyStart.index
			+ " after flush (was " + dataDirtyStart + ")");



		synchronized(this) {

		    BlockMeta flushStart = logicalDirtyStart;

		    logicalDirtyStart = markedNextDirtyStart;
		    dataDirtyStart = logicalDirtyStart.index;

		    markedNextDirtyStart = null;

		    if(markedWrapped) {
				markedWrapped = false;
				wrapped = false;
		    }

		    // free the logical linker
		    returnToFreeBlocks(flushStart);
		}

	    return amtFlushed;
    }

    public void clear() {

		if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
		    Debug.LOG.println("Buf-"+index+" being cleared.");

	    if(currentBlock == null) {
	        currentBlock = getFreeLogicalBlock();
	    }

	    dataDirtyStart = 0;
	    dataDirtyStart_th = 0;

        resetPositionToZero();

	    logicalDirtyStart = currentBlock;

	    wrapped = false;
	    wrapped_th = false;

	    shouldFreeBuffer = false;

	    thread = null;
    }

    public String status() {
        switch(status) {
            case FREE:
                return "FREE";
            case BUSY:
                return "BUSY";
            case WRITING:
                return "WRITING";
            default:
                return "???";
        }
    }

    public final synchronized void setStatus(byte b) {
        status = b;
    }

    public synchronized byte getStatus() {
        return status;
    }

    /**
     * Returns the BufferPool this Buffer belongs to, or null if none.
     */
    public BufferPool getBufferPool() {
        return bufferPool;
    }

    public boolean hasActiveThread() {

        if(thread != null) {
            return thread.threadIsActive();
        }
        else {
            return false;
        }
    }

    /**
     * sets the active thread
     */

    public final synchronized void checkedOutBy(ThLocalContext context) {

        if(reallocated) {
            return;
        }

        thread = context;

        if(thread != null) {
            setStatus(BUSY);
        }

    }

    public synchronized boolean isCheckedOutBy(ThLocalContext context) {
        return thread == context;
    }

    public synchronized boolean isCheckedOut() {
        return thread != null && thread.activeBuffer == this;
    }

    public synchronized boolean unwrite(IBuffer.IUnwritable object) {
        if(markedNextDirtyStart != null) return false;

	    BlockMeta previous = currentBlock.previous;

	    if(previous == null) return false;

	    else if(object.matches(previous)) {
            currentBlock.next = null;
            currentBlock.previous = currentBlock;
            returnToFreeBlocks(currentBlock);

            resetToLogicalBlockStart_th(previous);

            return true;
	    }
	    else {
	        return false;
	    }
    }



    public Buffer() {
        this(null, 0, -1);
    }

    public Buffer(int maximumSize) {
        this(null, maximumSize, -1);
    }

    public Buffer(BufferPool aBufferPool, int maximumSize) {
        this(aBufferPool, maximumSize, -1);
    }

    public Buffer(int maximumSize, int desiredIndex) {
        this(null, maximumSize, desiredIndex);
    }

    public Buffer(BufferPool aBufferPool, int maximumSize, int desiredIndex) {

        bufferPool = aBufferPool;

        this.maximumSize = maximumSize;

	    index = desiredIndex;

        currentBlock = getFreeLogicalBlock();
        dataDirtyStart_th = 0;
        dataDirtyStart = 0;
        logicalDirtyStart = currentBlock;
        wrapped_th = false;
        wrapped = false;
        shouldFreeBuffer = false;

        thread = null;
    }



    /**
     * minimal no-op implementation
     */

    protected static class AbstractBuffer extends Buffer {

        /**
         * always -1
         */

        public int getPosition() {
            return -1;
        }


        protected BlockMeta newLogicalBlock() {
            return new BlockMeta();
        }


        protected int _flush(BlockMeta start) throws IOException {
            return 0;
        }

        protected void resetPositionToZero() {}

        protected void resetToLogicalBlockStart_th() {}
        protected void resetToLogicalBlockStart_th(BlockMeta block) {}

        protected void moveLogicalBlock_th(int start, int length) throws LimitExceededException {}


        AbstractBuffer() {
            super();
        }
    }


}
