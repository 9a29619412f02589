package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.api.ISinkMetaData;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SinkMetaData implements ISinkMetaData, Cloneable {

    /**
     * Tier definition which causes classes represented by this
     * SinkMetaData to be instrumented, with parameters (e.g., asynchronous).
     */
    public long tierDefinition;

    /**
     * Layer to which a method described by this layer belongs can be declared to.
     * See layerType for more information.
     */
    public String layer;

    /**
     * Categorization for layer.  While logical layers can be named anything, the
     * usual categorizations (e.g., DATABASE, SPRING) can be used.  In that case,
     * each of the usual processing can happen.
     */
    public String layerType;

    private int layerToken = -1;
    private int layerTypeToken = -1;


    public String toString() {
        return "tierDef: " + tierDefinition + ", layer: " + layer;
    }


    /**
     * Get the value of the registered data
     */
    public long getTierDefinition() {
        return tierDefinition;
    }

    public int getLayerToken() {
        if ((layer != null) && (layerToken == -1)) {
            throw new IllegalStateException("Token not discovered");
        }
        return layerToken;
    }

    public int getLayerTypeToken() {
        if ((layerType != null) && (layerTypeToken == -1)) {
            throw new IllegalStateException("Token not discovered");
        }
        return layerTypeToken;
    }


    /**
     * Discover tokens and fill out the symbol table entries assocd with this
     * SinkMetaData.
     * @param context The local context associated with the capturing thread.
     */
    public void discoverTokens(ThLocalContext context) {
        if ((layer != null) && (layerToken == -1)) {
            layerToken = context.getSymbolTable().getToken(layer);
        }
        if ((layerType != null) && (layerTypeToken == -1)) {
            layerTypeToken = context.getSymbolTable().getToken(layerType);
        }
    }

    /**
     * Reverse of discoverTokens.
     */
    public void discoverSymbols(IStringSymbolTableGen table) {
        if (layerToken != -1) layer = table.getString(layerToken);
        if (layerTypeToken != -1) layerType = table.getString(layerTypeToken);
    }


    public SinkMetaData copy() {
        SinkMetaData ret = null;
        try {
            ret = (SinkMetaData)super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher", Logger.SEVERE, "Unexpected exception", cnse);
        }
        return ret;
    }


    /**
     * Incorporate another SinkMetaData object's data into this one.
     */
    public void aggregate(SinkMetaData otherData) {
        tierDefinition |= otherData.tierDefinition;

        if (layer == null) {
            layer = otherData.layer;
            layerToken = -1;
        }
        if (layerType == null) {
            layerType = otherData.layerType;
            layerTypeToken = -1;
        }

    }



    /**
     * Obtain an empty SinkMetaData object.
     * @return A caller-private SinkMetaData object
     */
    public static SinkMetaData defaultMetaData() {
        return new SinkMetaData();
    }


    public static SinkMetaData getMetaData(String section, ProfileReader reader) {
        SinkMetaData ret = new SinkMetaData();

        ret.tierDefinition = reader.getProfileLong(section, "tierDefinition", 0L);
        ret.layer = reader.getProfileString(section, "layer", null);
        ret.layerType = reader.getProfileString(section, "layerType", "method").toLowerCase();

        // intern so that duplicate layer names share one instance
        if (ret.layer != null)
            ret.layer = ret.layer.intern();
        if (ret.layerType != null)
            ret.layerType = ret.layerType.intern();

        return ret;

    }


    public void write(DataOutput helper) throws IOException {
        helper.writeLong(tierDefinition);
        helper.writeInt(layerToken);
        helper.writeInt(layerTypeToken);
    }


    public static SinkMetaData read(DataInput helper, SinkMetaData ret) throws IOException {
        if (ret == null)
            ret = new SinkMetaData();
        ret.tierDefinition = helper.readLong();
        ret.layerToken = helper.readInt();
        ret.layerTypeToken = helper.readInt();

        return ret;

    }


    public SinkMetaData() {
        tierDefinition = 0L;
        layer = null;
        layerType = null;
    }

    public SinkMetaData(long tierDefinition) {
        this();
        this.tierDefinition = tierDefinition;
    }


}
