/*
 * Runs server-side RMI calls by looking up a reflected method by its hash and wrapping each call
 * in the remote capture agent's before/after hooks; it also wraps remote stubs in capture proxies.
 * Each remote class has a hash-to-RemoteMethod map, reached through the class loader map's
 * ClassData. serverRemoteMethod seeds entries with their locations, and serverStaticInit fills in
 * the Method objects by reflection. serverInvoke runs serverStaticInit on demand when a hash has
 * no Method yet. Every access to a map synchronizes on the map itself.
 */
package com.melsaro.opal.capture;

import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;
import com.melsaro.opal.capture.inst.ClassData;
import com.melsaro.opal.capture.inst.ClassLoaderInfo;
import com.melsaro.opal.capture.inst.IClassLoaderMap;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.IRMICapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.Od;
import com.melsaro.opal.capture.util.RMIUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;

public class RMICaptureAgent extends AbstractCaptureAgent implements IRMICapture {
    /**
     * Pairs a reflected Method with its capture location; either field can still be null until the
     * other path fills it in. The fields are volatile because they are written under the map lock
     * but read outside it.
     */
    private static class RemoteMethod {
        public RemoteMethod(LocationData location) {
            this.location = location;
        }
        
        private volatile Method method;
        private volatile LocationData location;
    }
    
    private final RemoteCaptureAgent remoteCaptureAgent;
    private final IClassLoaderMap classLoaderMap;
    
    /**
     * Finds the method by hash, initializing the class on a miss, then invokes it between
     * serverBefore and serverAfter. Failures are mapped to RMI exceptions for the caller.
     */
    public Object serverInvoke(Object remote, long methodHash, byte[] coloring, Object[] args, Location loc) throws RemoteException {
        Object frame = null;
        Object retVal = null;
        
        Class remoteClass = remote.getClass();
        
        if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
            Debug.LOG.println("server invoke for: " + methodHash);
            Debug.LOG.println("  --- location id: " + loc.id);
            Debug.LOG.println("  --- class: " + remoteClass.getName());
            Debug.LOG.println("  --- coloring["+coloring.length+"]: " + Od.odRecord(coloring));
            Debug.LOG.flush();
        }
        
        OpenLongObjectHashMap methodMap = getMethodMap(remoteClass);
        RemoteMethod remoteMethod;
        synchronized (methodMap) {
            remoteMethod = (RemoteMethod)methodMap.get(methodHash);
        }
        
        // Entries seeded by serverRemoteMethod carry a location but no Method, so a first call on
        // a class reaches this reflective fill-in.
        if (remoteMethod == null || remoteMethod.method == null) {            
            serverStaticInit(remoteClass);                        
            methodMap = getMethodMap(remoteClass);
            synchronized (methodMap) {
                remoteMethod = (RemoteMethod)methodMap.get(methodHash);
            }
        }
        
