package com.melsaro.diagnostics.common.io;

/**
 * Interns node data by (class, key) and maps node data to and from int tokens of the wire format.
 */
public interface NodeDataFactory {

    INodeData getDataByKey(Class dataClass, Object key);

    void addDataByKey(Class dataClass, Object key, INodeData data);

    INodeData getDataFromToken(int token);

    int createDataToken(INodeData data);
}
