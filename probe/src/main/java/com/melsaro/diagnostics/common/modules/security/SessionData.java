package com.melsaro.diagnostics.common.modules.security;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * One logged-in web session: the user, the privilege bits and roles the user was given, and the
 * token that names the session in a cookie or in the query parameter {@link #PARAMETER}.
 */
public class SessionData {
    /** Name of the cookie and query parameter that carry the session token. */
    public static final String PARAMETER = "mdsession";

    private final String token;
    private final String userName;
    private final int privileges;
    private final Set roles;
    private volatile long lastAccess = System.currentTimeMillis();

    public SessionData(String token, String userName, int privileges, String[] roles) {
        this.token = token;
        this.userName = userName;
        this.privileges = privileges;
        this.roles = new HashSet(Arrays.asList(roles));
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public int getPrivileges() {
        return privileges;
    }

    /** @return true if every bit of required is among the session's privileges */
    public boolean hasPrivileges(int required) {
        return (privileges & required) == required;
    }

    public boolean isUserInRole(String role) {
        return roles.contains(role);
    }

    /** @return the query string that names this session, for clients that keep no cookies */
    public String getQueryString() {
        return PARAMETER + "=" + token;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void touch() {
        lastAccess = System.currentTimeMillis();
    }
}
