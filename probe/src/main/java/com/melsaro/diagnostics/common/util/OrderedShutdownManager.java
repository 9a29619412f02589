package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One JVM shutdown hook that runs the registered events one after the other, sorted by their
 * <code>compareTo</code> (an event that compares greater runs later).
 */
public class OrderedShutdownManager implements Runnable {

    /** An event run at JVM shutdown. */
    public interface ShutdownEvent extends Runnable, Comparable {
    }

    private static OrderedShutdownManager manager;

    private final List events = new ArrayList();
    private boolean hookAdded;

    private OrderedShutdownManager() {
    }

    public static synchronized OrderedShutdownManager getManager() {
        if (manager == null)
            manager = new OrderedShutdownManager();
        return manager;
    }

    public synchronized void addShutdownHook(ShutdownEvent event) {
        events.add(event);
        if (!hookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(this, "OrderedShutdownManager"));
            hookAdded = true;
        }
    }

    /** Runs the events in order; one that fails does not stop the others. */
    public void run() {
        List ordered;
        synchronized (this) {
            ordered = new ArrayList(events);
        }
        Collections.sort(ordered);
        for (int i = 0; i < ordered.size(); i++) {
            try {
                ((Runnable) ordered.get(i)).run();
            } catch (Throwable t) {
                LoggerManager.severe(OrderedShutdownManager.class, "Shutdown event failed", t);
            }
        }
    }
}
