package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.api.IReusable;

import java.util.HashMap;
import java.util.Iterator;

/**
 * a generic means of recycling objects through an acquire/reconstitute
 * pattern.
 * - It manages a soft cap on the number of objects allowed to the pool. So in
 * the case of a lack of a released object when a acquire request is made it
 * will provide a brand new object. It basically becomes the way we make any
 * object.
 * - The default implementation is to make a new instance of the declared class,
 * but a IObjectPool.Alloc object may be supplied to make objects,
 * actually as will work for any class and will be explained next, so the
 * allocation of objects is easier to manage.
 *
 * One extension is the ability to hand out any object so long as it have the
 * same netClass object that the original declared class has.  This is done with
 * the a pool that is keyed off of the netClass object, using the same rules as
 * the basic pooling.
 */
public class ReusableObjectPool extends HashMap implements ILoggerDefines, IObjectPool {
    /**
     * for debugging we can track and report metrics
     */
    protected final boolean TRACK_HIT_RATES;

    /**
     * this is the object pooling once we've establish a pooled object class
     * netClass we go to only objects of that netClass having gone to the
     * supplied or inferred pooling schemes.
     */
    // we'll keep all the things that the user supplied for later dynamic allocation.
    protected final int maxLength;
    protected final Class specificClass;
    protected final IObjectPool.Alloc specificAllocator;

    // the underlying pooling of objects.
    protected final IReusable[] specificPool;
    private int nextSpecificIndex;
    private int numberOfSpecificObjects;
    private boolean preallocate;

    // tracking of pooling overhead.
    protected int specificAcquireCalls = 0;
    protected int specificReleaseCalls = 0;
    protected int specificIgnoredReleases = 0;
    protected int specificCacheMisses = 0;
    protected int specificCacheHits = 0;

    public IObjectPool.Alloc getSpecificAllocator() {
        return specificAllocator;
    }

    /**
     * a constructor that allows any object to be passed through a permanent
     * dynamic allocation queue. The caps/hit rate is still established and
     * tracked but the net result means that any object passed in will be
     * acquired with all the benefit of pooling. The lingering detriment is that
     * object allocation must be supported by an allocator.
     *
     * @param maxLength      the largest number of pooled objects to be maintained.
     * @param preallocate    pre-allocate the objects at the fist request rather than
     *                       at the first call to acquire.
     */
    public ReusableObjectPool(int maxLength, boolean preallocate) {
        this.maxLength = maxLength;
        this.specificAllocator = null;

        nextSpecificIndex = -1;
        numberOfSpecificObjects = 0;
        this.preallocate = preallocate;

        this.specificPool = null; // no pooling for non-defined / forced object classes.
        this.specificClass = null;

        TRACK_HIT_RATES = false;
    }

    public ReusableObjectPool(int maxLength) {
        this(maxLength, false);
    }

    public ReusableObjectPool() {
        this(25);
    }

    /**
     * a constructor for a pool of objects to be specified for a particular
     * class. So pool will particularly hand out objects of that class and of
     * no other class.
     *
     * @param objectClass     the kind of object to be pooled.
     * @param objectAllocator objects of the declared netClass are constructed where
     *                        this IObjectPool.Alloc is supplied.
     * @param maxLength       the largest number of pooled objects to be maintained.
     */
    public ReusableObjectPool(Class objectClass, IObjectPool.Alloc objectAllocator, int maxLength) throws IllegalArgumentException {
        this(objectClass, objectAllocator, maxLength, false);
    }

    /**
     * a constructor for a pool of objects to be specified for a particular
     * class. So pool will particularly hand out objects of that class and of
     * no other class.
     *
     * @param objectClass     the kind of object to be pooled.
     * @param objectAllocator objects of the declared netClass are constructed where
     *                        this IObjectPool.Alloc is supplied.
     * @param maxLength       the largest number of pooled objects to be maintained.
     * @param preAllocate     pre-allocate the objects at construction rather than
     *                        at the first call to acquire.
     */
    public ReusableObjectPool(Class objectClass, IObjectPool.Alloc objectAllocator, int maxLength, boolean preAllocate) throws IllegalArgumentException {
        this(objectClass, objectAllocator, maxLength, preAllocate, false);
    }

