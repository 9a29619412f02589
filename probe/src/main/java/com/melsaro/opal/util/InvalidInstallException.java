package com.melsaro.opal.util;

public class InvalidInstallException extends Exception
{

	/**
	 * Constructor for the class.
	 * 
	 */
	public InvalidInstallException()
	{
		// The no-argument form carries an empty message rather than null.
		this("");
	}

	/**
	 * Constructor for the class.
	 * 
	 * @param message
	 *            message text for the exception
	 */
	public InvalidInstallException(String message)
	{
		super(message);
	}
}
