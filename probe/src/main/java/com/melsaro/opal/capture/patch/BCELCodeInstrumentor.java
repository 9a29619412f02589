/*
 * Applies a ClassLoaderInstrumenter to raw class-file bytes: the bytes are parsed with BCEL into a
 * ClassGen, the instrumenter edits that ClassGen, and the edited class is serialized back.
 */
package com.melsaro.opal.capture.patch;

import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.opal.capture.inst.ClassLoaderInstrumenter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BCELCodeInstrumentor {
	
	public com.melsaro.opal.capture.inst.ClassLoaderInstrumenter instrumenter;
	
	/**
	 * Returns instrumented bytes, or null if class
	 * doesn't need instrumenting, or due to an error
	 * 
	 */
	public final byte[] instrumentBytes(String className,
										byte[] origBytes
										) {
		try {
            final InputStream in = new ByteArrayInputStream(origBytes);
            final ClassParser parser = new ClassParser(in,className);
            final JavaClass orig_cl = parser.parse();
            final ClassGen cg = new ClassGen(orig_cl);
            final ConstantPoolGen cpool = cg.getConstantPool();
            
            // The instrumenter mutates cg, including the constant pool also held in cpool, and
            // reports whether it changed anything.
            final boolean isInstrumented = this.instrumenter.instrument(cg);           
            
            if (isInstrumented) {                
                final JavaClass newJavaClass = cg.getJavaClass();
                // Writes out the final form of cpool so constants added during instrumentation are
                // included.
                newJavaClass.setConstantPool(cpool.getFinalConstantPool());                
                return newJavaClass.getBytes();
            }
		} catch (IOException ioe) {
			// Only IOException is caught; unchecked exceptions from parsing or instrumenting reach
			// the caller.
			ioe.printStackTrace();
		}
		return null;
	}
			
	
	public BCELCodeInstrumentor(ClassLoaderInstrumenter instrumenter) {
		this.instrumenter = instrumenter;
	}

}
