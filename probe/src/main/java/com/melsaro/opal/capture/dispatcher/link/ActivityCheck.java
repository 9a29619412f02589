/*
 * Watchdog thread that reports idle time: callers mark activity, and the thread wakes at least
 * every timeout milliseconds and calls the listener whenever the time since the last mark exceeds
 * the timeout.
 */
package com.melsaro.opal.capture.dispatcher.link;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.JavaProbe;

public class ActivityCheck extends Thread {

	public static interface IListener {
		public void noActivity(long millis);
	}
	private int timeout;
	private long lastActivity;
	private IListener listener;
	public synchronized void activity() {
		lastActivity = System.currentTimeMillis();
		notify();
	}
	public void run() {
		JavaProbe.waitUntilInitialized();

		// A zero or negative timeout turns the check off, and the thread ends at once.
		if (timeout <= 0) {
			listener = null;
			return;
		}

		try {
			while (true) {
				synchronized (this) {
					// activity() notifies this monitor, so the wait can end early. The listener
					// runs while the monitor is held, so activity() blocks until it returns.
					wait(timeout);
					long idleMillis = System.currentTimeMillis() - lastActivity;
					if (idleMillis > timeout) {
						if (listener != null) {
							listener.noActivity(idleMillis);
						}
					}
				}
			}

		} catch (InterruptedException ie) {
			LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, "ActivityCheck interrupted");
		}

		listener = null;
	}
	public ActivityCheck(IListener aListener, int timeout) {
		listener = aListener;
		lastActivity = System.currentTimeMillis();
		this.timeout = timeout;
	}
}
