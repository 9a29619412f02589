package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A layer (e.g. "JDBC", "Servlet/{arg}"). Layer names are interned.
 */
public class LayerData implements INodeData {
    /** the place of the call's argument in a layer-name template */
    public static final String ARG_TOKEN = "{arg}";

    private final String layerName;

    /** @param layerName the name, or null for no layer */
    public LayerData(String layerName) {
        this.layerName = layerName == null ? null : layerName.intern();
    }

    public String getLayerName() {
        return layerName;
    }

    public String getName() {
        return layerName;
    }

    /** @return the layer name with the argument (or nothing, if it is null) in place of {arg} */
    public static String replaceArgToken(String layer, String argument) {
        if (layer == null) {
            return null;
        }
        int i = layer.indexOf(ARG_TOKEN);
        if (i < 0) {
            return layer;
        }
        return (layer.substring(0, i) + (argument == null ? "" : argument)
                + layer.substring(i + ARG_TOKEN.length())).intern();
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(layerName == null ? "" : layerName);
    }

    public boolean equals(Object o) {
        return o instanceof LayerData && ((LayerData) o).layerName == layerName;
    }

    public int hashCode() {
        return layerName == null ? 0 : layerName.hashCode();
    }
}
