/*
 * Stream-based log. Writes go through a DataOutputStream built on the RandomAccessFile's file
 * descriptor, so they land at raFile's file pointer, while reads use raFile directly. The header
 * is kept as a 120-byte image that flush rewrites at the start of the file. The constructor leaves
 * a writable log positioned at its end, so new records append, and a read-only log just after the
 * header.
 */
package com.melsaro.opal.log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StreamLogLib extends JavaLogLib implements ILog {

	private final int BUFFER_SIZE = 8*1024*1024;
	private DataOutputStream dataBuffer;

	StreamLogLib(String url, int flags) throws LogException {
		this(url, flags, 0);
	}

	StreamLogLib(String url, int flags, int features) throws LogException {
		super( url, flags, features );
		// seek(0, SEEK_END) places the pointer at the file length.
		if (canWrite()) seek(0,SEEK_END); else rewind();
	}

    /**
     * Writable modes also wrap the shared descriptor in a DataOutputStream; unknown flags have
     * already thrown in super.openFile.
     */
    protected void openFile() throws IOException {
		switch (flags) {
		case RDONLY:
			super.openFile();
			break;
		default:
			super.openFile();
			FileOutputStream fos = new FileOutputStream(raFile.getFD());
			dataBuffer = new DataOutputStream(fos);
		}
    }
	
	/**
	 * The header is written at once, so a new file is HEADER_SIZE bytes long before any record is
	 * added.
	 */
	protected LogHeader createHeader () throws IOException {
		LogHeader ret = new StreamLogHeader(HEADER_VERSION);
		ret.flush();
		return ret;
	}
	
	/**
	 * Closing the input stream closes the descriptor it shares with raFile, so the output stream
	 * is closed too and the file is opened again.
	 */
	protected LogHeader readHeader () throws IOException {
		raFile.seek(0);
		FileInputStream fis = new FileInputStream(raFile.getFD());
		DataInputStream dataIn = new DataInputStream(fis);
		LogHeader ret = new StreamLogHeader(dataIn);
		fis.close();
		if (dataBuffer != null) dataBuffer.close();
		openFile();
		return ret;
	}

	/**
	 * Writes a 4-byte big-endian length and then the bytes; the incremented count reaches the file
	 * only when the header is flushed.
	 */
	protected void _write(byte[] buffer, int offset, int nrBytes) throws LogException {
		try {
			dataBuffer.writeInt(nrBytes);
			dataBuffer.write(buffer, offset, nrBytes);
		} catch (IOException ioe) {
			throw new LogException( ioe.getMessage() );
		}
		header.recordCount++;
	}

	/** Reads the next record: int length, bytes. EOFException at the end of the file. */
	public byte[] read() throws LogException, EOFException {
		// EOFException is caught first and rethrown unchanged, because as an IOException it would
		// otherwise be wrapped in LogException.
		try {
			byte[] data = new byte[raFile.readInt()];
			raFile.readFully(data);
			return data;
		} catch (EOFException eofe) {
			throw eofe;
		} catch (IOException ioe) {
			throw new LogException( ioe.getMessage() );
		}
	}

	public long getPtr() throws LogException {
		try {
			return raFile.getFilePointer();
		} catch (IOException ioe) {
			throw new LogException( ioe.getMessage() );
		}
	}
    
	public void seek(long offset, int whence) throws LogException {
		try {
			switch( whence ) {
			case(SEEK_SET):
				raFile.seek( offset );
				break;
			case(SEEK_CUR):
				raFile.seek( getPtr() + offset );
				break;
			case(SEEK_END):
				// SEEK_END moves offset bytes back from the end of the file.
				raFile.seek( raFile.length() - offset );
				break;
			default:
				throw new UnsupportedOperationException();
			}
		} catch (IOException ioe) {
			throw new LogException(ioe.getMessage());
		}
	}

	public void flush() throws LogException {
		super.flush();
		try {
			dataBuffer.flush();
		} catch( IOException ioe ) {
			throw new LogException( ioe.getMessage() );
		}
	}
	
	public void close() throws LogException {
		super.flush(); // the record count into the header
		super.close();
		try {
			// The output stream shares the descriptor that raFile has just closed.
			if (dataBuffer != null) dataBuffer.close();
		} catch (IOException ioe) {
			throw new LogException(ioe.getMessage());
		}
	}
	
	/**
	 * Holds a HEADER_SIZE image in which only the 16-byte version and the 4-byte count are set;
	 * all other bytes stay zero.
	 */
	class StreamLogHeader extends LogHeader {
		private byte[] header = new byte[HEADER_SIZE];
		public String version;
		private ByteArrayOutputStream countStream;
		private DataOutputStream countData;
		
		public StreamLogHeader(DataInputStream dataIn) throws IOException {
			versionData = new byte[16];
			dataIn.read(versionData); // may not read the whole array!
			System.arraycopy(versionData, 0, header, 0, versionData.length);
			// The count is read as a big-endian int from bytes 16 to 19, right after the version
			// field.
			recordCount = dataIn.readInt();
			countStream = new ByteArrayOutputStream(4);
			countData = new DataOutputStream(countStream);
		}

		public StreamLogHeader(String version) {
			super(version);
			System.arraycopy(versionData, 0, header, 0, versionData.length);
			countStream = new ByteArrayOutputStream(4);
			countData = new DataOutputStream(countStream);
		}
		
		/**
		 * Encodes the count big-endian into bytes 16 to 19, e.g. 258 becomes 00 00 01 02, rewrites
		 * the whole header at file offset 0 and restores the file pointer so reading or appending
		 * continues where it was.
		 */
		public void flush() throws IOException {
			countStream.reset();			
			countData.writeInt(recordCount);
			// record count follows the 16-byte version field
			System.arraycopy(countStream.toByteArray(), 0, header,
				16, 4);
			
			long pointer = raFile.getFilePointer();
			raFile.seek(0);
			raFile.write(header);
			raFile.seek(pointer);			
		}
	}
}
