package com.melsaro.opal.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.io.LittleEndianDataInputStream;
import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.dispatcher.ISink;
import com.melsaro.opal.capture.dispatcher.ISinkControl;
import com.melsaro.opal.capture.event.TxnFragmentStartEvent;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.MethodCaptureProxy;
import com.melsaro.opal.capture.proxy.RMICaptureProxy;
import com.melsaro.opal.capture.proxy.ThreadContextProxy;
import com.melsaro.opal.capture.sample.RandomSampleMethod;
import com.melsaro.opal.capture.sample.SampleMethod;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.RMIUtil;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the probe, metrics, inst, capture and dispatcher modules from an install directory as
 * JavaProbe does, and makes calls through the proxies on an application thread: the dispatcher's
 * flush pass hands the events of a captured call to TestSink and to a recording sink, while a
 * sampled-out call, a call below the latency trim and a call at a disabled location send nothing.
 * Also the LWMD agent's samples and the five sampling methods, which need the running probe.
 */
public class CaptureJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** events the dispatcher handed to the recording sink: {type, location id, bytes} */
    static final List EVENTS = new ArrayList();

    private static ModuleLoader loader;
    private static CaptureModule capture;
    private static final ClassData APP = new ClassData("test.App", "java.lang.Object");

    /** The instrumentation module's objects that a capture needs (modules.properties lines). */
    public static final String INST_OBJECTS =
        "inst.object.names = instrumenter, control, classMap, detailReport, exclusion, persister\n"
            + "inst/instrumenter.class.name = com.melsaro.opal.capture.inst.ClassInstrumenter\n"
            + "inst/control.class.name = com.melsaro.opal.capture.inst.InstrumentationControl\n"
            + "inst/classMap.class.name = com.melsaro.opal.capture.inst.ClassMap\n"
            + "inst/detailReport.class.name = com.melsaro.opal.capture.inst.DetailReport\n"
            + "inst/exclusion.class.name = com.melsaro.opal.capture.inst.ClassExclusion\n"
            + "inst/persister.class.name = com.melsaro.opal.capture.inst.SerializedFilePersister\n";

    /** The capture module with every capture agent, under the names the proxies look up. */
    public static final String CAPTURE_AGENTS =
        "capture.class.name = com.melsaro.opal.capture.CaptureModule\n"
            + "capture.properties = capture.properties\n"
            + "capture.object.names = methodCapture, lwmdCapture, sapCapture, objectContext, monitorCapture, threadContext, rmiCapture, remoteCapture\n"
            + "capture/methodCapture.class.name = com.melsaro.opal.capture.BasicMethodCaptureAgent\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/sapCapture.class.name = com.melsaro.opal.capture.SAPCaptureAgent\n"
            + "capture/objectContext.class.name = com.melsaro.opal.capture.ObjectContextAgent\n"
            + "capture/monitorCapture.class.name = com.melsaro.opal.capture.MonitorCaptureAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "capture/rmiCapture.class.name = com.melsaro.opal.capture.RMICaptureAgent\n"
            + "capture/remoteCapture.class.name = com.melsaro.opal.capture.RemoteCaptureAgent\n";

    /** modules.properties of probe, metrics, inst, capture (the eight agents) and dispatcher */
    public static final String CAPTURE_MODULES =
        "init.module.names = probe, metrics, inst, capture, dispatcher\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\n"
            + "probe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\n"
            + INST_OBJECTS
            + CAPTURE_AGENTS
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\n"
            + "dispatcher.object.names = dispatcher\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n";

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    static LocationData location(ClassData app, String method) {
        MethodData callee = app.getMethod(method, "()Ljava/lang/String;");
        LocationData location = app.newLocation(callee);
        location.calleeMethodData = callee;
        location.detail = new Detail();
        return location;
    }

    /** a call as CalleeMethod instruments it: afterInvocation in the finally block when the entry is set */
    private static void call(LocationData location, long millis) throws InterruptedException {
        Object entry = MethodCaptureProxy.beforeInvocation(location);
        Thread.sleep(millis);
        if (entry != null) {
            MethodCaptureProxy.afterInvocation((Object) "done", entry, (Throwable) null);
        }
    }

    private static byte[] flushAndTake(int type) {
        capture.flushData();
        synchronized (EVENTS) {
            for (int i = 0; i < EVENTS.size(); i++) {
                Object[] event = (Object[]) EVENTS.get(i);
                if (((Byte) event[0]).byteValue() == type) {
                    return (byte[]) event[2];
                }
            }
        }
        return null;
    }

    private static DataInput littleEndian(byte[] bytes, int offset) {
        return LittleEndianDataInputStream.getDataInput(OurByteOrder.LITTLE_ENDIAN,
            new ByteArrayInputStream(bytes, offset, bytes.length - offset));
    }

    /** lays out the install directory and starts the modules as JavaProbe does */
    @BeforeClass
    public static void startProbe() throws Exception {
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
            CAPTURE_MODULES);
        write(new File(install, "etc/probe.properties"), "id = JobTest\nactive.products =\n");
        write(new File(install, "etc/capture.properties"),
            "skip.first.execution = false\nminimum.method.latency = 40\nbuffer.flush.interval = 100\n");
        write(new File(install, "etc/dispatcher.properties"),
            "data.sink.controls = TestSinkControl, " + Recorder.class.getName() + "\n"
            + "data.byte.order = little_endian\ndynamic.properties.file.name = dynamic.properties\n");
        write(new File(install, "etc/dynamic.properties"),
            "sampling.enabled = true\nsampling.method = count\nsampling.rate = 2\n");

        System.setProperty("mic.install.dir", install.getPath());
        try {
            loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
            capture = (CaptureModule) loader.getModule("capture");
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }

    @Test
    public void capturedCallReachesTheSinksAndTrimmedSampledOutAndDisabledCallsDoNot() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        synchronized (EVENTS) {
            EVENTS.clear();
        }
        try {
            final LocationData sent = location(APP, "sent");
            final LocationData inner = location(APP, "inner");
            final LocationData trimmed = location(APP, "trimmed");
            final LocationData sampledOut = location(APP, "sampledOut");
            final LocationData disabled = location(APP, "disabled");
            disabled.setEnabled(false, LocationData.USER_DISABLED);
            LocationData[] all = {sent, inner, trimmed, sampledOut, disabled};
            for (int i = 0; i < all.length; i++) {
                capture.locationAdded(all[i]); // as ClassInstrumenter tells its listeners
            }
            assertTrue(sent.captureActive && !disabled.captureActive);

            // count sampling at rate 2: the 2nd top-level call of the thread is sampled out;
            // the latency trim (40 ms) applies to calls below the top level
            final Throwable[] failure = new Throwable[1];
            Thread application = new Thread("application") {
                public void run() {
                    try {
                        Object entry = MethodCaptureProxy.beforeInvocation(sent);
                        call(trimmed, 0);
                        call(inner, 50);
                        Thread.sleep(30);
                        MethodCaptureProxy.afterInvocation((Object) "done", entry, (Throwable) null);
                        call(sampledOut, 80);
                        call(disabled, 80);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            };
            System.setOut(new PrintStream(printed, true));
            application.start();
            application.join();
            assertEquals(null, failure[0]);
            capture.flushData();
            System.setOut(stdout);
            assertTrue(printed.toString(), printed.toString().indexOf("Beginning flush pass") >= 0);

            synchronized (EVENTS) {
                int[][] expected = {{1, sent.id}, {1, inner.id}, {2, inner.id}, {2, sent.id}};
                assertEquals(expected.length, EVENTS.size());
                for (int i = 0; i < expected.length; i++) {
                    Object[] event = (Object[]) EVENTS.get(i);
                    assertEquals("event " + i, new Byte((byte) expected[i][0]), event[0]);
                    assertEquals("event " + i, new Integer(expected[i][1]), event[1]);
                }
                byte[] start = (byte[]) ((Object[]) EVENTS.get(0))[2];
                byte[] end = (byte[]) ((Object[]) EVENTS.get(3))[2];

                // MethodStart, little-endian: type, location, thread, depth, time, cpu, txn, instance, argToken
                DataInput in = littleEndian(start, 0);
                assertEquals(1, in.readByte());
                assertEquals(sent.id, in.readInt());
                in.readInt();
                assertEquals(1, in.readInt());
                long startMicros = in.readLong();
                in.readLong();
                in.readLong();
                int instance = in.readInt();
                assertEquals(-1, in.readInt());
                // TestSink asks for the deep-diagnostics detail: thread name, callee, flags, cpu, argc
                in.readInt();
                assertEquals(1, in.readByte());
                assertEquals(-1, in.readInt());
                in.readInt();
                in.readBoolean();
                in.readInt();
                in.readLong();
                assertEquals(0, in.readInt());
                assertEquals(75, start.length);

                // MethodEnd: threaded header, txn, the start's instance, flags; then the return and cpu
                String endText = StandardImplCaptureEventStream.INSTANCE.readEvent(littleEndian(end, 0), 15).toString();
                assertTrue(endText, endText.startsWith("MethodEnd loc=" + sent.id + " [thread="));
                assertTrue(endText, endText.endsWith(", " + instance + ", 0]"));
                assertEquals(51, end.length);
                assertTrue(littleEndian(end, 13).readLong() - startMicros >= 80000);
            }
        } finally {
            System.setOut(stdout);
        }
    }

    /** a user request to the URI on a thread of its own, as an instrumented servlet reports it */
    private static void request(final LocationData servlet, final String uri) throws InterruptedException {
        Thread t = new Thread("request") {
            public void run() {
                ThreadContextProxy.updateHttpContext(servlet, null, null, null, null, null, null, null, null, null, uri, null);
                ThreadContextProxy.removeHttpContext(servlet);
            }
        };
        t.start();
        t.join();
    }

    @Test
    public void onlyTheFirstRequestToAUriIsSkipped() throws Exception {
        Field skip = ThreadContextAgent.class.getDeclaredField("SKIP_FIRST_EXECUTION");
        skip.setAccessible(true);
        skip.setBoolean(null, true); // capture.properties' default
        try {
            LocationData servlet = location(APP, "service");
            capture.locationAdded(servlet);
            synchronized (EVENTS) {
                EVENTS.clear();
            }
            request(servlet, "/shop/cart");
            assertEquals(null, flushAndTake(TxnFragmentStartEvent.getType()));
            request(servlet, "/shop/cart");
            assertTrue(flushAndTake(TxnFragmentStartEvent.getType()) != null);
        } finally {
            skip.setBoolean(null, false);
        }
    }

    /** a remote object as the RMI server point finds it: its method fails as the caller asks */
    public static class FailingRemote {
        public String fail(String kind) throws IOException {
            if (kind.equals("checked")) {
                throw new IOException(kind);
            }
            throw new IllegalStateException(kind);
        }
    }

    @Test
    public void aRemoteMethodsExceptionKeepsItsTypeOrIsTheCause() throws Exception {
        long hash = RMIUtil.computeMethodHash(FailingRemote.class.getMethod("fail", new Class[] {String.class}));
        LocationData location = location(APP, "fail");
        try {
            RMICaptureProxy.serverInvoke(new FailingRemote(), hash, null, new Object[] {"unchecked"}, location);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("unchecked", e.getMessage());
        }
        try {
            RMICaptureProxy.serverInvoke(new FailingRemote(), hash, null, new Object[] {"checked"}, location);
            fail();
        } catch (RemoteException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void trackedCollectionsAreSampledWithSizeGrowthAndHeap() throws Exception {
        LWMDCaptureAgent lwmd = (LWMDCaptureAgent) capture.getObjectByName("lwmdCapture");
        LocationData allocation = location(APP, "allocate");
        allocation.keywords = LocationData.KEY_LWMD;
        capture.locationAdded(allocation);
        List held = new ArrayList();
        lwmd.allocation(held, allocation);
        lwmd.allocation("not a collection", allocation);
        held.add("a");
        held.add("b");
        synchronized (EVENTS) {
            EVENTS.clear();
        }

        lwmd.sample(ProbeThreadContext.getContext(), 5000L);

        LWMDCaptureAgent.CollectionInfo[] infos = lwmd.getCollectionList();
        assertEquals(1, infos.length);
        assertEquals("java.util.ArrayList", infos[0].collectionClass);
        assertEquals("java.lang.String", infos[0].containedType);
        byte[] sample = flushAndTake(19);
        assertEquals(50, sample.length);
        String text = StandardImplCaptureEventStream.INSTANCE.readEvent(littleEndian(sample, 0), 15).toString();
        // time, object id, allocated, collection class, held class, size 2, growth 2, top by size and growth
        assertTrue(text, text.startsWith("LWMDSample loc=" + allocation.id + " [5000, "));
        assertTrue(text, text.indexOf(", 2, 2, 3, 5000]") > 0);
        DataInput count = littleEndian(flushAndTake(20), 0);
        assertEquals(20, count.readByte());
        assertEquals(-1, count.readInt());
        assertEquals(5000L, count.readLong());
        assertEquals(1, count.readInt());
        assertEquals(29, flushAndTake(18).length);

        lwmd.removeInstances(allocation.id);
        assertEquals(0, lwmd.getCollectionList().length);
    }

    @Test
    public void theFiveSamplingMethods() throws Exception {
        ILocationMap map = (ILocationMap) loader.getComponentInstanceOfType(ILocationMap.class);
        ThLocalContext context = ProbeThreadContext.getContext();

        SampleMethod count = SampleMethod.getSampleMethod("count", 3, map);
        SampleMethod.ISampleData data = count.getSampleData(context);
        StringBuffer taken = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            taken.append(count.shouldSample(data, null, null) ? 'x' : '.');
        }
        assertEquals("x..x..x", taken.toString());

        SampleMethod percent = SampleMethod.getSampleMethod("percent", 30, map);
        data = percent.getSampleData(context);
        int sampled = 0;
        for (int i = 0; i < 4000; i++) {
            sampled += percent.shouldSample(data, null, null) ? 1 : 0;
        }
        assertTrue("" + sampled, sampled > 1000 && sampled < 1400);

        // fragments: the first call of each fragment, then the percentage (1 %)
        SampleMethod fragments = SampleMethod.getSampleMethod("fragments", 1, map);
        data = fragments.getSampleData(context);
        for (int i = 0; i < 50; i++) {
            assertTrue(fragments.shouldSample(data, null, "/page" + i));
        }
        sampled = 0;
        for (int i = 0; i < 200; i++) {
            sampled += fragments.shouldSample(data, null, "/page1") ? 1 : 0;
        }
        assertTrue("" + sampled, sampled < 20);

        LocationData located = location(APP, "timed");
        SampleMethod timed = SampleMethod.getSampleMethod("timed", 60000, map);
        data = timed.getSampleData(context);
        context.fragmentSamplingKey = 7;
        assertTrue(timed.shouldSample(data, located, null));
        assertFalse(timed.shouldSample(data, located, null));
        context.fragmentSamplingKey = 8;
        assertTrue(timed.shouldSample(data, located, null));

        // roots: a rate per root (class.method), kept in the log directory
        SampleMethod roots = SampleMethod.getSampleMethod("roots", 0, map);
        assertFalse(roots.shouldSample(roots.getSampleData(context), located, null));
        assertEquals(0, located.rootSampleRate);
        assertTrue(new File(folder.getRoot(), "log/JobTest/sampling.roots").isFile());

        assertEquals(RandomSampleMethod.class, SampleMethod.getSampleMethod("nosuch", 5, map).getClass());
    }

    /** A sink control, named in data.sink.controls, whose sink records every event. */
    public static class Recorder implements ISinkControl, ISink {
        private final Dispatcher dispatcher;

        public Recorder(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void initialize(PropertiesUtil properties) {
            dispatcher.registerSink(this);
        }

        public void writeEvent(DataBuffer buffer, EventMeta meta) {
            byte[] bytes = new byte[meta.length];
            System.arraycopy(buffer.getBuffer().getByteArray(), meta.index, bytes, 0, meta.length);
            synchronized (EVENTS) {
                EVENTS.add(new Object[] {new Byte(meta.type),
                    new Integer(meta.location == null ? -1 : meta.location.id), bytes});
            }
        }

        public boolean shouldCapture(LocationData location) {
            return true;
        }

        public boolean shouldDispatch(EventMeta meta) {
            return true;
        }

        public int getTransactionEvents(LocationData location) {
            return 1;
        }

        public boolean captureAllThreads() {
            return false;
        }

        public int getDetail() {
            return 0;
        }

        public void startDefaultCapture() {
        }

        public void close() {
        }

        public void sinkDisconnected(ISink sink) {
        }

        public void beginFlushPass(int pass) {
        }

        public void acquireCachedEntries(ICaptureModule captureModule) {
        }

        public void flush() {
        }

        public boolean isClosed() {
            return false;
        }

        public void close(long time) {
        }

        public void handleException(String message, Throwable throwable) {
            throw new RuntimeException(message, throwable);
        }
    }
}
