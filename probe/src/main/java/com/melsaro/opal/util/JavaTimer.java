/*
 * Supplies timestamps from the JVM millisecond clock, optionally shifted by a skew measured
 * against a time server. The static block picks the socket factory: it loads the timeout-aware
 * TimeServerSocketFactory14 by name and falls back to TimeServerSocketFactory if that throws. When
 * the sync property is set, the constructor calls synchronizeWithServer, which reads the server
 * time once, stores server minus local as serverSkew and sets isServerSynced. A failed sync is
 * only logged, so readings then carry no adjustment.
 */
package com.melsaro.opal.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class JavaTimer extends Timer {
	private static ITimeServerSocketFactory timeServerSocketFactory;

	static {
		timeServerSocketFactory = null;

		{ // TimeServerSocketFactory14 (connect timeout) works on any VM since 1.4
			try {
				Class clazz = Class
						.forName("com.melsaro.opal.util.TimeServerSocketFactory14");
				timeServerSocketFactory = (ITimeServerSocketFactory) clazz
						.newInstance();
			} catch (Throwable t) {
			}
		}

		if (null == timeServerSocketFactory) {
			timeServerSocketFactory = new TimeServerSocketFactory();
		}
	}

	protected Timestamp serverSkew = null;
	protected boolean isServerSynced = false; // Not volatile or synchronized,
												// only ever goes from false to
												// true.

	public JavaTimer(PropertiesUtil properties) {
		super(properties);

		if (doTimerSync) {
			try {
				synchronizeWithServer();
			} catch (IOException ioe) {
				LoggerManager.log("com.melsaro.opal.util",
						Logger.WARNING,
						"Unable to synchronize timestamps with server", ioe);
			}
		}
	}


	public void getTimestamp(Timestamp timestamp) {
		timestamp.timestamp(System.currentTimeMillis());

		if (isServerSynced) {
			timestamp.add(serverSkew);
		}
	}

	public void getTimestamp(Timestamp timestamp, Resolution resolution,
			boolean collectCPU) {
		timestamp.timestamp(System.currentTimeMillis());

		adjustWithResolution(timestamp, resolution);

		if (isServerSynced) {
			timestamp.add(serverSkew);
		}
	}


	public void synchronizeWithServer() throws IOException {
		Timestamp ts = new Timestamp();
		serverSkew = new Timestamp();
		// serverSkew receives the server time and localTime the local time taken right after
		// connecting; e.g. server 5,000,000 us and local 4,200,000 us leave a skew of 800,000 us.
		long localTime = timestampServerTime(serverSkew);
		ts.setTimeFromMicroseconds(localTime);
		serverSkew.subtract(ts);
		// Set only after serverSkew already holds the finished difference.
		isServerSynced = true;
	}

	

	public long timestampServerTime(Timestamp timestamp) throws IOException {
		Socket server = timeServerSocketFactory.connect(timeServerHost,
				timeServerPort, timeServerTimeout);
		long localTime = System.currentTimeMillis() * 1000L;
		InputStream is = server.getInputStream();
		DataInputStream in = new DataInputStream(is);

		// readLong takes a big-endian long, treated as milliseconds and scaled to microseconds to
		// match localTime.
		long serverTime = in.readLong() * 1000L;
		in.close();
		is.close();
		server.close();

		timestamp.setTimeFromMicroseconds(serverTime);

		return localTime;
	}

	public void synchronizeClocks() {
		// no-op
	}

	public boolean isServerSynced() {
		return isServerSynced;
	}
}
