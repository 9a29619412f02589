package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * A map of class data. used during instrumentation.
 * <p>Map consists of a cache and a persisted store. If a particular class requested struct isnt in the cache, its searched for in the persisted store. If its still not found, its parsed out of the loaded class & then persisted.
 * <p>Each cache entry is indexed by the fully qualified dotted classname.
 */
public class ClassMap extends AbstractModuleObject implements ILoggerDefines
{
	private static final int DEFAULT_CACHE_SIZE = 500;

	private MRUHashMap cachedClassDetails;

	private IClassMapPersister persister;

	/**
	 * Intialize the class map - uses the cache size defined in the module properties.
	 *
	 * @param aModule the module to which the class map belongs
	 */
	public void initialize(IModule aModule)
	{
		//Intialize the class map
		super.initialize(aModule);
		persister =
			(IClassMapPersister)aModule.getObjectByType(IClassMapPersister.class);
		int size = aModule.getModuleProperties().getProperty("class.map.cache.size", DEFAULT_CACHE_SIZE);
		cachedClassDetails = new MRUHashMap(size);
	}

	public ClassMap()
	{
		super();
	}

	/**
	 * Instantiate a class map using the supplied persister.
	 * @param aPersister will be used to persite all class details instantiated during instrumentation
	 * @param cacheSize the size of the internal cache used
	 */
	public ClassMap(IClassMapPersister aPersister, int cacheSize)
	{
		super();
		persister = aPersister;
		cachedClassDetails = new MRUHashMap(cacheSize);
	}

	/**
	 * Get a list of all class names in the map.  Derives from persisted store if available - else gets it from cached classDetails
	 * @return set of class names
	 */
	public List getClassNames()
	{
		if (persister != null)
		{
			return persister.getClassNames();
		}
		else
		{
			return new LinkedList(cachedClassDetails.keySet());
		}
	}

