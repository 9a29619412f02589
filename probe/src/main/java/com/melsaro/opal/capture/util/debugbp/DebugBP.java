/*
 * Polls a probe's buffer pool statistics on a background thread and shows them in a DebugBPPanel.
 * The constructor starts a daemon thread running run(). Each pass asks the DataSource for a
 * stream, parses one fixed-order binary record in _handleDataFrom, pushes each value to the panel,
 * then sleeps for the panel's refresh rate. A failure to get or read the stream counts as a
 * disconnect and is retried after a pause. main wires up the socket-based source, while
 * DebugBPApplet supplies an HTTP one.
 */
package com.melsaro.opal.capture.util.debugbp;

import java.awt.BorderLayout;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Used to attach a graphical console to a connected probe's buffer pool. Clients aren't meant to run this within the
 * probe, they will connect explicitly with it.
 *
 */
public class DebugBP implements Runnable{
    private DebugBPPanel panel = null;
    private DataSource dataSource = null;
    private Date disconnectDate = null;
    private Thread thread = null;
    private long lastLatencyTrimCount = 0;
    private int lastEventsSent = 0;
    /**
     * Pause in milliseconds between reconnect attempts, used instead of the panel's refresh rate
     * after a failure.
     */
    private static final int RECONNECT_RATE = 1000;

    public JPanel getPanel() {
        return panel;
    }

    public void waitToFinish() {
        try {
            thread.join();
        } catch (InterruptedException ie) {}
    }

    public void run() {
        try {
            for (;;) {
                try {
                    panel.setStatusMessage("Refreshing from " + dataSource.getURL());
                    // Cleared before every attempt, so the time shown after a failure is that of
                    // the latest failed attempt, not the first.
                    disconnectDate = null;
                    DataInputStream dis = dataSource.getInputStream();
                    try {
                        _handleDataFrom(dis);
                    } catch (IOException ioe) {
                        // Read errors become DataSourceException, so a truncated record is handled
                        // like a disconnect instead of ending the loop.
                        throw new DataSourceException();
                    }
                    panel.setStatusMessage("Successful refresh.");
                    try {
                        Thread.sleep(panel.getRefreshRate());
                    } catch (InterruptedException ie) {}
                } catch (DataSourceException dse) {
                    if (disconnectDate == null) disconnectDate = new java.util.Date();
                    panel.setStatusMessage("Remote probe disconnected [" + disconnectDate + "], reconnecting...");
                    try {
                        Thread.sleep(RECONNECT_RATE);
                    } catch (InterruptedException ie2) {}
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void _handleDataFrom(DataInputStream dis) throws IOException {
        // Field order must match what the probe writes: buffer count and entries, then pool
        // totals, flush timings, cumulative counters and health.
        int size = dis.readInt();
        _readBufferData(dis, size, false);
        long privateTotal = dis.readLong();
        long privateDirty = dis.readLong();
        int writeInterval = dis.readInt();
        panel.setFlushCount(dis.readInt());
        panel.setLastTimeSpent(dis.readInt(), writeInterval);
        panel.setMaxTimeSpent(dis.readInt(), writeInterval);
        panel.setLastAmountFlushed(dis.readLong());

        long ltc = dis.readLong(); // latency trim count
        // The probe sends a running total, so the panel gets the change since the previous poll,
        // e.g. 120 then 150 shows 30. The first poll shows the whole total because the field
        // starts at 0.
        panel.setLatencyTrimEffect(ltc - lastLatencyTrimCount);
        lastLatencyTrimCount = ltc;
        panel.setLatencyTrim(dis.readInt());
        int levents = dis.readInt();
        // The same delta scheme applies to events sent, giving the load per refresh.
        panel.setLoad(levents - lastEventsSent);
        lastEventsSent = levents;
        panel.setHealth(dis.readInt());
        // Dirty share of private buffers as a percentage, e.g. 256 of 1024 gives 25.0; a zero
        // total yields NaN or Infinity rather than an exception.
        panel.setBufferUsage((double) privateDirty / (double) privateTotal * 100.00);
        panel.dataUpdated();
    }
    /**
     * Reads size fixed-layout entries (int index, UTF status, int maximum size, double usage, UTF
     * thread) and hands each to the panel; the only caller passes shared as false.
     */
    private void _readBufferData(DataInputStream dis, int size, boolean shared) throws IOException {
        int index = -1;
        String status = null;
        int maximumSize = -1;
        double usage = -1.0;
        String thread = null;
        for (int i=0; i< size; i++) {
            index = dis.readInt();
            status = dis.readUTF();
            maximumSize = dis.readInt();
            usage = dis.readDouble();
            thread = dis.readUTF();
            panel.setBufferData(shared, index, status, maximumSize, usage, thread);
        }
    }
    public static void main(String[] args) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        String host = "localhost";
        int port = 35000;
        // Flags match case-insensitively; a flag with no following argument is ignored, leaving
        // the default localhost:35000.
        for (int i=0; i<args.length; i++) {
            if (args[i].equalsIgnoreCase("-host") && i + 1 < args.length) {
                i++;
                host = args[i];
            } else if (args[i].equalsIgnoreCase("-port") && i + 1 < args.length) {
                i++;
                port = Integer.parseInt(args[i]);
            }

        }
        try {
            DebugBPSocket socket = new DebugBPSocket(host, port);
            DebugBP debug = new DebugBP(socket);
            JFrame frame = new JFrame();
            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(debug.getPanel(), BorderLayout.CENTER);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setTitle("Buffer usage for probe [" + host + ":" + port + "]");
            frame.pack();
            frame.setVisible(true);
            debug.waitToFinish();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    private static class DebugBPSocket implements DataSource {
        private String host;
        private int port;
        private Socket socket = null;
        private DataInputStream input = null;
        private DataOutputStream output = null;

        public String getURL() {
            return host + ":" + port;
        }

        public DataInputStream getInputStream() throws DataSourceException {
            try {
                // The socket is opened once and reused across polls; each poll sends the single
                // byte 1 as its request and returns the same input stream.
                if (socket == null) {
                    socket = new Socket(host, port);
                    input = new DataInputStream(socket.getInputStream());
                    output = new DataOutputStream(socket.getOutputStream());
                }
                output.write(1);
                output.flush();
                return input;
            } catch(SocketException se) {
                // Closing and nulling the socket makes the next poll reconnect; only unexpected IO
                // errors print a stack trace.
                _resetSocket();
                throw new DataSourceException();
            } catch(EOFException eofe) {
                _resetSocket();
                throw new DataSourceException();
            } catch(IOException ioe) {
                _resetSocket();
                ioe.printStackTrace();
                throw new DataSourceException();
            }
        }
        public DebugBPSocket(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
        }
        private void _resetSocket() {
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {}
            socket = null;
        }
    }
    public static class DataSourceException extends Exception {}
    public interface DataSource {
        public DataInputStream getInputStream() throws DataSourceException;
        public String getURL();
    }
    public DebugBP(DataSource ds) {
        panel = new DebugBPPanel();
        dataSource = ds;
        // Panel and source are assigned before the thread starts, so run() sees them; the daemon
        // flag keeps this thread from holding the JVM open.
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }
}
