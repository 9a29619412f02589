package com.melsaro.opal.capture;

/**
 * Memory manager whose operations do nothing.
 */
public class MemoryManager {
	public void acquireInstance(int objectType) {
	}
	/**
	 * Any type code and class, null included, are accepted and discarded.
	 */
	public void setInstanceType(int objectType, Class objectClass) {
	}
}
