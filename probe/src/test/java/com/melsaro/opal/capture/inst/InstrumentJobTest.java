package com.melsaro.opal.capture.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.diagnostics.common.util.ProfileChecksum;
import com.melsaro.opal.capture.patch.SimplePatchingTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The instrumentation job on this JVM: SimplePatchingTool patches the running JDK's
 * java.lang.ClassLoader, and a child JVM started the README's way (the probe on the class
 * path, the com.bea.jvm stand-in as -javaagent creating JRockitManagement, the patched
 * ClassLoader, verification off) runs InstrumentedApp under a points file. The points
 * select by class, method, signature and scope; a conflict is resolved; a code snippet
 * with its key runs in the method, one with a wrong key is refused; /inst/instrumentClass
 * re-instruments a loaded class and /inst/layer counts its calls.
 */
public class InstrumentJobTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String APP = InstrumentedApp.class.getName();
    private static final String APP_REGEX = APP.replaceAll("\\.", "\\\\.");
    private static final String SNIPPET = "java.lang.System.setProperty(\"snippet\", #arg1)";

    private static String output;
    private static String instrumentPage;
    private static String layerPage;
    private static JavaClass dumped;

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static String codeKey(String code) {
        ProfileChecksum checksum = new ProfileChecksum();
        checksum.update("A-" + code);
        return Long.toHexString(checksum.getValue());
    }

    @BeforeClass
    public static void runApplication() throws Exception {
        File install = folder.newFolder("install");
        write(new File(install, "etc/modules.properties"),
            "init.module.names = probe, metrics, inst, capture, dispatcher, security, webserver\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\nprobe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\ninst.properties = inst.properties\n"
            + "inst.object.names = instrumenter, control, classMap, detailReport, exclusion, persister, web\n"
            + "inst/instrumenter.class.name = com.melsaro.opal.capture.inst.ClassInstrumenter\n"
            + "inst/control.class.name = com.melsaro.opal.capture.inst.InstrumentationControl\n"
            + "inst/classMap.class.name = com.melsaro.opal.capture.inst.ClassMap\n"
            + "inst/detailReport.class.name = com.melsaro.opal.capture.inst.DetailReport\n"
            + "inst/exclusion.class.name = com.melsaro.opal.capture.inst.ClassExclusion\n"
            + "inst/persister.class.name = com.melsaro.opal.capture.inst.SerializedFilePersister\n"
            + "inst/web.class.name = com.melsaro.opal.capture.inst.web.InstWebServerModule\n"
            + "capture.class.name = com.melsaro.opal.capture.CaptureModule\n"
            + "capture.object.names = methodCapture, lwmdCapture, remoteCapture, threadContext\n"
            + "capture/methodCapture.class.name = com.melsaro.opal.capture.BasicMethodCaptureAgent\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/remoteCapture.class.name = com.melsaro.opal.capture.RemoteCaptureAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.properties = dispatcher.properties\ndispatcher.object.names = dispatcher\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n"
            + "security.class.name = com.melsaro.diagnostics.common.modules.security.SecurityModule\n"
            + "security.properties = security.properties\n"
            + "webserver.class.name = com.melsaro.diagnostics.common.modules.webserver.AutostartJettyWebServer\n"
            + "webserver.properties = webserver.properties\n");
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        write(new File(install, "etc/webserver.properties"), "jetty.port = " + port + "\njetty.max.port = " + port
            + "\njetty.listen.host = 127.0.0.1\njetty.log.listen.port.stdout = true\n");
        write(new File(install, "etc/security.properties"), "user.admin = pw, 15, change, system\n");
        write(new File(install, "etc/probe.properties"), "id = JobTest\npoints.file.name = app.points\n");
        write(new File(install, "etc/inst.properties"), "dump.classes = true\n");
        write(new File(install, "etc/dispatcher.properties"), "data.sink.controls = TestSinkControl\n");
        write(new File(install, "etc/app.points"),
            "[Work]\nclass = " + APP + "\nmethod = work\nsignature = (Ljava/lang/String;)Ljava/lang/String;\n"
            + "code = " + SNIPPET + "\ncode-key = " + codeKey(SNIPPET) + "\n\n"
            + "[Calc]\nclass = !.*\\.InstrumentedApp\nmethod = !ca.*\nsignature = !.*\n"
            + "code = java.lang.System.setProperty(\"refused\", \"ran\")\ncode-key = 1234\n\n"
            + "[Helper]\nclass = " + APP + "\nmethod = helper\nsignature = ()I\nscope = !" + APP_REGEX + "\\.scoped .*\n\n"
            + "[CalcAgain]\nclass = " + APP + "\nmethod = calc\nlayer = Again\n");

        File patch = folder.newFolder("patch");
        assertTrue(new SimplePatchingTool(patch.getPath(),
            System.getProperty("java.home") + "/lib/modules").patchClassLoader(null));
        assertTrue(new File(patch, "java/lang/ClassLoader.class").isFile());

        // the agent jar: the stand-in's manifest; its classes come from the class path
        File agent = new File(folder.getRoot(), "agent.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", "com.bea.jvm.JVMFactory");
        manifest.getMainAttributes().putValue("Can-Retransform-Classes", "true");
        new JarOutputStream(new FileOutputStream(agent), manifest).close();

        Process child = new ProcessBuilder(new String[] {System.getProperty("java.home") + "/bin/java",
            "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
            "--patch-module", "java.base=" + patch, "--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED",
            "-javaagent:" + agent + "=com.melsaro.opal.capture.proxy.JRockitManagement",
            "-Dmic.install.dir=" + install, "-cp", System.getProperty("java.class.path"), APP})
            .redirectErrorStream(true).start();
        StringBuffer out = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(child.getInputStream()));
        for (String line; (line = in.readLine()) != null;) {
            out.append(line).append('\n');
            if (line.indexOf("listening on 127.0.0.1:" + port) >= 0) {
                instrumentPage = get(port, "/inst/instrumentClass?name=" + APP + "$Idle");
                Thread.sleep(1000);
                layerPage = get(port, "/inst/layer?name=MyPoint");
            }
        }
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        output = out.toString();
        File dump = new File(install, "log/JobTest/dump/instrumented/" + APP.replace('.', '/') + ".class");
        assertTrue(output, dump.isFile());
        dumped = new ClassParser(dump.getPath()).parse();
    }

    private static String get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes("ISO-8859-1")));
        return c.getResponseCode() + " " + new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static String code(String name, String signature) {
        Method[] methods = dumped.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getSignature().equals(signature)) {
                return methods[i].getCode().toString();
            }
        }
        throw new AssertionError(name + signature);
    }

    @Test
    public void selectedMethodsAreInstrumentedAndTheirCallsReachTheSink() {
        assertTrue(code("work", "(Ljava/lang/String;)Ljava/lang/String;").indexOf("MethodCaptureProxy.beforeInvocation") > 0);
        assertTrue(code("calc", "(I)I").indexOf("MethodCaptureProxy.afterInvocation") > 0);
        assertFalse(code("work", "(I)Ljava/lang/String;").indexOf("CaptureProxy") > 0);
        assertFalse(code("helper", "()I").indexOf("CaptureProxy") > 0);
        assertTrue(output, output.matches("(?s).*Beginning flush pass : [1-9].*"));
    }

    @Test
    public void aScopedPointWrapsOnlyTheCallsOfTheCallersInScope() {
        assertTrue(code("scoped", "()I").indexOf("MethodCaptureProxy.beforeInvocation") > 0);
        assertFalse(code("unscoped", "()I").indexOf("CaptureProxy") > 0);
    }

    @Test
    public void twoPointsOfTheSameKindOnAMethodInstrumentItOnce() {
        String calc = code("calc", "(I)I");
        int first = calc.indexOf("MethodCaptureProxy.beforeInvocation");
        assertTrue(first > 0);
        assertEquals(first, calc.lastIndexOf("MethodCaptureProxy.beforeInvocation"));
    }

    @Test
    public void instrumentClassPageReinstrumentsALoadedClassWhoseHitsTheLayerPageCounts() {
        assertTrue(instrumentPage, instrumentPage.startsWith("200 ") && instrumentPage.indexOf("Re-instrumented 1 classes") > 0);
        assertTrue(layerPage, layerPage.matches("(?s).*<tr><td>\\d+</td><td>[1-9]\\d*</td>[^\n]*InstrumentedApp\\$Idle</a>\\.idle.*"));
    }

    @Test
    public void thePatchingToolRefusesAMissingTargetOrClass() throws Exception {
        try {
            new SimplePatchingTool(new File(folder.getRoot(), "none").getPath(), "");
            fail();
        } catch (Exception e) {
            assertEquals(SimplePatchingTool.bundle.getString("nofile"), e.getMessage());
        }
        assertFalse(new SimplePatchingTool(folder.getRoot().getPath(), folder.getRoot().getPath()).patchClassLoader(null));
    }

    @Test
    public void aSnippetRunsInTheMethodOnlyWithItsKey() {
        assertTrue(output, output.indexOf("snippet=x refused=null") >= 0);
    }

    /** serializable, with the synthetic field of an inner class */
    public class Held implements Serializable {
        public int value;
    }

    @Test
    public void theAddedSerialVersionUIDIsTheDefaultOne() throws Exception {
        InputStream in = Held.class.getResourceAsStream("InstrumentJobTest$Held.class");
        JavaClass held = new ClassParser(in, "InstrumentJobTest$Held.class").parse();
        in.close();
        assertEquals(ObjectStreamClass.lookup(Held.class).getSerialVersionUID(), BCELUtil.computeSUID(held));
    }
}
