package com.melsaro.opal.capture.inst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.util.Regex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the probe and inst modules from an install directory whose points file names
 * each kind of section; InstrumentationControl reads it at initialize and answers
 * ClassInstrumenter's queries: callee points by class and method key (exact, regex, an
 * empty half), copied down the hierarchy (deep_mode hard and soft), caller points by
 * scope, keyword points, and the point class a section's keys choose.
 */
public class InstrumentationControlTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static InstrumentationControl control;
    private final Regex regex = new Regex();

    /** The inst module without its postInitialize, which loads the proxies of the capture module (not started here). */
    public static class QuietInstrumentationModule extends InstrumentationModule {
        public void postInitialize() {
        }
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    @BeforeClass
    public static void start() throws Exception {
        File install = folder.getRoot();
        write(new File(install, "etc/modules.properties"),
            "init.module.names = probe, metrics, inst\n"
            + "probe.class.name = com.melsaro.opal.capture.MainModule\n"
            + "probe.properties = probe.properties\n"
            + "metrics.class.name = com.melsaro.diagnostics.capture.metrics.MetricsModule\n"
            + "inst.class.name = " + QuietInstrumentationModule.class.getName() + "\n"
            + "inst.properties = inst.properties\n"
            + "inst.object.names = control\n"
            + "inst/control.class.name = com.melsaro.opal.capture.inst.InstrumentationControl\n");
        write(new File(install, "etc/probe.properties"), "id = ControlTest\npoints.file.name = test.points\n");
        write(new File(install, "etc/inst.properties"),
            "synchronized = com.melsaro.opal.capture.inst.CalleeSynchronizedMethod, com.melsaro.opal.capture.inst.SynchronizedBlock, "
            + "com.melsaro.opal.capture.inst.CallerSynchronizedMethod, com.melsaro.opal.capture.inst.MonitorWait\n");
        write(new File(install, "etc/test.points"),
            "[Plain]\nclass = test.Service\nmethod = run\nsignature = ()V\nlayer = Services\n\n"
            + "[Dao]\nclass = !test\\..*Dao\nmethod = !find.*\nsignature = !.*\n\n"
            + "[Base]\nclass = test.Base\nmethod = !.*\nsignature = !.*\ndeep_mode = hard\n\n"
            + "[Iface]\nclass = test.Iface\nmethod = call\ndeep_mode = soft\n\n"
            + "[Jdbc]\nclass = java.sql.Statement\nmethod = !execute.*\nsignature = !.*\nscope = !test\\..*Dao\\..*\n\n"
            + "[Remote]\nclass = test.Client\nmethod = send\nsignature = ()V\ndetail = outbound\n\n"
            + "[Explicit]\npoint = com.melsaro.opal.capture.inst.CallerMethod\nclass = test.Lib\nmethod = !.*\n\n"
            + "[Sync]\nkeyword = Synchronized\n\n"
            + "[Unknown]\nkeyword = nosuch\n");
        System.setProperty("mic.install.dir", install.getPath());
        try {
            ModuleLoader loader = JavaProbe.getModuleLoader();
            loader.waitUntilInitialized();
            control = (InstrumentationControl) loader.getModule("inst").getObjectByName("control");
        } finally {
            System.clearProperty("mic.install.dir");
        }
    }

    private static List methods(String[] keys) {
        List methods = new ArrayList();
        for (int i = 0; i < keys.length; i++) {
            int space = keys[i].indexOf(' ');
            methods.add(new InstrumentationControl.MethodSignature(keys[i].substring(0, space), keys[i].substring(space + 1)));
        }
        return methods;
    }

    /** "section:PointClass" of each point */
    private static Set names(Set points) {
        Set names = new HashSet();
        for (Iterator i = points.iterator(); i.hasNext();) {
            IInstrumentationPoint point = (IInstrumentationPoint) i.next();
            String className = point.getClass().getName();
            names.add(point.getName() + ":" + className.substring(className.lastIndexOf('.') + 1));
        }
        return names;
    }

    private Map points(String className, String[] keys, String[] supers) {
        return control.getInstrumentationPoints(className, methods(keys), Arrays.asList(supers), null, false, regex);
    }

    private Set callee(Map points, String key) {
        PointsToInstrument methodPoints = (PointsToInstrument) points.get(key);
        return methodPoints == null ? Collections.EMPTY_SET : names(methodPoints.calleePoints);
    }

    private static Set set(String[] names) {
        return new HashSet(Arrays.asList(names));
    }

    @Test
    public void calleePointsAreSelectedByClassAndMethodKey() {
        Map points = points("test.Service", new String[] {"run ()V", "stop ()V"}, new String[0]);
        assertEquals(set(new String[] {"Plain:CalleeMethod"}), callee(points, "run ()V"));
        assertEquals(Collections.EMPTY_SET, callee(points, "stop ()V"));

        points = points("test.UserDao", new String[] {"findAll ()Ljava/util/List;", "save ()V"}, new String[0]);
        assertEquals(set(new String[] {"Dao:CalleeMethod"}), callee(points, "findAll ()Ljava/util/List;"));
        assertEquals(Collections.EMPTY_SET, callee(points, "save ()V"));

        assertEquals(set(new String[] {"Remote:OutboundCalleeMethod"}),
            callee(points("test.Client", new String[] {"send ()V"}, new String[0]), "send ()V"));
        assertEquals("!run .*", InstrumentationControl.constructKey("run", "", false));
    }

    @Test
    public void deepModeCopiesPointsToSubclasses() {
        String[] m = {"m ()V"};
        assertEquals(set(new String[] {"Base:CalleeMethod"}), callee(points("test.Sub", m, new String[] {"test.Base"}), "m ()V"));
        assertEquals(set(new String[] {"Base:CalleeMethod"}), callee(points("test.SubSub", m, new String[] {"test.Sub"}), "m ()V"));
        assertEquals(Collections.EMPTY_SET, callee(points("test.Other", m, new String[] {"java.lang.Object"}), "m ()V"));

        // soft: only the methods of the interface, in its implementations
        assertEquals(set(new String[] {"Iface:CalleeMethod"}), callee(points("test.Iface", new String[] {"call ()V"}, new String[0]), "call ()V"));
        Map impl = points("test.Impl", new String[] {"call ()V", "extra ()V"}, new String[] {"test.Iface"});
        assertEquals(set(new String[] {"Iface:CalleeMethod"}), callee(impl, "call ()V"));
        assertEquals(Collections.EMPTY_SET, callee(impl, "extra ()V"));
    }

    @Test
    public void scopedPointsAreCallerPointsOfTheCallersInScope() {
        String statement = "java.sql.Statement";
        String execute = "executeQuery (Ljava/lang/String;)Ljava/sql/ResultSet;";
        Set out = new HashSet();
        PointsToInstrument dao = (PointsToInstrument) points("test.UserDao", new String[] {"load ()V"}, new String[0]).get("load ()V");
        control.getCallerPoints(dao.callerPoints, out, statement, execute, null, "test.UserDao", "load ()V",
            Collections.EMPTY_LIST, null, false, regex);
        assertEquals(set(new String[] {"Jdbc:CallerMethod"}), names(out));

        out.clear();
        PointsToInstrument service = (PointsToInstrument) points("test.Service", new String[] {"run ()V"}, new String[0]).get("run ()V");
        control.getCallerPoints(service.callerPoints, out, statement, execute, null, "test.Service", "run ()V",
            Collections.EMPTY_LIST, null, false, regex);
        control.getCallerPoints(service.callerPoints, out, "test.Lib", "open ()V", null, "test.Service", "run ()V",
            Collections.EMPTY_LIST, null, false, regex);
        assertEquals(set(new String[] {"Explicit:CallerMethod"}), names(out));
    }

    @Test
    public void keywordSectionsMakeTheKeywordsPointClasses() {
        assertTrue(control.usingKeyword(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD));
        assertNull(control.getKeywordPoints("nosuch"));
        assertEquals(4, control.getKeywordPoints(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD).size());

        List methods = methods(new String[] {"lock ()V"});
        InstrumentationControl.MethodSignature lock = (InstrumentationControl.MethodSignature) methods.get(0);
        lock.keywords.add(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD);
        PointsToInstrument points = (PointsToInstrument) control.getInstrumentationPoints("test.Locker", methods,
            Collections.EMPTY_LIST, null, false, regex).get("lock ()V");
        assertEquals(set(new String[] {"Sync:CalleeSynchronizedMethod"}), names(points.calleePoints));

        Set out = new HashSet();
        control.getCallerPoints(points.callerPoints, out, "test.Locker", "lock ()V",
            Collections.singleton(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD), regex);
        assertEquals(set(new String[] {"Sync:SynchronizedBlock", "Sync:CallerSynchronizedMethod"}), names(out));
        out.clear();
        control.getCallerPoints(points.callerPoints, out, "java.lang.Object", "wait ()V", null, "test.Locker", "lock ()V",
            Collections.EMPTY_LIST, null, false, regex);
        assertEquals(set(new String[] {"Sync:MonitorWait"}), names(out));
    }
}
