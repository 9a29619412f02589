package com.melsaro.diagnostics.common.net.registrar.health;

/**
 * Keep-alive record of a probe: its health figures, active runs and the status of its links
 * to the mediators ("m." names, status codes below).
 */
public class ProbeKeepAliveInfo extends KeepAliveInfo {

    public ProbeKeepAliveInfo(String oid) {
        super(oid);
        setLoad(0);
    }

    /** @return the text of a mediator link status code */
    public static String getStringStatus(short status) {
        switch (status) {
        case -1: return "Disconnected";
        case 0: return "Unset";
        case 1: return "Available";
        case 2: return "Connecting";
        case 3: return "Connected";
        case 4: return "I/O failure";
        case 5: return "Unexpected error";
        case 6: return "Connect failed";
        default: return "Unknown status " + status;
        }
    }

    public void clearMediatorStatuses() {
        removeAll("m.");
    }

    public void addMediatorAndStatus(String mediatorKey, Short status) {
        put("m." + mediatorKey, String.valueOf(status));
    }

    public void clearRuns() {
        put("runs", null);
    }

    public void addRun(String runId) {
        String runs = get("runs");
        put("runs", (runs == null) ? runId : runs + "," + runId);
    }

    public int getLoad() {
        return Integer.parseInt(get("load"));
    }

    public void setLoad(int load) {
        put("load", String.valueOf(load));
    }

    public void setDepthTrim(int depthTrim) {
        put("depthTrim", String.valueOf(depthTrim));
    }

    public void setLatencyTrim(int latencyTrim) {
        put("latencyTrim", String.valueOf(latencyTrim));
    }

    public void setHealth(int health) {
        put("health", String.valueOf(health));
    }

    public void setTotalLoad(int totalLoad) {
        put("totalLoad", String.valueOf(totalLoad));
    }

    public void setNumberOfInstrumentationLocations(int locations) {
        put("locations", String.valueOf(locations));
    }

    public void setLoadRunnerTxnSinceLaunch(long count) {
        put("lrTxnTotal", String.valueOf(count));
    }

    public void setLoadRunnerTxnCount(int count) {
        put("lrTxnCount", String.valueOf(count));
    }

    public void setTopazTxnSinceLaunch(long count) {
        put("topazTxnTotal", String.valueOf(count));
    }

    public void setTopazTxnCount(int count) {
        put("topazTxnCount", String.valueOf(count));
    }
}
