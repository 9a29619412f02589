/*
 * Narrows the installation-directory file service to an allow-list: a request is served only when
 * its exact path in context was earlier added through addAllowedFilePath, and every other request
 * gets a forbidden response. It runs under the "systemfiles" component with privilege level 8,
 * drops the MOVE and PUT methods and does not enable directory listing.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * Restricts access to resources that reside in specific locations
 * in the installation directory only.
 *
 */
public class SystemFileHandler extends InstallationDirHandler {
    public static final String COMPONENT = "systemfiles";

    /**
     * A synchronized set, so paths can be added while requests are being checked. Matching is
     * exact string equality against pathInContext, so "/a/b" and "a/b" are separate entries.
     */
    protected final Set allowedFilePaths = Collections.synchronizedSet(new HashSet());

    public void addAllowedFilePath(String path) {
        allowedFilePaths.add(path);
    }

    public String getComponentName() {
        return COMPONENT;
    }

    protected int requiredPrivileges() {
        return 8;
    }

    protected HttpHandler createResourceHandler() {
        // No resource path is passed here; the handler keeps a reference to this module and reads
        // its live allow-list on every request.
        RelativeResourceHandler rh = new SpecificRelativeResourceHandler(this, getSpecialFileMap());
        rh.setAcceptRanges(true);
        // Responses of 8*1024 = 8192 bytes or more are eligible for gzip.
        rh.setMinGzipLength(8*1024);
        rh.setAllowedMethods(new String[] {"GET", "POST", "HEAD", "DELETE", "OPTIONS"});
        return rh;
    }

    private static class SpecificRelativeResourceHandler extends RelativeResourceHandler {
        private final SystemFileHandler fileHandler;

        public SpecificRelativeResourceHandler(SystemFileHandler handler, Map specialMap) {
            super(specialMap);
            fileHandler = handler;
        }

        public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException {
            if (fileHandler.allowedFilePaths.contains(pathInContext)) {
                super.handle(pathInContext, pathParams, request, response);
            } else {
                SimpleSecurityHandler.sendForbidden(request, response);
            }
        }
    }
}
