package com.melsaro.opal.capture.util;

import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.api.IReusable;

/**
 * abstract implementation of IReusable which handles most
 * of the pooling stuff.
 */
public abstract class AbstractReusable implements IReusable {
    /**
     * status - set by the status managing entity
     */
    private transient int status;
    
    /**
     * Transient, so a serialized copy comes back with no pool and status 0, and releaseToPool on
     * it does nothing until a pool is set again.
     */
    private transient IObjectPool objectPool = null;
    
    /**
     * get the status
     */
    public int getStatus() {
        return status;
    }
    
    /**
     * set the status
     */
     
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * set the object pool to which the IReusable belongs
     */
     
    public void setObjectPool(IObjectPool aPool) {
        objectPool = aPool;
    }
    
    /**
     * returns the ObjectPool with which this IReusable is associated
     */
     
    public IObjectPool getObjectPool() {
        return objectPool;
    }
    
    /**
     * calls through to the ObjectPool (if any).
     * <p>By default, calls the Pool.release( ) method. Subclasses
     * do not need to override.
     */
    public final void releaseToPool() {
        
        // Without a pool, release is a no-op; the object is simply left to the garbage collector.
        if(objectPool != null)
            objectPool.release(this);
    }
    
    /**
     * override this method to implement context specific behavior
     * when this object is released into the IObjectPool.
     * 
     * <p>The default behavior is to do nothing.
     */
    public void released() {}
}
