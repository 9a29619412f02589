/*
 * Builds a debug bit mask when the class loads and, if any bit is set, opens a debug log file that
 * the static helpers write to. The first static block parses the probe.debug property as a binary
 * string and ORs in three boolean properties; the second block runs after it, in source order, so
 * it can rely on ANY_DEBUG and DEBUG_MASK already being set. When no bit is set, or the file
 * cannot be opened, LOG stays null.
 */
package com.melsaro.opal.capture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Various debug utilities.
 */
public class Debug
{
	//Bit values
	public static final int BASIC_DEBUG = 0x01;
	public static final int LOG_DISPATCHED_EVENTS = 0x02;
	public static final int LOG_BUFFER_DETAIL = 0x04;
	public static final int LOG_REMOTE_EVENTS = 0x08;
	public static final int LOG_CONTEXT_STACK = 0x10;
	public static final int LOG_METRICS = 0x20;
    public static final int LOG_HTTP_COLORING = 0x40;
    public static final int LOG_CLASS_LOADING = 0x80;

	public static final boolean ANY_DEBUG;
	public static final int DEBUG_MASK;
	public static PrintWriter LOG;

	/**
	 * Entry i describes bit i counted from 1, which is mask value 1 << (i-1); entry 3, for
	 * example, is 0x04. Entry 0 is unused.
	 */
	private static final String DEBUG_DESC [] = new String[]{
			"",
			"Basic debug",
			"Logging dispatched events",
			"Logging buffer detail",
			"Verbose RMI event debugging",
			"Verbose Thread event stack debugging",
			"Verbose Metrics capture debugging",
			"",
			"Verbose class loading information"	};

	static
	{
		String tmp = System.getProperty("probe.debug", "0");

		int bits = 0;
		try{
			// Radix 2, so "101" gives 5, which is BASIC_DEBUG plus LOG_BUFFER_DETAIL. If parsing
			// fails, bits stays 0 and the usage text is printed.
			bits = Integer.parseInt(tmp, 2);
		}catch(NumberFormatException nfe){
			System.err.println(new StringBuffer(" !! Invalid probe.debug mask: ").append(nfe.getMessage()).toString());
			System.err.println(" !!!!  probe.debug is a bit mask, which supports the following:");
			for( int i = 1; i < DEBUG_DESC.length; i++){
				System.err.println(new StringBuffer(" !    bit ").append(i).append(": ").append(DEBUG_DESC[i]).toString());
			}
			System.err.println("\n !!!!   -Dprobe.debug=BitN..Bit1");
		}

		// These flags are ORed in even when the mask string failed to parse.
		if (Boolean.getBoolean("probe.debug.log.events"))
			bits |= LOG_DISPATCHED_EVENTS;
		if (Boolean.getBoolean("probe.debug.remote.events"))
			bits |= LOG_REMOTE_EVENTS;
		if (Boolean.getBoolean("probe.debug.metrics"))
			bits |= LOG_METRICS;

		DEBUG_MASK = bits;
		ANY_DEBUG = DEBUG_MASK > 0;
	}

	public static final boolean enabled(int bit){
		return (DEBUG_MASK & bit) != 0;
	}

	public static final void dumpStack()
	{
		Exception e = new Exception();
		e.printStackTrace(LOG);
	}

	public static final void println(String string)
	{
		// The writer is created without autoflush, so each line is flushed here to reach the file
		// at once.
		if( LOG != null){
			LOG.println(string);
			LOG.flush();
		}
	}

	public static final void exiting()
	{
		if( ANY_DEBUG && LOG != null){
			LOG.flush();
			LOG.close();
		}
	}

	private static final void displayActivatedDebug(){
		// Checks all 32 bits; a set bit that has no entry in DEBUG_DESC gets a generic line
		// instead.
		for( int bit = 1; bit <= 32; bit++){
			if( enabled( 1 << (bit-1) ) ){
				if( DEBUG_DESC.length > bit){
					System.out.println(new StringBuffer("DEBUG enabled : ").append(DEBUG_DESC[bit]).toString());
				}else{
					System.out.println(new StringBuffer("DEBUG bit ").append(bit).append(" enabled, but no description.").toString());
				}
			}
		}
	}

	static
	{
		if( !ANY_DEBUG ){
			LOG = null;
		}else{
			System.out.println("");
			displayActivatedDebug();

			File debugFile = null;
			// With no properties set, the name is "probe.debug.log".
			String file = new StringBuffer(System.getProperty("probe.id", "probe")).append(".").append(System.getProperty("probe.debug.file.name", "debug.log")).toString();
			File install = JavaProbe.getInstallDir();
			if( install == null){
				debugFile = new File(file);
			}else{
				debugFile = new File(install, new StringBuffer("log/").append(file).toString());
			}
			System.out.println(new StringBuffer("DEBUG log location: ").append(debugFile.getAbsolutePath()).toString());

			// The file is only reported here; opening the FileOutputStream below truncates it.
			if( debugFile.exists()){
				System.out.println("DEBUG deleting pre-existing log.");
			}
			System.out.println("");
			System.out.flush();

			BufferedOutputStream bos = null;
			try{
				FileOutputStream fos = new FileOutputStream(debugFile);
				bos = new BufferedOutputStream(fos, 100*1024);
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			// If opening failed, LOG is null and println does nothing.
			if( bos == null){
				LOG = null;
			}else{
				LOG = new PrintWriter(bos, false);
			}
		}
	}
}
