package com.melsaro.diagnostics.common.util.resource;

/**
 * Anchor of the common resource bundle (<code>ResourceManagerKey.properties</code> beside this
 * class), which holds the strings shared by all pages.
 */
public class ResourceManagerKey {
}
