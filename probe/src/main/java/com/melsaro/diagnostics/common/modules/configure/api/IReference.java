package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;

/**
 * Where a setting really lives (for example a key of a property file). Implementations have a
 * public constructor taking {@code String[] args}.
 */
public interface IReference {
    Object getValue() throws ConfigurationException;

    void setValue(Object value) throws ConfigurationException;

    /** Removes the setting, so that its default applies. */
    void disable() throws ConfigurationException;
}
