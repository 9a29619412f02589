package com.melsaro.diagnostics.probe.onlinecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsaro.diagnostics.capture.metrics.MetricCacheList;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The probe's online cache fed through MetricCacheList: path queries, ProbeDataQuery results with their
 * trend points, the reset flag and the stale sweep.
 */
public class ProbeOnlineCacheTest {

    private static ProbeOnlineCache cache(String staleFrequency, String retention) {
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("onlinecache.stale.deletion.frequency", staleFrequency);
        props.setProperty("cache.data.retention", retention);
        props.setProperty("cache.trend.point.resolution", "5s");
        return new ProbeOnlineCache(props);
    }

    private static LinkedList path(String[] patterns) {
        LinkedList path = new LinkedList();
        for (int i = 0; i < patterns.length; i++) {
            path.add(new QueryPathElement(patterns[i]));
        }
        return path;
    }

    /** @return the names of the nodes with records matching the path */
    private static List find(DataStore store, String[] patterns) {
        final List names = new ArrayList();
        store.findNodes(new ProbeDataQuery("dispatcher/probeCache", path(patterns), (byte) 6, false),
                        new INode.RecordMatchListener() {
                            public void recordMatched(INode node, IRecord record, LinkedList pathToNode) {
                                names.add(node.getData().getName());
                            }
                        });
        return names;
    }

    @Test
    public void pathElementsMatchNodesByNamePatternOrType() throws Exception {
        ProbeOnlineCache cache = cache("15s", "60s");
        MetricCacheList caches = new MetricCacheList(null, cache);
        caches.createMetricRecords("jvmheapused", "JVM", "Heap used|bytes|JVM");
        caches.createMetricRecords("jvmheapfree", "JVM", "Heap free|bytes|JVM");
        caches.createMetricRecords("memoryfree", "system", "Free memory|bytes|System");

        assertEquals(2, find(cache, new String[] {"jvmheap*"}).size());
        assertEquals(3, find(cache, new String[] {"metric"}).size());
        assertEquals("[jvmheapfree, memoryfree]", find(cache, new String[] {"*free*"}).toString());
        assertEquals(0, find(cache, new String[] {"heap*"}).size());
        assertEquals(0, find(cache, new String[] {"*", "*"}).size());
        assertEquals("[onlineCache]", find(cache, new String[0]).toString());
    }

    @Test
    public void probeDataQueryReturnsTrendPointsAndResetsOnRequest() throws Exception {
        final ProbeOnlineCache cache = cache("15s", "60s");
        MetricCacheList caches = new MetricCacheList(null, cache);
        IRecord[] used = caches.createMetricRecords("jvmheapused", "JVM", "Heap used|bytes|JVM");
        caches.createMetricRecords("jvmheapfree", "JVM", "Heap free|bytes|JVM");  // no samples
        caches.updateRecords(used, 100, 10000);
        caches.updateRecords(used, 300, 12000);
        caches.updateRecords(used, 200, 16000);
        ProbeQueryEngine engine = new ProbeQueryEngine() {
            protected DataStore getDataStore(IQuery query) {
                return cache;
            }
        };

        Map points = read(engine.execute(new ProbeDataQuery("dispatcher/probeCache", null, (byte) 6, true)));
        assertEquals("[jvmheapused]", points.keySet().toString());  // no data, not written
        assertEquals("[[10000.0, 2.0, 200.0], [15000.0, 1.0, 200.0]]", points.get("jvmheapused").toString());

        points = read(engine.execute(new ProbeDataQuery("dispatcher/probeCache", null, (byte) 6, false)));
        assertTrue(points.isEmpty());                                // reset by the first query
        caches.updateRecords(used, 400, 21000);                     // the node is still fed
        points = read(engine.execute(new ProbeDataQuery("dispatcher/probeCache", null, (byte) 6, false)));
        assertEquals("[[20000.0, 1.0, 400.0]]", points.get("jvmheapused").toString());
    }

    @Test
    public void staleNodesAreSweptAfterTheRetention() throws Exception {
        ProbeOnlineCache cache = cache("1s", "1s");
        MetricCacheList caches = new MetricCacheList(null, cache);
        IRecord[] idle = caches.createMetricRecords("jvmheapused", "JVM", "Heap used|bytes|JVM");
        IRecord[] live = caches.createMetricRecords("jvmheapfree", "JVM", "Heap free|bytes|JVM");
        caches.updateRecords(idle, 1, System.currentTimeMillis());
        cache.postInitialize(null);
        long end = System.currentTimeMillis() + 10000;
        while (find(cache, new String[] {"jvmheapused"}).size() > 0 && System.currentTimeMillis() < end) {
            caches.updateRecords(live, 2, System.currentTimeMillis());
            Thread.sleep(200);
        }
        assertFalse(find(cache, new String[] {"jvmheapused"}).size() > 0);
        assertEquals(1, find(cache, new String[] {"jvmheapfree"}).size());
    }

    @Test
    public void aReloadedFileWithoutTheRetentionKeepsIt() throws Exception {
        PropertiesUtil props = new PropertiesUtil();
        props.setProperty("cache.data.retention", "60s");
        ProbeCacheContext context = new ProbeCacheContext(props);
        File file = File.createTempFile("dynamic", ".properties");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write("sampling.enabled = false\n");
        w.close();
        context.propertiesChanged(DynamicPropertiesUtil.createDynamicPropertiesUtil(file));
        assertEquals(60, context.getDataRetention());
    }

    /**
     * Reads a tree written by WritableReader from the online cache (MetricData nodes with ProbeTrendRecords).
     * @return metric name -> its points, each [start, count, average]
     */
    public static Map read(Object result) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(((TreeNodeQueryResult) result).getData()));
        Map points = new HashMap();
        readNode(in, points);
        assertEquals(-1, in.read());
        return points;
    }

    private static void readNode(DataInputStream in, Map points) throws IOException {
        boolean metric = in.readUTF().endsWith(".MetricData");
        String name = in.readUTF();
        if (metric) {
            in.readUTF();
            in.readUTF();
        }
        if (in.readUTF().length() > 0) {
            readMetricRecord(in);                       // the totals of the ProbeTrendRecord
            in.readShort();
            List nodePoints = new ArrayList();
            for (int n = in.readInt(); n > 0; n--) {
                in.readUTF();
                nodePoints.add(readMetricRecord(in));
            }
            if (metric) {
                points.put(name, nodePoints);
            }
        }
        for (int children = in.readInt(); children > 0; children--) {
            readNode(in, points);
        }
    }

    private static List readMetricRecord(DataInputStream in) throws IOException {
        List r = new ArrayList();
        r.add(new Double(in.readLong()));
        in.readInt();
        r.add(new Double(in.readLong()));
        in.readDouble();
        in.readDouble();
        in.readDouble();
        r.add(new Double(in.readDouble()));
        return r;
    }
}
