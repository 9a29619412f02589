package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

/**
 * @mdo.parent class="com.melsaro.opal.capture.inst.MethodData"
 * @mdo.unwrap
 */
public class LocationData extends Location implements ILoggerDefines {

    /*
     * The LocationData KEY_* masks manipulate bits within keywords.  Each
     * bit represents a keyword associated with this location.
     */

    /**
     * @mdo.include
     */
    public static final int KEY_HTTP_CORRELATION = 0x01;  // 2^0
    /**
     * @mdo.include
     */
    public static final int KEY_SYNCHRONIZED = 0x02;  // 2^1
    /**
     * @mdo.include
     */
    public static final int KEY_ALLOCATION = 0x04;  // 2^2
    /**
     * @mdo.include
     */
    public static final int KEY_RMI = 0x08;  // 2^3
    /**
     * @mdo.include
     */
    public static final int KEY_LWMD = 0x10;  // 2^4
    /**
     * @mdo.include
     */
    public static final int KEY_REMOTE_HTTP = 0x20;  // 2^5
    /**
     * @mdo.include
     */
    public static final int KEY_APPLICATION_DISCOVERY = 0x40; // 2^6
    public static final int KEY_SAPR3 = 0x80; // 2^7

    /**
     * List of bits associated with fixed allocation location keywords.
     */
    public static final int ANY_ALLOCATION = KEY_ALLOCATION | KEY_LWMD;

    public static final byte NOT_DISABLED = 0;
    public static final byte CONFIGURED = 1;
    public static final byte EXCEEDED_MAX_ALLOCATIONS = 2;
    public static final byte EXCEEDED_MAX_HIT_RATE = 3;
    public static final byte USER_DISABLED = 4;

    public transient int createTransactionEvents;

    public boolean skippedTopLevelCall;

    public MethodData containingMethodData;
    public MethodData calleeMethodData;

    /**
     * @mdo.include
     */
    public Detail detail;

    public int lineNumber; // BCEL computed line number of instrumentation

    public SinkMetaData sinkData;

    /**
     * keywords is a bit-mask where each bit represents a keyword associated
     * with this particular location.  Examples include 'synchronized',
     * 'allocation', 'rmi', 'lwmd', etc...
     *
     * @mdo.include
     */
    public int keywords;

    public volatile int hitCount;
    public volatile int lastHitCount;
    // NOTE: disableReason is set after the location has been enabled,
    // therefore disableReason should be declared as volatile
    public volatile byte disableReason = NOT_DISABLED;


    public volatile int lastClearedHitCount;

    public short rootSampleRate = -1;

    public void addLocation() {
        this.containingMethodData.classData.addLocation(this);
    }
    public void setEnabled(boolean enable, byte disableReason) {
        super.setEnabled(enable);
        if (enable) {
            this.detail.remove(Detail.DISABLED);
            this.disableReason = NOT_DISABLED;
        } else {
            this.detail.add(Detail.DISABLED);
            this.disableReason = disableReason;
        }
    }

    /** Compute the BCEL line number at time the location is added */
    public void updateLineNumber(InstrumentationData data, final int bytecodePosition) {
        if (data.lineTable != null) {
            this.lineNumber = data.lineTable.getSourceLine(bytecodePosition);
        }
    }

    /**
     * Discover all tokens for LocationData list of persistable references
     *
     * @param context Thread-specific context to access persistable symbol map
     *                and temporary values during discover process
     */
    public void discoverTokens(final ThLocalContext context) {

        // Unwrap this instance to find all persistable references

        if (this.calleeMethodData != null) {
            this.calleeMethodData.discoverTokens(context);
        }
        if (this.containingMethodData != null) {
            this.containingMethodData.discoverTokens(context);
        }
        if (this.sinkData != null) {
            this.sinkData.discoverTokens(context);
        }
    }


    /**
     * @mdo.skip
     */
    /**
     * Discovery symbols of discovered tokens for each of the persistable
     * references along the unwrapped instance path.
     *
     * @param table Persistable symbol map to discover symbols for tokens
     */
    public void discoverSymbols(final IStringSymbolTableGen table) {

        if (this.calleeMethodData != null) {
            this.calleeMethodData.discoverSymbols(table);
        }
        if (this.containingMethodData != null) {
            this.containingMethodData.discoverSymbols(table);
        }
        if (this.sinkData != null) {
            this.sinkData.discoverSymbols(table);
        }
    }

