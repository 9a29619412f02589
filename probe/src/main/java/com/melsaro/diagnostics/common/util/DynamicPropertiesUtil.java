package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A subclass of PropertiesUtil that can reload from a file.  This class also supports listeners
 * that are informed of reloads as they occur. <code> Listener </code>
 *
 */
public class DynamicPropertiesUtil extends PropertiesUtil {
    private final File propsFile;
    private long lastModifiedStamp = 0;
    private long lastFileSize = 0;
    private List listeners = null;
    private int loadCount = 0;
    private boolean shouldClearBeforeReload;

    /**
     * The shortest amount of time that has been promised
     */
    private int minSleepBetweenListeners = Integer.MAX_VALUE;

    private Runnable scanFileRunnable;
    private void initScanFileRunnable() {
        this.scanFileRunnable = new Runnable() {
            public void run() {
                try {
                    scanForReloads();
                } catch (IOException e) {
                    logger.warning("Error scanning properties file", e);
                }
            }

            public String toString() {
                return "Scan properties file " + propertiesFileName;
            }
        };
    }

    public interface Listener {
        void propertiesChanged(DynamicPropertiesUtil p);
        void propertiesScanned(DynamicPropertiesUtil p);
    }

    public static class AbstractListener implements Listener {
        public void propertiesChanged(DynamicPropertiesUtil p) {}
        public void propertiesScanned(DynamicPropertiesUtil p) {}
    }

