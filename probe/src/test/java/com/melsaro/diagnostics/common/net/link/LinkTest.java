package com.melsaro.diagnostics.common.net.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;
import com.melsaro.opal.capture.dispatcher.link.JVMProbeAgent;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchUpdateAgent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The link protocol on loopback: agents bound through LinkFactory, answered by DefaultLinkAgent. */
public class LinkTest {

    /** A server-side agent: echoes, fails, and starts a status update back to the caller. */
    public static class TestAgent extends DefaultLinkAgent {
        public String getName() { return "Test"; }

        public byte[] _echo(byte[] data, ILink from) throws IOException {
            return data;
        }

        public byte[] _fail(byte[] data, ILink from) throws IOException {
            throw new IOException("broken on purpose");
        }

        public byte[] _status(byte[] data, ILink from) throws IOException {
            OptiBenchUpdateAgent update = new OptiBenchUpdateAgent("oid7", from);
            update.incrementWritten();
            update.incrementTransactionsProcessed();
            update.flush(); // sends while this call is still being answered
            return null;
        }
    }

    /** The controller side of the status updates. */
    public static class UpdateReceiver extends DefaultLinkAgent {
        byte[] received;
        public String getName() { return "WkldUpdateAgent"; }

        public byte[] _wkldStatusUpdate(byte[] data, ILink from) {
            received = data;
            return null;
        }
    }

    private int port;
    private final UpdateReceiver receiver = new UpdateReceiver();
    private ILink client;

    @Before
    public void bind() throws IOException {
        LinkFactory.getFactory().close(); // a probe started earlier in this JVM
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        new JVMProbeAgent(port);
        LinkFactory.getFactory().bind(new TestAgent(), port);
        Map agents = new HashMap();
        agents.put(receiver.getName(), receiver);
        client = new LinkFactory.Link(new Socket("localhost", port), agents);
    }

    @After
    public void close() {
        client.close();
        LinkFactory.getFactory().close();
    }

    private byte[] call(String agent, String method, byte[] data) throws IOException {
        return client.send(DefaultLinkAgent.createAgentMessage(data, agent, method)).getReturnedData();
    }

    @Test
    public void agentsAnswerAndCallBackOverTheLink() throws IOException {
        JVMProbeAgent heap = new JVMProbeAgent();
        heap.link = client;
        long total = heap.getHeapTotal();
        assertTrue(total > 0 && heap.getHeapFree() > 0 && heap.getHeapUsed() > 0);

        assertEquals("abc", new String(call("Test", "echo", "abc".getBytes())));

        assertEquals(0, call("Test", "status", new byte[0]).length);
        MessageHelper h = new MessageHelper(receiver.received);
        assertEquals("oid7", h.readUTF());
        assertEquals(1, h.readLong());
        h.readLong();
        h.readLong();
        assertEquals(1, h.readLong());
    }

    @Test
    public void failuresComeBackAsLinkFailure() throws IOException {
        assertFailure("no agent Nobody", "Nobody", "echo");
        assertFailure("no method Test.nothing", "Test", "nothing");
        assertFailure("broken on purpose", "Test", "fail");
        // the link survives failed calls
        assertEquals(1, call("Test", "echo", new byte[1]).length);

        client.close();
        assertFailure("link closed", "Test", "echo");
    }

    private void assertFailure(String reason, String agent, String method) throws IOException {
        try {
            call(agent, method, new byte[0]);
            fail(agent + "." + method + " answered");
        } catch (LinkFailure lf) {
            assertEquals(reason, lf.getMessage());
        }
    }

    @Test
    public void malformedFrameClosesTheLink() throws IOException {
        checkClosedAfter(new byte[] { 9, 0, 0, 0, 1 });                        // unknown kind
        checkClosedAfter(new byte[] { 2, 0, 0, 0, 1, (byte) 0xff, 0, 0, 0 });   // negative length
    }

    private void checkClosedAfter(byte[] frame) throws IOException {
        Socket raw = new Socket("localhost", port);
        raw.setSoTimeout(5000);
        new DataOutputStream(raw.getOutputStream()).write(frame);
        assertEquals(-1, raw.getInputStream().read());
        raw.close();
    }

    @Test
    public void oneListeningPortForAllAgents() throws IOException {
        try {
            LinkFactory.getFactory().bind(new TestAgent(), port + 1);
            fail("bound a second port");
        } catch (BindException be) {
        }
        LinkFactory.getFactory().close();
        ServerSocket taken = new ServerSocket(0);
        try {
            LinkFactory.getFactory().bind(new TestAgent(), taken.getLocalPort());
            fail("bound a taken port");
        } catch (BindException be) {
        } finally {
            taken.close();
        }
    }
}
