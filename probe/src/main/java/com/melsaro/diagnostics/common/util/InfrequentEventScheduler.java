package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A daemon timer that runs each registered task every given number of seconds. The shared
 * instance serves everyone; a dedicated instance has its own thread.
 */
public class InfrequentEventScheduler implements Runnable {

    private static InfrequentEventScheduler sharedInstance;

    private final List events = new ArrayList();
    private final long resolutionMillis;
    private final String threadName;
    private Thread thread;

    private InfrequentEventScheduler(String threadName, int resolutionSec) {
        this.threadName = threadName;
        this.resolutionMillis = Math.max(1, resolutionSec) * 1000L;
    }

    public static synchronized InfrequentEventScheduler getSharedInstance() {
        if (sharedInstance == null)
            sharedInstance = new InfrequentEventScheduler("InfrequentEventScheduler", 1);
        return sharedInstance;
    }

    public static InfrequentEventScheduler createDedicatedInstance(String threadName, int resolutionSec) {
        return new InfrequentEventScheduler(threadName, resolutionSec);
    }

    /** Runs <code>event</code> every <code>periodSeconds</code> seconds, the first time after one period. */
    public synchronized void addEvent(Runnable event, int periodSeconds) {
        events.add(new Event(event, Math.max(1, periodSeconds) * 1000L, System.currentTimeMillis()));
        if (thread == null) {
            thread = new Thread(this, threadName);
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    public synchronized void removeEvent(Runnable event) {
        for (Iterator i = events.iterator(); i.hasNext();) {
            if (((Event) i.next()).task == event)
                i.remove();
        }
    }

    public void run() {
        while (true) {
            List due = new ArrayList();
            synchronized (this) {
                try {
                    wait(resolutionMillis);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.currentTimeMillis();
                for (Iterator i = events.iterator(); i.hasNext();) {
                    Event e = (Event) i.next();
                    if (now >= e.next) {
                        e.next = now + e.period;
                        due.add(e.task);
                    }
                }
            }
            for (Iterator i = due.iterator(); i.hasNext();) {
                try {
                    ((Runnable) i.next()).run();
                } catch (Throwable t) {
                    LoggerManager.warning(InfrequentEventScheduler.class, "Scheduled event failed", t);
                }
            }
        }
    }

    private static class Event {
        final Runnable task;
        final long period;
        long next;

        Event(Runnable task, long period, long now) {
            this.task = task;
            this.period = period;
            this.next = now + period;
        }
    }
}
