package com.melsaro.diagnostics.capture.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.capture.onlinecache.AppCriticCache;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.probe.onlinecache.ProbeOnlineCacheTest;
import com.melsaro.diagnostics.probe.onlinecache.ProbeQueryEngine;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.JavaProbe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the metrics module with the caches from an install directory as JavaProbe does: every sampling
 * period the JVM, system (through the stubs/systemmetrics stand-in) and downtime figures reach the
 * profiler's cache and the online cache, whose ProbeQueryEngine returns them with their trend points; the
 * probe that owns the system metrics' UDP port answers there with its web server port.
 */
public class MetricsJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static ModuleLoader loader;
    private static int udpPort;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void startProbe() throws Exception {
        DatagramSocket free = new DatagramSocket(0);
        udpPort = free.getLocalPort();
        free.close();
        ServerSocket freeTcp = new ServerSocket(0);
        int webPort = freeTcp.getLocalPort();
        freeTcp.close();
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
            "init.module.names = probe, security, webserver, metrics, inst, capture, dispatcher\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\n"
            + "probe.properties = probe.properties\n"
            + "security.class.name = com.melsaro.diagnostics.common.modules.security.SecurityModule\n"
            + "security.properties = security.properties\n"
            + "webserver.class.name = com.melsaro.diagnostics.common.modules.webserver.AutostartJettyWebServer\n"
            + "webserver.properties = webserver.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "metrics.properties = metrics.properties\n"
            + "metrics.object.names = collectorAgent, metricCacheList, downtime\n"
            + "metrics/collectorAgent.class.name = com.melsaro.diagnostics.capture.metrics.CollectorAgent\n"
            + "metrics/metricCacheList.class.name = com.melsaro.diagnostics.capture.metrics.MetricCacheList\n"
            + "metrics/downtime.class.name = com.melsaro.opal.capture.DowntimeCalculator\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\n"
            + CaptureJobTest.INST_OBJECTS
            + "capture.class.name = com.melsaro.opal.capture.CaptureModule\n"
            + "capture.object.names = lwmdCapture, threadContext\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\n"
            + "dispatcher.object.names = dispatcher, appcriticCache, probeCache, queryEngine\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n"
            + "dispatcher/appcriticCache.class.name = com.melsaro.diagnostics.capture.onlinecache.AppCriticCache\n"
            + "dispatcher/probeCache.class.name = com.melsaro.diagnostics.probe.onlinecache.ProbeOnlineCache\n"
            + "dispatcher/queryEngine.class.name = com.melsaro.diagnostics.probe.onlinecache.ProbeQueryEngine\n");
        write(new File(install, "etc/probe.properties"), "id = MetricsJobTest\nactive.products =\n");
        write(new File(install, "etc/security.properties"), "user.admin = secret, 15, change, system\n");
        write(new File(install, "etc/webserver.properties"),
            "jetty.port = " + webPort + "\njetty.max.port = " + (webPort + 10)
            + "\njetty.listen.host = 127.0.0.1\njetty.listener.isDaemon = true\n");
        write(new File(install, "etc/dispatcher.properties"),
            "data.sink.controls = TestSinkControl\ndynamic.properties.file.name = dynamic.properties\n");
        write(new File(install, "etc/metrics.properties"),
            "default.sampling.rate = 1s\n"
            + "JVM/jvmheapused = Heap used|bytes|JVM\n"
            + "JVM/jvmheapmax = Heap maximum|bytes|JVM\n"
            + "system.udp.port = " + udpPort + "\n"
            + "system.executable.name = " + new File("../stubs/systemmetrics").getCanonicalPath() + "\n"
            + "system/memoryfree = Free memory|bytes|System\n"
            + "system/contextswitches = RATE(Context switches|per second|System)\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }

    @AfterClass
    public static void stopCollectors() {
        ((CollectorAgent) loader.getObjectByFullName("metrics/collectorAgent")).shutdown();
    }

    private static final String[] METRICS = {"Downtime", "contextswitches", "jvmheapmax", "jvmheapused",
                                             "memoryfree"};

    /** @return the metrics of the profiler's cache that have data */
    private static Set sampled(AppCriticCache cache) {
        Set names = new TreeSet();
        for (Iterator i = cache.getRootNode().getChildIterator(MetricData.class); i.hasNext(); ) {
            INode node = (INode) i.next();
            if (node.hasAnyData(INode.RecordContext.Default)) {
                names.add(node.getData().getName());
            }
        }
        return names;
    }

    /** waits until every metric was sampled into the profiler's cache (the rate needs two periods) */
    private static Set awaitSampled() throws InterruptedException {
        AppCriticCache appCritic = (AppCriticCache) loader.getObjectByFullName("dispatcher/appcriticCache");
        long end = System.currentTimeMillis() + 30000;
        while (sampled(appCritic).size() < METRICS.length && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        return sampled(appCritic);
    }

    @Test
    public void figuresOfEverySamplingPeriodReachBothCachesAndTheQuery() throws Exception {
        assertEquals(Arrays.asList(METRICS).toString(), awaitSampled().toString());

        ProbeQueryEngine engine = (ProbeQueryEngine) loader.getObjectByFullName("dispatcher/queryEngine");
        Map points = ProbeOnlineCacheTest.read(
                engine.execute(new ProbeDataQuery("dispatcher/probeCache", null, (byte) 6, false)));
        assertEquals(Arrays.asList(METRICS).toString(), new TreeSet(points.keySet()).toString());
        List free = (List) ((List) points.get("memoryfree")).get(0);   // [start, count, average]
        assertTrue(((Double) free.get(2)).doubleValue() > 0);
    }

    @Test
    public void secondProbeOnTheHostLeavesTheSystemMetricsToTheFirst() throws Exception {
        assertTrue(awaitSampled().contains("memoryfree"));            // the first probe owns them
        Properties props = new Properties();
        props.setProperty("udp.port", String.valueOf(udpPort));
        SystemCollectorFacade second = new SystemCollectorFacade();
        assertNull(second.initialize(props, new String[] {"memoryfree"}));
        second.shutdown();

        DatagramSocket socket = new DatagramSocket();                   // who owns them? its web port
        socket.setSoTimeout(10000);
        socket.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), udpPort));
        DatagramPacket reply = new DatagramPacket(new byte[8], 8);
        socket.receive(reply);
        socket.close();
        assertEquals(4, reply.getLength());
        assertEquals(((IJettyWebServer) loader.getModule("webserver")).getPort(),
                     new DataInputStream(new ByteArrayInputStream(reply.getData())).readInt());
    }
}
