package com.melsaro.opal.capture.proxy;

/**
 * Manages the context of objects (connections, prepared statements etc)
 *
 */
public interface IObjectContext {

    /**
     * Update the sql context associated with the <tt>baseObject</tt>.
     *
     * @param location The location object
     * @param baseObject The object to be associated with an sql context
     * @param sql The sql string
     */
    public void updateSQLContext(Location location,Object baseObject, String sql);

    /**
     * Update the prepare context associated with the <tt>baseObject</tt>.
     *
     * @param location The location object
     * @param baseObject The object to be associated with an sql context
     * @param sql The sql string
     */
    public void updatePrepareContext(Location location, Object baseObject, String sql);

    /**
     * Get the sql context associated with <tt>baseObject</tt>.
     *
     * @param baseObject The object which we need to find the associated context
     * @return The Context associated with the baseObject
     */
    public Object getSQLContext(Object baseObject);
}
