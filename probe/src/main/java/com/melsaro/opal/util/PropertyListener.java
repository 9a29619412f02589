package com.melsaro.opal.util;

/**
 * One callback serves every property; propertyName tells which one changed.
 */
public interface PropertyListener
{
	/**
	 * This method is called when a property changes
	 * 
	 * @param propertyName the name of the property
	 * @param oldValue the old value of the property
	 * @param newValue the new value of the property
	 */
	public void propertyChanged(String propertyName, String oldValue, String newValue);
}
