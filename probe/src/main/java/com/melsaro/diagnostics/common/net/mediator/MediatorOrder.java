package com.melsaro.diagnostics.common.net.mediator;

import java.util.Comparator;

/**
 * Orders mediators by host name (ignoring case), then port, so that every probe numbers the
 * same mediators alike.
 */
public class MediatorOrder implements Comparator {
    public int compare(Object o1, Object o2) {
        MediatorHostData m1 = (MediatorHostData) o1;
        MediatorHostData m2 = (MediatorHostData) o2;
        int byHost = m1.getHostName().compareToIgnoreCase(m2.getHostName());
        if (byHost != 0) {
            return byHost;
        }
        return (m1.getPortNumber() < m2.getPortNumber()) ? -1 : ((m1.getPortNumber() == m2.getPortNumber()) ? 0 : 1);
    }
}
