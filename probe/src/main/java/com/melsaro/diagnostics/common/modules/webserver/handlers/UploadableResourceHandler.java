package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * A resource handler that also takes uploads (PUT, creating missing directories) and changes
 * (DELETE, MOVE), but only of files inside its resource base directory; other writes get 403.
 */
public class UploadableResourceHandler extends RelativeResourceHandler {
    private final String resourceBase;

    public UploadableResourceHandler(Map specialFiles, String resourceBase) {
        super(specialFiles);
        this.resourceBase = resourceBase;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        String method = request.getMethod();
        if ("PUT".equals(method) || "DELETE".equals(method) || "MOVE".equals(method)) {
            File file = getFile(pathInContext);
            String base = new File(resourceBase).getCanonicalPath() + File.separator;
            if (file == null || !file.getPath().startsWith(base)) {
                SimpleSecurityHandler.sendForbidden(request, response);
                return;
            }
            if ("PUT".equals(method)) {
                file.getParentFile().mkdirs();
            }
        }
        super.handle(pathInContext, pathParams, request, response);
    }
}
