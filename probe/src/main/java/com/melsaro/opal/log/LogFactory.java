/*
 * Every overload builds a StreamLogLib; the one-argument form opens the log read-only.
 */
package com.melsaro.opal.log;

public class LogFactory {

	public static ILog getLog(String url, int flags, int features)
			throws LogException {
		return new StreamLogLib(url, flags, features);
	}

	public static ILog getLog(String url, int flags) throws LogException {
		return new StreamLogLib(url, flags);
	}

	public static ILog getLog(String url) throws LogException {
		return new StreamLogLib(url, JavaLogLib.RDONLY);
	}
}
