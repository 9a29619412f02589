/*
 * Puts generated class bytes into a given ClassLoader. loadGeneratedClass defines the class
 * through a reflected merc_loadClass method when the loader has one, then resolves and initializes
 * it with Class.forName. When no such method is used, the bytes are parked in immediateDataMap
 * under their loader, and findGeneratedClass hands them out once for a matching class name.
 * Otherwise findGeneratedClass asks the signature factory for the bytes.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;
import com.melsaro.opal.capture.util.WeakMRUHashMap;

import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.Map;

/**
 * A helper class for general stuff related to generated classes.
 */

public class GeneratedClassHelper
	extends AbstractModuleObject
	implements ILoggerDefines
{
	/**
	 * Lets only the first call without a load method outside JRockit mode throw; later such calls
	 * go on to the registered-bytes path.
	 */
	private static boolean nullLoadClassLoggedOnce = false;

	private static final Method mercLoadClassMethod =
		findLoadClassMethod(ClassLoader.class);

	/**
	 * Holds one pending class per loader: registering again for the same loader replaces the
	 * earlier entry; access is synchronized on the map itself.
	 */
	private static Map immediateDataMap = new WeakMRUHashMap(100);

	public static void registerImmediateClassData(ClassLoader classLoader, String className, byte[] classData)
	{
		ImmediateData data = new ImmediateData(className, classData);
		synchronized(immediateDataMap)
		{
			immediateDataMap.put(classLoader, data);
		}
	}

	public static byte[] findGeneratedClass(String className, ClassLoader classLoader)
	{
		byte[] ret = null;

		// First check my immediate data map

		synchronized(immediateDataMap)
		{
			// The entry is removed only when the class name matches, so each parked class is
			// served once and entries for other names stay put.
			ImmediateData data = (ImmediateData)immediateDataMap.get(classLoader);
			if (data != null && data.className.equals(className))
			{
				immediateDataMap.remove(classLoader);
				return data.classData;
			}
		}

		SignatureClassFactory factory = AbstractInstrumentationPoint.getSignatureFactory();
		if (factory != null)
		{
			SignatureClassFactory.Signature sig = factory.getSignature(className, classLoader);
			if (sig != null)
			{
				ret = sig.getClassData(classLoader);
			}
		}
		return ret;
	}

	private static class ImmediateData
	{
		final String className;
		final byte[] classData;

		public ImmediateData(String className, byte[] classData)
		{
			this.className = className;
			this.classData = classData;
		}
	}

	/**
	 * Looks up only public methods via getMethod and returns null when the loader class lacks
	 * merc_loadClass. If setAccessible throws SecurityException, the error is logged but the
	 * method already found is still returned.
	 */
	private static Method findLoadClassMethod(Class loaderClass)
	{
		String methodName = "merc_loadClass";
		Method tmpMethod = null;
		try
		{
			tmpMethod = loaderClass.getMethod(methodName,
					new Class[] {String.class,
								 byte[].class});
			tmpMethod.setAccessible(true);				
		}
		catch (SecurityException se)
		{
			LoggerManager.severe("com.melsaro.opal.capture", "Could not make method "+methodName+" accessible");
		}
		catch (NoSuchMethodException nsme)
		{
		}
		return tmpMethod;
	}


	public static Class loadGeneratedClass(ClassLoader classLoader, String className, byte[] classData)
		throws CantLoadGeneratedClassException
	{
		Method loadClassMethod = mercLoadClassMethod;

		if (loadClassMethod == null)
		{
			if (!ProbeEnvironment.jrockitMode)
			{
				if (!nullLoadClassLoggedOnce)
				{
					nullLoadClassLoggedOnce = true;
					throw new ClassLoaderNotInstrumentedException("Unable to find load method in ClassLoader");
				}
			}
			else
			{
				// In JRockit mode, look for the merc load method on the loader's own class.
				// URLClassLoaders are skipped and fall back to the immediate data map.
				if (!(classLoader instanceof URLClassLoader))
				{
					// Non-URLClassLoader loaders must declare merc_loadClass themselves, or
					// loading fails here.
					loadClassMethod = findLoadClassMethod(classLoader.getClass());
					if (loadClassMethod == null)
					{
						throw new ClassLoaderNotInstrumentedException("Unable to find load method in ClassLoader: "+ classLoader.getClass().getName());
					}
				}
			}
		}

		Class ret = null;
		try
		{
			if(loadClassMethod == null)
			{
				registerImmediateClassData(classLoader, className, classData);
			}
			else
			{
				Object[] args = new Object[] {className, classData};
				ret = (Class)loadClassMethod.invoke(classLoader, args);
			}
			// Class.forName with initialize true runs the class's static initializer and replaces
			// the result of merc_loadClass; on the registered-bytes path it is the only loading
			// step.
			ret = Class.forName(className, true, classLoader);
			return ret;
		}
		catch (ClassNotFoundException e)
		{
			String message = "Failed to load class "+ className + " in ClassLoader: "+classLoader.getClass().getName();
			throw new CantLoadGeneratedClassException(message, e);
		}
		catch (java.lang.reflect.InvocationTargetException ite)
		{
			// The cause is unwrapped so it carries what merc_loadClass itself threw.
			throw new CantLoadGeneratedClassException("Error calling method "+loadClassMethod.getName(), ite.getTargetException());
		}
		catch (IllegalAccessException iae)
		{
			throw new CantLoadGeneratedClassException("Error calling method "+loadClassMethod.getName(), iae);
		}
	}

	/**
	 * Prints BCELUtil's text for the method's bytes to standard output; any Throwable is caught
	 * and printed.
	 */
	protected static void _dumpMethod(com.melsaro.apache.bcel.classfile.Method method)
	{
		try
		{
			java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
			method.dump(new java.io.DataOutputStream(data));
			byte[] methodData = data.toByteArray();
			String methodCode = com.melsaro.opal.capture.inst.BCELUtil.codeToString(methodData, method);
			System.out.println("Method: "+methodCode);
		}
		catch (java.io.IOException ioe)
		{
			ioe.printStackTrace();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
}
