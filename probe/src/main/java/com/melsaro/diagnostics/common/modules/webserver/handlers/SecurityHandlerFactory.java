package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Optional pico component that makes the security handler of each context, for an outside
 * single sign-on ("BAC"); without one every context gets a plain {@link SimpleSecurityHandler}.
 */
public interface SecurityHandlerFactory {
    SimpleSecurityHandler createSecurityHandler(PropertiesUtil properties, boolean requiresAuthentication,
                                                int requiredProtection, ModuleLoader loader);
}
