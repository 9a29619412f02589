package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.metrics.CollectorException;

/**
 * Thrown when a collector cannot be created; the two-argument form keeps the root cause.
 */
public class CollectorCreationException extends CollectorException{
	
	/**
     * @param message explanation of the problem.
     */
	public CollectorCreationException(String message) {
		super(message);
	}

	/**
	 * @param message explanation of the problem.
	 * @param cause the root cause.
	 */
	public CollectorCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
