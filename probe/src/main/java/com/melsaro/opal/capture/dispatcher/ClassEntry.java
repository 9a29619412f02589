/*
 * Stores one class name and its MethodEntry objects, keyed by the method name joined directly to
 * its signature; getMethod looks up with that same joined key, and addMethod replaces any entry
 * already stored under it.
 */
package com.melsaro.opal.capture.dispatcher;

import java.util.Collection;
import java.util.HashMap;

  class ClassEntry
  {
    private String className;
    private HashMap methods = new HashMap(); 

    Collection getMethodsEntries()
    {
      return methods.values();
    }

    MethodEntry getMethod(String methodName, String signature)
    {
      return (MethodEntry) methods.get(methodName + signature);
    }

    String getClassName()
    {
      return className;
    }
    
    MethodEntry addMethod(String method, String sig, String layer)
    {
      MethodEntry mEntry = new MethodEntry(method, sig, layer);
      methods.put(method + sig, mEntry);
      
      return mEntry;
    }
    
    ClassEntry(String className)
    {
      this.className = className;
    }
  }
