/*
 * Sink control whose initialize and startDefaultCapture each register a new TestSink, so calling
 * both leaves two separate sinks on the dispatcher; disconnect and close do nothing.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.IOException;

public class TestSinkControl implements ISinkControl, ILoggerDefines {

    private Dispatcher dispatcher = null;

    public TestSinkControl(Dispatcher dispatcher) throws IOException {
        this.dispatcher = dispatcher;
    }


    public void initialize(PropertiesUtil props) {
        dispatcher.registerSink(new TestSink(dispatcher));
    }

    public void startDefaultCapture() {
        dispatcher.registerSink(new TestSink(dispatcher));
    }

    public void sinkDisconnected(ISink sink) {

    }

    public void close() {

    }

}
