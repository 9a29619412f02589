/*
 * Keeps the LWMDClassMap passed to its constructor in a final field.
 */
package com.melsaro.opal.capture.inst;

class LWMDClassMapClosure {

	private final LWMDClassMap outer;
	
	LWMDClassMapClosure(LWMDClassMap outer)
	{
		this.outer = outer;
	}

}
