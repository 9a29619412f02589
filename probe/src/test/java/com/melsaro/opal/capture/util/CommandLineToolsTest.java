package com.melsaro.opal.capture.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.diagnostics.common.util.PlatformName;
import com.melsaro.opal.capture.CaptureJobTest;
import com.melsaro.opal.capture.inst.ClassDetail;
import com.melsaro.opal.capture.inst.SerializedFilePersister;
import com.melsaro.opal.capture.patch.SimplePatchingTool;
import com.melsaro.opal.capture.util.sql.SqlKey;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools run as a user runs them, each main in a JVM of its own (they exit,
 * write to the working directory or keep static state), or in this one where they do not:
 * the class-map printer, the signature-class generator, the instrumenter trigger, the object
 * size, regex, SQL-key, timestamp and CPU-time tools, with the rules they rest on.
 */
public class CommandLineToolsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /** what the instrumenter and the signature generator are run on */
    public static class Greeter {
        public String greet(String who) { return "hello " + who; }
        public int sample(int a, long b, String c) { return a; }
    }

    /** runs java ARGS in dir; returns the exit code, a newline, then stdout and stderr */
    private static String java(File dir, String[] args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Dmic.install.dir=" + folder.getRoot()); // no etc/: no modules start
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + "\n" + out;
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static File classFile(Class c) throws Exception {
        return new File(c.getResource(c.getName().substring(c.getName().lastIndexOf('.') + 1) + ".class").toURI());
    }

    @Test
    public void classMapIsReadBackAndPrintedFromThePackageFolders() throws Exception {
        File root = folder.newFolder("classmap");
        SerializedFilePersister persister = new SerializedFilePersister(root);
        persister.update(new ClassDetail(null, new ClassParser(classFile(Greeter.class).getPath()).parse(), null, true));
        String name = Greeter.class.getName();
        File map = new File(root, name.replace('.', '/') + ".map");
        assertTrue(map.isFile());

        // read back as update() wrote it
        ClassDetail back = persister.find(name);
        assertEquals(name, back.getClassName());
        assertTrue(back.getMethodDetail("greet (Ljava/lang/String;)Ljava/lang/String;") != null);
        assertEquals(Arrays.asList(new String[] {name}), persister.getClassNames());

        String all = java(root, new String[] {SerializedFilePersister.class.getName(), root.getPath()});
        assertTrue(all, all.startsWith("0\n" + map.getPath() + "\nclass " + name + "\n"));
        assertTrue(all, all.indexOf("public java.lang.String greet(java.lang.String arg1)") > 0);
        assertEquals("0\n", java(root, new String[] {SerializedFilePersister.class.getName(), root.getPath(), "Other.*"}));
        assertEquals("1\nNot a directory: nowhere\n", java(root, new String[] {SerializedFilePersister.class.getName(), "nowhere"}));

        // a file of another format version is discarded, to be written again
        DataOutputStream out = new DataOutputStream(new FileOutputStream(map));
        out.writeInt(2);
        out.close();
        assertNull(persister.find(name));
        assertFalse(map.exists());
    }

    @Test
    public void signatureClassFactoryWritesTheArgumentHolderOfEachOverload() throws Exception {
        File dir = folder.newFolder("scf");
        String out = java(dir, new String[] {"com.melsaro.opal.capture.inst.SignatureClassFactory", Greeter.class.getName(), "sample"});
        File[] written = new File(dir, "scf/com/melsaro/opal/capture/gen").listFiles();
        assertTrue(out, out.startsWith("0\n") && written.length == 1);
        JavaClass arg = new ClassParser(written[0].getPath()).parse();
        assertTrue(out, out.indexOf("Generated class file: " + written[0].getAbsolutePath()) > 0);
        assertEquals("com.melsaro.opal.capture.proxy.MethodSignature", arg.getSuperclassName());
        assertEquals("int arg1, long arg2, Object arg3",
            (arg.getFields()[0] + ", " + arg.getFields()[1] + ", " + arg.getFields()[2]).replaceAll("public ", ""));
    }

    @Test
    public void instrumenterProxyInstrumentsAClassFileUnderTheProbesConfiguration() throws Exception {
        File install = folder.newFolder("install");
        write(new File(install, "etc/modules.properties"),
            "init.module.names = probe, metrics, inst, capture, dispatcher\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\nprobe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "inst.class.name = com.melsaro.opal.capture.inst.InstrumentationModule\ninst.properties = inst.properties\n"
            + CaptureJobTest.INST_OBJECTS
            + "capture.class.name = com.melsaro.opal.capture.CaptureModule\n"
            + "capture.object.names = methodCapture, lwmdCapture, remoteCapture, threadContext\n"
            + "capture/methodCapture.class.name = com.melsaro.opal.capture.BasicMethodCaptureAgent\n"
            + "capture/lwmdCapture.class.name = com.melsaro.opal.capture.LWMDCaptureAgent\n"
            + "capture/remoteCapture.class.name = com.melsaro.opal.capture.RemoteCaptureAgent\n"
            + "capture/threadContext.class.name = com.melsaro.opal.capture.ThreadContextAgent\n"
            + "dispatcher.class.name = com.melsaro.opal.capture.dispatcher.DispatcherModule\n"
            + "dispatcher.object.names = dispatcher\n"
            + "dispatcher/dispatcher.class.name = com.melsaro.opal.capture.dispatcher.Dispatcher\n");
        write(new File(install, "etc/probe.properties"), "id = Tool\npoints.file.name = app.points\n");
        write(new File(install, "etc/inst.properties"), "dump.classes = true\n");
        write(new File(install, "etc/app.points"), "[Greet]\nclass = " + Greeter.class.getName() + "\nmethod = greet\n");
        File patch = folder.newFolder("patch");
        assertTrue(new SimplePatchingTool(patch.getPath(),
            System.getProperty("java.home") + "/lib/modules").patchClassLoader(null));

        String out = java(install, new String[] {"--patch-module", "java.base=" + patch,
            "--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Dmic.install.dir=" + install,
            "com.melsaro.opal.capture.proxy.InstrumenterProxy", classFile(Greeter.class).getPath()});
        assertTrue(out, out.startsWith("0\nCausing class in file : " + classFile(Greeter.class).getPath() + " to be instrumented."));
        File dump = new File(install, "log/Tool/dump/instrumented/" + Greeter.class.getName().replace('.', '/') + ".class");
        assertTrue(out, dump.isFile());
        assertTrue(new String(Files.readAllBytes(dump.toPath()), "ISO-8859-1").indexOf("MethodCaptureProxy") > 0);

        assertEquals("1\nUsage: InstrumenterProxy [className]\n",
            java(install, new String[] {"com.melsaro.opal.capture.proxy.InstrumenterProxy"}));
    }

    @Test
    public void regexToolAndTheBangPrefix() throws Exception {
        // "!" marks a regex; makeRegex escapes a literal so that it only matches itself
        assertTrue(Regex.isRegex("!a.*") && !Regex.isRegex("a.*") && !Regex.isRegex(""));
        assertEquals("a.*", Regex.strip("!a.*"));
        assertEquals("!/shop/index\\.jsp\\?x", Regex.makeRegex("/shop/index.jsp?x"));
        assertEquals("!a.*", Regex.makeRegex("!a.*"));
        Regex r = new Regex();
        assertTrue(r.match("/shop/index.jsp?x", r.createPattern(Regex.makeRegex("/shop/index.jsp?x"))));
        assertFalse(r.match("/shop/indexXjsp?x", r.createPattern(Regex.makeRegex("/shop/index.jsp?x"))));
        assertTrue(r.match("abbc", r.createPattern("!ab*c")));
        assertNull(r.createPattern("![")); // malformed: logged, matches nothing
        assertFalse(r.match("[", null));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Regex.main(new String[] {"!ab*c", "abbc"});
            Regex.main(new String[] {"!ab*c", "abd"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Comparing string 'abbc' to pattern [!ab*c]\n  they match!\n"
            + "Comparing string 'abd' to pattern [!ab*c]\n  no match!\n", printed.toString());
        assertEquals("1\nUsage: Regex [pattern] [string]\n", java(folder.getRoot(), new String[] {Regex.class.getName(), "x"}));
    }

    @Test
    public void objectSizeAndSqlKeyBenchmark() throws Exception {
        // without thread-local allocation buffers the heap figures count each object
        String out = java(folder.getRoot(), new String[] {"-XX:-UseTLAB", CalcEventSize.class.getName(), "java.util.HashMap"});
        assertTrue(out, out.matches("0\nMemory used by 1000 objects of class java.util.HashMap : [1-9][0-9]+ or [0-9.]+ per object.\n"));

        File sql = folder.newFile("statements.sql");
        write(sql, "select a from t where id = 42\nupdate t set a = 'x' where b in (1, 2)\n");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            SqlKey.main(new String[] {sql.toURI().toString(), "10", "true"});
            SqlKey.main(new String[] {sql.toURI().toString(), "10", "false"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString(), printed.toString().matches("(Finished warm up.\nTotal: [0-9]+\n){2}"));
    }

    @Test
    public void timestampPrintsLocalAndTimeServerTime() throws Exception {
        final ServerSocket timeServer = new ServerSocket(0);
        Thread serve = new Thread() {
            public void run() {
                try {
                    Socket s = timeServer.accept();
                    new DataOutputStream(s.getOutputStream()).writeLong(1234567890123L);
                    s.close();
                } catch (IOException e) {
                    // the test fails on the output
                }
            }
        };
        serve.start();
        String[] args = {"-Dtimeserver.host=127.0.0.1", "-Dtimeserver.port=" + timeServer.getLocalPort(),
            "com.melsaro.opal.util.Timestamp"};
        String out = java(folder.getRoot(), args);
        assertTrue(out, out.matches("(?s)0\n.*Local: [0-9]+\\.[0-9]{6}\n.*\nServer: 1234567890\\.123000\n.*"));
        timeServer.close();
        out = java(folder.getRoot(), args);
        assertTrue(out, out.matches("(?s)0\n.*Local: [0-9]+\\.[0-9]{6}\n.*\nServer: none at 127\\.0\\.0\\.1:"
            + timeServer.getLocalPort() + " \\(java\\.net\\.ConnectException.*"));
    }

    @Test
    public void probeJniGivesTheThreadsCpuTime() throws Exception {
        String library = PlatformName.getLibraryName("probejni");
        File install = folder.newFolder("jni");
        new File(install, library).getParentFile().mkdirs();
        Files.copy(new File("..", library).toPath(), new File(install, library).toPath()); // built by the stubs module
        String out = java(install, new String[] {"-Dmic.install.dir=" + install, "com.melsaro.diagnostics.capture.jni.ProbeJNI"});
        assertTrue(out, out.matches("(?s)0\n.*Difference: [1-9][0-9]*\n"));
    }
}
