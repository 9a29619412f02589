/*
 * Subclasses BasicMethodCaptureAgent without adding behavior, passing properties to its
 * constructor.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class DetailMethodCaptureAgent extends BasicMethodCaptureAgent
{
    public DetailMethodCaptureAgent(PropertiesUtil props)
    {
        super(props);
    }
}
