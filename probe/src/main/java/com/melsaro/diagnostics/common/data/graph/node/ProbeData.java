package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A probe on a host, and the factory that interns the node data of that probe.
 */
public class ProbeData implements INodeData, NodeDataFactory {
    private final String probeName;
    private final String probeClass;
    private final HostData host;
    private transient TypedDataMapping mapping = new TypedDataMapping();
    private transient List tokens = new ArrayList();

    public ProbeData(String probeName, String probeClass, HostData host) {
        this.probeName = probeName;
        this.probeClass = probeClass;
        this.host = host;
    }

    public String getName() {
        return probeName;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(probeName);
        out.writeUTF(probeClass);
        host.write(out);
    }

    public INodeData getDataByKey(Class dataClass, Object key) {
        return mapping.getDataByKey(dataClass, key);
    }

    public void addDataByKey(Class dataClass, Object key, INodeData data) {
        mapping.addDataByKey(dataClass, key, data);
    }

    public synchronized INodeData getDataFromToken(int token) {
        return (INodeData) tokens.get(token);
    }

    public synchronized int createDataToken(INodeData data) {
        int token = tokens.indexOf(data);
        if (token < 0) {
            token = tokens.size();
            tokens.add(data);
        }
        return token;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ProbeData)) {
            return false;
        }
        ProbeData p = (ProbeData) o;
        return p.probeName.equals(probeName) && p.probeClass.equals(probeClass) && p.host.equals(host);
    }

    public int hashCode() {
        return probeName.hashCode();
    }
}
