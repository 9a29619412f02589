package com.melsaro.diagnostics.common.net.registrar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import mercury.picocontainer.PicoContainer;

import org.mortbay.util.B64Code;

/**
 * A remote component (registrar, commander, server) reached over HTTP(S) at a URL, optionally
 * through an HTTP proxy. The component's operations are paths below the path of its URL.
 */
public class RemoteHttpComponent {
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 60000;

    private String protocol;
    private String host;
    private int port;
    private String path;
    private ProxyData proxy;

    public RemoteHttpComponent(PicoContainer pico, String url) {
        setHostAndPortFromURL(url);
    }

    /** Points this component at another URL (protocol, host, port and path). */
    public synchronized void setHostAndPortFromURL(String url) {
        try {
            URL u = new URL(url);
            protocol = u.getProtocol();
            host = u.getHost();
            port = (u.getPort() < 0) ? u.getDefaultPort() : u.getPort();
            path = u.getPath().endsWith("/") ? u.getPath() : u.getPath() + "/";
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid URL " + url + ": " + e.getMessage());
        }
    }

    public synchronized void setProxy(ProxyData proxy) {
        this.proxy = proxy;
    }

    public synchronized String getObjectHost() {
        return host;
    }

    /** @return the path of the component's URL, ending with '/' */
    public synchronized String getPath() {
        return path;
    }

    /**
     * Opens (does not connect) a connection to an absolute path on the component's host.
     * @param query URL-encoded query, or null
     * @param post true for a POST with output, false for a GET
     */
    public synchronized HttpURLConnection getConnection(String path, String query, boolean post) throws IOException {
        StringBuffer file = new StringBuffer(path);
        if (query != null && query.length() > 0) {
            file.append('?').append(query);
        }
        URL url = new URL(protocol, host, port, file.toString());
        HttpURLConnection connection;
        if (proxy != null) {
            connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                    new InetSocketAddress(proxy.getObjectHost(), proxy.getObjectPort())));
            if (proxy.getUser() != null && proxy.getUser().length() > 0) {
                String password = (proxy.getPassword() == null) ? "" : proxy.getPassword();
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + B64Code.encode(proxy.getUser() + ":" + password, "UTF-8"));
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        if (post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        }
        return connection;
    }

    /** @return true if the component answers a GET of its URL with 200 */
    public boolean ping() {
        try {
            HttpURLConnection connection = getConnection(getPath(), null, false);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a request to an operation below the component's path and returns the trimmed
     * UTF-8 answer; an answer other than 200 is an IOException.
     * @param form parameters sent URL-encoded in the body of a POST, or null for a GET
     */
    protected String call(String operation, String query, Map form) throws IOException {
        HttpURLConnection connection = getConnection(getPath() + operation, query, form != null);
        try {
            if (form != null) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(encode(form).getBytes("UTF-8"));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(this + operation + " answered " + code + " " + connection.getResponseMessage());
            }
            return new String(readAll(connection.getInputStream()), "UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }

    /** URL-encodes the entries of a map as name=value pairs joined by '&'. */
    public static String encode(Map form) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = form.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
              .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
                bytes.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    public synchronized String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(protocol).append("://").append(host).append(':').append(port).append(path);
        if (proxy != null) {
            sb.append(" via proxy ").append(proxy.getObjectHost()).append(':').append(proxy.getObjectPort());
        }
        return sb.toString();
    }
}
