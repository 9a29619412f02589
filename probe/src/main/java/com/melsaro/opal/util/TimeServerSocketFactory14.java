package com.melsaro.opal.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

// A java 1.4 compatible file that allows you to specify connect timeouts
public class TimeServerSocketFactory14 implements ITimeServerSocketFactory {
	public Socket connect(String host, int port, int timeout) throws IOException {
		Socket sock = new Socket();
		SocketAddress addr = new InetSocketAddress(host, port);
		// A zero timeout waits indefinitely; on expiry connect throws SocketTimeoutException.
		sock.connect(addr, timeout);
		
		return sock;
	}
}
