package com.melsaro.diagnostics.probe.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.CaptureModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.MethodCaptureProxy;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.standin.Commander;
import com.melsaro.standin.Mediator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Starts the probe in enterprise mode from an install directory laid out here, pointed at the
 * commander and mediator stand-ins: it registers and keeps alive, streams captured events to the
 * mediator and reconnects to it, answers reverse-HTTP requests, serves the AD-run pages and moves
 * to a new registrar URL.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnterpriseJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File install;
    private static Commander commander;
    private static Mediator mediator;
    private static CaptureModule capture;
    private static String web;
    private static String oid;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** A free port below the ephemeral range, so that no client socket of the probe can take it
     *  (a reconnect to a closed ephemeral port may connect to itself). */
    private static int lowPort() throws IOException {
        for (int port = 21000; port < 32000; port++) {
            try {
                new ServerSocket(port).close();
                return port;
            } catch (IOException taken) {
            }
        }
        throw new IOException("no free port below 32000");
    }

    private static String dispatcherProperties(Commander c) {
        return "data.sink.controls =\ndata.byte.order = big_endian\ndynamic.properties.file.name = dynamic.properties\n"
            + "registrar.url = http://localhost:" + c.getPort() + "/registrar/\nregistrar.keepalive.time = 1000\n"
            + "server.retry.rate = 300\ndynamic.properties.reload.interval = 1000\nrhttp.errorSleep = 500\n";
    }

    @BeforeClass
    public static void startProbe() throws Exception {
        commander = new Commander(0, null);
        commander.start();
        mediator = new Mediator(lowPort(), 15, "med-A");
        mediator.start();
        install = folder.getRoot();
        int port = freePort();
        write(new File(install, "etc/modules.properties"),
            "init.module.names = logger, security, probe, metrics, webserver, inst, capture, dispatcher\n"
            + "logger.class.name = com.melsaro.diagnostics.common.logging.module.LoggerModule\n"
            + "logger.properties = logging.properties\n"
            + "security.class.name = com.melsaro.diagnostics.common.modules.security.SecurityModule\n"
            + "security.properties = security.properties\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\n"
            + "probe.properties = probe.properties\n"
            + "probe.object.names = hostNameResolver\n"
            + "probe/hostNameResolver.class.name = com.melsaro.diagnostics.common.modules.HostNameResolver\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "webserver.class.name = com.melsaro.diagnostics.common.modules.webserver.AutostartJettyWebServer\n"
            + "webserver.properties = webserver.properties\n"
            + "webserver.object.names = status, obsoleteAD\n"
            + "webserver/status.class.name = com.melsaro.diagnostics.probe.web.ProbeState\n"
            + "webserver/obsoleteAD.class.name = com.melsaro.diagnostics.probe.web.ObsoleteADHandler\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\n"
            + CaptureJobTest.INST_OBJECTS
            + CaptureJobTest.CAPTURE_AGENTS
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\n"
            + "dispatcher.object.names = dispatcher, mediatorManager, registrar, mediatorAvailability, rhttpClient\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n"
            + "dispatcher/mediatorManager.class.name = com.melsaro.diagnostics.probe.enterprise.MediatorManager\n"
            + "dispatcher/registrar.class.name = com.melsaro.diagnostics.probe.enterprise.RegistrarCommunication\n"
            + "dispatcher/mediatorAvailability.class.name = com.melsaro.diagnostics.probe.enterprise.MediatorAvailability\n"
            + "dispatcher/rhttpClient.class.name = com.melsaro.diagnostics.probe.enterprise.RhttpClient\n");
        write(new File(install, "etc/logging.properties"), "logfile = log/test.log\n");
        write(new File(install, "etc/security.properties"), "user.admin = secret, 15, change, system\n");
        write(new File(install, "etc/webserver.properties"),
            "jetty.port = " + port + "\njetty.max.port = " + (port + 10) + "\njetty.listen.host = 127.0.0.1\n"
            + "jetty.listener.isDaemon = true\njetty.log.listen.port.stdout = false\n");
        write(new File(install, "etc/probe.properties"), "id = EntTest\nactive.products = enterprise\n");
        write(new File(install, "etc/capture.properties"), "skip.first.execution = false\nbuffer.flush.interval = 100\n");
        write(new File(install, "etc/dispatcher.properties"), dispatcherProperties(commander));
        write(new File(install, "etc/dynamic.properties"),
            "mediator.host.name = localhost\nmediator.port.number = " + mediator.getPort() + "\n");

        System.setProperty("mic.install.dir", install.getPath());
        ModuleLoader loader = JavaProbe.getModuleLoader();
        loader.waitUntilInitialized();
        capture = (CaptureModule) loader.getModule("capture");
        IJettyWebServer server = (IJettyWebServer) loader.getModule("webserver");
        server.waitUntilInitialized(20000);
        web = "http://127.0.0.1:" + server.getPort();
        oid = ((com.melsaro.diagnostics.probe.IMainModule) loader.getModule("probe")).getProbes()[0].id + ":" + server.getPort();
    }

    @AfterClass
    public static void stopStandIns() throws IOException {
        System.clearProperty("mic.install.dir");
        commander.stop();
        mediator.stop();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private static void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** @return status code, a space, then the body (or error body) */
    private static String http(String method, String url, String body) throws IOException {
        return http(method, url, body, "admin:secret");
    }

    private static String http(String method, String url, String body, String user) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")));
        }
        if (body != null) {
            c.setRequestProperty("Content-Type", "text/plain");
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("ISO-8859-1"));
            out.close();
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8").trim());
    }

    private static final ClassData APP = new ClassData("test.App", "java.lang.Object");

    /** a call at a location of the Servlet layer, made on an application thread */
    private static void capturedCall(String method) throws Exception {
        MethodData callee = APP.getMethod(method, method + " ()V");
        final LocationData location = APP.newLocation(callee);
        location.calleeMethodData = callee;
        location.detail = new Detail();
        location.sinkData = SinkMetaData.defaultMetaData();
        location.sinkData.layer = "Servlet";
        location.discoverTokens(ProbeThreadContext.getContext()); // as the instrumenter does
        capture.locationAdded(location);
        Thread application = new Thread("application") {
            public void run() {
                Object entry = MethodCaptureProxy.beforeInvocation(location);
                if (entry != null) {
                    MethodCaptureProxy.afterInvocation((Object) null, entry, (Throwable) null);
                }
            }
        };
        application.start();
        application.join();
        capture.flushData();
    }

    @Test
    public void a_registersKeepsAliveAndRegistersAgainWhenAsked() throws Exception {
        final String key = oid + "::probe";
        await("keep-alive with the mediator link", new Condition() {
            public boolean holds() {
                Map kai = (Map) commander.getKeepAlives().get(key);
                return kai != null && "3".equals(kai.get("m." + oid.substring(0, oid.indexOf(':')) + " localhost:"
                    + mediator.getPort() + " [null]"));  // link status 3: connected
            }
        });
        Map registration = (Map) commander.getRegistrations().get(key);
        assertEquals("http 5", registration.get("protocol") + " " + registration.get("n.ProbeProtocolVersion"));

        commander.forgetRegistrations();  // as a restarted commander: the next keep-alive is answered "register"
        await("registration again", new Condition() {
            public boolean holds() {
                return commander.getRegistrations().containsKey(key);
            }
        });
    }

    @Test
    public void b_capturedEventsReachTheMediatorWhichIsReconnectedAfterItWentAway() throws Exception {
        await("mediator connection", new Condition() {
            public boolean holds() {
                return mediator.getConnections().size() > 0;
            }
        });
        capturedCall("first");
        await("events at the mediator", new Condition() {
            public boolean holds() {
                return mediator.getEventCount() >= 2 && mediator.getStrings().containsValue("Servlet")
                    && mediator.getStrings().containsValue("test.App") && mediator.getLocations().size() > 0;
            }
        });

        int port = mediator.getPort();
        mediator.stop();
        mediator = new Mediator(port, 15, "med-B");
        mediator.start();
        await("reconnection to the new mediator", new Condition() {
            public boolean holds() throws Exception {
                capturedCall("again");
                return mediator.getEventCount() > 0;
            }
        });
    }

    @Test
    public void c_reverseHttpRequestIsAnsweredByTheProbesWebServer() throws Exception {
        String send = "http://localhost:" + commander.getPort() + "/rhttp/send/" + oid;
        assertEquals("200 6", http("GET", send + "/status/version", null));
        String time = http("GET", send + "/status/currenttime", null);
        assertTrue(time, time.matches("200 \\d+"));
    }

    @Test
    public void d_startRunParsesItsBodyAndAnswersErrors() throws Exception {
        String startRun = web + "/status/startrun?protocolversion=5";
        assertEquals("200 Invalid non-POST request for startRun", http("GET", startRun, null));
        String bad = http("POST", startRun, "run1\nfifty\n1\nlocalhost:" + mediator.getPort() + "\n");
        assertTrue(bad, bad.startsWith("200 start capture failed: "));
        String unreachable = http("POST", startRun, "run1\n50\n1\nlocalhost:" + freePort() + "\n");
        assertTrue(unreachable, unreachable.startsWith("200 Unable to establish connection to server"));

        assertEquals("200 success\nmed-B", http("POST", startRun, "run1\n50\n1\nlocalhost:" + mediator.getPort() + "\n"));
        String status = http("GET", web + "/status/", null);
        assertTrue(status, status.indexOf("AD Run ID:  run1") > 0 && status.indexOf("Connected") > 0);
        assertEquals("200 success", http("POST", web + "/status/stoprun", null));
        assertTrue(http("GET", web + "/status/", null).indexOf("No active run") > 0);

        assertTrue(http("GET", web + "/?id=24", null).matches("200 \\d+"));
        // the obsolete AD requests start and stop runs only as /status/ does: logged in, by POST
        assertTrue(http("POST", web + "/?id=1&action=startcapture", "run2\n1\nlocalhost:" + mediator.getPort() + "\n", null).startsWith("401 "));
        assertEquals("200 Invalid non-POST request for stopRun", http("GET", web + "/?id=1&action=stopcapture", null));
        assertEquals("200 invalid request id: x", http("GET", web + "/?id=x", null));
    }

    @Test
    public void e_changedRegistrarUrlUnregistersAndRegistersAtTheNewOne() throws Exception {
        final Commander old = commander;
        commander = new Commander(0, null);
        commander.start();
        try {
            File props = new File(install, "etc/dispatcher.properties");
            write(props, dispatcherProperties(commander));
            props.setLastModified(System.currentTimeMillis() + 2000);
            await("registration at the new registrar, none at the old", new Condition() {
                public boolean holds() {
                    return commander.getRegistrations().containsKey(oid + "::probe") && old.getRegistrations().isEmpty();
                }
            });
        } finally {
            old.stop();
        }
    }

    @Test
    public void f_aFailedConnectionIsRetriedAfterAnAbortedOne() throws Exception {
        final int[] tries = new int[2];
        final boolean[] open = {false};
        MediatorManager manager = new MediatorManager(null, null, null) {
            public ModuleLoader getModuleLoader() {
                return JavaProbe.getModuleLoader();
            }

            // every connection fails; the one to "a" only once the test opens the gate
            protected void connectMediators(HostPort[] list) throws ConnectionFailedException {
                synchronized (tries) {
                    boolean first = "a".equals(list[0].getHostName());
                    tries[first ? 0 : 1]++;
                    tries.notifyAll();
                    while (first && !open[0]) {
                        try {
                            tries.wait();
                        } catch (InterruptedException e) {
                            // the abort interrupts this thread, which still fails when the gate opens
                        }
                    }
                }
                throw new ConnectionFailedException("down");
            }
        };
        MediatorConnectionThread thread = new MediatorConnectionThread(manager, 50);
        ProbeId probe = new ProbeId("p", "Default", "Default", (byte) 1);
        HostPort[] a = {new HostPort.Default(probe, "a", 1, null)};
        thread.connectMediators(a);
        synchronized (tries) {
            while (tries[0] == 0) {
                tries.wait();
            }
        }
        thread.abortConnection(a);
        synchronized (tries) {
            open[0] = true;
            tries.notifyAll();
        }
        thread.connectMediators(new HostPort[] {new HostPort.Default(probe, "b", 1, null)});
        await("a retry of the failed connection", new Condition() {
            public boolean holds() {
                synchronized (tries) {
                    return tries[1] > 1;
                }
            }
        });
    }
}
