/*
 * Wraps a timer built by the native ptimer library, held as the integer handle pTimer and driven
 * through static JNI methods. getTimer hands out one shared instance, created on the first call.
 * The constructor reads the source and sync properties, loads the library, creates the native
 * timer and, when syncing is enabled, synchronizes with the configured time server. Any failure
 * while loading or creating leaves pTimer at -1 and throws NativeNotSupportedException, which is
 * how JavaSun142Timer's test knows to fall back to a Java timer. Readings are microseconds, and
 * ThreadTimestamp instances can also receive a per-thread value when CPU timestamps are enabled.
 */
package com.melsaro.opal.util;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

public class NativeTimer extends Timer {
	public static final int TIMER_RTC = 0;
	public static final int TIMER_TOD = 1;
	public static final int TIMER_TSC = 2;
	public static final int TIMER_QPC = 3;
	private static final int TIMER_LAST = TIMER_QPC;

	public static final int TIMER_SYNC_DEFAULT = -1;
	public static final int TIMER_SYNC_LOCAL = 0;
	public static final int TIMER_SYNC_SERVER = 1;
	public static final int TIMER_SYNC_FORCE_SERVER = 2;

	private static NativeTimer singletonTimer = null;
	
	private int TIMER_SOURCE = TIMER_RTC;
	private int pTimer = 0;
	/**
	 * Shadows the inherited doTimerSync, so the constructor's read of the sync property,
	 * defaulting to true, governs this class while Timer keeps its own value defaulting to false.
	 */
	private boolean doTimerSync = false;
	/**
	 * Set only by the no-argument synchronizeClocks; the public isServerSynced() asks the native
	 * side instead of reading this.
	 */
	private boolean isServerSynced = false;

	public static synchronized NativeTimer getTimer(PropertiesUtil properties)
			throws NativeNotSupportedException {
		if (null == singletonTimer) {
			singletonTimer = new NativeTimer(properties);
		}

		return singletonTimer;
	}

	public boolean initThreadTimestamps() {
		return initThreadTimestampsJNI(pTimer);
	}

	public void getTimestamp(Timestamp timestamp, int source, boolean useCPU) {
		long total_usecs = 0;
		// With TIMER_SYNC_DEFAULT the handle's own settings decide the reading; any other value
		// goes to the native call as an explicit source.
		if (source == TIMER_SYNC_DEFAULT) {
			total_usecs = getTimestampJNI(pTimer);
		
		} else {
			total_usecs = getTimestampJNI(pTimer, source);
		}
		
		timestamp.setTimeFromMicroseconds(total_usecs);
		
		if (Timestamp.USE_CPU_TIMESTAMPS && timestamp instanceof ThreadTimestamp) {
			if(useCPU) {
				total_usecs = getThreadTimestampJNI(pTimer);
			} else {
				// -1 equals ThreadTimestamp.NOT_COLLECTED, which makes adjustWithResolution skip
				// the thread-time step.
				total_usecs = -1;
			}
			((ThreadTimestamp) timestamp).setThreadTime(total_usecs);
		}
	}

	public void getTimestamp(Timestamp timestamp) {
		getTimestamp(timestamp, TIMER_SYNC_DEFAULT, true);
	}

	public void getTimestamp(Timestamp timestamp, Resolution resolution,
			boolean collectCPU) {
		getTimestamp(timestamp, TIMER_SYNC_DEFAULT, collectCPU);
		// Resolution is applied after the thread time is set, so its thread-sequence step works on
		// the fresh value.
		adjustWithResolution(timestamp, resolution);
	}

	public long timestampServerTime(Timestamp timestamp) throws IOException {
		if (!isServerSynced) {
			// Tries to sync with the server if it already hasn't done so
			synchronizeClocks();
		}

		getTimestamp(timestamp);

		long offset = getServerOffset();
		long current = timestamp.getTimeInMicroseconds();
		// The timestamp ends as local plus offset while the bare local value is returned, e.g.
		// local 2,000,000 us with offset -300 stores 1,999,700 and returns 2,000,000.
		timestamp.setTimeFromMicroseconds(current + offset);

		return current;
	}

