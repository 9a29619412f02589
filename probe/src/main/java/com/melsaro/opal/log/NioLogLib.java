/*
 * Memory-mapped log that maps a window of the file into byteBuffer. offset is the file offset
 * where the window starts, and position is the current index inside it, so offset + position is
 * the file pointer. Writes grow the file with resize and shift the window with remap. Reads walk
 * records by reading a length and a type int in _nextRecord. The header is a slice over the first
 * HEADER_SIZE bytes of the mapping, with the record count stored at byte 16.
 */
package com.melsaro.opal.log;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class NioLogLib extends JavaLogLib implements INioLog {

	protected long offset;

	protected int position;

	/**
	 * Lower bound on the mapped window size: remap raises smaller requests to this value.
	 */
	private int maxBufferSize = 8388608;

	private ByteBuffer byteBuffer;

	private FileChannel.MapMode mapMode;

	/**
	 * A new file is extended to exactly HEADER_SIZE and mapped, and the header constructor
	 * zero-fills the 120-byte slice after the version bytes.
	 */
	protected LogHeader createHeader() throws IOException {
		resize(HEADER_SIZE);
		remap(0, HEADER_SIZE);
		ByteBuffer headerBuffer = byteBuffer.slice();
		headerBuffer.limit(HEADER_SIZE);
		return new NioLogHeader(headerBuffer, HEADER_VERSION);
	}
	
	protected LogHeader readHeader() throws IOException {
		// Asks for the largest window; remap trims it to the bytes that actually exist after
		// offset 0.
		int windowsize = Integer.MAX_VALUE;
		remap(0, windowsize);
		ByteBuffer headerBuffer = byteBuffer.slice();
		headerBuffer.limit(HEADER_SIZE);
		// rewind seeks to HEADER_SIZE, which also loads the first record's length and type.
		rewind();
		return new NioLogHeader(headerBuffer);
	}
	
	public String toString() {
		return "buffersize: " + maxBufferSize;
	}

	/**
	 * When growing, one zero byte is written at the new last position; read-only logs raise
	 * UnsupportedOperationException.
	 */
	private void resize(long newsize) throws IOException {
		if (canWrite()) {
			boolean writeByte = false;
			if (newsize > raFile.length()) {
				writeByte = true;
			}
			raFile.setLength(newsize);
			if( writeByte ) {
				raFile.seek(newsize-1);
				raFile.writeByte(0);
			}
		}
		else {
			throw new UnsupportedOperationException();
		}
	}

	private void remap(long off, int windowsize) throws IOException {
		// The old mapping is dropped and collection requested before a new region is mapped, so
		// the previous mapping can be released.
		byteBuffer = null;
		System.gc();
		// The window is at least maxBufferSize and at most the file length minus off, e.g. file
		// length 1000, off 120 and a request of 50 gives 8388608 and then 880.
		if (windowsize < maxBufferSize)
			windowsize = maxBufferSize;
		if (windowsize > raFile.length() - off)
			windowsize = (int) (raFile.length() - off);
		mapMode = canWrite() ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY;
		byteBuffer = raFile.getChannel().map(mapMode, off, windowsize);
		offset = off;
		position = 0;
	}

	NioLogLib(String url, int flags, int features) throws LogException {
		super(url, flags, features);
	}

	NioLogLib(String url, int flags) throws LogException {
		this(url, flags, 0);
	}

	/**
	 * Requires that open has already been called.
	 */
	public boolean open() throws LogException {
		return state == S_OPEN;
	}

	/**
	 * b is flipped first, so the caller passes it still in fill mode; it is written with no length
	 * prefix and without counting a record, then rewound so the caller can reuse its contents.
	 */
	public void write(ByteBuffer b)
			throws LogException {
		b.flip();
		ensureCapacity(b.remaining());
		byteBuffer.put(b);
		position += b.limit();
		b.rewind();
	}

	/**
	 * Each record is a 4-byte big-endian length followed by the bytes; position advances by
	 * nrBytes + 4 and the header count by one.
	 */
	@Override
	protected void _write(byte[] buffer, int offset, int nrBytes) throws LogException {
		ensureCapacity(nrBytes + 4);
		writeInt(byteBuffer, nrBytes);
		byteBuffer.put(buffer, offset, nrBytes);
		header.recordCount++;
		position += nrBytes + 4;
	}

	/**
	 * Remaps only when fewer than nr bytes remain; the new window starts at the current file
	 * pointer and is at least as large as the current one.
	 */
	private void ensureVisible(int nr) throws LogException {
		if (nr > byteBuffer.remaining()) {
			int windowsize = byteBuffer.capacity();
			if (windowsize < nr)
				windowsize = nr;
			try {
				remap(offset + position, windowsize);
			} catch (IOException ioe) {
				throw new LogException("unable to remap log file");
			}
		}
	}

	/**
	 * sz is the file offset just past the pending bytes, e.g. offset 0, position 120 and 10 bytes
	 * give 130; a shorter file is grown to sz and the window remapped at the current position,
	 * otherwise only the window is checked.
	 */
	private void ensureCapacity(long nrBytes) throws LogException {
		try {
			long sz = offset + position + nrBytes;
			if (raFile.length() < sz) {
				resize(sz);
				remap(offset + position, (int) (offset + position - nrBytes));
			} else {
				ensureVisible((int) (sz - offset + position));
			}
		} catch (IOException ioe) {
			throw new LogException("unable to resize log file");
		}
	}

	/**
	 * Fewer than 8 bytes left in the window means no further record header can be read, so the end
	 * marker is set.
	 */
	private void _nextRecord() {
		if (byteBuffer.remaining() < 8) {
			nextType = -1;
			nextLength = 0;
		} else {
			nextLength = byteBuffer.getInt();
			nextType = byteBuffer.getInt();
			byteBuffer.position(position += 4);
		}
	}

	/**
	 * Returns the mapped buffer itself, positioned at the record's start through mark and reset,
	 * after the internal position has been moved past the record and the next record's header
	 * loaded.
	 */
	public final ByteBuffer readBuffer() throws LogException, EOFException {
		if (nextType == -1)
			throw new EOFException();
		byteBuffer.position(position);
		ensureVisible(nextLength + 8);
		byteBuffer.mark();
		byteBuffer.position(position += nextLength);
		_nextRecord();
		byteBuffer.reset();
		return byteBuffer;
	}

	@Override
	public byte[] read() throws LogException, EOFException {
		throw new UnsupportedOperationException();
	}

	public ByteBuffer read(int type) throws LogException, EOFException {
		// Skips records of other types until the type matches or is 0 or -1; at -1 readBuffer
		// throws EOFException.
		while (nextType > 0 && nextType != type) {
			ensureVisible(nextLength + 8);
			byteBuffer.position(position += nextLength);
			_nextRecord();
		}
		return readBuffer();
	}

	/**
	 * For writable logs the file is trimmed to the written end, offset + position, and the record
	 * count is written to the header before the file is closed.
	 */
	public void close() throws LogException {
		try {
			if( canWrite() ) {
				// shrink the file
				if( raFile.length() > (offset+position) ) {
					resize(offset+position);
				}
				byteBuffer = null;
				flush();
			}
		} catch (IOException ioe) {
			throw new LogException(ioe.getMessage());
		}
		super.close();
	}

	@Override
	public void rewind() throws LogException {
		seek(HEADER_SIZE);
	}

	@Override
	public int getRecordCount() throws LogException {
		return header.recordCount;
	}

	public long getPtr() throws LogException {
		return offset + position - 4;
	}

	public void setBufferSize(long buffersize) throws LogException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void seek(long offset) throws LogException {
		seek(offset, SEEK_SET);
	}

	/**
	 * Only SEEK_SET is supported. A target inside the current window only moves position.
	 * Otherwise the window is remapped to start a quarter-window before the target, e.g. a
	 * capacity of 8388608 gives a prepend of 2097152, dropped to 0 when the target is below it.
	 */
	@Override
	public void seek(long offset, int whence) throws LogException {
		switch (whence) {
		case SEEK_SET:
			if ((offset + 8 > this.offset) && (offset + 8 < this.offset
					+ byteBuffer.limit())) {
				position = (int) (offset - this.offset);
				byteBuffer.position(position);
			} else {
				int windowsize = byteBuffer.capacity();
				int prepend = windowsize / 4;
				if (windowsize - prepend < 8)
					prepend = 0;
				if (offset - prepend < 0)
					prepend = 0;
				try {
					remap(offset - prepend, windowsize);
					Buffer buffer = byteBuffer;
					position = prepend;
					buffer.position(prepend);
				} catch (IOException ioe) {
					throw new LogException("illegal seek");
				}
			}
			// Every successful seek loads the length and type of the record at the new position.
			_nextRecord();
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Writes v big-endian at the buffer's current position, the same byte order as
	 * DataOutputStream.writeInt and ByteBuffer's default order.
	 */
	private final static void writeInt(ByteBuffer b, int v) {
		b.put((byte) ((v >>> 24) & 0xFF));
		b.put((byte) ((v >>> 16) & 0xFF));
		b.put((byte) ((v >>> 8) & 0xFF));
		b.put((byte) ((v >>> 0) & 0xFF));
	}

	class NioLogHeader extends LogHeader {
		private ByteBuffer headerBuffer;

		public void flush() {
			// record count follows the 16-byte version field
			headerBuffer.position(16);
			writeInt(headerBuffer, recordCount);
		}

		/**
		 * A new header writes the version bytes and zero-fills the slice up to its limit, leaving
		 * the record count at 0.
		 */
		public NioLogHeader(ByteBuffer header, String version) {
			super(version);
			headerBuffer = header;
			header.put(versionData, 0, versionData.length);
			while (header.position() < header.limit()) {
				header.put((byte) 0);
			}
		}
		/**
		 * An existing header takes the record count from byte 16; versionData keeps HEADER_VERSION
		 * instead of the bytes stored in the file.
		 */
		public NioLogHeader(ByteBuffer header) {
			super();
			headerBuffer = header;
			recordCount = header.getInt(16);
		}
	}
}
