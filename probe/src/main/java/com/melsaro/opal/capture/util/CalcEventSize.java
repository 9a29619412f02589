/*
 * Estimates heap bytes per instance of the class named by the first argument by creating 1000
 * instances through its no-argument constructor and comparing used memory before and after.
 */
package com.melsaro.opal.capture.util;

import java.text.NumberFormat;

/**
 * Dev tool.
 */
public class CalcEventSize {

		public static void main(String[] args) {

			try {

				Runtime r = Runtime.getRuntime();

				Object[] arr = new Object[1000];

				Class c = Class.forName(args[0]);

				long afterMemory = 0;

				try {
					// Two collection requests and a one-second pause let garbage settle first, so
					// the baseline reading is steadier.
					System.gc();System.gc();
					Thread.sleep(1000);
				}
				catch(InterruptedException ie) {
					// IGNORED
				}

				long beforeMemory = r.totalMemory() - r.freeMemory();
				for(int i = 0;i < arr.length;i++) {
					arr[i] = c.newInstance();
				}

				afterMemory = r.totalMemory() - r.freeMemory();

				long diff = afterMemory - beforeMemory;

				NumberFormat format = NumberFormat.getIntegerInstance();
				format.setMaximumFractionDigits(2);

				System.out.println("Memory used by " + arr.length + " objects of class " + c.getName() + " : " + diff + " or " + format.format((double)diff / (double)1000) + " per object.");
				System.out.flush();

			}
			catch(Exception e) {
				e.printStackTrace();
			}

		}

}
