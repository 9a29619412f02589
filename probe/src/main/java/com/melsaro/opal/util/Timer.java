/*
 * Base for the timer implementations: it holds time server settings read from properties and
 * declares the timestamp operations each subclass provides. adjustWithResolution keeps successive
 * readings within one Resolution distinct by adding a running sequence to the microseconds while
 * the clock has not advanced, and does the same for thread time on ThreadTimestamp instances.
 * Setting the mercury.smoketime system property makes the increment zero, so repeated readings
 * then stay equal.
 */
package com.melsaro.opal.util;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

public abstract class Timer {
	public static class Resolution {
		/**
		 * All fields below are changed by adjustWithResolution without locking.
		 */
		protected final int resolution;

		protected int timeValue_s;
		protected int timeValue_us;
		protected int sequence;

		protected long lastActuallyRecordedThreadNano;
		protected int threadSequence;

		public Resolution(int resolution) {
			this.resolution = resolution;
		}
	}

	private static int THREAD_SEQUENCE_INCREMENT;
	static {
		if (Boolean.getBoolean("mercury.smoketime")) {
			THREAD_SEQUENCE_INCREMENT = 0;
		} else {
			THREAD_SEQUENCE_INCREMENT = 1;
		}
	}

	protected String timeServerHost = "localhost";
	protected int timeServerPort = 30020;
	protected int timeServerTimeout = 10000;

	protected boolean doTimerSync = false; // Not used by the timer, just saved
											// for other classes

	public abstract void getTimestamp(Timestamp timestamp);

	public abstract void getTimestamp(Timestamp timestamp, Resolution resolution, boolean collectCPU);

	public abstract long timestampServerTime(Timestamp timestamp) throws IOException;

	public abstract void synchronizeClocks();

	protected void adjustWithResolution(Timestamp timestamp, Resolution resolution) {
		if (resolution != null) {
			int tv_s = timestamp.getSeconds();
			int tv_us = timestamp.getMicroseconds();

			// A reading counts as newer if either part exceeds the stored one, and the sequence
			// then restarts; e.g. three reads at 5 s 100 us yield 100, 101 and 102 us.
			if (tv_s > resolution.timeValue_s || tv_us > resolution.timeValue_us) {
				resolution.sequence = 0;
				resolution.timeValue_s = tv_s;
				resolution.timeValue_us = tv_us;
			}

			timestamp.timestamp(tv_s, tv_us + resolution.sequence);
			resolution.sequence += THREAD_SEQUENCE_INCREMENT;

			if (Timestamp.USE_CPU_TIMESTAMPS && timestamp instanceof ThreadTimestamp) {
				ThreadTimestamp threadTimestamp = (ThreadTimestamp) timestamp;
				long nanos = threadTimestamp.getThreadTime();

				if (nanos == ThreadTimestamp.NOT_COLLECTED) {
					// Didn't collect any thread timestamp; simply
					// return to save time.
					return;
				}

				// Thread time uses the same scheme: equal or lower readings get the running
				// threadSequence added, a larger one resets it to 0.
				if (nanos > resolution.lastActuallyRecordedThreadNano) {
					resolution.threadSequence = 0;
					resolution.lastActuallyRecordedThreadNano = nanos;
				}

				threadTimestamp.setThreadTime(nanos + resolution.threadSequence);
				resolution.threadSequence += THREAD_SEQUENCE_INCREMENT;
			}
		}
	}

	public Timer(PropertiesUtil properties) {
		timeServerHost = properties.getProperty("timeserver.host", "localhost");
		timeServerPort = properties.getProperty("timeserver.port", 30020);
		timeServerTimeout = properties.getProperty("timeserver.timeout", 10000);
		// Defaults to false here, whereas NativeTimer reads the same key with a default of true
		// into its own field.
		doTimerSync = properties.getProperty("timer.synchronize.with.server.clock", false);
	}
}
