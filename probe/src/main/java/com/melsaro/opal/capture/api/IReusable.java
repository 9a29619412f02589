package com.melsaro.opal.capture.api;

/**
 * An object kept in an IObjectPool. Status: 1 = must be released,
 * 2 = released, 3 = not pooled (the pool was full when it was made).
 */
public interface IReusable {
    int getStatus();

    void setStatus(int status);

    void setObjectPool(IObjectPool pool);

    IObjectPool getObjectPool();

    /** Releases this object to its pool, if it has one. */
    void releaseToPool();

    /** Called when the pool takes this object back. */
    void released();
}
