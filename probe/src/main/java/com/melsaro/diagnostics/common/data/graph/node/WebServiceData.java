package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;

/**
 * A fragment that is a web-service operation.
 */
public class WebServiceData extends FragmentData {
    private final String operation;

    private WebServiceData(FragmentData fragment, String operation) {
        super(fragment.probe, fragment.uri, fragment.applicationName);
        this.operation = operation;
    }

    /** @param factory interns the result; may be null */
    public static FragmentData getData(NodeDataFactory factory, FragmentData fragment, String operation) {
        return (FragmentData) TypedDataMapping.intern(factory, new WebServiceData(fragment, operation));
    }

    public String getName() {
        return uri + "#" + operation;
    }

    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeUTF(operation);
    }

    public boolean equals(Object o) {
        return super.equals(o) && equal(operation, ((WebServiceData) o).operation);
    }
}
