package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.enterprise.ConnectionFailedException;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The probe-to-mediator event stream over TCP.
 * <p>
 * Handshake (big-endian): the probe sends <code>int MAGIC, int PROTOCOL_VERSION</code>, the two
 * byte-order bytes of {@link OurByteOrder}, then <code>UTF probeId, byte probeType, UTF group,
 * UTF systemGroup, UTF version, UTF oid, UTF hostName, UTF runId</code> ("" for none) and
 * <code>long</code> its current time; the mediator answers <code>int version, UTF oid</code>, the
 * version it speaks (at most the one offered), or version 0 and the reason it refuses.
 * <p>
 * Then frames (big-endian headers): <code>byte 1, int length, records</code> (metadata) and
 * <code>byte 2, int count, int length, events</code> (raw events). Records and events are in the
 * announced byte order: a string is <code>byte 1, int token, int length, UTF-8 bytes</code>, a
 * location <code>byte 2, int id, classTok, methodTok, layerTok, containingClassTok,
 * containingMethodTok, line</code> and, for mediators of version 13 and later,
 * <code>int arbitraryLayerTok</code>.
 */
public class EventChannel {
    public static final int MAGIC = 0x4F50414C;
    public static final int PROTOCOL_VERSION = 15;
    public static final byte FRAME_METADATA = 1;
    public static final byte FRAME_EVENTS = 2;
    public static final byte RECORD_STRING = 1;
    public static final byte RECORD_LOCATION = 2;
    private static final int DEFAULT_BUFFER_SIZE = 66 * 1024;

    /** Who is connecting: the probe's identity and registration OID. */
    public static class ProbeDetail {
        final String probeId;
        final byte probeType;
        final String groupName;
        final String systemGroupName;
        final String version;
        final String oid;
        final String hostName;

        public ProbeDetail(String probeId, byte probeType, String groupName, String systemGroupName,
                           String version, String oid, String hostName) {
            this.probeId = probeId;
            this.probeType = probeType;
            this.groupName = groupName;
            this.systemGroupName = systemGroupName;
            this.version = version;
            this.oid = oid;
            this.hostName = hostName;
        }
    }

    /** An open event stream to one mediator. */
    public static interface Outgoing {
        public boolean isClosed();

        public void close();

        public void flush() throws IOException;

        public int getMediatorVersion();

        public String getMediatorOID();

        /** Sends serialized records (strings, locations) as one metadata frame. */
        public void sendSerializedBuffer(byte[] data, int offset, int length) throws IOException;

        /** Sends count raw events as one event frame. */
        public void sendSerializedEvents(int count, byte[] data, int offset, int length) throws IOException;

        public void sendStringEncoding(int token, String string) throws IOException;

        /** Writes a string record into the buffer, or sends it at once if the buffer has no room. */
        public void serializeStringEncoding(FixedByteArrayDataOutputStream out, int token, String string) throws IOException;

        public void sendLocationData(int id, int classTok, int methodTok, int layerTok, int containingClassTok,
                                     int containingMethodTok, int line, int arbitraryLayerTok) throws IOException;

        public void serializeLocationData(FixedByteArrayDataOutputStream out, int id, int classTok, int methodTok,
                                          int layerTok, int containingClassTok, int containingMethodTok, int line,
                                          int arbitraryLayerTok) throws IOException;
    }

