package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A latency aggregate that belongs to no node, identified by a name (e.g. one transaction "slice").
 */
public class FlatTimedAggregateRecord extends AggregateTimedRecord {
    private final String name;

    public FlatTimedAggregateRecord(String name) {
        super(null);
        this.name = name;
    }

    public IRecord createEmptyRecordOfSameType() {
        return new FlatTimedAggregateRecord(name);
    }

    /** the name, then the fields of {@link AggregateTimedRecord} */
    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(name);
        super.write(out);
    }
}
