package com.melsaro.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for a mediator, the server that collects a probe's events (TCP, on the loopback
 * interface). It speaks the protocol of the probe's EventChannel: it takes the handshake,
 * answers with its version (at most the one the probe offers) and its OID, and keeps what it
 * receives (connections, string encodings, location records, the number of events) so that a
 * run or a test can show it.
 * <p>
 * Usage: <code>Mediator [port [version [oid]]]</code> (default 2612 15 mediator-&lt;port&gt;).
 */
public class Mediator implements Runnable {
    private static final int MAGIC = 0x4F50414C;

    private final ServerSocket serverSocket;
    private final int version;
    private final String oid;
    private final List sockets = new ArrayList();
    private Thread acceptor;
    private PrintStream log;

    private final List connections = new ArrayList();
    private final Map strings = new TreeMap();
    private final List locations = new ArrayList();
    private int events = 0;

    public Mediator(int port, int version, String oid) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.version = version;
        this.oid = (oid != null) ? oid : "mediator-" + getPort();
    }

    public static void main(String[] args) throws IOException {
        Mediator mediator = new Mediator(args.length > 0 ? Integer.parseInt(args[0]) : 2612,
                args.length > 1 ? Integer.parseInt(args[1]) : 15, args.length > 2 ? args[2] : null);
        mediator.setLog(System.out);
        System.out.println("mediator stand-in " + mediator.oid + " (version " + mediator.version + ") on localhost:" + mediator.getPort());
        mediator.run();
    }

    public void setLog(PrintStream log) {
        this.log = log;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a daemon thread. */
    public void start() {
        acceptor = new Thread(this, "mediator stand-in " + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Goes away: closes the server socket and every connection. */
    public void stop() throws IOException {
        serverSocket.close();
        synchronized (sockets) {
            for (Iterator i = sockets.iterator(); i.hasNext();) {
                ((Socket) i.next()).close();
            }
        }
        try {
            // the port is free only once the accepting thread has left accept()
            if (acceptor != null)
                acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized List getConnections() {
        return new ArrayList(connections);
    }

    /** @return token -> string of every string encoding received */
    public synchronized Map getStrings() {
        return new TreeMap(strings);
    }

    /** @return the location records received, each as its ints */
    public synchronized List getLocations() {
        return new ArrayList(locations);
    }

    public synchronized int getEventCount() {
        return events;
    }

    private void print(String line) {
        if (log != null) {
            log.println(line);
        }
    }

    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread t = new Thread("mediator stand-in connection") {
                    public void run() {
                        try {
                            receive(socket);
                        } catch (IOException e) {
                            print("connection ended: " + e);
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                // closed anyway
                            }
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            print("mediator stand-in stopped: " + e);
        }
    }

    private void receive(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        if (in.readInt() != MAGIC) {
            out.writeInt(0);
            out.writeUTF("not a probe event channel");
            return;
        }
        int speaks = Math.min(version, in.readInt());
        ByteOrder order = (in.readShort() == 0x0100) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        String probe = "probe " + in.readUTF() + " type " + in.readByte() + " group " + in.readUTF() + "/" + in.readUTF()
                + " version " + in.readUTF() + " oid " + in.readUTF() + " host " + in.readUTF() + " run " + in.readUTF()
                + " time " + in.readLong();
        out.writeInt(speaks);
        out.writeUTF(oid);
        out.flush();
        synchronized (this) {
            connections.add(probe);
        }
        print("connected: " + probe + " (protocol " + speaks + ", " + order + ")");

        for (int kind = in.read(); kind >= 0; kind = in.read()) {
            if (kind == 1) {
                byte[] records = new byte[in.readInt()];
                in.readFully(records);
                records(ByteBuffer.wrap(records).order(order), speaks);
            } else if (kind == 2) {
                int count = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                synchronized (this) {
                    events += count;
                }
                print(count + " events (" + data.length + " bytes)");
            } else {
                throw new IOException("unknown frame " + kind);
            }
        }
        print("probe closed the connection");
    }

    private void records(ByteBuffer buf, int speaks) throws IOException {
        while (buf.hasRemaining()) {
            byte kind = buf.get();
            if (kind == 1) {
                Integer token = new Integer(buf.getInt());
                byte[] utf = new byte[buf.getInt()];
                buf.get(utf);
                String string = new String(utf, "UTF-8");
                synchronized (this) {
                    strings.put(token, string);
                }
                print("string " + token + " = " + string);
            } else if (kind == 2) {
                int[] location = new int[(speaks >= 13) ? 8 : 7];
                for (int i = 0; i < location.length; i++) {
                    location[i] = buf.getInt();
                }
                synchronized (this) {
                    locations.add(location);
                }
                print("location " + location[0] + " class " + location[1] + " method " + location[2] + " line " + location[6]);
            } else {
                throw new IOException("unknown record " + kind);
            }
        }
    }
}
