/*
 * Base log over a RandomAccessFile. The constructor opens the file in the mode chosen by flags,
 * then builds a header: a new one if the file is shorter than HEADER_SIZE, otherwise one read from
 * disk. Subclasses supply header creation and reading, the raw record write, the file pointer and
 * real seeking. All public write overloads check canWrite and then funnel into _write. The header
 * holds a version field of up to 16 bytes and the record count, and flush writes it back only for
 * writable logs.
 */
package com.melsaro.opal.log;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public abstract class JavaLogLib implements ILog {

	/**
	 * Tested by open() and isClosed(); close() sets it to S_CLOSED.
	 */
	protected int state = S_UNINITIALIZED;

	/** path of the log file */
	protected String filename;

	protected LogHeader header;

	/** flags used for opening sink */
	protected int flags;

	/**
	 * Length and type of the record at the current read position; a type of -1 marks the end of
	 * the log.
	 */
	protected int nextLength;

	protected int nextType = -1;

	protected RandomAccessFile raFile;

	protected static final String HEADER_VERSION = "000.000.999";

	/**
	 * Only RDONLY ("r") and RDWR ("rw") are accepted; any other flags value raises
	 * IllegalArgumentException before a file is opened.
	 */
	protected void openFile() throws IOException {
		switch (flags) {
		case RDONLY:
			raFile = new RandomAccessFile(filename, "r");
			break;
		case RDWR:
			raFile = new RandomAccessFile(filename, "rw");
			break;
		default:
			throw new IllegalArgumentException("unknown flags " + flags);
		}
	}
	
	protected abstract LogHeader createHeader() throws IOException;
	
	protected abstract LogHeader readHeader() throws IOException;

	/**
	 * Requires that open has already been called.
	 */
	public boolean open() throws LogException {
		return state == S_OPEN;
	}

	protected abstract void _write(byte[] buffer, int offset, int nrBytes) throws LogException;

	public final void write(byte[] buffer, int nrBytes) throws LogException {
		if (!canWrite()) {
			throw new UnsupportedOperationException("Log file open read-only");
		}
		_write(buffer, 0, nrBytes);
	}

	public final void write(byte[] buffer) throws LogException {
		if (!canWrite()) {
			throw new UnsupportedOperationException("Log file open read-only");
		}
		_write(buffer, 0, buffer.length);
	}

	/**
	 * Each non-null inner array becomes its own record; null entries are skipped.
	 */
	public final void write(byte[][] buffer) throws LogException {
		if (!canWrite()) {
			throw new UnsupportedOperationException("Log file open read-only");
		}
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] != null) {
				_write(buffer[i], 0, buffer[i].length);
			}
		}
	}

	/**
	 * nrBytes lists the lengths of records packed back to back in buffer, e.g. [3, 5] writes
	 * buffer[0..3) and then buffer[3..8) as two records.
	 */
	public final void write(byte[] buffer, int[] nrBytes) throws LogException {
		if (!canWrite()) {
			throw new UnsupportedOperationException("Log file open read-only");
		}
		int recordCount = nrBytes.length;
		int recordOffset = 0;
		for (int i = 0; i < recordCount; i++) {
			int recordLength = nrBytes[i];
			_write(buffer, recordOffset, recordLength);
			recordOffset += recordLength;
		}
	}

	public final int type_of_next() throws LogException, EOFException {
		if( nextType == -1 ) throw new EOFException();
		return nextType;
	}

	public byte[] read() throws LogException, EOFException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Read-only logs never rewrite the header, so flush does nothing for them.
	 */
	public void flush() throws LogException {
		if (canWrite()) {
			try {
				header.flush();
			} catch (IOException ioe) {
				throw new LogException(ioe.getMessage());
			}
		}
	}

	/**
	 * The state changes before the file is closed, so isClosed reports true even if closing
	 * throws.
	 */
	public void close() throws LogException {
		state = S_CLOSED;
		try {
			raFile.close();
			raFile = null;
		} catch (IOException ioe) {
			throw new LogException(ioe.getMessage());
		}
	}

	public void rewind() throws LogException {
		// Records start right after the fixed header, so rewinding means seeking to HEADER_SIZE.
		seek(HEADER_SIZE);
	}

	public int getRecordCount() throws LogException {
		return header.recordCount;
	}

	public void seek(long offset) throws LogException {
		seek(offset, SEEK_SET);
	}

	public void seek(long offset, int whence) throws LogException {
		throw new UnsupportedOperationException();
	}

	public void skip() throws LogException, EOFException {
		throw new UnsupportedOperationException();
	}

	public String getFileName() throws LogException {
		return filename;
	}

	public boolean canWrite() {
		// RDWR is bit value 2, so RDONLY (0) yields false and RDWR yields true.
		return (flags & RDWR) > 0;
	}
	
	public boolean isClosed() {
		return (state == S_CLOSED);
	}
	
	protected abstract class LogHeader {
		public byte[] versionData;
		public int recordCount = 0;

		public LogHeader() {
			this(HEADER_VERSION);
		}

		/**
		 * The version is encoded as ISO-8859-1 and cut to at most 16 bytes, the size of the
		 * version field that precedes the record count on disk.
		 */
		public LogHeader(String version) {
			byte[] versionBytes = null;
			try {
				versionBytes = version.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException uee) {
				versionBytes = version.getBytes();
			}
			int length = versionBytes.length;
			if (length > 16) {
				length = 16;
			}
			if (length < 0) {
				length = 0;
			}
			versionData = new byte[length];
			System.arraycopy(versionBytes, 0, versionData, 0, length);
		}

		public abstract void flush() throws IOException;
	}
	
	public abstract long getPtr() throws LogException;
	
	JavaLogLib(String url, int flags) throws LogException {
		this(url, flags, 0);
	}
	

	/**
	 * The first 10 characters of url are dropped without checking, so a shorter url raises
	 * StringIndexOutOfBoundsException; an IOException while opening or reading the header is
	 * rewrapped as LogException.
	 */
	JavaLogLib(String url, int flags, int features) throws LogException {
		// strip the URL prefix to get the file path
		filename = url.substring(10);
		this.flags = flags;
		try {
			openFile();
			// A file too short to hold a full header is treated as new and gets a fresh header.
			if (raFile.length() < HEADER_SIZE) { // create
				header = createHeader();
			} else { // read
				header = readHeader();
			}
		} catch (IOException ioe) {
			throw new LogException(ioe.getMessage());
		}
	}
	
	public static final int	S_UNINITIALIZED	= 0;
	public static final int S_OPEN			= 1;
	public static final int S_CLOSED		= 2;
	/**
	 * Bytes reserved at the start of every log file for the header.
	 */
	public static final int HEADER_SIZE = 120;

}
