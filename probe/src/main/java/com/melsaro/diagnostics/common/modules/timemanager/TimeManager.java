package com.melsaro.diagnostics.common.modules.timemanager;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class TimeManager extends AbstractModuleObject {

  private class TimeManagerUpdateThread extends StateRunnable {
    public TimeManagerUpdateThread() {
      super(true);
    }

    @Override
    public boolean implRun() {
      getModuleLoader().waitUntilInitialized();
      long currentTime = System.currentTimeMillis();

      boolean doingRetry = false;
      Iterator updateIterator = null;
      synchronized (this) {
        if (currentTime >= nextUpdate) {
          retries.clear();
          updateIterator = managedTimes.entrySet().iterator();
          nextUpdate = currentTime + updateInterval;
          doingRetry = false;
        } else if (currentTime >= nextRetry) {
          updateIterator = retries.entrySet().iterator();
          doingRetry = true;
        }

        if (updateIterator != null) {
          while (updateIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) updateIterator.next();
            OpalTime timeToUpdate = (OpalTime) entry.getKey();
            IOpalTimeUpdater updater = (IOpalTimeUpdater) entry.getValue();
            boolean updateSucceeded = false;
            try {
              logger.debug((doingRetry ? "retrying" : "updating") + " time " + timeToUpdate);
              updateSucceeded = updater.update(TimeManager.this, timeToUpdate);

              // only the local time determines the synched status
              if (updater == getLocalTimeUpdater()) {
                synchronized (TimeManager.this) {
                  timeSynched = updateSucceeded;
                  if (timeSynched) {
                    hasTimeSynched = true;
                  }
                }
              }
            } catch (Throwable t) {
              if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
              }
              logger.warning("failed to update time", t);
            }

            if (updateSucceeded) {
              TimeManager.this.logger.debug("time " + (doingRetry ? "retry" : "update") + " succeeded: " + timeToUpdate);

              if (doingRetry) {
                updateIterator.remove();
              }
            } else if (!doingRetry) {
              retries.put(entry.getKey(), entry.getValue());
            }
          }
        }

        if (retries.size() > 0) {
          nextRetry = currentTime + retryInterval;
        } else {
          nextRetry = Long.MAX_VALUE;
        }

        long updateTime = Math.min(nextRetry, nextUpdate);
        long waitTime = updateTime - System.currentTimeMillis();
        if (waitTime > 10) {
          if (logger.isEnabledFor(Logger.DEBUG)) {
            logger.debug("waiting for " + waitTime + "ms for time " +
                ((nextRetry < nextUpdate) ? "retry" : "update"));
            if (nextRetry < nextUpdate) {
              Iterator iter = retries.entrySet().iterator();
              while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                logger.debug("retries: " + entry.getKey());
              }
            }
          }
          try {
            wait(waitTime);
          } catch (InterruptedException ie) {
            return true;
          }
        }
        return true;
      }
    }
  }

  protected Logger logger;

  /**
   * the amount of time between updates in milliseconds
   */
  private long updateInterval;
  /**
   * the amount of time between retries in milliseconds
   */
  private long retryInterval;

  /**
   * The time managed by this TimeManager
   */
  private OpalTime localTime;

  /**
   * The current status of the local time
   */
  private boolean timeSynched;

  /**
   * The status of whether the time has EVER been synched for this managed time.
   *
   */
  private boolean hasTimeSynched;

  // accessed ONLY while holding the updateThread's lock
  private Map managedTimes = new HashMap();
  private Map retries = new HashMap();
  private long nextUpdate;
  private long nextRetry;
  /**
   * A parameter to indicate whether unsynched operations are allowed.
   *
   */
  private boolean allowUnsychedOperations;


  /**
   * The thread that runs in this TimeManager to update managed times.
   */
  private final StateRunnable updateThread;

  /**
   * Creates a new TimeManager instance.
   */
  public TimeManager() {
    this.updateThread = new TimeManagerUpdateThread();
  }

  /**
   * Initialize this component and prepare for execution.
   *
   * @param properties the properties to use for the initialization.
   */
  public void initialize(PropertiesUtil properties) {
    this.logger = Loggers.TIME_SYNC;

    updateInterval = properties.getTimeDurationProperty("timemanager.update.interval", 7200000L);
    retryInterval = properties.getTimeDurationProperty("timemanager.retry.interval", 120000L);

    allowUnsychedOperations = properties.getProperty("timemanager.allow_unsynched_time_operations", false);

    nextUpdate = System.currentTimeMillis();
    nextRetry = Long.MAX_VALUE;

    localTime = new OpalTime(getLocalTimeEnvironment());
    manageTime(localTime, getLocalTimeUpdater());
  }

  /**
   *
   * @return An appropriate implementation of the IOpalTimeUpdater interface, used to update the local time.
   */
  protected abstract IOpalTimeUpdater getLocalTimeUpdater();

  /**
   * This method returns the "default" time environment for the time manager.
   *
   * @return The environment identifier for the local time.
   */
  protected abstract int getLocalTimeEnvironment();


  /**
   * Starts the updateThread.
   */
  public void start() {
    updateThread.start("TimeManager");
  }

  public Logger getLogger() {
    return logger;
  }

  /**
   * Shuts down this Object
   *
   * @throws InterruptedException if the updateThread is interupted
   */
  public void shutdown() throws InterruptedException {
    this.updateThread.stop(false);
  }


  /**
   * This method gets a reference to the local time (managed by this component).
   *
   * @return The managed local time
   */
  public OpalTime getLocalTime() {
    return localTime;
  }

  /**
   * adds an OpalTime to the set of managed time
   *
   * @param time
   * @param updater
   */
  public void manageTime(OpalTime time, IOpalTimeUpdater updater) {
    if (Thread.holdsLock(updateThread)) {
      throw new IllegalStateException(); //re-entrancy... which, XXX: could happen if called during an update.
    }
    synchronized (updateThread) {
      managedTimes.put(time, updater);
      retries.put(time, updater);

      //if we weren't waiting for a retry, then we need to wake up that thread so it can run now that there's a new time
      //that needs to be updated
      if (Long.MAX_VALUE == nextRetry) {
        nextRetry = System.currentTimeMillis();
        updateThread.notify();
      }
    }
  }

  /**
   * removes an OpalTime to the set of managed time
   *
   * @param time
   */
  public void stopManagingTime(OpalTime time) {
    if (Thread.holdsLock(updateThread)) {
      throw new IllegalStateException(); //re-entrancy... which, XXX: could happen if called during an update.
    }
    synchronized (updateThread) {
      managedTimes.remove(time);
      retries.remove(time);
    }
  }

  /**
   * Provides the status of whether the time environment has been synched.
   *
   * @return True if synchonized, false otherwise.
   */
  public synchronized boolean isTimeSynched() {
    return this.timeSynched;
  }

  /**
   * returns the time from "opal".
   *
   * @param targetTimeEnvironment the environment to adjust to
   * @return returns the time from "opal" in the given environment
   */
  public long getCurrentTime(int targetTimeEnvironment) {
    return getLocalTime().adjustTime(targetTimeEnvironment, getCurrentTime());
  }

  /**
   * returns the Java epoch time (i.e., unadjusted {@link System#currentTimeMillis()}.
   *
   * @return the epoch time
   */
  public long getCurrentTime() {
    return CurrentTimeMillisBridge.currentTimeMillis();
  }

  /**
   * returns the time from "opal" in the default (i.e., target) environment.
   *
   * @return the default time
   */
  public long getCurrentTargetTime() {
    return getCurrentTime(0);
  }

  /**
   * This flag indicates whether we allow operations on an unsynched managed time.
   *
   * @return True if the time has ever been synched or unsynched operations are explicitly allowed.
   */
  public synchronized boolean allowUnsynchedTimeOperations() {
    return (this.hasTimeSynched || this.allowUnsychedOperations);
  }
}
