/*
 * Stateless package-private class whose only member is an empty constructor.
 */
package com.melsaro.opal.capture.inst;

class LWMDClassMapClosure2 {

	LWMDClassMapClosure2()
	{
	}

}