    public synchronized void setShouldClearBeforeReload(boolean b) {
        shouldClearBeforeReload = b;
    }

    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile) throws IOException {
        DynamicPropertiesUtil dup = new DynamicPropertiesUtil(propertiesFile);
        dup.scanForReloads();  // load the file now
        return dup;
    }

    public static DynamicPropertiesUtil createDynamicPropertiesUtil(PropertiesUtil properties) throws IOException {
        DynamicPropertiesUtil dup = new DynamicPropertiesUtil(properties);
        dup.scanForReloads();  // load the file now
        return dup;
    }



    public static DynamicPropertiesUtil createDynamicPropertiesUtil(File propertiesFile,
                                                                    Listener l,
                                                                    int maxSeconds)
        throws IOException
    {
        DynamicPropertiesUtil dpu = new DynamicPropertiesUtil(propertiesFile);
        synchronized(dpu) {
            dpu.addListener(l, maxSeconds);
            dpu.scanForReloads();  // load the file now
        }
        return dpu;
    }

    /**
     * Dynamic props created with this method will be automatically scheduled.
     * This method itself will NOT load the properties file immediately.
     * @param propertiesFile
     * @param l must be non-null
     * @param reloadTime seconds between scans, must be greater than zero
     * @return the new, not yet loaded properties
     */
    public static DynamicPropertiesUtil createInBackground(File propertiesFile,
                                                           Listener l,
                                                           int reloadTime)
    {
        DynamicPropertiesUtil dpu = new DynamicPropertiesUtil(propertiesFile);
        dpu.addListener(l, reloadTime);
        return dpu;
    }

    /**
     * This method is disabled for DynamicPropertiesUtils.
     * @param inStream
     * @exception UnsupportedOperationException this method is disabled.
     */
    public synchronized void load(InputStream inStream) {
        throw new UnsupportedOperationException(
            "Do not explicitly load properties into " + getClass().getName());
    }

    /**
     * This method is disabled for DynamicPropertiesUtils.
     * @param inputFileName
     * @exception UnsupportedOperationException this method is disabled.
     */
    public void load(String inputFileName) throws IOException, IllegalArgumentException {
        throw new UnsupportedOperationException(
            "Do not explicitly load properties into " + getClass().getName());
    }

    /**
     * Save the properties back to the external files
     */
    public void save() throws IOException {
        super.save();
    }

    public synchronized int getLoadCount() {
        return loadCount;
    }

    public File getPropertiesFile() {
        return propsFile;
    }

    /**
     * Check the last modified date of the file.
     * @return true if the file changed and was reloaded
     */
    public boolean scanForReloads() throws IOException {
        final long lm = propsFile.lastModified();
        final long ls = propsFile.length();

        Listener[] notificationList;
        boolean fileChanged = true;

        synchronized (this) {
            if ((lm == lastModifiedStamp) && (ls == lastFileSize)) {
                fileChanged = false;
            }
            if(!propsFile.canRead()) {
                fileChanged = false; // no point is trying
            }

            lastModifiedStamp = lm;
            lastFileSize = ls;

            Properties newProperties = null;
            if (fileChanged) {
                newProperties = new Properties();
                FileInputStream fis = new FileInputStream(propsFile);
                try {
                    newProperties.load(fis);
                } catch(IOException e) {
                    throw e;
                } finally {
                    fis.close();
                }
            }

            if (fileChanged) {
                if(shouldClearBeforeReload) {
                    super.clear();
                }
                super.putAll(newProperties);
                loadCount++;
            }

            if(listeners != null) {
                notificationList = (Listener[]) listeners.toArray(new Listener[listeners.size()]);
            } else {
                notificationList = new Listener[0];
            }
        }

        // listeners are notified outside the lock
        for(int i = 0; i < notificationList.length; i++) {
            try {
                if (fileChanged) {
                    notificationList[i].propertiesChanged(this);
                }
                notificationList[i].propertiesScanned(this);
            } catch (RuntimeException rte) {
                logger.warning(new StringBuffer()
                                   .append("While notifying '")
                                   .append(notificationList[i])
                                   .append("'").toString(), rte);
            }
        }
        return fileChanged;
    }

    /**
     *
     * @param l
     * @param maxSeconds listeners are given a guaranteed time in seconds between notifications.
     */
    public synchronized void addListener(Listener l, int maxSeconds) {
        if(l == null) {
            throw new NullPointerException("Listener == null");
        }
        if(maxSeconds <= 0) {
            throw new IllegalArgumentException("maxSeconds must be > 0, not " + maxSeconds);
        }

        if(listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(l);

        maxSeconds = Math.min(minSleepBetweenListeners, maxSeconds);
        if(maxSeconds != minSleepBetweenListeners) {
            InfrequentEventScheduler.getSharedInstance().addEvent(scanFileRunnable, maxSeconds);
            minSleepBetweenListeners = maxSeconds;
        }
    }

    /**
     * Remove every registration of the listener.
     * @param l
     */
    public synchronized void removeListener(Listener l) {
        while(listeners.remove(l)) {}
        if(listeners.isEmpty()) {
            listeners = null;

            InfrequentEventScheduler.getSharedInstance().removeEvent(scanFileRunnable);
            minSleepBetweenListeners = Integer.MAX_VALUE;
        }
    }

    public synchronized Object clone() {
        DynamicPropertiesUtil c = (DynamicPropertiesUtil) super.clone();
        // point the scanFileRunnable to reference the new properties
        c.initScanFileRunnable();
        c.listeners = null;
        c.minSleepBetweenListeners = Integer.MAX_VALUE;
        return c;
    }

    /**
     * This constructor hides the PropertiesUtil init logic
     * @param propertiesFile The properties file to load.
     * @see PropertiesUtil#load(String)
     */
    private DynamicPropertiesUtil(File propertiesFile) {
        super(LoggerManager.getLogFactory());

        propsFile = propertiesFile;

        // keep the parent's file name in step with the scanned file
        super.propertiesFileName = propsFile.getAbsolutePath();
        shouldClearBeforeReload = true;
        initScanFileRunnable();
    }

    /**
     * Create new properties backed by the file of the given properties.
     * @param properties
     */
    private DynamicPropertiesUtil(PropertiesUtil properties) {
        this(new File(properties.getPropertiesFileName()));
    }
}
