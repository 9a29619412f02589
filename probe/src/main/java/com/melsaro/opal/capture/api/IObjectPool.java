package com.melsaro.opal.capture.api;

/**
 * A pool of reusable objects (the generated method signature holders):
 * objects are acquired from it and released back into it.
 */
public interface IObjectPool {
    /**
     * Makes a new object of a class for a pool.
     */
    public interface Alloc {
        Object newObject(Class objectClass) throws InstantiationException, IllegalAccessException;
    }

    /**
     * Returns a pooled object of the pool's class, or a new one.
     */
    Object acquire() throws InstantiationException, IllegalAccessException;

    /**
     * Returns a pooled object of the given class, made with the allocator when none is free.
     */
    Object acquire(Class objectClass, Alloc allocator) throws InstantiationException, IllegalAccessException;

    /**
     * Gives an object back to the pool; objects that are not IReusable are ignored.
     */
    void release(Object object);

    /**
     * Gives a reusable object back to the pool.
     */
    void release(IReusable object);
}
