/*
 * Checked IOException subtype carrying only a message, used to wrap I/O failures from the log
 * classes.
 */
package com.melsaro.opal.log;

import java.io.IOException;

public class LogException extends IOException {
	public LogException( String error ) {
		super( error );
	}
}
