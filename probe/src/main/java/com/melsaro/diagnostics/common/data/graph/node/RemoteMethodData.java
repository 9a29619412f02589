package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;

/**
 * An outbound (remote) call of a probe.
 */
public class RemoteMethodData extends MethodData {

    private RemoteMethodData(ProbeData probe, String className, String methodName, String layerName,
                             String argument) {
        super(probe, className, methodName, layerName, argument);
    }

    public static INodeData getData(ProbeData probe, String className, String methodName, String layerName,
                                    String argument) {
        return TypedDataMapping.intern(probe, new RemoteMethodData(probe, className, methodName, layerName, argument));
    }
}
