/*
 * Reads time from CurrentTimeMillisBridge with no server skew, reports itself as always synced and
 * treats server time as local time. timestampServerTime returns local microseconds and leaves the
 * passed timestamp untouched.
 */
package com.melsaro.opal.util;

import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

public class SmokeTimer extends Timer
{
	public void getTimestamp(Timestamp timestamp)
	{
		timestamp.timestamp(CurrentTimeMillisBridge.currentTimeMillis());
	}

	public void getTimestamp(Timestamp timestamp, Resolution resolution, boolean collectCPU)
	{
		timestamp.timestamp(CurrentTimeMillisBridge.currentTimeMillis());
		adjustWithResolution(timestamp, resolution);
	}

	public void synchronizeWithServer() throws IOException {}

	public long timestampServerTime(Timestamp timestamp) throws IOException {
		return CurrentTimeMillisBridge.currentTimeMillis() * 1000L;
	}

	public void synchronizeClocks() {
		// no-op
	}

	public boolean isServerSynced() {
		return true;
	}

	public SmokeTimer(PropertiesUtil properties)
	{
		super(properties);
	}
}
