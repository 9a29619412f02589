package com.melsaro.opal.util;

/**
 * A exception indicating that the native timer is not supported.
 */
public class NativeNotSupportedException extends Exception {
	/**
	 * Create a new NativeNotSupportedException.
	 */
	public NativeNotSupportedException() {
	}

	/**
	 * Create a new NativeNotSupportedException with a message.
	 *
	 * @param	msg		A <code>String</code> detailing what caused this exception.
	 */
	public NativeNotSupportedException(String msg) {
		// The message becomes getMessage(); the no-argument constructor leaves it null.
		super(msg);
	}
}