    /**
     * a constructor for a pool of objects to be specified for a particular
     * class. So pool will particularly hand out objects of that class and of
     * no other class.
     *
     * @param objectClass     the kind of object to be pooled.
     * @param objectAllocator objects of the declared netClass are constructed where
     *                        this IObjectPool.Alloc is supplied.
     * @param maxLength       the largest number of pooled objects to be maintained.
     * @param preAllocate     pre-allocate the objects at construction rather than
     *                        at the first call to acquire.
     * @param trackHitRate    track the usage statistics to identify a hit-rate.
     */
    public ReusableObjectPool(Class objectClass, IObjectPool.Alloc objectAllocator, int maxLength, boolean preAllocate, boolean trackHitRate) throws IllegalArgumentException {
        // now we know what size we desire for the pool and will be getting objects of a particular type also.
        this.maxLength = maxLength;
        specificClass = objectClass;
        specificAllocator = objectAllocator;

        nextSpecificIndex = -1;
        numberOfSpecificObjects = 0;
        specificPool = new IReusable[maxLength];
        preallocate = preAllocate;

        TRACK_HIT_RATES = trackHitRate;

        if (preAllocate) {
            // preallocate all objects up to maxLength.
            try {
                for (int i = 0; i < maxLength; i++) {
                    IReusable object = newObject(specificClass);
                    object.setStatus(1); // needs release
                    numberOfSpecificObjects++;
                    preRelease(object);
                }
            }
            catch (InstantiationException ie) {
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Unable to pre-allocated object of type : " + specificClass, ie);
            }
            catch (IllegalAccessException iae) {
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Unable to pre-allocated object of type : " + specificClass, iae);
            }
        }
    }

    /**
     * the supplied IObjectPool.Alloc, or the default object alloc,
     * assuming one wasn't supplied to the ObjectPool or to the Allocator
     * returning the object, is used to allocation of the pool's rquested
     * object.  If you're after a pool of one class, having supplied it to the
     * pool configuration, the obtained object will explicitly be of that netClass
     * type. If a pool of objects of 'any' class were requested, then the
     * allocator may allow this with an ignored netClass type, or may actually
     * problematically pick a type of its choosing, say via allocation by
     * netClass name.
     *
     * @param objectClass for the allocation the allocation pool object can
     *                    inspect the requested object type but its actual construction is at its discretion.
     * @return a pool extended object of the type requested or another suitable
     *         type when the pool is configured for 'all' pooled objects or .
     * @throws InstantiationException if it is a matter of resolving a netClass name.
     * @throws IllegalAccessException lack of access to the subject object.
     */
    protected IReusable newObject(Class objectClass) throws InstantiationException, IllegalAccessException {
        IReusable ret = null;
        try {
            if (specificAllocator != null) {
                ret = (IReusable) specificAllocator.newObject(objectClass);
            }
            if (ret == null) {
                ret = (IReusable) objectClass.newInstance();
            }
        } catch (ClassCastException cce) {
            LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Invalid pooled object not IReusable : " + objectClass);
        }

        // initialize if an IReusable object.  otherwise, ignore pooling on the
        // grounds that we're more interested in the object relative to its netClass
        // and more so its 'content' than 'state'
        if (ret != null) {
            ret.setObjectPool(this);
        }
        return ret;
    }

    /**
     * Obtains a IReusable object of the type declared in the pool,
     * constructing the object where necessary with the supply IObjectAlloc.
     * This will return null if the pool is not configured for obtaining
     * objects of this particular netClass to be acquired.
     *
     * @return the retrieves pooled object or null if an object could not be aquired
     * @throws InstantiationException if an object could not be constructed.
     * @throws IllegalAccessException for access to the construction of the object.
     */
    public Object acquire() throws InstantiationException, IllegalAccessException {

        // we only hand out objects of the specific class, so without one return null.
        if (specificClass == null) {
            return null;
        }

        IReusable ret = null;
        boolean allocateNew = false;
        int newStatus = 0;
        synchronized (this) {
            // Aquire counting
            if (TRACK_HIT_RATES) {
                specificAcquireCalls++;
            }

            // still have an object available.
            if (nextSpecificIndex >= 0) {
                ret = specificPool[nextSpecificIndex--];
                newStatus = 1; // needs release

                // hit/miss counting
                if (TRACK_HIT_RATES) {
                    specificCacheHits++;
                }
            } else {
                // if we haven't hit the maximum for object allocation by this object
                // pool, we'll return a brand new object so we grow to the max allowed.
                if (TRACK_HIT_RATES) {
                    specificCacheMisses++;
                }
                allocateNew = true;
                if (numberOfSpecificObjects < specificPool.length) {
                    numberOfSpecificObjects++;
                    newStatus = 1; // needs release
                } else {
                    // we're maxed out. The new object is handed out but will
                    // not be taken back into the pool on release.
                    newStatus = 3;
                }
            }
        }// sync

        if (allocateNew) {
            ret = newObject(specificClass);
        }
        // if nothing could be allocated, the call below throws a NullPointerException.

        ret.setStatus(newStatus);
        return ret;
    }

