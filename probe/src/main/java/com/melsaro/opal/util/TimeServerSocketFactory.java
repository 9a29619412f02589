/*
 * Opens a plain blocking socket to the time server; the timeout argument is not applied.
 */
package com.melsaro.opal.util;

import java.io.IOException;
import java.net.Socket;

public class TimeServerSocketFactory implements ITimeServerSocketFactory {
	public Socket connect(String host, int port, int timeout) throws IOException {
		return new Socket(host, port);
	}
}
