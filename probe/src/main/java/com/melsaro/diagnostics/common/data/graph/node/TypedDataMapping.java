package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Interned node data by (class, key).
 */
public class TypedDataMapping {
    private final Map byClass = new HashMap();

    public synchronized INodeData getDataByKey(Class dataClass, Object key) {
        Map map = (Map) byClass.get(dataClass);
        return map == null ? null : (INodeData) map.get(key);
    }

    /** @return the interned equal of <code>data</code>, keyed by itself (itself if new or if factory is null) */
    static INodeData intern(NodeDataFactory factory, INodeData data) {
        if (factory == null) {
            return data;
        }
        INodeData known = factory.getDataByKey(data.getClass(), data);
        if (known != null) {
            return known;
        }
        factory.addDataByKey(data.getClass(), data, data);
        return data;
    }

    public synchronized void addDataByKey(Class dataClass, Object key, INodeData data) {
        Map map = (Map) byClass.get(dataClass);
        if (map == null) {
            map = new HashMap();
            byClass.put(dataClass, map);
        }
        map.put(key, data);
    }
}
