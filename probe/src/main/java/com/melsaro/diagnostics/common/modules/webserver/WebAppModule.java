/*
 * Discovers web applications in the install directory's webapps folder and registers each one
 * directly with the Jetty server as its own WebApplicationContext, instead of through a component
 * context. setupHandlers builds one shared security handler, one Authenticator and one stub realm.
 * It then calls getApps to map each context path to a directory or war file and gives every
 * context the module loader as an attribute, plus that realm and authenticator. Each request is
 * checked by the Authenticator against session data held by the shared securityHandler. Because
 * registration bypasses the base class's handler map, ensureValidContext and getHandlers throw,
 * which stops inherited code from using them.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.handlers.UserPrincipalImpl;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.SecurityConstraint;
import org.mortbay.http.UserPrincipal;
import org.mortbay.http.UserRealm;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.WebApplicationContext;

/**
 * WebServer module for web app components.
 *
 */
public class WebAppModule extends AbstractWebServerModule {
    /**
     * This attribute is set to the IComponentContainer to which the web app has access.
     */
    public static final String PICO_SERVLET_CONTEXT_NAME = "pico";

    /**
     * Set by the constructor; it supplies the install directory for app discovery and is handed to
     * every web app under the "pico" context attribute.
     */
    private final ModuleLoader loader;

    /**
     * Returns <code>null</code> because component context is not used in this case - web app contexts
     * are simple servlet contexts
     * @return <code>null</code>
     */
    public String getComponentName() {
        return null;
    }

    /**
     * @return false (web app security is not defined in web server)
     */
    protected boolean requiresAuthentication() {
        return false;
    }

    /**
     * @return 0
     */
    protected int requiredPrivileges() {
        return 0;
    }

    /**
     * Reads the raw Accept-Language header and passes it unchanged to the inherited
     * extractDefaultLanguage; when the header is absent the servlet API returns null, and that
     * null is what gets passed on.
     */
    public static String getDefaultLanguageFromRequest(HttpServletRequest request) {
        String languages = request.getHeader("Accept-Language");
        return extractDefaultLanguage(languages);
    }

    /**
     * this method is overriden because we don't have any real context to
     * check if valid (which is correct because web app context are registered
     * directly with Jetty)
     * @param webserver the web server on which the component context is checked for validity
     */
    protected void ensureValidContext(Server webserver) {
        throw new IllegalStateException("overriden to prevent accidental usage");
    }

    /**
     * override to prevent accidental usage
     */
    protected Map getHandlers() {
        throw new IllegalStateException("overriden to prevent accidental usage");
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        PropertiesUtil properties = module.getModuleProperties();
        // Stored in the inherited field so that the inner Authenticator, which reads
        // securityHandler on each request, uses this same instance; the privilege argument here is
        // 0.
        super.securityHandler = getSecurityHandler(loader, properties, false, 0);
        Authenticator authenticator = new Authenticator();
        // The realm only supplies a name; authenticate, pushRole, popRole and logout throw
        // UnsupportedOperationException, so the principal must come from the Authenticator below,
        // which builds it from session data without calling the realm.
        UserRealm realm = new UserRealm() {

            public String getName() {
                return "Mercury Diagnostics";
            }

            public UserPrincipal authenticate(String username, Object credentials, HttpRequest request) {
                throw new UnsupportedOperationException();
            }

            public void disassociate(UserPrincipal user) {
            }

            public UserPrincipal pushRole(UserPrincipal user, String role) {
                throw new UnsupportedOperationException();
            }

            public UserPrincipal popRole(UserPrincipal user) {
                throw new UnsupportedOperationException();
            }

            public void logout(UserPrincipal user) {
                throw new UnsupportedOperationException();
            }
        };
        // Keys are context paths and values are filesystem locations, for example
        // webapps/reports.war gives key "reports", mounted at context path "reports"; every
        // context shares the same realm and authenticator instances.
        Map apps = getApps(properties);
        for (Iterator iter = apps.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            WebApplicationContext context = new WebApplicationContext((String) entry.getValue());
            context.setContextPath((String) entry.getKey());
            context.setAttribute(PICO_SERVLET_CONTEXT_NAME, loader);
            context.setRealm(realm);
            context.setAuthenticator(authenticator);
            webserver.addContext(context);
        }
    }

    /**
     * Returns a map from app name to absolute path, and returns an empty map when the chosen
     * webapps directory does not exist.
     */
    private Map getApps(PropertiesUtil properties) {
        // dev version looks in a different directory first
        File webAppDir = null;
        // Development builds first try a webapps directory beside the install directory's parent
        // and fall back to the install directory's own webapps when that one is missing.
        if (Version.isDevelopmentVersion()) {
            webAppDir = new File(loader.getInstallDir(), "../webapps");
            if (!webAppDir.exists()) {
                webAppDir = new File(loader.getInstallDir(), "webapps");
            }
        } else {
            webAppDir = new File(loader.getInstallDir(), "webapps");
        }
        Map ret = new HashMap();
        if (webAppDir.exists()) {
            File apps[] = webAppDir.listFiles();
            for (int i = 0; i < apps.length; i++) {
                File app = apps[i];
                // A directory counts as an unpacked app only when it contains a WEB-INF
                // subdirectory; other directories are ignored.
                if (app.isDirectory()) {
                    if ((new File(app, "WEB-INF")).isDirectory()) {
                        ret.put(app.getName(), app.getAbsolutePath());
                    }
                } else {
                    String name = app.getName();
                    // Only a file whose name ends in a case-sensitive ".war" qualifies:
                    // "reports.war" becomes key "reports", while "notes.txt" or "readme" with no
                    // dot is skipped. When a directory and a war share a name, whichever listFiles
                    // returns later replaces the earlier map entry.
                    int dotIdx = name.lastIndexOf('.');
                    if ((-1 != dotIdx) && (".war".equals(name.substring(dotIdx)))) {
                        ret.put(name.substring(0, dotIdx), app.getAbsolutePath());
                    }
                }
            }
            return ret;
        } else {
            return ret;
        }
    }

    /**
     * Authenticates from existing session data rather than from credentials. With no session it
     * sends a challenge and returns null. With a session it returns a principal only when
     * requirePrivileges at level 0 passes, and it also records the user name on the request.
     */
    private class Authenticator implements SecurityConstraint.Authenticator {

        public UserPrincipal authenticated(UserRealm realm, String pathInContext, HttpRequest request, HttpResponse response) throws IOException {
            UserPrincipal principal = null;
            SessionData sessionData = securityHandler.getSessionData(request);
            if (null == sessionData) {
                securityHandler.sendChallenge(request, response);
            } else {
                if (securityHandler.requirePrivileges(sessionData, 0, request, response)) {
                    principal = new UserPrincipalImpl(sessionData);
                    request.setUserPrincipal(principal);
                    request.setAuthUser(sessionData.getUserName());
                }
            }
            return principal;
        }

        /**
         * Reports the security handler's class name as the authentication method.
         */
        public String getAuthMethod() {
            return securityHandler.getClass().getName();
        }
    }

    public WebAppModule(ModuleLoader loader) {
        this.loader = loader;
    }
}
