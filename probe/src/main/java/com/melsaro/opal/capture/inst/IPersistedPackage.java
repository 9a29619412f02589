package com.melsaro.opal.capture.inst;

import java.util.Collection;

/**
 * A package of the persisted class map, as a tree.
 */
public interface IPersistedPackage {
    String getFullName();

    String getName();

    Collection getChildClassNames();

    IPersistedPackage[] getChildPackages();
}
