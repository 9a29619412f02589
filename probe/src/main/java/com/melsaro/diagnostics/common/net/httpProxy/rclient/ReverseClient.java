package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.List;

/**
 * Reverse HTTP: lets a commanding server that cannot reach the probe send it requests, which the
 * probe picks up from the server by long polling and replays on its own web server.
 */
public interface ReverseClient {
    public void connect(PropertiesUtil props, String oid, RemoteHttpComponent server, int localPort);

    public void disconnect();

    /** @return the running {@link CommandDownloader}s */
    public List getDownloaders();
}
