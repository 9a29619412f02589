package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * One editable setting: a new value is proposed, validated, then committed or aborted.
 */
public interface IConfigurationItem {
    void setResourceManager(IResourceManager resourceManager);

    int getExpertLevel();

    String getShortDescription();

    String getDescription();

    /** @return the current value, or null if it cannot be read */
    Object getValue();

    Object getDefaultValue();

    void setProposedNewValue(String value);

    Object getProposedNewValue();

    Result validateAndVerify();

    void commitProposedNewValue() throws ConfigurationException;

    void abortProposedNewValue();

    void resetToDefaultValue() throws ConfigurationException;

    /** @return true if the last committed or reset change takes effect only after a restart */
    boolean getRequiresRestart();
}
