package com.melsaro.diagnostics.common.data.graph.query;

import java.util.LinkedList;

/**
 * "Give me the probe's online cache", sent by a server: the cache's data set name, the client's release
 * (5 = "Cyclone", which gets the older format) and whether the records are reset once read (deltas).
 */
public class ProbeDataQuery implements IQuery {
    private final String dataSetName;
    private final LinkedList path;
    private final byte clientRelease;
    private final boolean resetRecords;

    public ProbeDataQuery(String dataSetName, LinkedList path, byte clientRelease, boolean resetRecords) {
        this.dataSetName = dataSetName;
        this.path = path;
        this.clientRelease = clientRelease;
        this.resetRecords = resetRecords;
    }

    public String getDataSetName() {
        return dataSetName;
    }

    public LinkedList getPath() {
        return path;
    }

    public byte getClientRelease() {
        return clientRelease;
    }

    public boolean getResetRecords() {
        return resetRecords;
    }
}
