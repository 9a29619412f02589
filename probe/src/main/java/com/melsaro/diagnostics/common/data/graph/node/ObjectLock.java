package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A monitor (lock) of a probe; kind 1 = waiting to enter it, 2 = holding it.
 */
public class ObjectLock implements INodeData {
    private final ProbeData probe;
    private final String lockName;
    private final byte kind;

    private ObjectLock(ProbeData probe, String lockName, byte kind) {
        this.probe = probe;
        this.lockName = lockName;
        this.kind = kind;
    }

    public static INodeData getData(ProbeData probe, String lockName, byte kind) {
        return TypedDataMapping.intern(probe, new ObjectLock(probe, lockName, kind));
    }

    public String getName() {
        return lockName;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(lockName);
        out.writeByte(kind);
    }

    public boolean equals(Object o) {
        if (!(o instanceof ObjectLock)) {
            return false;
        }
        ObjectLock l = (ObjectLock) o;
        return l.kind == kind && l.lockName.equals(lockName) && FragmentData.equal(probe, l.probe);
    }

    public int hashCode() {
        return lockName.hashCode() + kind;
    }
}
