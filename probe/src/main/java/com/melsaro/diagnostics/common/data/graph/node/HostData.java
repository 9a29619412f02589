package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The local host; its name is resolved when first asked for.
 */
public class HostData implements INodeData {
    private String name;

    public synchronized String getName() {
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                name = "localhost";
            }
        }
        return name;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(getName());
    }

    public boolean equals(Object o) {
        return o instanceof HostData && ((HostData) o).getName().equals(getName());
    }

    public int hashCode() {
        return getName().hashCode();
    }
}
