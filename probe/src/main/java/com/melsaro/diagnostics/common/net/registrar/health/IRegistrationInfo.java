package com.melsaro.diagnostics.common.net.registrar.health;

import java.io.Serializable;
import java.util.Properties;

/**
 * What a component sends to the registrar when it registers.
 */
public interface IRegistrationInfo extends Serializable {
    /** @return the record as name/value pairs, as sent to the registrar */
    public Properties getAttributes();
}
