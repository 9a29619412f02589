package com.melsaro.diagnostics.common.net.commander;

import com.melsaro.diagnostics.common.net.registrar.RemoteHttpComponent;

import mercury.picocontainer.PicoContainer;

/**
 * HTTP client of the commander's command facade (commander.url).
 */
public class RemoteFacade extends RemoteHttpComponent {
    public RemoteFacade(PicoContainer pico, String url) {
        super(pico, url);
    }
}
