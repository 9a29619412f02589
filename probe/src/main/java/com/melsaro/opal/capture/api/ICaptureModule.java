package com.melsaro.opal.capture.api;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.inst.ClassMapUpdates;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.IBufferSink;
import com.melsaro.opal.util.Timestamp;

import java.util.List;

/**
 * Loadable Module intending to perform some capture of data.
 */
public interface ICaptureModule extends ILoggerDefines, IModule, IShutdownState {
    /**
     * Property name for automatic capture.
     */
    public static final String AUTO_CAPTURE_PROP = "auto.on".intern();

    /**
     * Defines a sink for the capture data.  This sink should be filled with data
     * prior to being sent to the back-end.
     *
     * @return A non-null reference to the sink for the buffer.
     */
    public IBufferSink getBufferSink();

    /**
     * Returns an instance of an Object Pool that is specific to the capture
     * signature object supplied.
     *
     * @param sigClass Capture Signature Class for supplied Object Pool.
     * @return Pool capable of storing and retrieving signature objects.
     */
    public IObjectPool getSignaturePool(Class sigClass);

    /**
     * Checks whether or not the current capture module is specified to do
     * signature pooling.
     *
     * @return Boolean: true, indicating to do signature pooling, false otherwise.
     */
    public boolean isSignaturePoolingEnabled();

    /**
     * Returns the port number that this capture module has bound.
     *
     * @return Port Number.
     */
    public int getPortNumber();

    /**
     * Sets the defined port number for the capture module.  In cases where dynamic
     * port ranges are supplied the actual value will be different from the supplied
     * value.
     *
     * @param portNumber Port Number used by the capture module.
     * @param source     Where the port number comes from, for the log.
     */
    public void setPortNumber(int portNumber, String source);

    /**
     * Returns a string value that uniquely identifies the current JVM.  This
     * string value may not be unique between JVM's depending on the way the
     * identifier was generated.
     *
     * @return The Probe Identification String.
     */
    public String getProbeId();

    /**
     * Returns the current Probe Identification byte array.  This will be either
     * the IP Address in byte form or a 32-bit hash of class attributes that should
     * be relative unique in an application.
     *
     * @return The Probe Identification in Byte array format.
     */
    public byte[] getProbeIdentification();

    /**
     * Notifies this Capture Module to update it's capture.
     *
     * @param activeCaptures Number of active captures.
     * @param allThreads     Whether all threads should be captured.
     */
    public void updateCapture(int activeCaptures, boolean allThreads);

    /**
     * Sets the sampling rate for the capture module.
     *
     * @param samplingRate Rate to of sampling.
     */
    public void setSamplingRate(int samplingRate);

    /**
     * Sets whether or not the current capture module is in an AD run.
     *
     * @param inADRun Identifies whether or not the capture module is running.
     */
    public void setInADRun(boolean inADRun);

    /**
     * Retrieves all cached entries from the capture module.  Essentially
     * this method takes all the cached entries off the backup queue, adds
     * sink metadata to provide a common contract between the cache processor
     * and consumer.
     *
     * @param metaData Sink meta data for the cached entries.
     * @return List containing cached BufferStructure instances.
     */
    public List acquireCachedEntries(ISinkMetaData metaData);

    /**
     * Flushes all the pooled data from the capture module.
     */
    public void flushData();

    /**
     * To get Informations about the probe.
     *
     * @return The probe identification string.
     */
    public String getProbeInfo();

    /**
     * Get class map update from start ID.
     *
     */
    public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int count, String startAfterClassName);

    /**
     * Gets the current String Symbol Table for the capture gen.  This will only
     * be popluted when hidden classes are generated for the capture process.
     *
     * @return String Symbol Table.
     */
    public IStringSymbolTableGen getSymbolTable();

    /**
     * Updates locations with new state for changed change.
     *
     * @param locs        New State of Location.
     */
    public void updateLocations(LocationData locs[], boolean captureActive[]);

    /**
     * Determines if the current process is a remote JVM.
     *
     * @return Boolean: true indicates process is remote, false indicates process isn't.
     */
    public boolean isRemote();

    /**
     * Retrieves the current time for the process.
     *
     * @return Current Time.
     */
    public Timestamp getCurrentTime();

    /**
     * This methods exposes the invocation events to an external application
     * so it can listen for events and do post-processing.
     *
     * @param utl IUTListener
     */
    public void addUTListener(IUTListener utl);

}
