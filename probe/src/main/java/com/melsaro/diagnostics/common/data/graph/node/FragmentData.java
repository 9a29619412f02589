package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A server request (URI) of a probe, a "fragment", optionally with the name of the application serving it.
 */
public class FragmentData implements INodeData {
    protected final ProbeData probe;
    protected final String uri;
    protected final String applicationName;

    protected FragmentData(ProbeData probe, String uri, String applicationName) {
        this.probe = probe;
        this.uri = uri;
        this.applicationName = applicationName;
    }

    public static FragmentData getData(ProbeData probe, String uri) {
        return (FragmentData) TypedDataMapping.intern(probe, new FragmentData(probe, uri, null));
    }

    /** @return the fragment of <code>original</code> as served by an application */
    public static FragmentData getData(ProbeData probe, FragmentData original, String applicationName) {
        return (FragmentData) TypedDataMapping.intern(probe, new FragmentData(probe, original.uri, applicationName));
    }

    public String getName() {
        return uri;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(uri);
        out.writeUTF(applicationName == null ? "" : applicationName);
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FragmentData f = (FragmentData) o;
        return uri.equals(f.uri) && equal(applicationName, f.applicationName) && equal(probe, f.probe);
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return uri.hashCode();
    }
}
