package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.util.Resource;

/**
 * Serves files relative to its context's resource base, except the "special" files, which go to
 * the {@link ISpecialFileHandler} mapped to their canonical file.
 */
public class RelativeResourceHandler extends ResourceHandler {
    private final Map specialFiles;

    /**
     * @param specialFiles canonical {@link File} to {@link ISpecialFileHandler}
     */
    public RelativeResourceHandler(Map specialFiles) {
        this.specialFiles = specialFiles;
    }

    /** @return the file the path stands for, or null */
    protected File getFile(String pathInContext) throws IOException {
        Resource resource = getResource(pathInContext);
        File file = resource == null ? null : resource.getFile();
        return file == null ? null : file.getCanonicalFile();
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        if (!specialFiles.isEmpty()) {
            ISpecialFileHandler special = (ISpecialFileHandler) specialFiles.get(getFile(pathInContext));
            if (special != null) {
                special.handle(pathInContext, pathParams, request, response);
                return;
            }
        }
        super.handle(pathInContext, pathParams, request, response);
    }
}
