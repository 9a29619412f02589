/*
 * Immutable singly linked list of URL query parameters. addParameter builds it by prepending, and
 * getFullURI renders it head first, so the last added parameter comes first.
 */
package com.melsaro.opal.capture.util;

/**
 * A list of parameters to be added to an URL.
 */
public class ParameterList {
    public final ParameterList next;
    public final String name, value;

    public static ParameterList addParameter(ParameterList next, String name, String value) {
        // A null or empty value adds nothing and returns the existing list, which may itself be
        // null.
        if (value == null || value.length() <= 0) {
            return next;
        }
        return new ParameterList(next, name, value);
    }

    public String getFullURI(String initialUri) {
        final StringBuffer sb;
        // The capacity is only an estimate from the head entry, doubled when more entries follow;
        // the buffer grows as needed.
        sb = new StringBuffer(initialUri.length() + (name.length() + value.length() + 10) * (next == null ? 1 : 2));
        sb.append(initialUri);
        sb.append('?');
        // The break sits after the append, so '&' goes only between entries: b=2 prepended onto
        // a=1 gives "/x?b=2&a=1". Names and values are appended as they are.
        for (ParameterList pl = this; true; pl = pl.next) {
            sb.append(pl.name);
            sb.append('=');
            sb.append(pl.value);

            if (pl.next == null) {
                break;
            }

            sb.append('&');
        }
        return sb.toString();
    }

    public ParameterList(ParameterList next, String name, String value) {
        this.next = next;
        this.name = name;
        this.value = value;
    }
}
