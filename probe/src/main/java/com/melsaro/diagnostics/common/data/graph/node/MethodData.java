package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A method of a probe: class, method, layer and argument.
 */
public class MethodData implements INodeData, ILayeredData {
    private final ProbeData probe;
    private final String className;
    private final String methodName;
    private final LayerData layer;
    private final String argument;

    MethodData(ProbeData probe, String className, String methodName, String layerName, String argument) {
        this.probe = probe;
        this.className = className;
        this.methodName = methodName;
        this.layer = new LayerData(layerName);
        this.argument = argument;
    }

    public static INodeData getData(ProbeData probe, String className, String methodName, String layerName,
                                    String argument) {
        return TypedDataMapping.intern(probe, new MethodData(probe, className, methodName, layerName, argument));
    }

    public LayerData getLayerData() {
        return layer;
    }

    public String getName() {
        return className + "." + methodName;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(className);
        out.writeUTF(methodName);
        layer.write(out);
        out.writeUTF(argument == null ? "" : argument);
    }

    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MethodData m = (MethodData) o;
        return className.equals(m.className) && methodName.equals(m.methodName) && layer.equals(m.layer)
               && FragmentData.equal(argument, m.argument) && FragmentData.equal(probe, m.probe);
    }

    public int hashCode() {
        return className.hashCode() * 31 + methodName.hashCode();
    }
}
