/*
 * Serves buffer pool usage over TCP for debugging: the constructor binds a server socket on the
 * given port and starts a daemon thread running run, which accepts one client at a time and
 * answers each byte the client sends by writing the pool's usage back to the socket.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class DebugBPListener implements ILoggerDefines, Runnable
{

	ServerSocket listener = null;

	BufferPool bufferPool = null;

	public void run( ) {

		try
		{
			// Clients are served one after another on this single thread; an IOException from
			// accept ends the loop and is logged as a warning.
			while(true) {
				Socket s = listener.accept( );

				DataInputStream dis = new DataInputStream(s.getInputStream( ));
				DataOutputStream dos = new DataOutputStream(s.getOutputStream( ));

				_handleRequestsFrom(dis, dos);
			}
		}
		catch(IOException ioe) {

			LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "Error handling debug sockets", ioe);
		}
	}

	private void _handleRequestsFrom(DataInputStream dis, DataOutputStream dos) throws IOException
	{
		try
		{
			// every byte received is a request for the current buffer usage
			while(dis.read( ) != -1) {

				bufferPool.getBufferUsage(dos);
				dos.flush( );
			}
		}
		catch(SocketException se) {


		}
		catch(EOFException eof) {

		}
	}

	public DebugBPListener(BufferPool bufferPool, int port) {

		this.bufferPool = bufferPool;

		// starts a listener
		try
		{
			// If binding fails, listener stays null and no thread is started; the failure is only
			// logged.
			listener = new ServerSocket(port);

			LoggerManager.log("com.melsaro.opal.capture.util", Logger.INFO, "Starting buffer pool debug, port " + listener.getLocalPort( ));

			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start( );

		}
		catch(IOException ioe) {

			LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "Unable to bind server socket", ioe);
		}
	}
}
