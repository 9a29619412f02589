package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.security.SecurityModule;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.util.B64Code;
import org.mortbay.util.Credential;

/**
 * The login and privilege gate that sits first in every context.
 * <p>
 * A request belongs to a session if it carries the session token (cookie or query parameter
 * {@link SessionData#PARAMETER}) or HTTP Basic credentials of a user. Users come from the
 * security module's properties (else from the properties given here), one line each:
 * <code>user.&lt;name&gt; = &lt;password&gt;, &lt;privilege bits&gt;[, &lt;role&gt;...]</code>;
 * the password may also be in Jetty's <code>OBF:</code>, <code>MD5:</code> or <code>CRYPT:</code>
 * form. Sessions idle longer than <code>session.timeout</code> (default 30m) expire.
 * <p>
 * A context that requires authentication answers a request without a session with a Basic
 * challenge (401) and one whose session lacks a required privilege bit with 403; otherwise the
 * request goes on, with its session in the request attribute {@link #SESSION_ATTRIBUTE} for the
 * role checks of {@link #verifyPrivileges(HttpRequest, HttpResponse, String[], boolean)}.
 */
public class SimpleSecurityHandler extends AbstractHttpHandler {
    public static final String SESSION_ATTRIBUTE = SessionData.class.getName();
    public static final String REALM = "Mercury Diagnostics";

    /** token -> SessionData, shared by every context of the probe */
    private static final Map SESSIONS = new HashMap();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PropertiesUtil properties;
    private final boolean requiresAuthentication;
    private final int requiredProtection;
    private final ModuleLoader loader;
    private IModule security;

    public SimpleSecurityHandler(PropertiesUtil properties, boolean requiresAuthentication, int requiredProtection,
                                 ModuleLoader loader) {
        this.properties = properties;
        this.requiresAuthentication = requiresAuthentication;
        this.requiredProtection = requiredProtection;
        this.loader = loader;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        SessionData sd = getSessionData(request);
        if (sd != null && !sd.getToken().equals(getCookie(request))) {
            Cookie cookie = new Cookie(SessionData.PARAMETER, sd.getToken());
            cookie.setPath("/");
            response.addSetCookie(cookie);
        }
        if (requiresAuthentication) {
            requirePrivileges(sd, requiredProtection, request, response);
        }
    }

    /**
     * @return the request's session, logging the user in from Basic credentials if needed; null if none
     */
    public SessionData getSessionData(HttpRequest request) {
        SessionData sd = (SessionData) request.getAttribute(SESSION_ATTRIBUTE);
        if (sd != null) {
            return sd;
        }
        String token = request.getParameter(SessionData.PARAMETER);
        if (token == null) {
            token = getCookie(request);
        }
        long timeout = getUsers().getTimeDurationProperty("session.timeout", 30 * 60 * 1000L);
        synchronized (SESSIONS) {
            sd = token == null ? null : (SessionData) SESSIONS.get(token);
            if (sd != null && System.currentTimeMillis() - sd.getLastAccess() > timeout) {
                SESSIONS.remove(token);
                sd = null;
            }
        }
        if (sd == null) {
            sd = login(request.getField("Authorization"), timeout);
        }
        if (sd != null) {
            sd.touch();
            request.setAttribute(SESSION_ATTRIBUTE, sd);
        }
        return sd;
    }

    /** Checks Basic credentials; a user keeps one session (and token) while it is in use. */
    private SessionData login(String authorization, long timeout) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = B64Code.decode(authorization.substring(6).trim(), "ISO-8859-1");
        } catch (Exception e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? null : credentials.substring(0, colon);
        String[] entry = user == null ? null : getUsers().getPropertyList("user." + user, (String[]) null);
        if (entry == null || entry.length < 2 || !Credential.getCredential(entry[0]).check(credentials.substring(colon + 1))) {
            return null;
        }
        int privileges;
        try {
            privileges = Integer.parseInt(entry[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        String[] roles = new String[entry.length - 2];
        System.arraycopy(entry, 2, roles, 0, roles.length);

        synchronized (SESSIONS) {
            String token = null;
            long now = System.currentTimeMillis();
            for (Iterator i = SESSIONS.values().iterator(); i.hasNext();) {
                SessionData old = (SessionData) i.next();
                if (now - old.getLastAccess() > timeout) {
                    i.remove();
                } else if (old.getUserName().equals(user)) {
                    token = old.getToken();
                }
            }
            if (token == null) {
                byte[] bytes = new byte[16];
                RANDOM.nextBytes(bytes);
                StringBuffer hex = new StringBuffer();
                for (int i = 0; i < bytes.length; i++) {
                    hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
                }
                token = hex.toString();
            }
            SessionData sd = new SessionData(token, user, privileges, roles);
            SESSIONS.put(token, sd);
            return sd;
        }
    }

    private PropertiesUtil getUsers() {
        if (security == null && loader != null) {
            security = loader.getModule(SecurityModule.class);
        }
        return security != null ? security.getModuleProperties() : properties;
    }

    private static String getCookie(HttpRequest request) {
        Cookie[] cookies = request.getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (SessionData.PARAMETER.equals(cookies[i].getName())) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * @return true if the request has a session with every bit of privileges; else sends the
     *         challenge (no session) or 403 and returns false
     */
    public boolean requirePrivileges(int privileges, HttpRequest request, HttpResponse response) throws IOException {
        return requirePrivileges(getSessionData(request), privileges, request, response);
    }

    public boolean requirePrivileges(SessionData sd, int privileges, HttpRequest request, HttpResponse response)
            throws IOException {
        if (sd == null) {
            sendChallenge(request, response);
            return false;
        }
        if (!sd.hasPrivileges(privileges)) {
            sendForbidden(request, response);
            return false;
        }
        return true;
    }

    public void sendChallenge(HttpRequest request, HttpResponse response) throws IOException {
        response.setField("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        response.sendError(HttpResponse.__401_Unauthorized);
        request.setHandled(true);
    }

    public static void sendForbidden(HttpRequest request, HttpResponse response) throws IOException {
        response.sendError(HttpResponse.__403_Forbidden);
        request.setHandled(true);
    }

    /** @return true if the request's session has the role; else sends 403 */
    public static boolean verifyPrivileges(HttpRequest request, HttpResponse response, String role) throws IOException {
        return verifyPrivileges(request, response, new String[] {role}, true);
    }

    /**
     * @param requireAll true if the session needs every role, false if any one is enough
     * @return true if the request's session has the roles; else sends 403 and returns false
     */
    public static boolean verifyPrivileges(HttpRequest request, HttpResponse response, String[] roles,
                                           boolean requireAll) throws IOException {
        SessionData sd = (SessionData) request.getAttribute(SESSION_ATTRIBUTE);
        int found = 0;
        for (int i = 0; sd != null && i < roles.length; i++) {
            if (sd.isUserInRole(roles[i])) {
                found++;
            }
        }
        if (sd != null && (requireAll ? found == roles.length : found > 0)) {
            return true;
        }
        sendForbidden(request, response);
        return false;
    }

    public String toString() {
        return "SimpleSecurityHandler[auth=" + requiresAuthentication + ", privileges=" + requiredProtection + "]";
    }
}