	/**
	 * Get the root of the heirarchical class & path structure of the packages represensted in the class map's persisted store
	 * @return root package - contains nested packages and classes
	 */
	public IPersistedPackage getRootPackage()
	{
		if (persister != null)
		{
			return persister.getRootPackage();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get a classDetail for a classname/classLoader combination
	 * @param aJavaClass  the java class for which the classDetail must be returned - may be null
	 * @param classLoader the classloader used to load the java class or the class from which it is to be loaded - may be null
	 * @param shouldLoadSupers a class detail may ask for superclass class details to be built when building a class detail. This prevents recursive loops of intanstiating a class when asking for support.
	 * @return the class detial requested - instance may be from the cache/persisted cache or newly instantiated
	 */
	public ClassDetail getClassDetail(JavaClass aJavaClass, ClassLoader classLoader, boolean shouldLoadSupers)
	{
		return getClassDetail(aJavaClass.getClassName(), aJavaClass, classLoader, shouldLoadSupers);
	}

	/**
	 * Get a class detial for a class name/class loader combination
	 * @param className the name of the class to be loaded - may not be null
	 * @param classLoader the class loader to be used to find the class to be loaded. if null the system classLoader is used.
	 * @return the class detail requested - instance may be from the cache/persisted cache or newly instantiated
	 */
	public ClassDetail getClassDetail(String className, ClassLoader classLoader, boolean isInLoadingSequence)
	{
		ClassDetail retVal = getClassDetail(className, null, classLoader, isInLoadingSequence);
		if ((retVal == null) && (classLoader != null) && isInLoadingSequence)
		{
			try
			{
				Class.forName(className, false, classLoader);
				retVal = getClassDetail(className, null, classLoader, isInLoadingSequence);
			}
			catch (Exception e)
			{
				LoggerManager.log(getClass().getPackage().toString(), Logger.SEVERE, "Failed to preload " + className, e);
			}

		}
		return retVal;
	}

	/**
	 * Get a class detail from the classmap, using a system classLoader and using heirarchy parsing to get info on superclasses.
	 * @param className name of the class
	 * @return class detail
	 */
	public ClassDetail getClassDetail(String className)
	{
		return getClassDetail(className, null, true);
	}

	/**
	 * Get a class detail given classname, javaClass & classloader
	 * @param className name of class
	 * @param aJavaClass may be null - javaclass from which the class should be parsed
	 * @param classLoader classLoader from which the class could be loaded if not provided via aJavaClass. Must be null for system loading.
	 * @param isInLoadingSequence a class detail may ask for superclass class details to be built when building a class detail. This prevents recursive loops of intanstiating a class when asking for support.
	 * @return the class detail requested
	 */
	private ClassDetail getClassDetail(String className, JavaClass aJavaClass, ClassLoader classLoader, boolean isInLoadingSequence)
	{
		boolean createdOrReparsed = false;
		boolean isAdditionNecessary = false;
		ClassDetail classDetail = null;
		synchronized (cachedClassDetails)
		{
			classDetail = (ClassDetail)cachedClassDetails.get(className);
		}

		if (classDetail == null)
		{
			// May be in persister
			if (persister != null)
			{
				classDetail = persister.find(className);
				if (classDetail != null)
				{
					isAdditionNecessary = true;
					classDetail.setClassMap(this); // back pointer from class detail to class map
				}
			}
		}

		// not in cache - not in persister
		if (classDetail == null)
		{
			if (aJavaClass != null)
			{
				classDetail = new ClassDetail(this, aJavaClass, classLoader, isInLoadingSequence);
			}
			else
			{
				classDetail = new ClassDetail(this, className, classLoader, isInLoadingSequence);
			}
			createdOrReparsed = true;
		}
		if (aJavaClass != null && !createdOrReparsed)
		{

			if (classDetail.checkSum == 0)
			{
				classDetail = new ClassDetail(this, aJavaClass, classLoader, isInLoadingSequence);
				createdOrReparsed = true;
			}
			else
			{
				Checksum gentleCheckSum = new CRC32();
				byte[] classBytes = aJavaClass.getBytes();
				gentleCheckSum.update(classBytes, 0, classBytes.length);
				long checkSum = classDetail.checkSum;
				if (checkSum != gentleCheckSum.getValue())
				{
					LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG, className + " in cache but checksum different (map checksum=" + checkSum
						+ ",new checksum=" + gentleCheckSum.getValue() + "), rebuilding");
					classDetail = new ClassDetail(this, aJavaClass, classLoader, gentleCheckSum, isInLoadingSequence);
					createdOrReparsed = true;
				}
			}

		}

		if (classDetail != null)
		{
			if (createdOrReparsed || isAdditionNecessary)
			{
				synchronized (cachedClassDetails)
				{
					cachedClassDetails.put(className, classDetail);
				}
			}
			if (persister != null && createdOrReparsed)
			{
				persister.update(classDetail);
			}
		}

		return classDetail;
	}

	/** Determine if a particular class detail is in the class map.
	 * @param className class name to be checked
	 * @return true is classdetail is in map
	 */
	boolean isClassDetailInMap(String className)
	{
		synchronized (cachedClassDetails)
		{
			return (cachedClassDetails.get(className) != null);
		}
	}

	/**
	 * Update the supplied class detial in the persisted store for class details.
	 * @param classDetail the class detail to be added or updated in the persisted store.
	 */
	public void update(ClassDetail classDetail)
	{
		synchronized (cachedClassDetails)
		{
			cachedClassDetails.put(classDetail.className, classDetail);
		}
		if (persister != null)
		{
			persister.update(classDetail);
		}
	}

	/**
	 * Delete a class detial in the persisted store
	 * @param classDetail class detail to delete
	 */
	public void delete(ClassDetail classDetail)
	{
		delete(classDetail.className);
	}

	/**
	 * Delete a class detail for a particular class name.
	 * @param className the name of the class for which the class detail is to be deleted
	 */
	public void delete(String className)
	{
		synchronized (cachedClassDetails)
		{
			cachedClassDetails.remove(className);
		}
		if (persister != null)
		{
			persister.delete(className);
		}
	}

	/**
	 * Get updates (deleted & newly added class details) from the class map.  this method supports iteration across multiple offset
	 * requests by class names.
	 * @param lastRefreshProbeTime time of last probe
	 * @param maxResults maximum number of results to return
	 * @param startAfterClassName first class name
	 * @return max list of updates (deleted & newly added), possibly more updates not included in this set; null if there is no persister
	 */
	public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int maxResults, String startAfterClassName)
	{
		ClassMapUpdates classMapUpdates = null;
		if (persister != null)
		{
			classMapUpdates = persister.getClassMapUpdates(lastRefreshProbeTime, maxResults, startAfterClassName);
		}
		return classMapUpdates;
	}
}
