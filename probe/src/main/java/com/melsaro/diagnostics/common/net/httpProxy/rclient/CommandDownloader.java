package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.StateRunnable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

/**
 * One reverse-HTTP pickup thread. It long-polls
 * <code>GET &lt;server path&gt;rhttp/pickup?oid=</code>: the server answers 204 when nothing is
 * queued, or 200 with an <code>X-Rhttp-Id</code> header and a whole HTTP/1.0 request message as
 * body. The request is replayed on the local web server and its answer, as a whole HTTP/1.0
 * response message (gzipped with <code>Content-Encoding: gzip</code> if asked), is posted to
 * <code>rhttp/reply?oid=&amp;id=</code>. After a failure the thread sleeps errorSleepMs.
 */
public class CommandDownloader extends StateRunnable {
    private static final String CRLF = "\r\n";

    private final int index;
    private final String oid;
    private final long errorSleepMs;
    private final int readTimeoutMs;
    private final RemoteHttpComponent server;
    private final URL localUrl;
    private final boolean gzipReplies;
    private boolean failing = false;

    public CommandDownloader(int index, String oid, long errorSleepMs, int readTimeoutMs,
                             RemoteHttpComponent server, URL localUrl, boolean gzipReplies) {
        super(true);
        this.index = index;
        this.oid = oid;
        this.errorSleepMs = errorSleepMs;
        this.readTimeoutMs = readTimeoutMs;
        this.server = server;
        this.localUrl = localUrl;
        this.gzipReplies = gzipReplies;
    }

    public boolean implRun() {
        try {
            pickup();
            failing = false;
        } catch (IOException e) {
            if (!failing) {
                failing = true;
                LoggerManager.warning(CommandDownloader.class, "Reverse HTTP pickup #" + index + " for " + oid
                        + " at " + server + " failed; retrying every " + errorSleepMs + " ms", e);
            }
            synchronized (this) {
                try {
                    wait(errorSleepMs);
                } catch (InterruptedException ie) {
                    // stopped
                }
            }
        }
        return true;
    }

    /** Picks up one request, if any, replays it and posts the answer back. */
    private void pickup() throws IOException {
        String query = "oid=" + URLEncoder.encode(oid, "UTF-8");
        HttpURLConnection connection = server.getConnection(server.getPath() + "rhttp/pickup", query, false);
        connection.setReadTimeout(readTimeoutMs);
        String id;
        byte[] request;
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("pickup answered " + code + " " + connection.getResponseMessage());
            }
            id = connection.getHeaderField("X-Rhttp-Id");
            request = RemoteHttpComponent.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        if (id == null) {
            throw new IOException("pickup answer without X-Rhttp-Id");
        }
        byte[] reply = replay(request);

        connection = server.getConnection(server.getPath() + "rhttp/reply", query + "&id=" + URLEncoder.encode(id, "UTF-8"), true);
        try {
            connection.setRequestProperty("Content-Type", "message/http");
            if (gzipReplies) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream out = connection.getOutputStream();
            if (gzipReplies) {
                out = new GZIPOutputStream(out);
            }
            out.write(reply);
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("reply answered " + code + " " + connection.getResponseMessage());
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends an HTTP request message to the local web server.
     * @return the answer as an HTTP response message
     */
    byte[] replay(byte[] request) throws IOException {
        int end = indexOf(request, (CRLF + CRLF).getBytes("ISO-8859-1"));
        if (end < 0) {
            throw new IOException("incomplete request message");
        }
        StringTokenizer lines = new StringTokenizer(new String(request, 0, end, "ISO-8859-1"), CRLF);
        StringTokenizer requestLine = new StringTokenizer(lines.nextToken(), " ");
        if (requestLine.countTokens() < 2) {
            throw new IOException("bad request line");
        }
        String method = requestLine.nextToken();
        URL target = new URL(localUrl, requestLine.nextToken());
        if (!target.getProtocol().equalsIgnoreCase(localUrl.getProtocol())
                || !target.getHost().equalsIgnoreCase(localUrl.getHost())
                || target.getPort() != localUrl.getPort()) {
            throw new IOException("request target outside the local web server");
        }
        HttpURLConnection local = (HttpURLConnection) target.openConnection();
        local.setRequestMethod(method);
        local.setInstanceFollowRedirects(false);
        local.setUseCaches(false);
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int colon = line.indexOf(':');
            if (colon > 0) {
                local.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        int bodyStart = end + 4;
        if (bodyStart < request.length) {
            local.setDoOutput(true);
            OutputStream out = local.getOutputStream();
            out.write(request, bodyStart, request.length - bodyStart);
            out.close();
        }

        try {
            int code = local.getResponseCode();
            InputStream in = (code >= 400) ? local.getErrorStream() : local.getInputStream();
            byte[] body = (in == null) ? new byte[0] : RemoteHttpComponent.readAll(in);

            StringBuffer head = new StringBuffer("HTTP/1.0 ").append(code).append(' ')
                    .append(local.getResponseMessage() == null ? "" : local.getResponseMessage()).append(CRLF);
            for (Iterator i = local.getHeaderFields().entrySet().iterator(); i.hasNext();) {
                Map.Entry header = (Map.Entry) i.next();
                String name = (String) header.getKey();
                if (name == null || name.equalsIgnoreCase("Content-Length") || name.equalsIgnoreCase("Transfer-Encoding")
                        || name.equalsIgnoreCase("Connection")) {
                    continue;
                }
                for (Iterator v = ((List) header.getValue()).iterator(); v.hasNext();) {
                    head.append(name).append(": ").append(v.next()).append(CRLF);
                }
            }
            head.append("Content-Length: ").append(body.length).append(CRLF).append(CRLF);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(head.toString().getBytes("ISO-8859-1"));
            reply.write(body);
            return reply.toByteArray();
        } finally {
            local.disconnect();
        }
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    public String toString() {
        return "reverse HTTP pickup #" + index + " for " + oid + " at " + server;
    }
}