    public static Outgoing constructBestEventChannel(ProbeDetail detail, String host, int port, OurByteOrder order,
                                                     String runId, ICurrentTime time, PropertiesUtil props)
            throws IOException, ConnectionFailedException {
        return constructBestEventChannel(detail, host, port, order, runId, time, props, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Connects to a mediator and agrees on the protocol version (the highest both speak).
     * The connect and handshake time out after mediator.connect.timeout (30 s).
     */
    public static Outgoing constructBestEventChannel(ProbeDetail detail, String host, int port, OurByteOrder order,
                                                     String runId, ICurrentTime time, PropertiesUtil props, int bufferSize)
            throws IOException, ConnectionFailedException {
        int timeout = (int) props.getTimeDurationProperty("mediator.connect.timeout", 30000L);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            socket.setTcpNoDelay(true);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), bufferSize));
            out.writeInt(MAGIC);
            out.writeInt(PROTOCOL_VERSION);
            order.write((DataOutput) out);
            out.writeUTF(text(detail.probeId));
            out.writeByte(detail.probeType);
            out.writeUTF(text(detail.groupName));
            out.writeUTF(text(detail.systemGroupName));
            out.writeUTF(text(detail.version));
            out.writeUTF(text(detail.oid));
            out.writeUTF(text(detail.hostName));
            out.writeUTF(text(runId));
            out.writeLong((time != null) ? time.currentTimeMillis() : System.currentTimeMillis());
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            int version = in.readInt();
            String answer = in.readUTF();
            if (version <= 0) {
                throw new ConnectionFailedException("Server at " + host + ":" + port + " refused the connection: " + answer);
            }
            socket.setSoTimeout(0);
            return new Channel(socket, out, Math.min(version, PROTOCOL_VERSION), answer, order, host + ":" + port);
        } catch (IOException e) {
            socket.close();
            throw e;
        } catch (ConnectionFailedException e) {
            socket.close();
            throw e;
        }
    }

    private static String text(String s) {
        return (s == null) ? "" : s;
    }

    private static final class Channel implements Outgoing {
        private final Socket socket;
        private final DataOutputStream out;
        private final int version;
        private final String oid;
        private final OurByteOrder order;
        private final String address;
        private volatile boolean closed = false;

        Channel(Socket socket, DataOutputStream out, int version, String oid, OurByteOrder order, String address) {
            this.socket = socket;
            this.out = out;
            this.version = version;
            this.oid = oid;
            this.order = order;
            this.address = address;
        }

        public boolean isClosed() {
            return closed;
        }

        public void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        public synchronized void flush() throws IOException {
            out.flush();
        }

        public int getMediatorVersion() {
            return version;
        }

        public String getMediatorOID() {
            return oid;
        }

        public synchronized void sendSerializedBuffer(byte[] data, int offset, int length) throws IOException {
            out.writeByte(FRAME_METADATA);
            out.writeInt(length);
            out.write(data, offset, length);
        }

        public synchronized void sendSerializedEvents(int count, byte[] data, int offset, int length) throws IOException {
            out.writeByte(FRAME_EVENTS);
            out.writeInt(count);
            out.writeInt(length);
            out.write(data, offset, length);
        }

        public void sendStringEncoding(int token, String string) throws IOException {
            byte[] utf = string.getBytes("UTF-8");
            FixedByteArrayDataOutputStream record = FixedByteArrayDataOutputStream.getStream(order, 9 + utf.length);
            writeString(record, token, utf);
            sendSerializedBuffer(record.getByteArray(), 0, record.size());
        }

        public void serializeStringEncoding(FixedByteArrayDataOutputStream buffer, int token, String string) throws IOException {
            byte[] utf = string.getBytes("UTF-8");
            if (buffer.getRemaining() < 9 + utf.length) {
                sendStringEncoding(token, string);
            } else {
                writeString(buffer, token, utf);
            }
        }

        private static void writeString(FixedByteArrayDataOutputStream record, int token, byte[] utf) throws IOException {
            record.writeByte(RECORD_STRING);
            record.writeInt(token);
            record.writeInt(utf.length);
            record.write(utf);
        }

        public void sendLocationData(int id, int classTok, int methodTok, int layerTok, int containingClassTok,
                                     int containingMethodTok, int line, int arbitraryLayerTok) throws IOException {
            FixedByteArrayDataOutputStream record = FixedByteArrayDataOutputStream.getStream(order, 33);
            serializeLocationData(record, id, classTok, methodTok, layerTok, containingClassTok, containingMethodTok,
                    line, arbitraryLayerTok);
            sendSerializedBuffer(record.getByteArray(), 0, record.size());
        }

        public void serializeLocationData(FixedByteArrayDataOutputStream buffer, int id, int classTok, int methodTok,
                                          int layerTok, int containingClassTok, int containingMethodTok, int line,
                                          int arbitraryLayerTok) throws IOException {
            buffer.writeByte(RECORD_LOCATION);
            buffer.writeInt(id);
            buffer.writeInt(classTok);
            buffer.writeInt(methodTok);
            buffer.writeInt(layerTok);
            buffer.writeInt(containingClassTok);
            buffer.writeInt(containingMethodTok);
            buffer.writeInt(line);
            if (version >= 13) {
                buffer.writeInt(arbitraryLayerTok);
            }
        }

        public String toString() {
            return "mediator " + oid + " at " + address + " (protocol " + version + ")";
        }
    }
}
