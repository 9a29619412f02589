package com.melsaro.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the commander and its registrar (HTTP, on the loopback interface), speaking the
 * protocol of the probe's RemoteRegistrar and CommandDownloader:
 * <ul>
 * <li><code>/registrar/</code>: GET shows the registrations and last keep-alives (and answers the
 * probe's ping); POST <code>register</code>, <code>unregister</code> (oid, type) and
 * <code>keepalive</code> (answered <code>register</code> when it does not know the component,
 * else <code>ok</code>); GET <code>list</code> and <code>get</code>
 * (lines <code>name TAB type TAB host TAB port</code>);</li>
 * <li><code>/registrar/rhttp/pickup</code> and <code>/registrar/rhttp/reply</code>: the reverse-HTTP
 * long poll of the probe; <code>/rhttp/send/&lt;oid&gt;/&lt;path&gt;</code> queues a request for that
 * probe, waits for its answer and returns it;</li>
 * <li><code>/license/status/?challenge=N</code>: always answers <code>licensed=false</code>;</li>
 * <li><code>/files/&lt;path&gt;</code>: files of the directory given on the command line (none: 404).</li>
 * </ul>
 * Usage: <code>Commander [port [filesDir]]</code> (default port 2006).
 */
public class Commander {
    private static final long PICKUP_WAIT = 20000;
    private static final long REPLY_WAIT = 60000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final File filesDir;
    private PrintStream log;

    /** "oid::type" -> attributes of the registration */
    private final Map registrations = new LinkedHashMap();
    /** keep-alive oid -> attributes of its last keep-alive */
    private final Map keepAlives = new LinkedHashMap();
    /** probe oid -> queued reverse-HTTP requests */
    private final Map queues = new HashMap();
    /** request id -> picked-up request waiting for its reply */
    private final Map pickedUp = new HashMap();
    private int nextId = 1;

    public Commander(int port, File filesDir) throws IOException {
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "commander stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/registrar/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                registrar(exchange);
            }
        });
        server.createContext("/rhttp/send/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange);
            }
        });
        server.createContext("/license/status/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, "response=\nlicensed=false\n");
            }
        });
        server.createContext("/files/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                file(exchange);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        Commander commander = new Commander(args.length > 0 ? Integer.parseInt(args[0]) : 2006,
                args.length > 1 ? new File(args[1]) : null);
        commander.setLog(System.out);
        commander.start();
        System.out.println("commander stand-in at http://localhost:" + commander.getPort() + "/registrar/");
    }

    public void setLog(PrintStream log) {
        this.log = log;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** @return a copy of the registrations, "oid::type" -> attributes */
    public synchronized Map getRegistrations() {
        return new LinkedHashMap(registrations);
    }

    /** @return a copy of the last keep-alives, oid -> attributes */
    public synchronized Map getKeepAlives() {
        return new LinkedHashMap(keepAlives);
    }

    /** Forgets all registrations, as a restarted commander does. */
    public synchronized void forgetRegistrations() {
        registrations.clear();
        keepAlives.clear();
    }

    private void print(String line) {
        if (log != null) {
            log.println(line);
        }
    }

    private void registrar(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/registrar/".length());
        Map params = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()) && !op.startsWith("rhttp/")) {
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        }
        String oid = (String) params.get("oid");
        if (op.length() == 0) {
            answer(exchange, 200, dump());
        } else if (op.equals("register")) {
            synchronized (this) {
                registrations.put(oid + "::" + params.get("type"), params);
            }
            print("register " + params);
            answer(exchange, 200, "ok");
        } else if (op.equals("unregister")) {
            String key = oid + "::" + params.get("type");
            synchronized (this) {
                registrations.remove(key);
                keepAlives.remove(key);
            }
            print("unregister " + key);
            answer(exchange, 200, "ok");
        } else if (op.equals("keepalive")) {
            String reply;
            synchronized (this) {
                reply = registrations.containsKey(oid) ? "ok" : "register";
                if (reply.equals("ok")) {
                    keepAlives.put(oid, params);
                }
            }
            print("keepalive " + params + " -> " + reply);
            answer(exchange, 200, reply);
        } else if (op.equals("list") || op.equals("get")) {
            answer(exchange, 200, list(params, op.equals("get")));
        } else if (op.equals("rhttp/pickup")) {
            pickup(exchange, oid);
        } else if (op.equals("rhttp/reply")) {
            reply(exchange, (String) params.get("id"));
        } else {
            answer(exchange, 404, "unknown registrar operation " + op);
        }
    }

    private synchronized String dump() {
        StringBuffer sb = new StringBuffer("registrations:\n");
        for (Iterator i = registrations.entrySet().iterator(); i.hasNext();) {
            sb.append("  ").append(i.next()).append('\n');
        }
        sb.append("keep-alives:\n");
        for (Iterator i = keepAlives.entrySet().iterator(); i.hasNext();) {
            sb.append("  ").append(i.next()).append('\n');
        }
        return sb.toString();
    }

    private synchronized String list(Map params, boolean first) {
        StringBuffer sb = new StringBuffer();
        boolean allGroups = "true".equals(params.get("allgroups"));
        for (Iterator i = registrations.values().iterator(); i.hasNext();) {
            Map r = (Map) i.next();
            if (!String.valueOf(r.get("type")).equals(params.get("type"))
                    || (first && !String.valueOf(r.get("name")).equals(params.get("name")))
                    || (!first && !allGroups && !String.valueOf(r.get("group")).equals(params.get("group")))) {
                continue;
            }
            sb.append(r.get("name")).append('\t').append(r.get("type")).append('\t')
              .append(r.get("host")).append('\t').append(r.get("port")).append('\n');
            if (first) {
                break;
            }
        }
        return sb.toString();
    }

    /** A request queued for a probe; reply is set when the probe answers. */
    private static class Request {
        final String id;
        final byte[] message;
        byte[] reply;

        Request(String id, byte[] message) {
            this.id = id;
            this.message = message;
        }
    }

    private void pickup(HttpExchange exchange, String oid) throws IOException {
        Request request = null;
        synchronized (this) {
            long end = System.currentTimeMillis() + PICKUP_WAIT;
            LinkedList queue = queue(oid);
            while (queue.isEmpty() && System.currentTimeMillis() < end) {
                try {
                    wait(end - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (!queue.isEmpty()) {
                request = (Request) queue.removeFirst();
                pickedUp.put(request.id, request);
            }
        }
        if (request == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        print("rhttp: " + oid + " picked up request " + request.id);
        exchange.getResponseHeaders().set("X-Rhttp-Id", request.id);
        exchange.sendResponseHeaders(200, request.message.length);
        exchange.getResponseBody().write(request.message);
        exchange.close();
    }

    private void reply(HttpExchange exchange, String id) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] reply = readAll(in);
        synchronized (this) {
            Request request = (Request) pickedUp.remove(id);
            if (request == null) {
                answer(exchange, 404, "no request " + id);
                return;
            }
            request.reply = reply;
            notifyAll();
        }
        answer(exchange, 200, "ok");
    }

    private LinkedList queue(String oid) {
        LinkedList queue = (LinkedList) queues.get(oid);
        if (queue == null) {
            queue = new LinkedList();
            queues.put(oid, queue);
        }
        return queue;
    }

    /** /rhttp/send/&lt;oid&gt;/&lt;path&gt;: hands the request to the probe and returns its answer. */
    private void send(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getRawPath().substring("/rhttp/send/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            answer(exchange, 404, "usage: /rhttp/send/<probe oid>/<path>");
            return;
        }
        String oid = URLDecoder.decode(rest.substring(0, slash), "UTF-8");
        String target = rest.substring(slash);
        if (exchange.getRequestURI().getRawQuery() != null) {
            target += "?" + exchange.getRequestURI().getRawQuery();
        }
        StringBuffer head = new StringBuffer(exchange.getRequestMethod()).append(' ').append(target).append(" HTTP/1.0\r\n");
        for (Iterator i = exchange.getRequestHeaders().entrySet().iterator(); i.hasNext();) {
            Map.Entry header = (Map.Entry) i.next();
            String name = (String) header.getKey();
            if (name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Content-Length")) {
                continue;
            }
            for (Iterator v = ((List) header.getValue()).iterator(); v.hasNext();) {
                head.append(name).append(": ").append(v.next()).append("\r\n");
            }
        }
        head.append("\r\n");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write(head.toString().getBytes("ISO-8859-1"));
        message.write(readAll(exchange.getRequestBody()));

        Request request;
        synchronized (this) {
            request = new Request(String.valueOf(nextId++), message.toByteArray());
            queue(oid).add(request);
            notifyAll();
            long end = System.currentTimeMillis() + REPLY_WAIT;
            while (request.reply == null && System.currentTimeMillis() < end) {
                try {
                    wait(end - System.currentTimeMillis());
                } catch (InterruptedException e) {
                    break;
                }
            }
            queue(oid).remove(request);
            pickedUp.remove(request.id);
        }
        if (request.reply == null) {
            answer(exchange, 504, "probe " + oid + " did not answer");
            return;
        }
        forward(exchange, request.reply);
    }

    /** Sends an HTTP response message to the client as the answer. */
    private static void forward(HttpExchange exchange, byte[] reply) throws IOException {
        int end = 0;
        while (end + 3 < reply.length && !(reply[end] == '\r' && reply[end + 1] == '\n' && reply[end + 2] == '\r' && reply[end + 3] == '\n')) {
            end++;
        }
        StringTokenizer lines = new StringTokenizer(new String(reply, 0, end, "ISO-8859-1"), "\r\n");
        StringTokenizer status = new StringTokenizer(lines.nextToken(), " ");
        status.nextToken();
        int code = Integer.parseInt(status.nextToken());
        Headers headers = exchange.getResponseHeaders();
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int colon = line.indexOf(':');
            if (colon > 0 && !line.substring(0, colon).equalsIgnoreCase("Content-Length")) {
                headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        int bodyLength = Math.max(0, reply.length - end - 4);
        exchange.sendResponseHeaders(code, (bodyLength == 0) ? -1 : bodyLength);
        if (bodyLength > 0) {
            exchange.getResponseBody().write(reply, end + 4, bodyLength);
        }
        exchange.close();
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files".length());
        File file = (filesDir == null) ? null : new File(filesDir, path).getCanonicalFile();
        if (file == null || !file.isFile() || !file.getPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            answer(exchange, 404, "no file " + path);
            return;
        }
        print("download " + path);
        byte[] data = readAll(new FileInputStream(file));
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static Map parse(String encoded) throws IOException {
        Map map = new LinkedHashMap();
        if (encoded != null) {
            StringTokenizer pairs = new StringTokenizer(encoded, "&");
            while (pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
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
}
