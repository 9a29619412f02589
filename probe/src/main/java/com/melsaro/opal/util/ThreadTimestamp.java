/*
 * A timestamp that also carries a per-thread time, left at NOT_COLLECTED (-1) until a timer sets
 * it.
 */
package com.melsaro.opal.util;

public class ThreadTimestamp extends Timestamp {
	public static final long NOT_COLLECTED = -1;
	
	private long threadTime = NOT_COLLECTED;

	public void setThreadTime(long totalTime) {
		this.threadTime = totalTime;
	}

	public long getThreadTime() {
		return threadTime;
	}

	public ThreadTimestamp() {
		super(ZERO);
	}
}
