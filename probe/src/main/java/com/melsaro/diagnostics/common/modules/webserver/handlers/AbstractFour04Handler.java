package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.util.Iterator;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * The 404 page of the root context, for every URL no other handler took: it names the missing
 * path and links the customer-facing components with their descriptions. Register
 * {@link Default} as a module object to have it.
 */
public abstract class AbstractFour04Handler extends AbstractHttpHandler {
    private final ModuleLoader loader;

    protected AbstractFour04Handler(ModuleLoader loader) {
        this.loader = loader;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        String language = AbstractWebServerModule.getDefaultLanguageFromRequest(request);
        StringBuffer html = new StringBuffer("<html><head><title>Not found</title></head><body><h2>Not found: ");
        html.append(escape(request.getPath())).append("</h2><ul>");
        for (Iterator i = loader.getComponentInstancesOfType(AbstractWebServerModule.class).iterator(); i.hasNext();) {
            AbstractWebServerModule module = (AbstractWebServerModule) i.next();
            if (module.isCustomerFacing()) {
                String description = module.getComponentDescription(language);
                html.append("<li><a href=\"/").append(module.getComponentName()).append("/\">")
                    .append(escape(description != null ? description : module.getComponentName())).append("</a></li>");
            }
        }
        html.append("</ul></body></html>");
        AbstractWebServerModule.sendHTMLResponse(HttpResponse.__404_Not_Found, html.toString(), response);
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            b.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
        }
        return b.toString();
    }

    /** The 404 page as it is. */
    public static class Default extends AbstractFour04Handler {
        public Default(ModuleLoader loader) {
            super(loader);
        }
    }
}
