package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.LimitExceededException;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.opal.capture.Debug;

import java.io.DataOutput;
import java.io.IOException;

/**
* A reusable, contiguous buffer of data.  To write to the buffer,
* first get the buffer from the buffer pool, and register it to a ThLocalContext,
* then write using this object, then mark the buffer as fully written 
* with the thread local context.  At this point the head context has 
* no currently written block of data and
* can begin writing to a new buffer.  When the data is ready to be
* flushed, call the flush method on the buffer.
*/

public class DataBuffer extends Buffer implements DataOutput {
	
	private static final boolean AMAZING_DEBUG = false; 

    public static final double BUFFER_RATIO = 0.4174757281553398;

    protected FixedByteArrayDataOutputStream buf;
    protected OurByteOrder byteOrder;

    private long debugDataObjectCount;

    public OurByteOrder getByteOrder() {
    		return byteOrder;
	}
    
    public FixedByteArrayDataOutputStream getBuffer() {

    		return buf;
    }

    protected BlockMeta newLogicalBlock() {

        if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
        		debugDataObjectCount++;
        		Debug.LOG.println("Buf-"+index+" new event data [now: " +debugDataObjectCount+"]");
        }

        return new EventMeta();
    }
    
    public void resetPositionToZero() {
    		
    		buf.reset(0);
    		
    		// the current block now starts at the beginning of the buffer
    		currentBlock.index = 0;
    }
    
    protected void moveLogicalBlock_th(int start, int length) throws LimitExceededException {
    	
    		byte[] data = getBuffer().getByteArray();
    		
    		try {
    			// throws IOE if buffer overflow. 
    			write(data, start, length);
			} catch(IOException ioe) {
				throw new LimitExceededException("Failed to copy logical block");
			}
    }

	public void resetToLogicalBlockStart_th() {
	
	    buf.reset(currentBlock.index);
	}

    public void resetToLogicalBlockStart_th(BlockMeta block) {

		super.resetToLogicalBlockStart_th(block);
		
		buf.reset(block.index);
		
		block.clear(-3);
		
		// start the block at the restored position
		block.index = buf.size();
	}

    public int getPosition() {
        return buf.size();
    }



    public EventMeta postWrite_th_l() {

    		int position = getPosition();
    		
    		EventMeta previous = (EventMeta)currentBlock;
    	
    		previous.length = position - previous.index;
    		super.blockComplete();
    		
    		return previous;
    }
    
    
	protected int _flush(BlockMeta start) throws IOException {

		return super.bufferPool.getBufferSink().sink(this, start);
	}
	
    
	public void write(int b) throws IOException {
		incrementPosition_th(1);
		buf.write(b);
	}
	
    public void write(byte b[]) throws IOException {
        incrementPosition_th(b.length);
        buf.write(b);
    }
    public void write(byte b[], int off, int len) throws IOException {
    		incrementPosition_th(len);
    		buf.write(b, off, len);
    }
    
    public void writeBoolean(boolean v) throws IOException {

    		incrementPosition_th(1);
    		buf.writeBoolean(v);
    }
    
    public void writeByte(int v) throws IOException {
    		incrementPosition_th(1);
    		buf.writeByte(v);
    }
    
    public void writeShort(int v) throws IOException {
        incrementPosition_th(2);
        buf.writeShort(v);
    }
    
    public void writeChar(int v) throws IOException {

    		incrementPosition_th(2);
    		buf.writeChar(v);
    }
    public void writeInt(int v) throws IOException {

    		incrementPosition_th(4);
    		buf.writeInt(v);
    }
    public void writeLong(long v) throws IOException {

    		incrementPosition_th(8);
    		buf.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {

    		incrementPosition_th(4);
    		buf.writeFloat(v);
    }
    public void writeDouble(double v) throws IOException {

    		incrementPosition_th(8);
    		buf.writeDouble(v);
    }
    public void writeBytes(String s) throws IOException {

    		incrementPosition_th(s.length());
    		buf.writeBytes(s);
    }
    public void writeUTF(String s) throws IOException {
    	
    		// reserve the worst case: 2-byte length plus up to 3 bytes per char
		incrementPosition_th(2 + s.length()*3);
		buf.writeUTF(s);
    }
    
    public void writeChars(String s) throws IOException {
    		throw new UnsupportedOperationException();
    }	

    
    
    /**
     * Reserves space for a write of the given size.
     * 
     * @return the underlying stream object to use for bulk writes.
     * caution - no IOE / LimitExceededException will be fired on buffer overrun
     * to the caller of this method.
     */
    
    public FixedByteArrayDataOutputStream prepareForBulkWrite(int fixedSizeOfWrite) throws IOException {
	    incrementPosition_th(fixedSizeOfWrite);
	    return buf;
    }
    
	public DataBuffer(int maxDataSize) {
		this(null, maxDataSize, OurByteOrder.BIG_ENDIAN);
	}
	
	public DataBuffer(int maxDataSize, OurByteOrder byteOrder) {
		this(null, maxDataSize, byteOrder);
	}


	public DataBuffer(BufferPool aBufferPool,int maxDataSize, OurByteOrder order) {

	    super(aBufferPool, (int)(maxDataSize * BUFFER_RATIO), -1);
	    maxDataSize = getMaximumSize();

	    byteOrder = order;

	    buf = FixedByteArrayDataOutputStream.getStream(order, maxDataSize);
	}	
}
