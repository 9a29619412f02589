package com.melsaro.diagnostics.common.net.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.CaptureModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.dispatcher.link.JVMProbeAgent;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchLinkAgent;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.MethodCaptureProxy;
import com.melsaro.opal.capture.util.Od;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.log.ILog;
import com.melsaro.opal.log.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The deep-diagnostics workload capture: the probe started with "dd" listens on its link port; a
 * controller connects, starts a capture into a .wkld file, a call made through the proxies is
 * written to it, status updates come back, stopWkld closes the file, which is then read back
 * record by record through com.melsaro.opal.log and dumped by Od.
 */
public class WorkloadCaptureJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** The controller's update agent: keeps the status updates it receives. */
    public static class Updates extends DefaultLinkAgent {
        final List received = new ArrayList();
        public String getName() { return "WkldUpdateAgent"; }

        public synchronized byte[] _wkldStatusUpdate(byte[] data, ILink from) throws IOException {
            MessageHelper h = new MessageHelper(data);
            received.add(new long[] {"wkld1".equals(h.readUTF()) ? 1 : 0, h.readLong(), h.readLong(), h.readLong(), h.readLong()});
            return null;
        }

        synchronized long[] last() {
            return received.isEmpty() ? null : (long[]) received.get(received.size() - 1);
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static ModuleLoader startProbe(int port) throws Exception {
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
            CaptureJobTest.CAPTURE_MODULES);
        write(new File(install, "etc/probe.properties"), "id = WkldTest\nactive.products = dd\n");
        write(new File(install, "etc/capture.properties"),
            "default.link.port = " + port + "\nskip.first.execution = false\nbuffer.flush.interval = 100\n");
        write(new File(install, "etc/dispatcher.properties"),
            "data.sink.controls = link.OptiBenchLinkAgent\ndata.byte.order = big_endian\ndynamic.properties.file.name = dynamic.properties\n");
        write(new File(install, "etc/dynamic.properties"), "sampling.enabled = false\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
            return loader;
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }

    @Test
    public void controllerCapturesACallIntoAWkldFile() throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        CaptureModule capture = (CaptureModule) startProbe(port).getModule("capture");

        Updates updates = new Updates();
        Map agents = new HashMap();
        agents.put(updates.getName(), updates);
        ILink link = new LinkFactory.Link(new Socket("localhost", port), agents);
        OptiBenchLinkAgent controller = new OptiBenchLinkAgent(null);
        controller.link = link;
        JVMProbeAgent heap = new JVMProbeAgent();
        heap.link = link;

        assertTrue(controller.isAlive());
        // the capture module's probe info: class-path hash, probe name, timestamp
        String info = controller.getProbeInfo();
        assertTrue(info, info.matches("-?[0-9]+;WkldTest;[0-9]+"));
        assertTrue(heap.getHeapTotal() >= heap.getHeapUsed());
        // no class changed after the end of time: an empty update set, read as such
        assertEquals(null, controller.getClassMapUpdates(Long.MAX_VALUE, 0, "").getLastClassName());

        ClassData app = new ClassData("test.App", "java.lang.Object");
        MethodData callee = app.getMethod("work", "work ()Ljava/lang/String;");
        final LocationData location = app.newLocation(callee);
        location.calleeMethodData = callee;
        location.detail = new Detail();
        location.sinkData = new SinkMetaData(1L);
        location.discoverTokens(ProbeThreadContext.getContext()); // as the instrumentation point does

        File wkld = new File(folder.getRoot(), "out/run.wkld");
        controller.startWkld("wkld1", wkld.getPath(), 1L, System.currentTimeMillis() * 1000);
        capture.locationAdded(location); // as the instrumenter reports a new location
        assertTrue(location.captureActive);

        Thread application = new Thread("application") {
            public void run() {
                Object entry = MethodCaptureProxy.beforeInvocation(location);
                MethodCaptureProxy.afterInvocation((Object) "done", entry, (Throwable) null);
            }
        };
        application.start();
        application.join();
        long deadline = System.currentTimeMillis() + 10000;
        while ((updates.last() == null || updates.last()[1] == 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        controller.stopWkld("wkld1", System.currentTimeMillis() * 1000);
        // status: oid, records, 0, 0, transactions
        long[] status = updates.last();
        assertEquals(1, status[0]);
        assertEquals(1, status[1]);
        assertEquals(1, status[4]);

        // the file: byte order, three reader declarations (two records each), time adjustment,
        // then symbols, the location and its start and end events, and the final time adjustment
        ILog log = LogFactory.getLog("filelog://" + wkld.getPath());
        List records = new ArrayList();
        try {
            while (true) {
                records.add(log.read());
            }
        } catch (EOFException eof) {
            log.close();
        }
        assertEquals(records.size(), LogFactory.getLog("filelog://" + wkld.getPath()).getRecordCount());
        DataInputStream in = record(records, 0);
        assertEquals(0, in.readInt());
        assertEquals(0x0001, in.readShort());
        int[] readers = {104, 902, 901};
        for (int i = 0; i < 3; i++) {
            in = record(records, 1 + 2 * i);
            assertEquals(1, in.readInt());
            assertEquals(readers[i], in.readInt());
            assertTrue(in.readUTF().startsWith("com.performant.godel.wkld."));
            in = record(records, 2 + 2 * i);
            assertEquals(2, in.readInt());
            assertEquals(readers[i], in.readInt());
        }
        assertEquals(104, record(records, 7).readInt());
        assertEquals(37, ((byte[]) records.get(7)).length);

        StringBuffer kinds = new StringBuffer();
        for (int i = 8; i < records.size(); i++) {
            in = record(records, i);
            int kind = in.readInt();
            if (kind == 3) {
                in.readInt();
                in.readInt();
                in.readByte();
                byte[] symbol = new byte[in.readInt()];
                in.readFully(symbol);
                if ("test.App".equals(new String(symbol, "UTF-8"))) {
                    kinds.append("S");
                }
            } else if (kind == 901) {
                assertEquals(location.id, in.readInt());
                kinds.append("L");
            } else if (kind == 902) {
                byte type = in.readByte();
                assertEquals(location.id, in.readInt());
                kinds.append(type);
            } else {
                kinds.append("T");
            }
        }
        assertEquals("SL12T", kinds.toString());
        assertEquals(37, ((byte[]) records.get(records.size() - 1)).length);

        // Od prints every record and stops at the end of the file
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Od.main(new String[] {wkld.getPath()});
        } finally {
            System.setOut(stdout);
        }
        assertEquals(records.size(), printed.toString().split("Record:").length - 1);
        assertTrue(printed.toString().indexOf("0000 0000 0001") > 0);

        // a capture that appends to the file keeps its version and counts on
        ILog append = LogFactory.getLog("filelog://" + wkld.getPath(), ILog.RDWR);
        append.write(new byte[] {1, 2, 3});
        append.flush();
        append.close();
        DataInputStream header = new DataInputStream(new FileInputStream(wkld));
        byte[] version = new byte[16];
        header.readFully(version);
        assertEquals("000.000.999", new String(version, "ISO-8859-1").trim());
        assertEquals(records.size() + 1, header.readInt());
        header.close();
    }

    private static DataInputStream record(List records, int i) {
        return new DataInputStream(new ByteArrayInputStream((byte[]) records.get(i)));
    }
}
