/*
 * Turns a method's name and JVM descriptor into a 64-bit hash. The two strings are joined and
 * written through a SHA digest stream, and the first eight digest bytes form the result. The
 * reflection and BCEL overloads only build or fetch the descriptor, then delegate to the string
 * overload.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.MethodGen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class RMIUtil
{
    public static long computeMethodHash(String methodName, String methodSig)
    {
      long hash = 0;
      try {
	ByteArrayOutputStream out = new ByteArrayOutputStream(127);
	MessageDigest md = MessageDigest.getInstance("SHA");
	// writeUTF puts a two-byte length before the text, and that length is digested too.
	DataOutputStream dos = new DataOutputStream(
	    new DigestOutputStream(out, md));
	// writeUTF uses modified UTF-8
	dos.writeUTF(methodName + methodSig);
	dos.flush();
	byte[] digest = md.digest();
	for (int i = 0; i < Math.min(8, digest.length); i++) {
	  // Digest byte i fills bits i*8 to i*8+7, little-endian; the mask keeps a byte such as -1 as
	  // 255 so it cannot sign-extend into the higher bits.
	  hash += (long) (digest[i] & 255) << (i * 8);
	}
      } catch (IOException ioe) {
	hash = -1;
      } catch (NoSuchAlgorithmException nsae) {
	throw new SecurityException(nsae.getMessage());
      }
      return hash;
    } // computeMethodHash

    public static long computeMethodHash(Method method)
    {
	String methodName = method.getName();
	StringBuffer signature = new StringBuffer("(");
        Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
	  // An array class name like "[Ljava.lang.String;" is already in descriptor form once dots
	  // become slashes; other names go through Utility.getSignature.
	  if (params[i].isArray()) {
	      signature.append(params[i].getName().replace('.', '/'));
	  } else {
	      signature.append(Utility.getSignature(params[i].getName()));
	  }
        }
        signature.append(")");
	Class returnType = method.getReturnType();
	if (returnType == Void.TYPE) {
	    signature.append("V");
	} else {
	  if (returnType.isArray()) {
	      signature.append(returnType.getName().replace('.', '/'));
	  } else {
	      signature.append(Utility.getSignature(returnType.getName()));
	  }
	}

	return computeMethodHash(methodName, signature.toString());
    } // computeMethodHash

    public static long computeMethodHash(MethodGen method)
    {
	return computeMethodHash(method.getName(), method.getSignature());
    }
}
