package com.performant.godel.wkld.link;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the OptiBench workload controller: connects to a probe's link port, drives one
 * workload capture (isAlive, startWkld into a named .wkld file, stopWkld) and prints the
 * wkldStatusUpdate messages the probe sends back. It speaks the link framing of the probe's
 * com.melsaro.diagnostics.common.net.link.LinkFactory: frames <code>byte kind, int id</code>,
 * then for a request (1) UTF agent, UTF method, int n, n bytes; an answer (2) int n, n bytes;
 * a failure (3) UTF reason.
 * <p>
 * Usage: <code>WorkloadController [host [port [file [seconds]]]]</code>
 * (defaults localhost 30003 captured.wkld 10).
 */
public class WorkloadController implements Runnable {

    private static final String OID = "controller";

    private final DataInputStream in;
    private final DataOutputStream out;
    /** request id -> null while waiting, then byte[] or String failure */
    private final Map pending = new HashMap();
    private int nextId = 0;
    private boolean closed = false;

    public WorkloadController(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        Thread t = new Thread(this, "controller link");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 30003;
        String file = args.length > 2 ? args[2] : "captured.wkld";
        int seconds = args.length > 3 ? Integer.parseInt(args[3]) : 10;

        Socket socket = new Socket(host, port);
        WorkloadController c = new WorkloadController(socket);
        System.out.println("isAlive: " + c.call("WkldCaptureAgent", "isAlive", new byte[0]).readBoolean());
        System.out.println("probe info: " + c.call("WkldCaptureAgent", "getProbeInfo", new byte[0]).readUTF());
        System.out.println("heap used/total: " + c.call("JVMProbeAgent", "getHeapUsed", new byte[0]).readLong()
                + "/" + c.call("JVMProbeAgent", "getHeapTotal", new byte[0]).readLong());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeUTF(OID);
        data.writeUTF(file);
        data.writeLong(Long.MAX_VALUE); // all tiers
        data.writeLong(System.currentTimeMillis() * 1000);
        c.call("WkldCaptureAgent", "startWkld", bytes.toByteArray());
        System.out.println("capture started into " + file + " for " + seconds + " s");

        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            c.call("WkldCaptureAgent", "isAlive", new byte[0]);
        }

        bytes.reset();
        data.writeUTF(OID);
        data.writeLong(System.currentTimeMillis() * 1000);
        c.call("WkldCaptureAgent", "stopWkld", bytes.toByteArray());
        System.out.println("capture stopped");
        socket.close();
    }

    /** Sends "agent.method(data)" and returns a reader over the answer. */
    public synchronized DataInputStream call(String agent, String method, byte[] data) throws IOException {
        Integer id = new Integer(nextId++);
        synchronized (pending) {
            pending.put(id, null);
        }
        synchronized (out) {
            out.writeByte(1);
            out.writeInt(id.intValue());
            out.writeUTF(agent);
            out.writeUTF(method);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
        Object answer;
        synchronized (pending) {
            while ((answer = pending.get(id)) == null && !closed) {
                try {
                    pending.wait();
                } catch (InterruptedException ie) {
                    throw new IOException("interrupted");
                }
            }
            pending.remove(id);
        }
        if (!(answer instanceof byte[])) {
            throw new IOException(agent + "." + method + ": " + (answer == null ? "link closed" : answer));
        }
        return new DataInputStream(new ByteArrayInputStream((byte[]) answer));
    }

    /** Reads the probe's frames: answers to our calls, and its status updates (answered at once). */
    public void run() {
        try {
            while (true) {
                byte kind = in.readByte();
                Integer id = new Integer(in.readInt());
                if (kind == 1) {
                    String agent = in.readUTF();
                    String method = in.readUTF();
                    DataInputStream data = new DataInputStream(new ByteArrayInputStream(readData()));
                    synchronized (out) {
                        if ("WkldUpdateAgent".equals(agent) && "wkldStatusUpdate".equals(method)) {
                            String oid = data.readUTF();
                            long records = data.readLong();
                            data.readLong();
                            data.readLong();
                            System.out.println("status " + oid + ": records=" + records
                                    + " transactions=" + data.readLong());
                            out.writeByte(2);
                            out.writeInt(id.intValue());
                            out.writeInt(0);
                        } else {
                            out.writeByte(3);
                            out.writeInt(id.intValue());
                            out.writeUTF("no method " + agent + "." + method);
                        }
                        out.flush();
                    }
                } else {
                    Object answer = kind == 2 ? (Object) readData() : in.readUTF();
                    synchronized (pending) {
                        pending.put(id, answer);
                        pending.notifyAll();
                    }
                }
            }
        } catch (IOException ioe) {
            synchronized (pending) {
                closed = true;
                pending.notifyAll();
            }
        }
    }

    private byte[] readData() throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
}
