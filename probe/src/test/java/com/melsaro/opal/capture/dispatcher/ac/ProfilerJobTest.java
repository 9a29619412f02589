package com.melsaro.opal.capture.dispatcher.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.io.SliceList;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.CaptureModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.MethodCaptureProxy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the probe with its profiler, the metrics and the web server from an install directory as
 * JavaProbe does, makes calls through the capture proxies on application threads and reads the
 * profile over HTTP from /profiler, as XML or as serialized objects. Without a licence the profiler
 * tracks at most six threads at once.
 */
public class ProfilerJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static String base;
    private static CaptureModule capture;
    private static final ClassData APP = new ClassData("test.Shop", "java.lang.Object");

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void startProbe() throws Exception {
        File install = folder.getRoot();
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        write(new File(install, "etc/modules.properties"),
            "init.module.names = logger, security, probe, metrics, inst, capture, dispatcher, webserver\n"
            + "logger.class.name = com.melsaro.diagnostics.common.logging.module.LoggerModule\n"
            + "logger.properties = logging.properties\n"
            + "security.class.name = com.melsaro.diagnostics.common.modules.security.SecurityModule\n"
            + "security.properties = security.properties\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\n"
            + "probe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "metrics.properties = metrics.properties\n"
            + "metrics.object.names = collectorAgent, metricCacheList\n"
            + "metrics/collectorAgent.class.name = com.melsaro.diagnostics.capture.metrics.CollectorAgent\n"
            + "metrics/metricCacheList.class.name = com.melsaro.diagnostics.capture.metrics.MetricCacheList\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\n"
            + CaptureJobTest.INST_OBJECTS
            + "capture.class.name = com.melsaro.opal.capture.CaptureModule\n"
            + "capture.properties = capture.properties\n"
            + "capture.object.names = methodCapture, lwmdCapture, objectContext, threadContext\n"
            + "capture/methodCapture.class.name = com.melsaro.opal.capture.BasicMethodCaptureAgent\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/objectContext.class.name = com.melsaro.opal.capture.ObjectContextAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\n"
            + "dispatcher.object.names = dispatcher, appcriticCache, probeCache, licenseInfo, probeWeb\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n"
            + "dispatcher/appcriticCache.class.name = com.melsaro.diagnostics.capture.onlinecache.AppCriticCache\n"
            + "dispatcher/probeCache.class.name = com.melsaro.diagnostics.probe.onlinecache.ProbeOnlineCache\n"
            + "dispatcher/licenseInfo.class.name = com.melsaro.diagnostics.common.modules.license.ProfilerLicenseInfo\n"
            + "dispatcher/probeWeb.class.name = " + ProbeWebServerModule.class.getName() + "\n"
            + "webserver.class.name = com.melsaro.diagnostics.common.modules.webserver.AutostartJettyWebServer\n"
            + "webserver.properties = webserver.properties\n");
        write(new File(install, "etc/logging.properties"), "logfile = log/probe.log\n");
        write(new File(install, "etc/security.properties"), "user.admin = secret, 15\nuser.guest = pw, 0\n");
        write(new File(install, "etc/probe.properties"), "id = ProfilerJobTest\nactive.products =\n");
        write(new File(install, "etc/metrics.properties"),
            "default.sampling.rate = 1s\nJVM/jvmheapused = Heap used|bytes|JVM\n");
        write(new File(install, "etc/capture.properties"),
            "skip.first.execution = false\nminimum.method.latency = 0\nbuffer.flush.interval = 100\n");
        write(new File(install, "etc/dispatcher.properties"),
            "data.sink.controls =\nac.track.transactions = true\ndynamic.properties.file.name = dynamic.properties\n");
        write(new File(install, "etc/dynamic.properties"), "sampling.enabled = false\n");
        write(new File(install, "etc/webserver.properties"),
            "jetty.port = " + port + "\njetty.max.port = " + (port + 10) + "\njetty.listen.host = 127.0.0.1\n"
            + "jetty.listener.isDaemon = true\njetty.log.listen.port.stdout = false\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
            capture = (CaptureModule) loader.getModule("capture");
            IJettyWebServer server = (IJettyWebServer) loader.getModule("webserver");
            server.waitUntilInitialized(20000);
            assertTrue(server.isStarted());
            base = "http://127.0.0.1:" + server.getPort() + "/profiler";
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }

    private static LocationData location(String method, String layer) {
        MethodData callee = APP.getMethod(method, method + "()V");
        LocationData location = APP.newLocation(callee);
        location.calleeMethodData = callee;
        location.detail = new Detail();
        location.sinkData = SinkMetaData.defaultMetaData();
        location.sinkData.layer = layer;
        capture.locationAdded(location);
        return location;
    }

    private static HttpURLConnection open(String path, String user, String accept) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        if (user != null) {
            c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes("ISO-8859-1")));
        }
        if (accept != null) {
            c.setRequestProperty("Accept", accept);
        }
        return c;
    }

    private static String text(String path) throws IOException {
        HttpURLConnection c = open(path, "admin:secret", null);
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    private static Object object(String path) throws Exception {
        HttpURLConnection c = open(path, "admin:secret", null);
        c.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals(200, c.getResponseCode());
        assertEquals("application/x-java-serialized-object", c.getContentType());
        assertEquals("gzip", c.getContentEncoding());
        return new ObjectInputStream(new GZIPInputStream(c.getInputStream())).readObject();
    }

    /** @return the calls of all slices: here all go to the transaction "Other", outside any web request */
    private static long slicedCalls() throws Exception {
        List slices = ((SliceList) object("/availableSlices")).slices;
        long count = 0;
        for (int i = 0; i < slices.size(); i++) {
            count += ((IAggregateRecord) slices.get(i)).getCount();
        }
        return count;
    }

    @Test
    public void profilerPageNeedsLoginAndPrivilegeOne() throws Exception {
        assertEquals(401, open("/", null, null).getResponseCode());
        assertEquals(403, open("/", "guest:pw", null).getResponseCode());
        String page = text("/");
        assertTrue(page, page.startsWith("200 <html>") && page.indexOf("<applet ") > 0);
        assertTrue(page, page.indexOf("name=\"session_data\" value=\"mdsession=") > 0);
        assertEquals(401, open("/probeStatus", null, null).getResponseCode());
    }

    @Test
    public void dataPathsServeTheCapturedProfileAsXmlOrSerialized() throws Exception {
        final LocationData service = location("service", "Servlet");
        final LocationData query = location("query", "JDBC");
        assertEquals("200 OK", text("/resetProfileData"));
        Thread application = new Thread("application") {
            public void run() {
                Object outer = MethodCaptureProxy.beforeInvocation(service);
                Object inner = MethodCaptureProxy.beforeInvocation(query);
                pause(30);
                MethodCaptureProxy.afterInvocation((Object) null, inner, (Throwable) null);
                pause(10);
                MethodCaptureProxy.afterInvocation((Object) null, outer, (Throwable) null);
            }
        };
        application.start();
        application.join();
        capture.flushData();

        assertEquals(1, slicedCalls());
        LayersTrend.Layer jdbc = ((LayersTrend) object("/layerTrend?txName=Other")).getLayer("JDBC");
        assertEquals(1, jdbc.enterCount);
        assertTrue("" + jdbc.time, jdbc.time >= 30);

        // XML when the request asks for it: a parameter, else the Accept header
        HttpURLConnection xml = open("/layerTrend?txName=Other", "admin:secret", "text/xml");
        assertEquals("text/xml", xml.getContentType());
        String layers = new String(xml.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(layers, layers.indexOf("<name>Servlet</name>") > 0 && layers.indexOf("<name>JDBC</name>") > 0);
        String methods = text("/methodsData?format=xml");
        assertTrue(methods, methods.startsWith("200 <?xml") && methods.indexOf("service") > 0);
        assertEquals("application/x-java-serialized-object",
            open("/probeStatus?format=serialized", "admin:secret", "text/xml").getContentType());

        ProbeStatus status = (ProbeStatus) object("/probeStatus");
        assertTrue(status.trialMode);
        assertTrue(object("/topNSQLData?txName=Other") != null && object("/exceptions") != null);
        assertEquals("200 ProfilerJobTest", text("/probeID"));
        assertEquals("200 OK", text("/lwmdBaseline"));
        assertTrue(text("/lwmdData?format=xml").indexOf("<samples type=\"LinkedHashMap\"") > 0);
        String threads = text("/threads");
        assertTrue(threads, threads.startsWith("503 ") && threads.indexOf("not initialised") > 0);
        long end = System.currentTimeMillis() + 20000;
        while (((List) object("/metricsData")).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(text("/metricsData?format=xml").indexOf("jvmheapused") > 0);

        assertEquals("200 OK", text("/resetProfileData"));
        assertEquals(0, slicedCalls());
    }

    @Test
    public void withoutLicenceAtMostSixThreadsAreTracked() throws Exception {
        final LocationData work = location("work", "Business");
        assertEquals("200 OK", text("/resetProfileData"));
        final CountDownLatch inside = new CountDownLatch(8);
        final CountDownLatch release = new CountDownLatch(1);
        Thread[] threads = new Thread[8];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread("application-" + i) {
                public void run() {
                    Object entry = MethodCaptureProxy.beforeInvocation(work);
                    inside.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    MethodCaptureProxy.afterInvocation((Object) null, entry, (Throwable) null);
                }
            };
            threads[i].start();
        }
        inside.await();
        capture.flushData(); // eight calls in flight reach the profiler
        release.countDown();
        for (int i = 0; i < threads.length; i++) {
            threads[i].join();
        }
        capture.flushData();

        assertEquals(6, slicedCalls());
        String message = "Diagnostics Profiler trial functionality limit exceeded.";
        String log = new String(Files.readAllBytes(new File(folder.getRoot(), "log/ProfilerJobTest/probe.log").toPath()), "UTF-8");
        assertEquals(log, log.indexOf(message), log.lastIndexOf(message));
        assertTrue(log, log.indexOf(message) >= 0);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
