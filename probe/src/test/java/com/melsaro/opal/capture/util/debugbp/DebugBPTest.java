package com.melsaro.opal.capture.util.debugbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.CaptureModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.MethodCaptureProxy;

import java.awt.Component;
import java.awt.Container;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;

import javax.swing.JTable;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A probe started with debug.buffer.pooling makes a captured call; the viewer's reader fills
 * its table from DebugBPListener, and /debugbp/data answers the same buffers behind the login.
 */
public class DebugBPTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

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

    private static JTable table(Container c) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof JTable) {
                return (JTable) children[i];
            }
            if (children[i] instanceof Container && table((Container) children[i]) != null) {
                return table((Container) children[i]);
            }
        }
        return null;
    }

    @Test
    public void viewerAndDataPageShowTheBuffersOfTheRunningProbe() throws Exception {
        File install = folder.getRoot();
        final int debugPort = freePort();
        int webPort = freePort();
        String pkg = "com.melsaro.diagnostics.common.modules.";
        write(new File(install, "etc/modules.properties"),
            "init.module.names = logger, security, webserver, probe, metrics, inst, capture, dispatcher\n"
            + "logger.class.name = com.melsaro.diagnostics.common.logging.module.LoggerModule\n"
            + "security.class.name = " + pkg + "security.SecurityModule\nsecurity.properties = security.properties\n"
            + "webserver.class.name = " + pkg + "webserver.AutostartJettyWebServer\nwebserver.properties = webserver.properties\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\nprobe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\n"
            + CaptureJobTest.INST_OBJECTS
            + "capture.class.name = com.melsaro.opal.capture.CaptureModule\ncapture.properties = capture.properties\n"
            + "capture.object.names = methodCapture, lwmdCapture, threadContext, debugbp\n"
            + "capture/methodCapture.class.name = com.melsaro.opal.capture.BasicMethodCaptureAgent\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "capture/debugbp.class.name = " + DebugBPFacade.class.getName() + "\n"
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\ndispatcher.object.names = dispatcher\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n");
        write(new File(install, "etc/security.properties"), "user.admin = secret, 15, change, system\n");
        write(new File(install, "etc/webserver.properties"), "jetty.port = " + webPort + "\njetty.max.port = " + webPort
            + "\njetty.listen.host = 127.0.0.1\njetty.listener.isDaemon = true\n");
        write(new File(install, "etc/probe.properties"), "id = DebugBP\n");
        write(new File(install, "etc/capture.properties"), "skip.first.execution = false\n"
            + "debug.buffer.pooling = true\ndebug.buffer.pooling.port = " + debugPort + "\n");
        write(new File(install, "etc/dispatcher.properties"), "data.sink.controls = TestSinkControl\n");

        System.setProperty("mic.install.dir", install.getPath());
        ModuleLoader loader;
        try {
            loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
        } finally {
            System.clearProperty("mic.install.dir");
        }
        IJettyWebServer server = (IJettyWebServer) loader.getModule("webserver");
        server.waitUntilInitialized(20000);
        assertTrue(server.isStarted());

        // the first captured call creates the buffer pool and its debug listener
        ClassData app = new ClassData("test.App", "java.lang.Object");
        MethodData method = app.getMethod("work", "()V");
        LocationData location = app.newLocation(method);
        location.calleeMethodData = method;
        location.detail = new Detail();
        ((CaptureModule) loader.getModule("capture")).locationAdded(location);
        Object entry = MethodCaptureProxy.beforeInvocation(location);
        MethodCaptureProxy.afterInvocation((Object) null, entry, (Throwable) null);

        // the viewer, as DebugBP.main wires it, minus the frame
        DebugBP viewer = new DebugBP(new DebugBP.DataSource() {
            private Socket socket;
            public DataInputStream getInputStream() throws DebugBP.DataSourceException {
                try {
                    if (socket == null) {
                        socket = new Socket("localhost", debugPort);
                    }
                    socket.getOutputStream().write(1);
                    return new DataInputStream(socket.getInputStream());
                } catch (IOException e) {
                    throw new DebugBP.DataSourceException();
                }
            }
            public String getURL() {
                return "localhost:" + debugPort;
            }
        });
        JTable table = table(viewer.getPanel());
        for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(table.getRowCount() > 0);

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/debugbp/data").openConnection();
        assertEquals(401, c.getResponseCode());
        c = (HttpURLConnection) new URL("http://127.0.0.1:" + webPort + "/debugbp/data").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()));
        DataInputStream data = new DataInputStream(c.getInputStream());
        int buffers = data.readInt();
        assertEquals(table.getRowCount(), buffers);
        for (int i = 0; i < buffers; i++) {
            assertEquals(String.valueOf(data.readInt()), table.getValueAt(i, 0)); // index
            String status = data.readUTF();
            assertEquals(String.valueOf(data.readInt()), table.getValueAt(i, 2)); // size
            double usage = data.readDouble();
            assertTrue(status, usage >= 0 && usage <= 100 && data.readUTF().length() > 0);
        }
        assertTrue(data.readLong() > 0); // total size of the buffers
    }
}
