/*
 * Declares a log file of length-prefixed byte records that can be written, read back one at a time
 * and navigated with seek, rewind and skip. The whence constants follow the C seek convention, and
 * the open flags select read-only or read-write access. The header keeps a record count that
 * getRecordCount returns and flush persists.
 */
package com.melsaro.opal.log;

import java.io.EOFException;

public interface ILog {
	
	/**
	 * Values for the whence argument of seek(offset, whence).
	 */
	static final int SEEK_SET = 0;
	static final int SEEK_CUR = 1;
	static final int SEEK_END = 2;
	
	/**
	 * Open flags; writability is tested by the RDWR bit, so RDONLY (0) means no writes.
	 */
	public static final int RDONLY = 0;
	public static final int RDWR = 2;
	
	public boolean isClosed();
	public boolean open() throws LogException;
	public void write( byte[] buffer, int nrBytes ) throws LogException;
	public void write( byte[] buffer ) throws LogException;
	public void write( byte[][] buffer ) throws LogException;
	public void write( byte[] buffer, int[] nrBytes ) throws LogException;
	/**
	 * Throws EOFException when no record follows the current position.
	 */
	public int type_of_next() throws LogException,EOFException;
	public byte[] read() throws LogException,EOFException;
	public void rewind() throws LogException;
	public void close() throws LogException;
	public int getRecordCount() throws LogException;
	public long getPtr() throws LogException;
	public void skip() throws LogException,EOFException;
	public void flush() throws LogException;
	public void seek( long offset ) throws LogException;
	public void seek( long offset, int whence ) throws LogException;
	public boolean canWrite();
	public String getFileName() throws LogException;
}
