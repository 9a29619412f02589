/*
 * Adds ByteBuffer-based writing and reading to the log contract, including skipping forward to the
 * next record of a given type.
 */
package com.melsaro.opal.log;

import java.io.EOFException;
import java.nio.ByteBuffer;

public interface INioLog extends ILog {
	
	public void write(ByteBuffer buffer) throws LogException;
		
	public ByteBuffer readBuffer() throws LogException, EOFException;
	
	public ByteBuffer read(int type) throws LogException, EOFException;
	
	public void setBufferSize(long size) throws LogException;
	
}
