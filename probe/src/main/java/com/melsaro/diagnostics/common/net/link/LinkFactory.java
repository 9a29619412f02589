package com.melsaro.diagnostics.common.net.link;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.ILinkAgent;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The link server: one listening socket shared by all bound agents. Each accepted connection is
 * a {@link Link} on which the other end calls the agents by name and the agents call back.
 * <p>
 * The framing, all in big-endian java.io.Data* encoding; every frame starts with
 * <code>byte kind, int id</code>:
 * <pre>
 *   kind 1 request : UTF agent, UTF method, int n, n bytes data   (id chosen by the sender)
 *   kind 2 answer  : int n, n bytes returned data                  (id of the request)
 *   kind 3 failure : UTF reason                                     (id of the request)
 * </pre>
 * Either end may send requests at any time; a request is answered by exactly one answer or
 * failure frame. A failure is reported for an unknown agent or method, or a method that threw.
 * Any other kind, a negative length or the end of the stream closes the link.
 */
public class LinkFactory {

    static final byte REQUEST = 1;
    static final byte ANSWER = 2;
    static final byte FAILURE = 3;

    private static final String LOG = "com.melsaro.diagnostics.common.net.link";

    private static final LinkFactory FACTORY = new LinkFactory();

    /** agent name -> ILinkAgent, shared by every link of this server */
    private final Map agents = Collections.synchronizedMap(new HashMap());

    private ServerSocket server;

    public static LinkFactory getFactory() {
        return FACTORY;
    }

    /**
     * Binds an agent to the link port, opening the listening socket on the first bind.
     *
     * @throws BindException if the port is taken, or the server already listens on another port
     */
    public synchronized void bind(ILinkAgent agent, int port) throws IOException {
        if (server == null) {
            final ServerSocket socket = new ServerSocket(port);
            server = socket;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    accept(socket);
                }
            }, "Link server " + port);
            t.setDaemon(true);
            t.start();
        } else if (port != 0 && port != server.getLocalPort()) {
            throw new BindException("link server already listens on port " + server.getLocalPort());
        }
        agents.put(agent.getName(), agent);
    }

    /** Closes the listening socket: no further connections are received. */
    public synchronized void close() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ioe) {
                // closed anyway
            }
            server = null;
            agents.clear();
        }
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                new Link(socket.accept(), agents);
            } catch (IOException ioe) {
                if (!socket.isClosed()) {
                    LoggerManager.log(LOG, Logger.WARNING, "Link server: accept failed", ioe);
                }
            }
        }
    }

    /**
     * One connection: a reader thread takes the incoming frames, answers are handed to the
     * waiting senders, each request is answered on a thread of its own (an agent may send on the
     * same link while it answers).
     */
    static class Link implements ILink, Runnable {

        private final Socket socket;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final Map agents;

        /** request id -> null while waiting, then byte[] (answer) or String (failure) */
        private final Map pending = new HashMap();
        private int nextId = 0;
        private boolean closed = false;

        Link(Socket socket, Map agents) throws IOException {
            this.socket = socket;
            this.agents = agents;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Thread t = new Thread(this, "Link " + socket.getRemoteSocketAddress());
            t.setDaemon(true);
            t.start();
        }

        public IMessageResponse send(IMessage message) throws IOException {
            Integer id;
            synchronized (pending) {
                if (closed) {
                    throw new LinkFailure("link closed");
                }
                id = new Integer(nextId++);
                pending.put(id, null);
            }
            try {
                synchronized (out) {
                    out.writeByte(REQUEST);
                    out.writeInt(id.intValue());
                    out.writeUTF(message.getAgentName());
                    out.writeUTF(message.getMethodName());
                    writeData(message.getData());
                    out.flush();
                }
            } catch (IOException ioe) {
                close();
            }
            Object answer;
            synchronized (pending) {
                while ((answer = pending.get(id)) == null && !closed) {
                    try {
                        pending.wait();
                    } catch (InterruptedException ie) {
                        pending.remove(id);
                        throw new LinkFailure("interrupted");
                    }
                }
                pending.remove(id);
            }
            if (answer instanceof byte[]) {
                final byte[] returned = (byte[]) answer;
                return new IMessageResponse() {
                    public byte[] getReturnedData() {
                        return returned;
                    }
                };
            }
            throw new LinkFailure(answer == null ? "link closed" : (String) answer);
        }

        public boolean isClosed() {
            synchronized (pending) {
                return closed;
            }
        }

        public void close() {
            synchronized (pending) {
                if (closed) {
                    return;
                }
                closed = true;
                pending.notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ioe) {
                // closed anyway
            }
        }

        /** Reads frames until the stream ends or a frame is malformed. */
        public void run() {
            try {
                while (true) {
                    byte kind = in.readByte();
                    final Integer id = new Integer(in.readInt());
                    if (kind == REQUEST) {
                        String agent = in.readUTF();
                        String method = in.readUTF();
                        final IMessage message = DefaultLinkAgent.createAgentMessage(readData(), agent, method);
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                answer(id.intValue(), message);
                            }
                        }, "Link call " + agent + "." + method);
                        t.setDaemon(true);
                        t.start();
                    } else if (kind == ANSWER || kind == FAILURE) {
                        Object answer = kind == ANSWER ? (Object) readData() : in.readUTF();
                        synchronized (pending) {
                            if (pending.containsKey(id)) {
                                pending.put(id, answer);
                                pending.notifyAll();
                            }
                        }
                    } else {
                        throw new IOException("unknown frame kind " + kind);
                    }
                }
            } catch (IOException ioe) {
                LoggerManager.log(LOG, Logger.DEBUG, "Link " + socket.getRemoteSocketAddress() + " ends: " + ioe);
            } finally {
                close();
            }
        }

        private void answer(int id, IMessage message) {
            ILinkAgent agent = (ILinkAgent) agents.get(message.getAgentName());
            byte[] returned = null;
            String failure = null;
            if (agent == null) {
                failure = "no agent " + message.getAgentName();
            } else {
                try {
                    returned = agent.receive(message, this);
                } catch (Exception e) {
                    failure = e.getMessage() == null ? e.toString() : e.getMessage();
                }
            }
            try {
                synchronized (out) {
                    out.writeByte(failure == null ? ANSWER : FAILURE);
                    out.writeInt(id);
                    if (failure == null) {
                        writeData(returned == null ? DefaultLinkAgent.EMPTY_BYTE_ARRAY : returned);
                    } else {
                        out.writeUTF(failure);
                    }
                    out.flush();
                }
            } catch (IOException ioe) {
                close();
            }
        }

        private void writeData(byte[] data) throws IOException {
            out.writeInt(data.length);
            out.write(data);
        }

        private byte[] readData() throws IOException {
            int n = in.readInt();
            if (n < 0) {
                throw new IOException("negative data length " + n);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(n, 8192));
            byte[] chunk = new byte[Math.min(n, 8192)];
            int left = n;
            while (left > 0) {
                int r = in.read(chunk, 0, Math.min(left, chunk.length));
                if (r < 0) {
                    throw new EOFException("data ends " + left + " bytes short");
                }
                data.write(chunk, 0, r);
                left -= r;
            }
            return data.toByteArray();
        }
    }
}
