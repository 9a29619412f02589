package com.melsaro.diagnostics.common.net.registrar;

import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;

import java.io.IOException;

/**
 * The registry of components (probes, mediators, servers, proxies) kept by the commander.
 */
public interface IRegistrar {
    public void register(IRegistrationInfo info) throws IOException;
}