    /**
     * Obtains a IReusable object of the type declared in the
     * pool, constructing the object where necessary with the supply
     * IObjectPool.Alloc.  Without a specific class of its own the pool
     * delegates to a sub-pool kept per requested class.
     *
     * @param objectClass     the kind of object to be pooled.
     * @param objectAllocator objects of the declared netClass are constructed where
     *                        this IObjectPool.Alloc is supplied.
     * @return the retrieves pooled object or null if an object could not be
     *         retrieved
     * @throws InstantiationException if an object could not be constructed.
     * @throws IllegalAccessException for access to the construction of the object.
     */
    public Object acquire(Class objectClass, IObjectPool.Alloc objectAllocator) throws InstantiationException, IllegalAccessException {
        // if this object pool is already setup for a specific class
        if (specificClass != null) {
            // ignore where you talk to us however we keep pools a track of the particular
            // kind of things by netClass. So we only handle the call da particular
            // netClass we were designed to focus on.
            return acquire();
        }

        ReusableObjectPool subPool = null;
        synchronized (this) {
            // dig up a pool-pool, a pool of pools keyed by netClass.
            subPool = (ReusableObjectPool) get(objectClass);
            if (subPool == null) {
                subPool = new ReusableObjectPool(objectClass, objectAllocator, maxLength, preallocate);
                put(objectClass, subPool);
            }
        }

        return subPool.acquire();
    }

    /**
     * does not attempt to cast the object to an IReusable but rather uses an
     * 'instance of' check. The same is extrinsically true for any object
     * netClass, maybe even a primitive with an auto-boxing pre-processor.
     *
     * @param object the object requesting to be released to the pool.
     */
    public void release(Object object) {
        if (object instanceof IReusable) {
            release((IReusable) object);
        }
    }

    /**
     * adds an object back to the pool if its status marks it as needing
     * release; otherwise the release is counted as ignored.
     *
     * @param object the released object that will get placed back in the pool.
     */
    public synchronized void release(IReusable object) {
        // without a specific class, hand the object to the sub-pool of its class.
        if (specificPool == null) {
            ReusableObjectPool pool = (ReusableObjectPool) get(object.getClass());
            if (pool != null) {
                pool.release(object);
                return;
            }
        }
        // counting.
        if (TRACK_HIT_RATES) {
            specificReleaseCalls++;
        }
        object.released();

        // it is expected that generically released objects are not to be placed in the
        // pool of our specificObjects.
        if (object.getStatus() == 1 && specificPool != null) {
            nextSpecificIndex++;
            specificPool[nextSpecificIndex] = object;
            object.setStatus(2); // released
        } else {
            specificIgnoredReleases++;
        }
    }

    /**
     * puts an object onto the pool without notifying it of the release, if its
     * status marks it as needing release.
     *
     * @param object the released object that will get placed back in the pool.
     */
    private synchronized void preRelease(IReusable object) {
        // it is expected that generically released objects are not to be placed in the
        // pool of our specificObjects.
        if (object.getStatus() == 1) {
            nextSpecificIndex++;
            specificPool[nextSpecificIndex] = object;
            object.setStatus(2); // released
        } else {
            specificIgnoredReleases++;
        }
    }

    /**
     * tells you of the hit rate of the pool.
     *
     * @return (specificCacheHits / (specificCacheHits + specificCacheMisses)) * 100.0
     */
    public double getHitRate() {
        if (TRACK_HIT_RATES) {
            return ((double) specificCacheHits / ((double) specificCacheHits + (double) specificCacheMisses)) * 100.0;
        }
        throw new UnsupportedOperationException("No hit rate data tracked.");
    }

    /**
     * provides a breakdown of the pool buffered objects.
     *
     * @param buf the buffer where the outputs gets added.
     */
    public void debugUsage(StringBuffer buf) {
        if (!TRACK_HIT_RATES) {
            buf.append("No hit rate statistics are being kept.\n");
            return;
        }

        if (specificClass != null) {
            buf.append(" specific [" + specificClass.getName() + "] pool size: " + numberOfSpecificObjects + "/" + specificPool.length + "\n");
            buf.append("   cache hit rate: " + getHitRate());
            buf.append("\n");
            buf.append("   cache: [hits: " + specificCacheHits + "] " + "[misses: " + specificCacheMisses + "]\n");
            buf.append("   cache: [acquire: " + specificAcquireCalls + "] [release: " + specificReleaseCalls + "] " + "[ignoredReleases: " + specificIgnoredReleases + "]\n");
        }

        if (size() > 0) {
            buf.append("generic pool size: " + size() + "\n");
            for (Iterator iterator = keySet().iterator(); iterator.hasNext();) {
                Object key = iterator.next();
                ReusableObjectPool subPool = (ReusableObjectPool) get(key);
                subPool.debugUsage(buf);
            }
        }
    }
}
