package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;

import mercury.picocontainer.PicoContainer;

/**
 * HTTP client of a server that receives the probe's data (found through the registrar or the
 * dispatcher.server.delivery settings).
 */
public class RemoteServer extends RemoteHttpComponent {
    public RemoteServer(PicoContainer pico, String url) {
        super(pico, url);
    }
}
