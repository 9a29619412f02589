/*
 * Accumulates elapsed time and call counts for labelled code sections, each addressed by the
 * position of its label in the array given to the constructor. A caller brackets a section with
 * start(i) and stop(i). stop reads the time into the shared endingTime, subtracts the section's
 * start, adds the result to its total, increments the count and zeroes the start. print renders
 * the totals either as a readable report with scaled units and averages or as one comma-separated
 * line.
 */
package com.melsaro.opal.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;

public class DebugTiming {

	public static final boolean DEBUG_TIMING = false;
	public static final String[] DEBUG_TIMING_LABELS = {
			"- Get Event",							//0
			"- - Acquire Event Object",				//1
			"- - Init Start Event",					//2
			"- - Init End Event",					//3
			"- Entire write",						//4
			"- - Get ANY buffer",					//5
			"- - - Get Private",					//6
			"- - Sync Blocked",						//7
			"- - Validate",							//8
			"- - Write",							//9
			"- - Modify Status"};					//10

	private DebugData[] timingData;
	private Timestamp endingTime;
	private long lastDump;

	public DebugTiming( String[] labels ) {
		timingData = new DebugData[labels.length];
		endingTime = new Timestamp();

		for( int i = 0; i < labels.length; ++i ) {
			timingData[i] = new DebugData( labels[i] );
		}
	}


	public void start( int index ) {
		DebugData data = timingData[index];

		// stop resets the start time to 0, so a nonzero value means start ran again without a stop
		// and the section would be nested in itself.
		if( data.startTime.getTimeInMicroseconds() != 0 )
			throw new IllegalStateException( "Nested start() for "
					+ "index : " + index );

		data.startTime.timestamp();
	}

	public void stop( int index ) {
		DebugData data = timingData[index];
		// endingTime is scratch space shared by all sections: it first holds now, then now minus
		// the start, which is the amount added to the total.
		endingTime.timestamp();
		endingTime.subtract( data.startTime );
		
		data.totalTime.add( endingTime );
		++data.count;
		data.startTime.timestamp( 0 );
	}

	public String print( String what ) {
		StringBuffer ret = new StringBuffer( what );
		
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMaximumFractionDigits( 2 );
		
		for( int i = 0; i < timingData.length; ++i ) {
			DebugData data = timingData[i];
			ret.append( "\n");
			ret.append( "   " );
			ret.append( data.label );
			
			ret.append( " -> total : " );
			long us = data.totalTime.getTimeInMicroseconds();
			format( fmt, us, ret );
			
			ret.append( ", count : " );
			ret.append( data.count );
			
			if( data.count > 0 ) {
				ret.append( ", avg : " );
				// Average is total over count, e.g. 4,500 us over 3 calls gives 1,500 us, shown as
				// 1.5ms.
				format( fmt, ((double)us)/data.count, ret );
			}
		}
		
		return ret.toString();
	}

	public void print( PrintWriter print, String what ) throws IOException {
		print.print( what );
		
		for( int i = 0; i < timingData.length; ++i ) {
			DebugData data = timingData[i];
			print.print( "," );
			print.print( data.label );
			print.print( "," );
			// The comma-separated form writes raw microsecond totals with no unit scaling and no
			// averages.
			print.print( data.totalTime.getTimeInMicroseconds() );
			print.print( "," );
			print.print( data.count );
		}
		
		print.println();
	}
	
	/**
	 * Formats the output
	 * @param fmt Formatter
	 * @param number Number
	 * @param ret return value
	 */
	private void format( NumberFormat fmt, double number, StringBuffer ret ) {
		// Values are microseconds: 2,500,000 prints as 2.5s, 2,500 as 2.5ms and 250 as 250us, each
		// with at most two fraction digits.
		if( number >= 1e6 ) {
			ret.append( fmt.format( number/1e6 ) );
			ret.append( "s" );
		} else if( number >= 1e3 ) {
			ret.append( fmt.format( number/1e3 ) );
			ret.append( "ms" );
		} else {
			ret.append( fmt.format( number ) );
			ret.append( "us" );
		}
	}
	
	/**
	 * Debugging data
	 */
	private class DebugData {
		String label;
		Timestamp startTime;
		Timestamp totalTime;
		long count;
		
		public DebugData( String label ) {
			this.label = label;
			
			startTime = new Timestamp( 0, 0 );
			totalTime = new Timestamp( 0, 0 );
			
			count = 0;
		}
	}
}
