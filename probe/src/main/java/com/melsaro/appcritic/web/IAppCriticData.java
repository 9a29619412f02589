package com.melsaro.appcritic.web;

import java.io.Serializable;

/**
 * The profiler's data source: the profile the probe aggregates from the captured calls, as the
 * profiler's web pages serve it. A transaction name of null means all transactions.
 */
public interface IAppCriticData {

    /** the aggregated call tree of a transaction */
    Serializable getMethodsData(String txName);

    /** the SQL statements of a transaction with the highest total time */
    Serializable getTopNSQLData(String txName);

    /** stack trace -> count of the exceptions of a transaction */
    Serializable getExceptions(String txName);

    Serializable getLayerTrend(String txName);

    Serializable getTransactionTypeTrend(String txName);

    /** the transactions that have data */
    Serializable getAvailableSlices();

    Serializable getLWMDData();

    /** clears the profile */
    void resetProfileData();

    Serializable getProbeStatus();

    Serializable getMetricsData();

    String getProbeID();

    /** takes a new collection-leak baseline now */
    void manualLWMDBaseline();

    void updateLastRequestTime();

    long getLastRequestTime();

    /** starts the profile's capture if it is not running */
    void startCaptureIfNeeded();

    IThreadTool getThreadToolInterface();
}