	private static native int getTimerJNI(int source);

	private static native int getTimerJNI(int source, boolean doPrimary);

	private static native int getTimerJNI(int source, boolean doPrimary,
			String host, int port, int timeout);

	private static native void releaseTimerJNI(int timer);

	private static native long getTimestampJNI(int pTimer);

	private static native long getTimestampJNI(int pTimer, int source);

	private static native long getThreadTimestampJNI(int pTimer);
	
	private static native boolean initThreadTimestampsJNI(int pTimer);
	
	private static native long startTimerJNI(int pTimer);

	private static native long stopTimerJNI(int pTimer, long startTime);

	private static native void synchronizeClocksJNI(int pTimer);

	private static native void synchronizeClocksJNI(int pTimer, String host,
			int port, int timeout);

	private static native long getServerOffsetJNI(int pTimer);

	private static native boolean isServerSyncedJNI(int pTimer);

	public long startTimer() {
		return startTimerJNI(pTimer);
	}

	public long stopTimer(long starttime) {
		return stopTimerJNI(pTimer, starttime);
	}

	public synchronized void synchronizeClocks() {
		/* Synchronizes with the configured time server */
		synchronizeClocksJNI(pTimer, timeServerHost, timeServerPort,
				timeServerTimeout);
		// Only this overload sets the flag; the host and port overloads leave it unchanged, so
		// timestampServerTime may still call this one after them.
		isServerSynced = true;
	}

	public synchronized void synchronizeClocks(String host, int port) {
		/* Synchronizes with the time server at the specified host and port */
		synchronizeClocksJNI(pTimer, host, port, timeServerTimeout);
	}

	public synchronized void synchronizeClocks(String host, int port,
			int timeout) {
		/*
		 * Synchronizes with the time server at the specified host and port,
		 * using the specified timeout
		 */
		synchronizeClocksJNI(pTimer, host, port, timeout);
	}

	public synchronized boolean isServerSynced() {
		return isServerSyncedJNI(pTimer);
	}

	public synchronized long getServerOffset() {
		return getServerOffsetJNI(pTimer);
	}

	private NativeTimer(PropertiesUtil properties)
			throws NativeNotSupportedException {
		super(properties);

		boolean alreadyInitialized = pTimer != 0;

		if (!alreadyInitialized) {
			boolean primaryTimer = properties.getProperty(
					"timer.create.primary", false);
			String timerSource = properties.getProperty(
					"timer.source", "");

			// An unrecognised or empty source leaves the RTC default in place.
			if (timerSource != null) {
				if (timerSource.equalsIgnoreCase("RTC")) {
					TIMER_SOURCE = TIMER_RTC;
				} else if (timerSource.equalsIgnoreCase("TOD")) {
					TIMER_SOURCE = TIMER_TOD;
				} else if (timerSource.equalsIgnoreCase("TSC")) {
					TIMER_SOURCE = TIMER_TSC;
				} else if (timerSource.equalsIgnoreCase("QPC")) {
					TIMER_SOURCE = TIMER_QPC;
				}
			}

			doTimerSync = properties.getProperty(
					"timer.synchronize.with.server.clock", true);

			try {
				System.loadLibrary("ptimer");
				pTimer = getTimerJNI(TIMER_SOURCE, primaryTimer, timeServerHost, timeServerPort, timeServerTimeout);
				
			} catch (Throwable t) {
				pTimer = -1; // pTimer must not be 0 for error conditions
			}
		}

		// A pTimer of -1 means the native timer could not be created.
		if (-1 == pTimer) {
			throw new NativeNotSupportedException();
		}

		// Syncs with the host, port and timeout that the Timer constructor read from properties.
		if (doTimerSync && !alreadyInitialized) {
			synchronizeClocks();
		}
	}
}
