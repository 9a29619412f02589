package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.ConstantPool;
import com.melsaro.apache.bcel.classfile.Utility;

/**
 * An instance copy of BCEL's Utility string conversions: each instance keeps
 * its own count of the characters that signatureToString consumed.
 */
public class ThreadSafeBcelUtility {
    /** Length of the type that the last signatureToString call read. */
    public int consumed_chars;

    /** The Java name of the first type of the signature ("I" gives "int"). */
    public String signatureToString(String signature) {
        int i = 0;
        while (signature.charAt(i) == '[') {
            i++;
        }
        if (signature.charAt(i) == 'L') {
            i = signature.indexOf(';', i);
        }
        consumed_chars = i + 1;
        return Utility.signatureToString(signature.substring(0, consumed_chars));
    }

    public String methodSignatureToString(String signature, String name, String access, boolean chopit) {
        return Utility.methodSignatureToString(signature, name, access, chopit);
    }

    public String codeToString(byte[] code, ConstantPool constantPool, int index, int length, boolean verbose) {
        return Utility.codeToString(code, constantPool, index, length, verbose);
    }
}
