package com.melsaro.diagnostics.common.util.resource;

import java.util.Locale;

/**
 * The localised strings of the web UI in one language.
 */
public interface IResourceManager {

    /** The string of <code>key</code>; the key itself if no bundle has it. */
    String getString(String key);

    /** The string of <code>key</code> as a <code>MessageFormat</code> pattern applied to <code>args</code>. */
    String getFormattedString(String key, Object[] args);

    Locale getLocale();
}
