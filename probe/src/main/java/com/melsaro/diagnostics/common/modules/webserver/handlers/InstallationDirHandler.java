/*
 * Serves files from the installation directory through a component context named "files", which
 * requires authentication and privilege level 4. initialize collects every ISpecialFileHandler
 * component before delegating to the base initialization. createResourceHandler later maps each
 * handler's special files by canonical path into an UploadableResourceHandler rooted at the
 * install directory, and the context's cached file size is set to zero.
 */
package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpHandler;

/**
 *
 * Handles requests for resources within the installation directory
 * primarily static resources.
 */
public class InstallationDirHandler extends AbstractWebServerModule {

    public static final String COMPONENT = "files";

    private List specialHandlers;

    public void initialize(IModule module) {
        ModuleLoader loader = module.getModuleLoader();

        // Fetched before super.initialize so that the list is already filled when
        // getSpecialFileMap iterates it, which it does without a null check.
        specialHandlers = loader.getComponentInstancesOfType(ISpecialFileHandler.class);

        super.initialize(module);
    }

    public String getComponentName() {
        return COMPONENT;
    }

    public HttpContext getComponentContext() {
        HttpContext ht = super.getComponentContext();
        // A maximum cached file size of 0 keeps the context from caching file contents.
        ht.setMaxCachedFileSize(0);
        return ht;
    }

    protected String getResourcePath() {

        File installDir = this.getModuleLoader().getInstallDir();

        // Returns null when the loader has no install directory.
        if (installDir != null) {
            return installDir.getPath();
        }

        return null;
    }

    /**
     * Keys are canonical Files, so different spellings of one path collapse to a single entry. A
     * later handler claiming the same file replaces an earlier one, and a path whose canonical
     * form cannot be resolved is logged and skipped.
     */
    protected Map getSpecialFileMap() {
        Map specialMap = new HashMap();
        for (Iterator h=specialHandlers.iterator();h.hasNext();) {
            ISpecialFileHandler handler = (ISpecialFileHandler)h.next();
            File[] paths = handler.getSpecialFiles();

            for (int i=0;i<paths.length;i++) {
                try {
                    specialMap.put(paths[i].getCanonicalFile(),handler);
                } catch (IOException ioe) {
                    Loggers.WEBSERVER.warning(new StringBuffer("Failed to determine canonical File for: ").append(paths[i]).toString(),ioe);
                }
            }
        }

        return specialMap;
    }
    
    
    protected HttpHandler createResourceHandler() {
        RelativeResourceHandler rh = new UploadableResourceHandler(getSpecialFileMap(), getResourcePath());

        rh.setAcceptRanges(true);
        rh.setDirAllowed(true);
        // Beyond the read methods, DELETE, MOVE and PUT are accepted, together with directory
        // listing and range requests.
        rh.setAllowedMethods(new String[] {"GET", "POST", "HEAD", "DELETE", "OPTIONS", "MOVE", "PUT"});
        return rh;
    }

    /**
     * This context registers no extra path handlers.
     */
    protected Map getHandlers() {
        return new HashMap();
    }

    protected int requiredPrivileges() {
        return 4;
    }

    protected boolean requiresAuthentication() {
        return true;
    }
}
