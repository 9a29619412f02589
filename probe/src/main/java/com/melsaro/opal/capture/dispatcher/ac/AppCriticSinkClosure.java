/*
 * Listener that reruns the manager's license checker each time the dynamic properties change; a
 * scan that finds no change does nothing.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;

class AppCriticSinkClosure implements DynamicPropertiesUtil.Listener
{
	private final AppCriticSink.LicenseCheckerManager manager;

	public void propertiesChanged(DynamicPropertiesUtil properties)
	{
		// The checker runs on the thread that reports the change.
		this.manager.licenseChecker.run();
	}

	public void propertiesScanned(DynamicPropertiesUtil properties)
	{
	}

	AppCriticSinkClosure(AppCriticSink.LicenseCheckerManager manager)
	{
		this.manager = manager;
		init(manager);
	}

	private final void init(AppCriticSink.LicenseCheckerManager manager1)
	{
	}
}
