package com.melsaro.diagnostics.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A pluggable factory of client sockets.
 */
public interface ISocketFactory {

    Socket createSocket(String host, int port) throws IOException, UnknownHostException;

    Socket createSocket(InetAddress host, int port) throws IOException, UnknownHostException;
}
