/*
 * Wraps a client-side remote object in a dynamic proxy whose handler is this class. Calls on the
 * object's Remote interfaces are reported to an IRemoteCapture agent and rerouted through
 * IPfmtRemoteObject.xinvoke with the method name, its RMI hash, a correlation color and the
 * original arguments. Other calls go straight to the wrapped object by reflection. createProxy
 * keeps one handler per object in a weak cache, so wrapping the same object again reuses its
 * proxy. Remote objects passed as arguments to, or returned from, rerouted calls are wrapped as
 * well.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;
import com.melsaro.opal.capture.proxy.ICorrelationColor;
import com.melsaro.opal.capture.proxy.IRemoteCapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.RMIUtil;
import com.melsaro.opal.capture.util.WeakHashMap;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * This class is responsible for invoking RMI calls.  Some of these calls
 * are proxied, while others are performed straight through.
 *
 */
public class RMIRemoteProxy implements ILoggerDefines, InvocationHandler {

	/**
	 * Holds the generated proxy, or the wrapped object itself when proxy creation failed.
	 */
	private Object proxy = null;
	private Object proxiedObject = null;
	private Location location;
	private IRemoteCapture agent;
	/**
	 * Interfaces declared directly by the wrapped object's class that extend Remote; only methods
	 * declared by one of these are rerouted.
	 */
	private List remoteInterfaces = null;
	    
	/**
	 * Resolved once per class load; if the lookup fails it stays null, and every call then goes
	 * straight through uncaptured.
	 */
	private static Method xInvokeMethod = null;

	static {
	    try {
	        Class c = IPfmtRemoteObject.class;
	        xInvokeMethod = c.getMethod("xinvoke", IPfmtRemoteObject.XINVOKE_ARG_TYPES);
	    } catch (NoSuchMethodException nsme) {
	        LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error looking up invoke method", nsme);
	    }
	}
    
    /**
     * Values are WeakReferences to handlers, so a cache entry alone does not keep a handler alive;
     * a cleared reference is treated like a miss.
     */
    private static final Map proxyCache = new WeakHashMap();    
    
    public static Object createProxy(Object ob, IRemoteCapture agent, Location location) {
        RMIRemoteProxy proxyObject = null;
        
        // An object that is already a proxy driven by this class is returned as it is, which
        // avoids wrapping a proxy again.
        if (ob instanceof IPfmtRemoteObject 
            && Proxy.isProxyClass(ob.getClass()) 
            && Proxy.getInvocationHandler(ob) instanceof RMIRemoteProxy) {
            //If already a proxy, just return
            return ob;
        }
                    
        synchronized (proxyCache) {
            WeakReference weakRef = (WeakReference)proxyCache.get(ob);
            if (weakRef != null) {
                proxyObject = (RMIRemoteProxy)weakRef.get();
            }
            if (proxyObject == null){
                proxyObject = new RMIRemoteProxy(ob, agent, location);
                proxyCache.put(ob, new WeakReference(proxyObject));
            } else if (proxyObject.getProxiedObject() != ob) {
                proxyObject = new RMIRemoteProxy(ob, agent, location);
                proxyCache.put(ob, new WeakReference(proxyObject));
            }                                         
        }
        
        // When proxy construction failed this is ob itself, so callers still receive a usable,
        // though uncaptured, object.
        return proxyObject.getProxy();
    }
                                            
    public Object getProxy(){
        return this.proxy;
    }
    
    public Object getProxiedObject() {
        return proxiedObject;
    }
    
    public String getType() {
        return "client side";
    }            
			              
    public Object invoke(Object ob, Method method, Object[] args) throws Throwable {        
    	Object ret = null;

		Object _proxiedObject = this.getProxiedObject();
		boolean client = false;
    			
		// A call counts as a client call only when the wrapped object is an IPfmtRemoteObject and
		// the method's declaring interface is in remoteInterfaces. For example, toString is
		// declared by Object, so it passes straight through.
		if (_proxiedObject instanceof IPfmtRemoteObject) {
		    Class declarer = method.getDeclaringClass();
		    if (remoteInterfaces.contains(declarer)) {
		        client = true;
		    }
		}
		
		ret = _clientInvoke(ob, method, args, client);
		
        return ret;
    }
    
    private Object _checkReference(Object ref){
        Object ret = ref;
        // Remote arguments and results are wrapped so that calls made later through them are
        // captured too.
        if (ref != null && ref instanceof Remote) {
            ret = createProxy(ref, agent, location);
        }
        return ret;
    }

