package com.melsaro.diagnostics.common.data.graph.node;

/**
 * Node data that belongs to a layer.
 */
public interface ILayeredData {

    LayerData getLayerData();
}
