package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.File;

import org.mortbay.http.HttpHandler;

/**
 * A pico component that takes over particular files under <code>/files</code> and
 * <code>/systemfiles</code>: a request for one of its files is handed to its
 * {@link HttpHandler#handle} instead of being served from the disk.
 */
public interface ISpecialFileHandler extends HttpHandler {
    /** @return the files this handler serves */
    File[] getSpecialFiles();
}