    private Object _clientInvoke(Object ob, Method method, Object args[], boolean client) throws Throwable {
        ICorrelationColor coloring = null;

        Object _proxiedObject = this.getProxiedObject();
        
        // With xinvoke available the call is rewritten: the method becomes xinvoke and the
        // arguments become a four-element array of name, hash, color and the original args.
        if (client && xInvokeMethod != null) {
            String methodName = method.getName();
            
                        
            coloring = agent.beginClientInvoke(null, null, _proxiedObject, location);

            if (args != null) {
                // Elements are replaced in place in the args array the proxy received, before that
                // array is packed into slot 3.
                for (int i = 0; i < args.length; i++) {
                    args[i] = _checkReference(args[i]);
                }
            }
            
            // The hash must match what the server side computes with RMIUtil, so serverInvoke can
            // find the same Method.
            Long hash = new Long(RMIUtil.computeMethodHash(method));
            
            Object[] xInvokeArgs = new Object[4];
            xInvokeArgs[0] = methodName;
            xInvokeArgs[1] = hash;
            xInvokeArgs[2] = coloring.getCorrelationColor();
            xInvokeArgs[3] = args;

            args = xInvokeArgs;
            method = xInvokeMethod;
            
        }
        
        Object ret = null;        
        try {                
            ret = __invoke(_proxiedObject, method, args);
        } finally {            
            // finishClientInvoke runs even when the call throws, and its own failure is only
            // logged so it cannot mask the call's exception. The result is wrapped only for
            // rerouted calls.
            if (coloring != null) {
                try {
                    agent.finishClientInvoke(coloring);
                } catch (Throwable t) {
                    LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error logging rmi entry", t);
                }
                ret = _checkReference(ret);
            }
        }
        
        return ret;
    }
    
    /**
     * Unwraps InvocationTargetException so the caller sees the target's own exception; an
     * IllegalAccessException is logged instead and null is returned.
     */
    private Object __invoke(Object ob, Method m, Object[] args) throws Throwable {
        Object ret = null;
        try {
            ret = m.invoke(ob, args);               
        } catch(IllegalAccessException iae) {                
            LoggerManager.log("com.melsaro.opal.capture", 
                Logger.SEVERE, 
                "Error invoking " + m.getName() + " on " + ob.getClass().getName(), 
                iae);
        } catch(InvocationTargetException ite) {            
            throw ite.getTargetException();
        }            
        return ret;
    }
    
    private String __debugClassList(Class[] classes) {
        // Renders names as "{A,B}", for example "{java.rmi.Remote,java.io.Serializable}".
        StringBuffer buf = new StringBuffer("{");
        for (int i = 0; i < classes.length; i++) {
            if (i > 0) {
                buf.append(",");
            }
            buf.append(classes[i].getName());
        }
        buf.append("}");
        return buf.toString();
    }
    
    private String __debugClassList(List classes) {
        StringBuffer buf = new StringBuffer("{");
        for (Iterator i = classes.iterator(); i.hasNext(); ) {
            // The buffer starts as "{", so a length above 1 means a name was already appended and
            // a comma is needed.
            if (buf.length() > 1) {
                buf.append(",");
            }
            Class c = (Class)i.next();
            buf.append(c.getName());
        }
        buf.append("}");
        return buf.toString();
    }
    
    public RMIRemoteProxy(Object object, IRemoteCapture agent, Location location){
        
        this.proxiedObject = object;
        this.location = location;
        this.agent = agent;
        Class objectClass = object.getClass();
        // getInterfaces returns only the interfaces the class itself declares, so interfaces
        // implemented only by a superclass are neither proxied nor counted as remote.
        Class[] interfaces = objectClass.getInterfaces();
        
        try {
            remoteInterfaces = new ArrayList();

            //identify remote interfaces
            for (int i = 0; i < interfaces.length; i++) {
                if (Remote.class.isAssignableFrom(interfaces[i])) {
                    remoteInterfaces.add(interfaces[i]);
                }
            }
            //create a proxy for the object's class loader.
            Class pClass = Proxy.getProxyClass(objectClass.getClassLoader(), interfaces);
            // The proxy class is generated in the object's own class loader so its interfaces
            // resolve there, and it is instantiated through the constructor that takes the
            // handler.
            Constructor proxyConstructor = pClass.getConstructor(
            		new Class[] { InvocationHandler.class });
            proxy = proxyConstructor.newInstance(new Object[] { this });
        }
        catch (Exception e) {
            // On any failure the object itself stands in as the proxy, so createProxy hands back
            // the unwrapped object and its calls are not captured.
            proxy = object;
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                "RmiRemoteProxy: unable to create proxy for object Class " + objectClass,
                e);
        }
    }

}
