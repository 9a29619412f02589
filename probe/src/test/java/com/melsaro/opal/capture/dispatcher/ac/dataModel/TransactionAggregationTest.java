package com.melsaro.opal.capture.dispatcher.ac.dataModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.SliceList;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import org.junit.Test;

/**
 * The profiler's per-transaction aggregation: a servlet call of transaction "T" that runs three
 * JDBC statements; the layers get the time between their enter and exit times, the SQL top N is
 * ordered by total time, and the transaction becomes a slice.
 */
public class TransactionAggregationTest {
    private final ProbeData probe = new ProbeData("AggregationTest", "", new HostData());
    private final INodeData servlet = MethodData.getData(probe, "app.Servlet", "service", "Servlet", null);
    private final INodeData jdbc = MethodData.getData(probe, "app.Dao", "execute", "JDBC", null);

    @Test
    public void layersTopNAndSlicesOfATransaction() {
        ProcessInfo process = new ProcessInfo();
        TransactionProfile tx = process.getTransaction("T", true);
        ThreadInfo thread = new ThreadInfo(process);

        thread.pushEvent(servlet, 0, tx, 1, 1, null, -1);
        thread.pushEvent(jdbc, 10, tx, 2, 2, new MethodSQLArgument("select a from t"), -1);
        thread.popEvent(null, 40, (byte) 0, 2, 2, -1);
        thread.pushEvent(jdbc, 50, tx, 3, 2, new MethodSQLArgument("update t set a = 1"), -1);
        thread.popEvent(null, 60, (byte) 0, 3, 2, -1);
        thread.pushEvent(jdbc, 70, tx, 4, 2, new MethodSQLArgument("update t set a = 2"), -1);
        thread.popEvent(null, 95, (byte) 1, 4, 2, -1);
        thread.popEvent(null, 100, (byte) 0, 1, 1, -1);
        assertEquals(0, thread.getStackSize());

        // the servlet layer is left while each statement runs and entered again after it
        LayersTrend layers = (LayersTrend) process.getLayerTrend("T");
        LayersTrend.Layer servletLayer = layers.getLayer("Servlet");
        LayersTrend.Layer jdbcLayer = layers.getLayer("JDBC");
        assertEquals(4, servletLayer.enterCount);
        assertEquals(100 - 30 - 10 - 25, servletLayer.time);
        assertEquals(3, jdbcLayer.enterCount);
        assertEquals(30 + 10 + 25, jdbcLayer.time);
        assertEquals(65, ((LayersTrend) process.getLayerTrend(null)).getLayer("JDBC").time);

        // both updates have the same SQL key: 35 ms in total, ahead of the select's 30 ms
        AggregateTopN topN = (AggregateTopN) process.getTopNSQLData("T");
        assertEquals(2, topN.entries.size());
        AggregateTopN.Entry first = (AggregateTopN.Entry) topN.entries.get(0);
        AggregateTopN.Entry second = (AggregateTopN.Entry) topN.entries.get(1);
        assertTrue(first.key, first.key.toLowerCase().startsWith("update"));
        assertEquals(2, first.count);
        assertEquals(35, first.totalTime);
        assertEquals(25, first.maxTime);
        assertEquals(1, first.exceptionCount);
        assertEquals(30, second.totalTime);

        SliceList slices = (SliceList) process.getAvailableSlices();
        assertEquals(1, slices.slices.size());

        process.resetProfileData();
        assertEquals(0, topN.entries.size());
        assertEquals(0, ((SliceList) process.getAvailableSlices()).slices.size());
    }

    @Test
    public void topNKeepsTheKeysWithTheMostTime() {
        AggregateTopN topN = new AggregateTopN();
        for (int i = 0; i < AggregateTopN.N; i++) {
            topN.addValue("q" + i, 10 + i, false);
        }
        topN.addValue("q0", 100, false);
        topN.addValue("new", 1, false);
        assertEquals(AggregateTopN.N, topN.entries.size());
        assertEquals("q0", ((AggregateTopN.Entry) topN.entries.get(0)).key);
        assertEquals("new", ((AggregateTopN.Entry) topN.entries.get(AggregateTopN.N - 1)).key);
        // the least key made room for the new one
        for (int i = 0; i < topN.entries.size(); i++) {
            assertTrue(!"q1".equals(((AggregateTopN.Entry) topN.entries.get(i)).key));
        }
    }
}
