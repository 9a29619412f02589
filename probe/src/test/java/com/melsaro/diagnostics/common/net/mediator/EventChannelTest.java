package com.melsaro.diagnostics.common.net.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.data.captureevents.ITransactionEvent;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.ConnectionFailedException;
import com.melsaro.diagnostics.probe.enterprise.HostPort;
import com.melsaro.standin.Mediator;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The probe's side of the mediator protocol against the mediator stand-in, and the event partition. */
public class EventChannelTest {

    private static final EventChannel.ProbeDetail PROBE =
            new EventChannel.ProbeDetail("p1", (byte) 1, "g", "sg", "1.0", "p1:35000", "localhost");

    private static EventChannel.Outgoing connect(int port, OurByteOrder order) throws Exception {
        return EventChannel.constructBestEventChannel(PROBE, "localhost", port, order, "run7", null, new PropertiesUtil());
    }

    private static void waitFor(Mediator m, int locations, int events) throws InterruptedException {
        for (int i = 0; i < 100 && (m.getLocations().size() < locations || m.getEventCount() < events); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void agreesOnVersionAndSendsLocationRecordsOfThatVersion() throws Exception {
        int[] mediatorVersions = {12, 20};
        int[] agreed = {12, 15};
        for (int v = 0; v < 2; v++) {
            Mediator m = new Mediator(0, mediatorVersions[v], "med-" + v);
            m.start();
            try {
                EventChannel.Outgoing out = connect(m.getPort(), OurByteOrder.LITTLE_ENDIAN);
                assertEquals(agreed[v], out.getMediatorVersion());
                assertEquals("med-" + v, out.getMediatorOID());

                FixedByteArrayDataOutputStream meta = FixedByteArrayDataOutputStream.getStream(OurByteOrder.LITTLE_ENDIAN, 1024);
                out.serializeStringEncoding(meta, 3, "Servlet");
                out.serializeLocationData(meta, 9, 3, 4, 5, 6, 7, 42, 8);
                assertEquals(16 + (agreed[v] >= 13 ? 33 : 29), meta.size()); // string record 9 + 7 bytes
                out.sendSerializedBuffer(meta.getByteArray(), 0, meta.size());
                out.sendSerializedEvents(2, new byte[90], 0, 90);
                out.flush();
                waitFor(m, 1, 2);

                assertEquals("Servlet", m.getStrings().get(new Integer(3)));
                int[] location = (int[]) m.getLocations().get(0);
                assertEquals(agreed[v] >= 13 ? 8 : 7, location.length);
                assertEquals(42, location[6]);
                assertEquals(2, m.getEventCount());
                assertTrue((String) m.getConnections().get(0), ((String) m.getConnections().get(0)).indexOf("oid p1:35000") > 0);
                out.close();
                assertTrue(out.isClosed());
            } finally {
                m.stop();
            }
        }
    }

    @Test
    public void stringWithoutRoomInTheBufferIsSentAtOnce() throws Exception {
        Mediator m = new Mediator(0, 15, null);
        m.start();
        try {
            EventChannel.Outgoing out = connect(m.getPort(), OurByteOrder.BIG_ENDIAN);
            FixedByteArrayDataOutputStream meta = FixedByteArrayDataOutputStream.getStream(OurByteOrder.BIG_ENDIAN, 12);
            out.serializeStringEncoding(meta, 1, "a string longer than the buffer");
            assertEquals(0, meta.size());
            out.flush();
            for (int i = 0; i < 100 && m.getStrings().isEmpty(); i++) {
                Thread.sleep(20);
            }
            assertEquals("a string longer than the buffer", m.getStrings().get(new Integer(1)));
            out.close();
        } finally {
            m.stop();
        }
    }

    /** A server that answers the handshake with the given version and text, or closes at once. */
    private static ServerSocket answering(final int version, final String text) throws IOException {
        final ServerSocket server = new ServerSocket(0);
        Thread t = new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    if (text != null) {
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        out.writeInt(version);
                        out.writeUTF(text);
                        out.flush();
                    }
                    s.close();
                } catch (IOException e) {
                    // test over
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    public void refusedClosedAndUnreachableMediatorsFailTheConnect() throws Exception {
        ServerSocket refusing = answering(0, "too many probes");
        try {
            connect(refusing.getLocalPort(), OurByteOrder.BIG_ENDIAN);
            fail();
        } catch (ConnectionFailedException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("refused the connection: too many probes"));
        } finally {
            refusing.close();
        }
        ServerSocket closing = answering(0, null);
        try {
            connect(closing.getLocalPort(), OurByteOrder.BIG_ENDIAN);
            fail();
        } catch (EOFException e) {
            // no handshake answer
        } finally {
            closing.close();
        }
        int port = closing.getLocalPort();
        try {
            connect(port, OurByteOrder.BIG_ENDIAN);
            fail();
        } catch (IOException e) {
            // nobody listens
        }
    }

    private static int mediatorFor(TransactionNameAlgorithm algorithm, final int mediatorIndex, final long txnId) {
        return algorithm.getMediatorIndexForEvent(new ITransactionEvent.Indexable() {
            public short getMediatorIndex() { return (short) mediatorIndex; }
            public void setMediatorIndex(short index) { throw new UnsupportedOperationException(); }
            public long getTransactionId() { return txnId; }
        });
    }

    @Test
    public void mediatorsAreNumberedByHostThenPortAndEventsPartitioned() {
        ProbeId probe = new ProbeId("p1", "g", "sg", (byte) 1);
        HostPort b1 = new HostPort.Default(probe, "hostB", 1, null);
        HostPort a2 = new HostPort.Default(probe, "hostA", 2, null);
        HostPort a1 = new HostPort.Default(probe, "HOSTA", 1, null);
        TransactionNameAlgorithm algorithm = HostPort.createAlgorithm(new HostPort[] {b1, a2, a1});
        assertEquals(1, a1.algorithmId);
        assertEquals(2, a2.algorithmId);
        assertEquals(3, b1.algorithmId);
        assertTrue(a1.algorithm == algorithm && b1.algorithm == algorithm);

        assertEquals(2, mediatorFor(algorithm, 2, 7));   // the index the transaction named
        assertEquals(2, mediatorFor(algorithm, 5, 7));   // an index above N wraps around
        assertEquals(2, mediatorFor(algorithm, -1, 7));  // no index: by transaction id
        assertEquals(1, mediatorFor(algorithm, -1, 9));
        assertEquals(3, mediatorFor(algorithm, -1, -1));
    }
}
