package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.common.util.collections.LFUHashMap;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.diagnostics.common.util.collections.MRUHashSet;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of the points-file reader, the bounded maps, the platform names and the page strings. */
public class UtilRulesTest {

    @Test
    public void profileReaderKeepsSectionsAndRegexValuesAsWritten() throws Exception {
        ProfileReader reader = new ProfileReader(new BufferedReader(new StringReader(
                "# points\n"
                + "[Servlets]\n"
                + "class     = !javax\\.servlet\\..*\n"
                + "method    = !.*\n"
                + "signature = (Ljava/lang/String;)V\n"
                + "scope     = !(?=com).*\n"
                + "code      = a();\\\n"
                + "            b();\n"
                + "; a comment\n"
                + "[jdbc]\n"
                + "ignoreClasses = a.B, ,c.D\n"
                + "tierDefinition = 12\n"
                + "[SERVLETS]\n"
                + "layer = Web\n")));

        assertArrayEquals(new String[] {"Servlets", "jdbc"}, reader.getSectionNames());
        assertEquals("!javax\\.servlet\\..*", reader.getProfileString("Servlets", "class", null));
        assertEquals("!.*", reader.getProfileString("servlets", "METHOD", null));
        assertEquals("(Ljava/lang/String;)V", reader.getProfileString("Servlets", "signature"));
        assertEquals("!(?=com).*", reader.getProfileString("Servlets", "scope"));
        assertEquals("a();\nb();", reader.getProfileString("Servlets", "code"));
        assertEquals("Web", reader.getProfileString("Servlets", "layer")); // repeated section joins the first
        assertNull(reader.getProfileString("Servlets", "point"));
        assertEquals("!.*", reader.getProfileString("jdbc", "class", "!.*"));
        assertArrayEquals(new String[] {"a.B", "c.D"}, reader.getProfileStringList("jdbc", "ignoreClasses", null));
        assertEquals(12L, reader.getProfileLong("jdbc", "tierDefinition", 0L));
        assertEquals(7L, reader.getProfileLong("Servlets", "method", 7L));
    }

    @Test
    public void mruMapDropsTheLeastRecentlyUsedAndTellsUntilTheListenerDeclines() {
        final List told = new ArrayList();
        MRUHashMap map = new MRUHashMap(3);
        map.setMessage(new MRUHashMap.IMRUMessage() {
            public boolean maxSizeReached(Object key, Object value) {
                told.add(key);
                return false;
            }
        });
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        map.get("a");
        map.put("d", "4");
        assertEquals(3, map.size());
        assertFalse(map.containsKey("b"));
        map.put("e", "5");
        assertFalse(map.containsKey("c"));
        assertEquals(1, told.size()); // declined after the first
        map.setMaxSize(1);
        assertEquals("[e]", map.keySet().toString());

        MRUHashSet set = new MRUHashSet(2);
        set.add("x");
        set.add("y");
        assertTrue(set.contains("x"));
        set.add("z");
        assertFalse(set.contains("y"));
        assertEquals(2, set.size());
    }

    @Test
    public void lfuMapDropsTheLeastFrequentlyUsedAndTheOldestOfEquals() {
        LFUHashMap map = new LFUHashMap(3);
        map.put("a", "1");
        map.put("b", "2");
        map.put("c", "3");
        map.get("a");
        map.get("c");
        map.put("d", "4"); // b has the fewest uses
        assertFalse(map.containsKey("b"));
        map.put("e", "5"); // d has one use, a and c two
        assertFalse(map.containsKey("d"));
        map.get("e");
        map.put("f", "6"); // a, c, e all have 2 uses: the oldest, a, goes
        assertFalse(map.containsKey("a"));
        assertEquals(3, map.size());
    }

    @Test
    public void platformNamesAreOsDashArchitecture() {
        assertEquals("win32-x86", PlatformName.platformName("Windows XP", "x86"));
        assertEquals("linux-x64", PlatformName.platformName("Linux", "amd64"));
        assertEquals("linux-x86", PlatformName.platformName("Linux", "i686"));
        assertEquals("solaris-sparc64", PlatformName.platformName("SunOS", "sparcv9"));
        assertEquals("hpux-parisc", PlatformName.platformName("HP-UX", "PA_RISC2.0"));
        assertEquals("zos-s390", PlatformName.platformName("z/OS", "s390"));
        assertEquals("aix-ppc64", PlatformName.platformName("AIX", "ppc64"));

        String dir = "lib" + File.separator + PlatformName.OS_NAME + File.separator;
        assertEquals(dir + System.mapLibraryName("probejni"), PlatformName.getLibraryName("probejni"));
        assertEquals(dir + "systemmetrics", PlatformName.getDefaultExecutableFilename("systemmetrics"));
        assertEquals(PlatformName.isWindows() ? "threaddump.exe" : "threaddump", PlatformName.getExecutableName("threaddump"));
    }

    @Test
    public void pageStringsComeFromTheCommonBundleAndUnknownKeysShowThemselves() {
        IResourceManager strings = ResourceManager.getResourceManager(ResourceManagerKey.class, "en-us");
        String[] keys = {"monitor.description", "monitor.title", "metric_table.value.title", "submit.text",
                "reset.text", "restart.text", "configuration.title", "configuration.restart",
                "metric.description.monitor.heap.used"};
        for (int i = 0; i < keys.length; i++)
            assertFalse(keys[i], strings.getString(keys[i]).equals(keys[i]));
        assertEquals("Metrics of jvm", strings.getFormattedString("monitor.metrics_for_provider.title", new Object[] {"jvm"}));
        assertTrue(strings.getFormattedString("standalone.welcomepage", new Object[] {"H", "profiler", "F"})
                .indexOf("<a href=\"profiler\">") > 0);
        assertEquals("no.such.key", strings.getString("no.such.key"));

        // a class's own bundle comes first, then the common one
        IResourceManager chained = ResourceManager.createAllResourceManagers(Object.class, String.class, null);
        assertEquals("Submit", chained.getString("submit.text"));
    }

    @Test
    public void savedPropertiesKeepBackslashesAndLatin1AndASelfReferenceEnds() throws Exception {
        File file = File.createTempFile("saved", ".properties");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("path = C:\\\\logs\nname = caf\u00e9\nother = 1\n".getBytes("ISO-8859-1"));
        out.close();
        PropertiesUtil props = new PropertiesUtil();
        props.load(file.getPath());
        props.setProperty("other", "D:\\new");
        props.save();

        PropertiesUtil saved = new PropertiesUtil();
        saved.load(file.getPath());
        assertEquals("C:\\logs", saved.getProperty("path"));
        assertEquals("caf\u00e9", saved.getProperty("name"));
        assertEquals("D:\\new", saved.getProperty("other"));
        saved.setProperty("loop", "${loop}");
        assertEquals("", saved.getResolvedProperty("loop", null));
    }
}
