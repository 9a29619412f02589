package com.melsaro.appcritic.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Time spent in each layer (for example JDBC or Servlet) of a transaction, accumulated from the
 * times the profiled calls enter and leave the layer. A call that calls into another layer leaves
 * its own layer for that time and enters it again afterwards.
 */
public class LayersTrend implements Serializable {
    private static final long serialVersionUID = 1L;

    /** layer name -> Layer, in the order the layers were first entered */
    private final Map layers = new LinkedHashMap();

    /**
     * @return the layer of that name, created if absent; it keeps the name object it was created with
     */
    public synchronized Layer getLayer(String layerName) {
        Layer layer = (Layer) layers.get(layerName);
        if (layer == null) {
            layer = new Layer(layerName);
            layers.put(layerName, layer);
        }
        return layer;
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /** One layer: how often it was entered and the time spent in it (ms). */
    public static class Layer implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String name;
        public long enterCount;
        public long time;

        Layer(String name) {
            this.name = name;
        }

        public synchronized void enterLayer(long time) {
            enterCount++;
        }

        public synchronized void exitLayer(long startTime, long endTime) {
            if (endTime > startTime) {
                time += endTime - startTime;
            }
        }

        private synchronized void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }
    }
}
