/*
 * Link agent that reports JVM heap figures. The getHeap methods send a request with an empty
 * payload and the operation name over the inherited link, then read one long from the reply. The
 * underscore methods compute the same figures from the local Runtime and encode each as one long.
 * The port constructor binds the agent through LinkFactory; the no-argument constructor leaves it
 * unbound.
 */
package com.melsaro.opal.capture.dispatcher.link;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.DefaultLinkAgent;
import com.melsaro.diagnostics.common.net.link.LinkFactory;
import com.melsaro.diagnostics.common.net.link.MessageHelper;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.IOException;
import java.net.BindException;

public class JVMProbeAgent extends DefaultLinkAgent implements ILoggerDefines {
	public String getName() {
		return "JVMProbeAgent";
	}

	public String getRemoteClassName() {
		return "com.performant.godel.wkld.link.JVMProbeAgent";
	}

	/**
	 * Bind failures are logged, not thrown, so the agent is still built when the port is taken or
	 * binding fails.
	 */
	private void initialize(int port) {
		try {
			LinkFactory.getFactory().bind(this, port);

		} catch (BindException be) {
			LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Unable to bind to port " + port + ": " + be.getMessage());

		} catch (IOException ioe) {
			LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error binding JVM Probe server", ioe);
		}
	}

	public long getHeapFree() {
		try {
			IMessage m = DefaultLinkAgent.createAgentMessage(new byte[0], getName(), "getHeapFree");
			IMessageResponse mr = link.send(m);
			// Returns -1 when no response arrives or the exchange throws IOException. Runtime heap
			// sizes are never negative, so -1 cannot be mistaken for a reading.
			if (mr == null) {
				return -1;
			}
			MessageHelper h = new MessageHelper();
			h.setInData(mr.getReturnedData());
			return h.readLong();
		} catch (IOException ioe) {
			return -1;
		}
	}
	public long getHeapUsed() {
		try {
			IMessage m = DefaultLinkAgent.createAgentMessage(new byte[0], getName(), "getHeapUsed");
			IMessageResponse mr = link.send(m);
			if (mr == null) {
				return -1;
			}
			MessageHelper h = new MessageHelper();
			h.setInData(mr.getReturnedData());
			return h.readLong();
		} catch (IOException ioe) {
			return -1;
		}
	}
	public long getHeapTotal() {
		try {
			IMessage m = DefaultLinkAgent.createAgentMessage(new byte[0], getName(), "getHeapTotal");
			IMessageResponse mr = link.send(m);
			if (mr == null) {
				return -1;
			}
			MessageHelper h = new MessageHelper();
			h.setInData(mr.getReturnedData());
			return h.readLong();
		} catch (IOException ioe) {
			return -1;
		}
	}

	/**
	 * The request data and link are ignored; the reply carries just the one long.
	 */
	public byte[] _getHeapFree(byte[] data, ILink link) throws IOException {
		MessageHelper h = new MessageHelper();
		long heapFree = Runtime.getRuntime().freeMemory();
		h.writeLong(heapFree);
		return h.getOutData();
	}
	public byte[] _getHeapUsed(byte[] data, ILink link) throws IOException {
		MessageHelper h = new MessageHelper();
		Runtime r = Runtime.getRuntime();
		// Used heap is allocated minus free. For example, 256 MB total and 64 MB free gives 192
		// MB.
		long heapUsed = r.totalMemory() - r.freeMemory();
		h.writeLong(heapUsed);
		return h.getOutData();
	}
	public byte[] _getHeapTotal(byte[] data, ILink link) throws IOException {
		MessageHelper h = new MessageHelper();
		long heapTotal = Runtime.getRuntime().totalMemory();
		h.writeLong(heapTotal);
		return h.getOutData();
	}

	public JVMProbeAgent() {
	}

	public JVMProbeAgent(int port) {
		initialize(port);
	}
}
