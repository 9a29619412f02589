/*
 * Provides timestamps from the JVM nanosecond counter, anchored once to the wall clock. init
 * records nanoTime and the millisecond clock together; each reading then adds the nanoseconds
 * elapsed since then, divided by 1000, to that microsecond base, so later wall-clock changes do
 * not move it. The server skew kept by JavaTimer is added once a sync has succeeded. main samples
 * this timer against the native one, or a plain JavaTimer when the native library is missing, 100
 * times at 250 ms spacing, then times ten million calls of each.
 */
package com.melsaro.opal.util;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;

public class JavaSun142Timer extends JavaTimer
{
	private static ITimeServerSocketFactory timeServerSocketFactory = null;
	private double freq;
	private long baseCount;
	private long baseMicros;

	private void init()
	{
		freq = 1000.0;
		baseCount = System.nanoTime();
		baseMicros = System.currentTimeMillis() * 1000L;
	}

	protected long getCurrentMicroseconds()
	{
		long ticks = (System.nanoTime() - baseCount);
		long microseconds = baseMicros;
		// Example: a base of 1,000,000,000 us and 2,500,900 elapsed nanoseconds give 1,000,002,500
		// us; the cast drops the sub-microsecond remainder.
		microseconds += (long) (ticks / freq);
		return microseconds;
	}

	public void getTimestamp(Timestamp timestamp)
	{
		timestamp.setTimeFromMicroseconds(getCurrentMicroseconds());
	
		if(isServerSynced)
		{
			timestamp.add(serverSkew);
		}
	}

	public void getTimestamp(Timestamp timestamp, Resolution resolution, boolean collectCPU)
	{
		timestamp.setTimeFromMicroseconds(getCurrentMicroseconds());

		adjustWithResolution(timestamp, resolution);

		if(isServerSynced)
		{
			timestamp.add(serverSkew);
		}
	}

	public static void main(String[] args)
	{
		try
		{
			JavaSun142Timer javaTimer = new JavaSun142Timer(new PropertiesUtil());
			Timer nativeTimer;
			try {
				nativeTimer = NativeTimer.getTimer(new PropertiesUtil());
			} catch (NativeNotSupportedException nnse) {
				// no ptimer library: compare with the fallback, the plain java timer
				System.out.println("No native timer (" + nnse + "); n: is the plain java timer");
				nativeTimer = new JavaTimer(new PropertiesUtil());
			}

			Timestamp ts = new Timestamp();
			long[][] micros = new long[2][100];

			for(int i=0; i<micros[0].length; i++)
			{
				javaTimer.getTimestamp(ts);
				micros[0][i] = ts.getTimeInMicroseconds();
				nativeTimer.getTimestamp(ts);
				micros[1][i] = ts.getTimeInMicroseconds();

				try { Thread.sleep(250); System.out.print('.'); }
				catch (InterruptedException ie) { }
			}

			System.out.println();

			Timestamp ts1 = new Timestamp();
			Timestamp ts2 = new Timestamp();

			for(int i=0; i<micros[0].length; i++)
			{
				ts1.setTimeFromMicroseconds(micros[0][i]);
				ts2.setTimeFromMicroseconds(micros[1][i]);
				System.out.println("j: " + ts1 + " n: " + ts2 + " d: " + ts1.subtract(ts2));
			}

			int speedTestCount = 10000000;

			javaTimer.getTimestamp(ts1);
			for (int i = 0; i < speedTestCount; i++)
			{
				javaTimer.getTimestamp(ts2);
			}
			System.out.println(speedTestCount + " java timer: " + ts2.subtract(ts1));

			// The native loop's figure is a native reading minus this java reading, so any offset
			// between the two clocks is included in it.
			javaTimer.getTimestamp(ts1);
			for (int i = 0; i < speedTestCount; i++)
			{
				nativeTimer.getTimestamp(ts2);
			}
			System.out.println(speedTestCount + " native timer: " + ts2.subtract(ts1));
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	public JavaSun142Timer(PropertiesUtil properties) throws IOException
	{
		super(properties);
		// init runs after the JavaTimer constructor, so any server skew measured there comes from
		// the millisecond clock rather than this counter.
		init();
	}
}
