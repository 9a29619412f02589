package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.security.SessionData;

import org.mortbay.http.UserPrincipal;

/**
 * A Jetty principal for a logged-in probe session, handed to web applications.
 */
public class UserPrincipalImpl implements UserPrincipal {
    private final SessionData session;

    public UserPrincipalImpl(SessionData session) {
        this.session = session;
    }

    public String getName() {
        return session.getUserName();
    }

    public boolean isAuthenticated() {
        return true;
    }

    public boolean isUserInRole(String role) {
        return session.isUserInRole(role);
    }
}
