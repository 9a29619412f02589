package com.melsaro.opal.capture.inst;

import java.util.List;

/**
 * Persistent store of the class map's ClassDetail records.
 */
public interface IClassMapPersister {
    void update(ClassDetail classDetail);

    void delete(String className);

    /** The stored detail of the class, or null. */
    ClassDetail find(String className);

    List getClassNames();

    IPersistedPackage getRootPackage();

    /** Details changed since lastRefresh, at most max of them, after the class startAfter. */
    ClassMapUpdates getClassMapUpdates(long lastRefresh, int max, String startAfter);
}
