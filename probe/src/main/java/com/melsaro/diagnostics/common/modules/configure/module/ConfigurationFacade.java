package com.melsaro.diagnostics.common.modules.configure.module;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import org.mortbay.http.HttpResponse;

/**
 * The configuration page of the probe (<code>/configuration</code>). Its restart step ends the
 * probe's JVM through its normal shutdown, so that the shutdown hooks run, once the answer that
 * says so has gone out.
 */
public class ConfigurationFacade extends AbstractConfigurationFacade {

    private static final long ANSWER_WAIT = 2000;

    protected String shutdownHandler(final HttpResponse response, IResourceManager resourceManager) throws Exception {
        Thread exit = new Thread("Configuration restart") {
            public void run() {
                long end = System.currentTimeMillis() + ANSWER_WAIT;
                try {
                    while (!response.isCommitted() && System.currentTimeMillis() < end) {
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {
                    // exit now
                }
                System.exit(0);
            }
        };
        exit.start();
        return resourceManager.getString("configuration.shutdown");
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    protected int requiredPrivileges() {
        return 4;
    }
}
