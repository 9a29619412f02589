package com.melsaro.opal.capture.api;

/**
 * Provides information to the <code>ISinkMetaData</code> to identify where
 * this information originated from.
 */
public interface ISinkMetaData {
    /**
     * Returns the assigned tier for this metaData instance.
     *
     * @return Tier Identifier.
     */
    public long getTierDefinition();
}