    /**
     * updateReport() uses the keywords, calleeMethodData and the
     * instrumentation points of the data to generate report information.
     */
    public void updateReport(InstrumentationData data) {
        StringBuffer update = new StringBuffer();

        // Check if keywords have been initialized.  If so, append the
        // keywords.
        if (this.keywords != 0) {
            addKeywords(update);
        }

        if (this.calleeMethodData != null) {

            update.append(this.calleeMethodData.classData.className);

            // Only include 'methodSignature' within reports when the
            // current location is not an LWMD or allocation.

            boolean bIncludeMethodName = true;

            if ((this.keywords & (KEY_LWMD | KEY_ALLOCATION)) != 0) {
                bIncludeMethodName = false;
            }

            if (bIncludeMethodName) {
                update.append(".");
                update.append(this.calleeMethodData.methodSignature);
            }
        }

        // Append the names of the instrumentation points.
        update.append(" [");
        update.append(data.mainPointName);
        if (data.aggregateData.size() > 0) {
            Iterator i = data.aggregateData.getPointIterator();
            while (i.hasNext()) {
                IInstrumentationPoint point = (IInstrumentationPoint) i.next();
                update.append(",");
                update.append(point.getName());
            }
        }
        update.append("]");

        data.methodReport.addReportDetail(this.lineNumber,
                                          update.toString());
    }

    public String getKeywords() {
        StringBuffer sb = new StringBuffer();
        addKeywords(sb);
        return sb.toString();
    }

    public void addKeywords(StringBuffer update) {
        if ((this.keywords & KEY_SYNCHRONIZED) != 0) {
            update.append(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD);
            update.append(" ");
        }

        if ((this.keywords & KEY_ALLOCATION) != 0) {
            update.append(IKeywordInstrumentationPoint.ALLOCATION_KEYWORD);
            update.append(" ");
        }

        if ((this.keywords & KEY_LWMD) != 0) {
            update.append(IKeywordInstrumentationPoint.LWMD_KEYWORD);
            update.append(" ");
        }

        if ((this.keywords & KEY_RMI) != 0) {
            update.append("rmi");
            update.append(" ");
        }

        if ((this.keywords & KEY_HTTP_CORRELATION) != 0) {
            update.append("http");
            update.append(" ");
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("[");
        buf.append(super.id).append("] ");
        if (this.calleeMethodData != null) {
            buf.append("TO: ");
            buf.append(this.calleeMethodData.classData.className).append('.');
            buf.append(this.calleeMethodData.methodName);
        }
        buf.append(" @: ");
        buf.append(this.containingMethodData.classData.className).append('.');
        buf.append(this.containingMethodData.methodName);
        buf.append(this.lineNumber >= 0 ?
                        " {l# " + this.lineNumber + "}" : "");
        return buf.toString();
    }

    /**
     * Handles the serialization of an instance.
     */
    public void write(DataOutput helper) throws IOException {
        helper.writeInt(super.id);

        if (this.containingMethodData != null) {
            helper.writeBoolean(false);
            this.containingMethodData.write(helper);
        } else {
            helper.writeBoolean(true);
        }

        helper.writeInt(this.lineNumber);

        if (this.calleeMethodData != null) {
            helper.writeBoolean(false);
            this.calleeMethodData.write(helper);
        } else {
            helper.writeBoolean(true);
        }

        this.sinkData.write(helper);

        helper.writeInt(this.detail.getDetailMask());

        helper.writeInt(this.keywords);
    }

	
	/* ----------------------------------------------------*
	 * [START] Location disable reason helpers
	 * ----------------------------------------------------*/

    /**
     * Returns a string description for a particular disable code value
     * @param disableReasonCode a code value which specifies why the location has been disabled
     */
    public static String getDisableReasonString(final byte disableReasonCode) {
        switch(disableReasonCode) {
            case NOT_DISABLED:
                return "Not disabled";
            case CONFIGURED:
                return "Configured";
            case EXCEEDED_MAX_ALLOCATIONS:
                return "Exceeded max allocations";
            case EXCEEDED_MAX_HIT_RATE:
                return "Exceeded max hit rate";
            case USER_DISABLED:
                return "Disabled by user";
            default:
                return "Unknown";
        }
    }
	
	/* ----------------------------------------------------*
	 * [END] Location disable reason helpers
	 * ----------------------------------------------------*/

    public LocationData(MethodData methodBeingModified) {
        this.containingMethodData = methodBeingModified;
        this.skippedTopLevelCall = false;
        this.lineNumber = -1;
    }
}
