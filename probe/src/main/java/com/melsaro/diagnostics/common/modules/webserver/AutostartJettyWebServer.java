package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.AbstractModule;

/**
 * Starts itself once the module loader reports initialization is finished.
 */
public class AutostartJettyWebServer extends JettyWebServer {
    public void postInitialize() {
        super.postInitialize();

        // wait to start the webserver module until after
        // all modules have finished initializing.
        new Thread(new Runnable() 
        {
            // Runs on its own thread, so postInitialize returns without waiting.
            public void run() {
                getModuleLoader().waitUntilInitialized();
                start();
            }
        }).start();
    }
}
