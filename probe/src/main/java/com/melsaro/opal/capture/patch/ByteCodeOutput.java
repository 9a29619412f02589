package com.melsaro.opal.capture.patch;

import java.io.IOException;

/**
 * A ByteCodeOutput basically serves as the destination for the instrumented
 * classes.  Most implementations should be expected to replace classes when
 * they are output.
 *
 */
public interface ByteCodeOutput {

	/**
	 * Output a class with the supplied properties
	 * 
	 * @param className The Java language form of the class name, e.g. "java.lang.String"
	 * @param bytes The class byte code
	 */
	public void outputByteCode(String 	className,
							   byte[] 	bytes) 
	throws IOException ;
	
}
