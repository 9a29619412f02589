/*
 * Base class for holders of method arguments passed to capture agents, with optional pooling. A
 * static initializer asks the capture module once whether signature pooling is enabled. When it
 * is, getSignaturePool returns the module's pool for a class, getObject takes an instance from a
 * pool, and releaseToPool returns an instance to the pool set on it. Subclasses supply argument
 * access and the released callback.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IObjectPool;

public abstract class MethodSignature
    implements IMethodSignature
{

	protected final static boolean poolingObjects;

	private final static ICaptureModule captureModule;
	
	/**
	 * Gets a IObjectPool for this class
     * @param clazz
     * 			Target Class	
	 * @return IObjectPool object, or null when pooling is disabled
	 */
    public static IObjectPool getSignaturePool(Class clazz)
    {
		// Off also when the module lookup failed, so callers get null rather than an exception.
		if ( poolingObjects )
		{
			return captureModule.getSignaturePool(clazz);
		}
		return null;
    }
    
	
    public static IMethodSignature getObject(IObjectPool objectPool)
    {
    	try
    	{
			// Acquire failures are logged and become a null result, which callers must handle.
			return (IMethodSignature) objectPool.acquire();
    	}
		catch (InstantiationException ie)
		{
			JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Unable to instantiate Method Signature", ie);
		}
		catch (IllegalAccessException iae)
		{
			JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Unable to instantiate Method Signature", iae);
		}
        return null;
    }
	
    static
    {
        boolean poolingOn = false;
        ICaptureModule capture = null;
        try
        {
            capture = (ICaptureModule) AnyProxy.getModule("capture");
            poolingOn = capture.isSignaturePoolingEnabled();
        }
        catch (RuntimeException e)
        {
            // A null module from getModule fails with a NullPointerException on the following
            // call, which is caught here like any RuntimeException.
            poolingOn = false;
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring capture module proxy", e);
        }
        finally
        {
        	// Assigning in finally gives both final fields a value whether the try completes or
        	// the catch runs.
        	poolingObjects = poolingOn;
        	captureModule = capture;
        }
    }


    // This status field is always available regardless of pooling eligibility.
    private transient int _reusableStatus;

    public int getStatus()
    {
        return _reusableStatus;
    }


    public void setStatus(int status)
    {
       _reusableStatus = status;
    }

    public abstract int getArgCount();


    public abstract Object getArg(int index);
    public abstract void setArg(int index, Object argValue);
    public abstract Object[] getArgs();
    public abstract Class getSignature(int index);
    public abstract void released();
    
    
    
    private transient IObjectPool _objectPool = null;

    public void setObjectPool(IObjectPool objectPool)
    {
    	_objectPool = objectPool;
    }
    
    public IObjectPool getObjectPool()
    {
    	return _objectPool;
    }
    
	/**
	 * Return this signature to the pool.
	 */
	public void releaseToPool()
	{
    	// With no pool set, releasing does nothing.
    	if (_objectPool != null)    		
    	{
    		_objectPool.release(this);
    	}		
	}
    
	
	
	/**
	 * Prints usage and exits unless exactly one class name is given.
	 */
    public static void main(String[] args) throws Exception {
    	// With exactly one argument, main returns without doing anything further.
    	if( args.length != 1 ) {
    		System.err.println("Specify class to check:");
    		System.err.println("Method Signature [signature class name]");
    		System.err.println("  Example: java MethodSignature ArgEStoreEvent");
    		System.exit(1);
    	}
    }

    public static void testSignature(String className) throws Exception {
    }
    
    
}