        if (remoteMethod != null && remoteMethod.method != null) {
            if (remoteMethod.location == null) {
                // Requires loc to be a LocationData, or the cast fails. Storing it on the entry
                // means later calls reuse this location instead of falling back again.
                remoteMethod.location = (LocationData)loc;
                
                LoggerManager.warning("com.melsaro.opal.capture", 
                    "Found a remote server-side method with no location (" + 
                    remoteMethod.method.getDeclaringClass().getName() + "." + 
                    remoteMethod.method.getName() + "), using default location for " + remoteMethod.location.calleeMethodData.methodName);
            }
            
            try {
                // The frame returned here must reach serverAfter; the finally block passes it
                // along with any throwable, so the hooks are closed even when the call fails.
                frame = remoteCaptureAgent.serverBefore(coloring, remoteMethod.location);

                Throwable throwable = null;
                
                try {
                    if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
                        Debug.LOG.println(" --- server invoking : " + remoteMethod.method.getName());
                    }
                    retVal = remoteMethod.method.invoke(remote, args);                    
                } catch (Throwable t) {
                    throwable = t;
                    // Rethrown so the outer catch clauses below turn it into an RMI-visible
                    // exception.
                    throw t;
                } finally {
                    remoteCaptureAgent.serverAfter(frame, throwable);
                }
          
            } catch (IllegalAccessException iae) {
                iae.printStackTrace();
                throw new java.rmi.UnmarshalException("Unable to call method : " + remoteMethod.method.getName());
            } catch (InvocationTargetException ite) {
                Throwable target = ite.getTargetException();
                if (target instanceof RemoteException) {
                    throw (RemoteException)target;
                } else if (target instanceof RuntimeException) {
                    throw (RuntimeException)target;
                } else {
                    throw new RemoteException("Error: " + target.getMessage(), target);
                }
            } catch (java.lang.Throwable t) {
                LoggerManager.log(
                    "com.melsaro.opal.capture", 
                    Logger.SEVERE, 
                    "Error capturing server-side rmi", 
                    t);
                
                throw new java.rmi.UnmarshalException("Failure calling method: " + remoteMethod.method.getName());
            }
        } else {
            // Reached when the hash is still unknown after serverStaticInit, for example a hash
            // that matches no public instance method.
            throw new java.rmi.UnmarshalException(
                "Unable to find method for method hash " + methodHash + "in class " + remoteClass.getName());
        }   
        return retVal;
    }
    
    /**
     * Resolves the class's map through its class loader's info; the same map object is returned
     * for a class, so locking on it serializes updates per class.
     */
    private final OpenLongObjectHashMap getMethodMap(Class c) {
        ClassLoaderInfo cli = classLoaderMap.getClassLoaderInfo(c.getClassLoader());
        ClassData cd = cli.getClassData(c);
        return cd.getRemoteMethods();
    }
    
    public void serverStaticInit(Class c) {
        try {
        OpenLongObjectHashMap methodMap = getMethodMap(c);
        
        // getMethods also returns inherited public methods, so hashes for superclass and interface
        // methods are registered as well.
        Method[] methods = c.getMethods();
        for (int i = 0; i < methods.length; i++) {
            int modifiers = methods[i].getModifiers();

            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                long hash = RMIUtil.computeMethodHash(methods[i]);
                // Lets invoke succeed even when the declaring class itself is not public.
                methods[i].setAccessible(true);

                synchronized (methodMap) {
                    RemoteMethod remoteMethod = (RemoteMethod)methodMap.get(hash);
                
                    if (remoteMethod == null) {
                        LoggerManager.debug("com.melsaro.opal.capture", 
                            "Found a method not initialized by instrumentation.  " + methods[i].getDeclaringClass().getName() + "." + methods[i].getName() + " (" + hash + ")");                        
                        // The null location is later replaced in serverInvoke by the caller's
                        // location.
                        remoteMethod = new RemoteMethod(null);
                        methodMap.put(hash, remoteMethod);                                            
                    }
                
                    // Setting the Method on an existing entry keeps the location that
                    // instrumentation registered.
                    remoteMethod.method = methods[i];
                }
            }
        }
        } catch (Throwable t) {
            if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
                Debug.LOG.println("Caught exception while caching remote methods of class [" + c.getName() + "] " + t);
                Debug.LOG.flush();
            }
        }
    }
    
    /**
     * Hashes the name and signature the same way serverStaticInit hashes a Method. The new entry
     * replaces any existing one, so a cached Method is dropped until serverStaticInit runs again.
     */
    public void serverRemoteMethod(LocationData location, String methodName, String methodSignature, ClassData classData) {
        OpenLongObjectHashMap methodMap = classData.getRemoteMethods();
        long hash = RMIUtil.computeMethodHash(methodName, methodSignature);
        LoggerManager.debug("com.melsaro.opal.capture", 
            "Initializing remote method location: " + classData.className + "." + methodName + " (" + hash + ")");                        
        synchronized (methodMap) {
            methodMap.put(hash, new RemoteMethod(location));
        }
    }
    
    /**
     * Returns null for null, and wraps only IPfmtRemoteObject instances in a capture proxy; any
     * other object is returned unchanged.
     */
    public Object proxyRemote(Object proxy, Location location) {
        if (proxy == null) {
            return null;
        }
        
        if (proxy instanceof IPfmtRemoteObject) {
            proxy = RMIRemoteProxy.createProxy(proxy, remoteCaptureAgent, location);
        }
        
        return proxy;
    }    
    
    public RMICaptureAgent(RemoteCaptureAgent remoteCaptureAgent, IClassLoaderMap classLoaderMap) {
        this.remoteCaptureAgent = remoteCaptureAgent;
        this.classLoaderMap = classLoaderMap;
    }
}
