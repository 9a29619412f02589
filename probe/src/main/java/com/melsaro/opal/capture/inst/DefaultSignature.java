package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.proxy.MethodSignature;

/**
 * Method signature backed by argument and type arrays, taken from a pool when one is available.
 */
public class DefaultSignature extends MethodSignature
{
	/**
	 * Get a signature for the arguments and types specified.
	 * @param args argument values for the signature
	 * @param types arguments types for the signature
	 * @return signature for the arguments and types
	 */
	public static IMethodSignature get(Object[] args, Class[] types)
	{
		DefaultSignature ret = null;
		if (objectPool != null)
		{
			ret = (DefaultSignature)MethodSignature.getObject(objectPool);
		}
		else
		{
			ret = new DefaultSignature();
		}
		ret.init(args, types);
		return ret;
	}

	private static final IObjectPool objectPool = MethodSignature.getSignaturePool(DefaultSignature.class);

	/**
	 * Push data into signature to describe itself.
	 * @param anArgsArray argument values
	 * @param aTypesArray argument types
	 */
	public void init(Object[] anArgsArray, Class[] aTypesArray)
	{
		args = anArgsArray;
		types = aTypesArray;
	}

	/**
	 * Contructor.
	 */
	public DefaultSignature()
	{
		super();
	}

	/**
	 * Return the size of the arguments. Could be an issue if argument length could change
	 * @return int - the number of arguments
	 */
	public int getArgCount()
	{
		if (args == null)
		{
			return 0;
		}
		return args.length;
	}

	/**
	 * Returns the object value of a method signature argument.
	 * @param index the index of the argument (from 0)
	 * @return the object value
	 */
	public Object getArg(int index)
	{
		return args[index];
	}

	/**
	 * Sets the value of a method signature argument.
	 * @param index the index of the argument (from 0)
	 * @param arg the new value for the argument
	 */
	public void setArg(int index, Object arg)
	{
		args[index] = arg;
	}

	/**
	 * Returns the arguments as an object array.
	 * @return the arguments in an object array Do not modify contents of array if you wish the proxy to use them
	 */
	public Object[] getArgs()
	{
		return args;
	}

	/**
	 * Returns the type of an object value of a method signature argument.
	 * @param index the index of the argument (from 0)
	 * @return the type of the object
	 */
	public Class getSignature(int index)
	{
		return types[index];
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.api.IMethodSignature#released()
	 */
	public void released()
	{
		if (args != null)
		{
			for (int i = 0; i < args.length; i++)
			{
				args[i] = null;
			}
		}			
	}

	/**
	 * Array of arguments used to describe myself.
	 */
	private Object[] args;

	/**
	 * Array of types passed in - may be the only full description of the arguments - if some of these arguments were null during instrumentation, there's no other way to discover the exact signature.
	 * <b>note:</b> types may differ from arguments object class{es} in something as obvious as primitives {e.g. long argument could be passed into method as integer - and value types list as integer}
	 */
	private Class[] types;
}
