/*
 * Writes captured probe events to a log file as a sequence of typed records. The constructor opens
 * the file, writes a byte-order header and registers readers for time-adjustment (104), event
 * (902) and location (901) entries. It then writes an opening time entry and the symbols known so
 * far. Each event goes through writeEvent, which first writes its location and that location's
 * symbols once each, then the event bytes. beginFlushPass emits newly added symbols. Every record
 * is built in the one shared record buffer and emitted by writeRecord, and close writes a final
 * time entry before closing the file.
 */
package com.melsaro.opal.capture.dispatcher.link;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.dispatcher.ISink;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.event.CachedSQLContext;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.log.ILog;
import com.melsaro.opal.log.LogException;
import com.melsaro.opal.log.LogFactory;
import com.melsaro.opal.util.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class OptiBenchFileSink implements ISink, ILoggerDefines {
	private static final Logger LOG = LoggerManager.getLogger("com.melsaro.opal.capture.dispatcher.link");

	public static final int TIME_ADJUSTMENT_HANDLER = 104;

	private final Dispatcher dispatcher;
	private OptiBenchUpdateAgent updateAgent;
	private final IStringSymbolTableGen symbolTable;
	/**
	 * Highest symbol token already passed to writeSymbol. -1 means none yet, so the first pass
	 * starts at token 0.
	 */
	private int lastSymbolSent = -1;
	/**
	 * One bit per symbol token and per location id already written, so each is written at most
	 * once per file. BitSet grows past the initial size as needed.
	 */
	private final BitSet writtenSymbols = new BitSet(10240);
	private final BitSet writtenLocations = new BitSet(10240);

	public String oid;
	public SinkMetaData metaData;

	private String logFilename;

	private final Timestamp START_TIME = new Timestamp();
	private ILog logFile;

	/**
	 * Single reusable buffer that every record is built in. writeRecord emits and resets it, so
	 * one record must be complete before the next one starts.
	 */
	private final FixedByteArrayDataOutputStream record;

	public void handleException(String message, Throwable throwable) {
		// Closing on the first failure stops further writes; once closed, writeRecord drops
		// records.
		if (!this.isClosed()) {
			LOG.severe("Closing log file due to Exception: " + logFilename, throwable);
			this.close(-1);
		}
	}

	public boolean captureAllThreads() {
		return true;
	}
	public int getTransactionEvents(LocationData location) {
		return 0;
	}
	public int getDetail() {
		return Detail.DD_DETAIL;
	}
	public boolean shouldCapture(LocationData location) {
		// Tier definitions are bit masks, and a location is captured when it shares any bit with
		// this sink. For example, 0b0110 with 0b0100 passes, while 0b0110 with 0b1000 does not.
		return (location.sinkData.tierDefinition & metaData.tierDefinition) != 0;
	}
	public boolean shouldDispatch(EventMeta eventMeta) {
		return shouldCapture(eventMeta.location);
	}
	public void acquireCachedEntries(ICaptureModule module) {
		List cachedEntries = module.acquireCachedEntries(metaData);
		OurByteOrder order = dispatcher.getNetworkByteOrder();
		FixedByteArrayDataOutputStream tmp = FixedByteArrayDataOutputStream.getStream(order, 8192);
		try {
			for (Iterator i = cachedEntries.iterator(); i.hasNext();) {
				CachedSQLContext event = (CachedSQLContext)i.next();
				// The location record is written before the event that refers to it.
				if (event.location != null) {
					writeLocationData(event.location);
				}
				record.writeInt(902);
				// The context is serialized into a scratch buffer first, then copied into the
				// record after its 902 type.
				tmp.reset();
				event.writeContext(tmp);
				record.write(tmp.getByteArray(), 0, tmp.size());
				writeRecord();
			}
		} catch (IOException ioe) {
			LOG.severe("Unable to write cached entries ", ioe);
		}
	}
	public synchronized boolean isClosed() {
		return (logFile == null);
	}
	public synchronized void close(long serverTime) {
		try {
			// A second close finds logFile null and does nothing.
			if (logFile != null) {
				if (updateAgent != null) {
					updateAgent.stop();
					updateAgent = null;
				}
				LOG.info(".. closing logfile");
				try {
					// A closing time-adjustment entry goes out before the file is closed. If that
					// write fails, the file is still closed.
					writeTimeAdjustmentEntry(record, serverTime);
				} catch (IOException ioe) {
					LOG.severe("Error writing stop time adjustment entry");
				}
				logFile.close();
				logFile = null;
			}
		} catch (LogException le) {
			LOG.severe("Error closing file: " + logFilename, le);
		}
	}
	public synchronized void flush() {
		try {
			if (logFile != null) {
				logFile.flush();
			}
		} catch (LogException le) {
			LOG.severe("Error flushing file: " + logFilename, le);
		}
	}
	private void writeByteOrder(OurByteOrder byteOrder) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// The header is an int 0 followed by the serialized byte order. It is written directly
		// rather than through the record buffer.
		dos.writeInt(0);
		byteOrder.write((DataOutput)dos);
		byte[] byteOrderData = baos.toByteArray();
		logFile.write(byteOrderData, baos.size());
	}
	private void writeRecord() throws IOException {
		byte[] recordData = record.getByteArray();
		// Only the file write is synchronized, which excludes close. If the file is already closed
		// the record is discarded, and the buffer is reset in either case.
		synchronized (this) {
			if (logFile != null) {
				logFile.write(recordData, record.size());
			}
		}
		record.reset(0);
	}
	private void writeReader(int readerId, int baseLogRecordVersion, String className, int classVersion)
	throws IOException {
		// A type-1 record ties readerId to className. A type-2 record then gives BaseLogRecord
		// with baseLogRecordVersion and className with classVersion, each version after the byte
		// 22 that writeArgReturn also uses before an int.
		record.writeInt(1);
			record.writeInt(readerId);
			Streamable.Format.writeShortString(record, className);
		writeRecord();

		record.writeInt(2);
			record.writeInt(readerId);
			record.writeByte(45);
				record.writeInt(2);
					Streamable.Format.writeAnyString(
					record, "com.performant.godel.wkld.BaseLogRecord", -1);
				record.writeByte(22);
					record.writeInt(baseLogRecordVersion);
					Streamable.Format.writeAnyString(record, className, -1);
				record.writeByte(22);
					record.writeInt(classVersion);
		writeRecord();
	}
	private void writeNewSymbols() {
		int newHighSymbol = symbolTable.getLargestToken();
		if (newHighSymbol > lastSymbolSent) {
			try {
				// Tokens from lastSymbolSent+1 up to the largest token are sent in order.
				// lastSymbolSent advances even after an IOException, so that range is not retried.
				for (int i = lastSymbolSent + 1; i <= newHighSymbol; i++) {
					writeSymbol(i);
				}
			} catch (IOException ioe) {
				LOG.severe("Error writing a symbol.", ioe);
			}
			lastSymbolSent = newHighSymbol;
		}
	}
	public void beginFlushPass(int flushCount) {
		this.writeNewSymbols();
	}
	public void writeEvent(DataBuffer buffer, EventMeta eventMeta) throws IOException {
		switch (eventMeta.type) {

			// Types 2, 6, 9 and 14 update the agent counters and are still written. Types 4 and 16
			// through 20 are skipped entirely, and any other type is written without counting.
			case 2:
			case 6:
			case 9:
			case 14:
				if (updateAgent != null) {
					updateAgent.incrementWritten();
					updateAgent.incrementTransactionsProcessed();
				}
				break;

			// events that are not written to the log
			case 4:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				return;
		}

		LocationData location = eventMeta.location;
		if (location != null) {
			writeLocationData(location);
		}

		byte[] data = buffer.getBuffer().getByteArray();
		record.writeInt(902);
			int eventIndex = eventMeta.index;
			int eventLength = eventMeta.length;
			// For threaded events the first 21 bytes are kept and the next 8 dropped. With index
			// 100 and length 80, this copies bytes 100 to 120, then 51 bytes from 129.
			if (CaptureEventStream.isThreadedEvent(eventMeta.type)) {
				record.write(data, eventMeta.index, 21);
				eventIndex += 29;
				eventLength -= 29;
			}
			// Type 24 events drop their last 4 bytes.
			if (eventMeta.type == 24) {
				eventLength -= 4;
			}
			record.write(data, eventIndex, eventLength);
		writeRecord();
	}

	private void writeSymbol(int token) throws IOException {

		if (token < 0) {
			return;
		}

		if (!writtenSymbols.get(token)) {
			String symbol = symbolTable.getString(token);
			// A token with no string is still marked as written, so it is never looked up again.
			if (symbol != null) {
				record.writeInt(3);
					record.writeInt(symbolTable.getID());
					record.writeInt(token);
					Streamable.Format.writeAnyString(record, symbol, -1);
				writeRecord();
			}
			writtenSymbols.set(token);
		}
	}

	private void writeLocationData(LocationData location) throws IOException {

		// Negative ids are not tracked and produce no record.
		if (location.id < 0) {
			return;
		}

		if (writtenLocations.get(location.id)) {
			return;
		}

		// Tokens stay -1 when the callee or containing method is absent. writeSymbol skips -1, and
		// the location record stores it as is.
		int calleeClassNameToken = -1;
		int calleeMethodNameToken = -1;
		int calleeReturnTypeToken = -1;
		if (location.calleeMethodData != null) {
			calleeClassNameToken = location.calleeMethodData.classData.getClassNameToken();
			calleeMethodNameToken = location.calleeMethodData.getMethodNameToken();
			calleeReturnTypeToken = location.calleeMethodData.getReturnTypeToken();
		}

		int callerClassNameToken = -1;
		int callerMethodNameToken = -1;
		if (location.containingMethodData != null) {
			callerClassNameToken = location.containingMethodData.classData.getClassNameToken();
			callerMethodNameToken = location.containingMethodData.getHumanReadableFullNameToken();
		}

		// Symbols go out before the 901 record, so every token the location refers to is already
		// in the file.
		writeSymbol(calleeClassNameToken);
		writeSymbol(calleeMethodNameToken);
		writeSymbol(callerClassNameToken);
		writeSymbol(callerMethodNameToken);

		record.writeInt(901);
			record.writeInt(location.id);
			record.writeInt(calleeClassNameToken);
			record.writeInt(calleeMethodNameToken);
			record.writeInt(callerClassNameToken);
			record.writeInt(callerMethodNameToken);
			record.writeInt(location.lineNumber);
			record.writeInt(calleeReturnTypeToken);
		writeRecord();

		writtenLocations.set(location.id);
	}

	/**
	 * Writes four seconds/microseconds pairs: local time, then server time, then local time again,
	 * then serverTime. The server time falls back to serverTime when the server query throws. The
	 * final boolean is true only when the server query succeeded.
	 */
	private void writeTimeAdjustmentEntry(DataOutput out, long serverTime) throws IOException {
		Timestamp timestamp = new Timestamp();
		record.writeInt(TIME_ADJUSTMENT_HANDLER);

			timestamp.timestamp();
			record.writeInt(timestamp.getSeconds());
			record.writeInt(timestamp.getMicroseconds());

			boolean isSynced;
			try {
				timestamp.timestampServerTime();
				isSynced = true;
			} catch (IOException ioe) {
				timestamp.setTimeFromMicroseconds(serverTime);
				isSynced = false;
			}
			record.writeInt(timestamp.getSeconds());
			record.writeInt(timestamp.getMicroseconds());

			timestamp.timestamp();

			record.writeInt(timestamp.getSeconds());
			record.writeInt(timestamp.getMicroseconds());

			timestamp.setTimeFromMicroseconds(serverTime);

			record.writeInt(timestamp.getSeconds());
			record.writeInt(timestamp.getMicroseconds());

			record.writeBoolean(isSynced);
		writeRecord();
	}

	public static void writeLogVariable(DataOutput out, Object ob, IStringSymbolTableGen symbolTable) throws IOException {
		// Tag byte 1, then object id, class-name token and a flag for Class objects. Null writes
		// -1, -1, false.
		out.writeByte(1);

		if (ob == null) {
			out.writeInt(-1);
			out.writeInt(-1);
			out.writeBoolean(false);
		} else {
			String name = null;
			// For a Class, the token names that class itself, not java.lang.Class.
			if (ob instanceof Class) {
				name = ((Class)ob).getName();
			} else {
				name = ob.getClass().getName();
			}
			int token = symbolTable.getToken(name);

			out.writeInt(objectId(ob));
			out.writeInt(token);
			if (ob instanceof Class) {
				out.writeBoolean(true);
			} else {
				out.writeBoolean(false);
			}
		}
	}

	public static void writeArgReturn(DataOutput out, Object ob, IStringSymbolTableGen symbolTable) throws IOException {
		if (ob instanceof String) {
			// Strings are written with MAX_STORED_STRING_LENGTH as the length limit. Boxed
			// primitives go to the tagged overloads, and any other object is written as a log
			// variable.
			Streamable.Format.writeAnyString(out, (String)ob, OptiBenchLinkAgent.MAX_STORED_STRING_LENGTH);

		} else if (ob instanceof Byte) {
			writeArgReturn(out, ((Byte)ob).byteValue());
		} else if (ob instanceof Boolean) {
			writeArgReturn(out, ((Boolean)ob).booleanValue());
		} else if (ob instanceof Character) {
			writeArgReturn(out, ((Character)ob).charValue());
		} else if (ob instanceof Short) {
			writeArgReturn(out, ((Short)ob).shortValue());
		} else if (ob instanceof Integer) {
			writeArgReturn(out, ((Integer)ob).intValue());

		} else if (ob instanceof Double) {
			writeArgReturn(out, ((Double)ob).doubleValue());
		} else if (ob instanceof Float) {
			writeArgReturn(out, ((Float)ob).floatValue());
		} else if (ob instanceof Long) {
			writeArgReturn(out, ((Long)ob).longValue());

		} else {
			writeLogVariable(out, ob, symbolTable);

		}
	}

	public static void writeArgReturn(DataOutput out, byte v) throws IOException {
		out.writeByte(21);
		out.writeByte(v);
	}

	public static void writeArgReturn(DataOutput out, boolean v) throws IOException {
		out.writeByte(27);
		out.writeBoolean(v);
	}

	public static void writeArgReturn(DataOutput out, char v) throws IOException {
		// A char shares the int tag 22 and is written as a four-byte int. For example, 'A' becomes
		// 22 then 65.
		out.writeByte(22);
		out.writeInt(v);
	}

	public static void writeArgReturn(DataOutput out, short v) throws IOException {
		out.writeByte(24);
		out.writeShort(v);
	}

	public static void writeArgReturn(DataOutput out, int v) throws IOException {
		out.writeByte(22);
		out.writeInt(v);
	}

	public static void writeArgReturn(DataOutput out, double v) throws IOException {
		out.writeByte(26);
		out.writeDouble(v);
	}

	public static void writeArgReturn(DataOutput out, float v) throws IOException {
		out.writeByte(25);
		out.writeFloat(v);
	}

	public static void writeArgReturn(DataOutput out, long v) throws IOException {
		out.writeByte(23);
		out.writeLong(v);
	}

	public static int objectId(Object ob) {
		if (ob == null) {
			return -1;
		}

		// identityHashCode ignores any overridden hashCode, though distinct objects may still
		// share a value.
		return System.identityHashCode(ob);
	}

	public OptiBenchFileSink(Dispatcher dispatcher, OptiBenchUpdateAgent updateAgent, String oid, long tierDefinition, String filename, long serverTime) throws IOException {
		this.dispatcher = dispatcher;
		this.updateAgent = updateAgent;
		this.oid = oid;
		metaData = new SinkMetaData(tierDefinition);
		logFilename = filename;
		symbolTable = dispatcher.getSymbolTable();

		START_TIME.timestamp();

		// Buffer room is 8192 bytes plus one maximum stored string per stored method argument.
		int len = 8192 + OptiBenchLinkAgent.MAX_STORED_STRING_LENGTH * OptiBenchLinkAgent.MAX_STORED_METHOD_ARGS;

		File file = new File(filename);
		File parent = file.getParentFile();
		// Missing parent directories are created. If that fails, construction aborts with
		// IOException before the file is opened.
		if (parent != null && !parent.exists()) {
			if (!parent.mkdirs()) {
				throw new IOException("Unable to create path: " + parent);
			}
		}

		OurByteOrder byteOrder = dispatcher.getNetworkByteOrder();

		this.logFile = LogFactory.getLog(
			"filelog://" + filename, ILog.RDWR);
		writeByteOrder(byteOrder);

		// The record buffer uses big-endian order; the header written above carries the
		// dispatcher's network byte order.
		this.record = FixedByteArrayDataOutputStream.getStream(OurByteOrder.BIG_ENDIAN, len);

		// Reader definitions for types 104, 902 and 901 come before any record of those types. The
		// opening time entry and all symbols known so far follow them.
		writeReader(TIME_ADJUSTMENT_HANDLER, 3, "com.performant.godel.wkld.TimeAdjustmentEntry", 2);

		writeReader(902, 1, "com.performant.godel.wkld.ProbeEventEntry", 1);

		writeReader(901, 1, "com.performant.godel.wkld.ProbeLocationEntry", 1);

		writeTimeAdjustmentEntry(record, serverTime);
		writeNewSymbols();

		// The update agent starts only after the file header is complete.
		if (updateAgent != null) {
			updateAgent.start();
		}
	}
}
