/*
 * Holds the details of one SQL call captured at a location so they can later be written as a
 * single type-21 record. The constructor snapshots the thread context's time, its thread name
 * token and the callee's object id. writeContext then streams those fields, together with the SQL
 * argument held by the superclass, to any DataOutput.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import java.io.DataOutput;
import java.io.IOException;
import java.sql.PreparedStatement;

public class CachedSQLContext extends MethodSQLArgument {
    public LocationData location;
    public int calleeId;
    public byte classType;
    public long timestamp;
    public int flags;
    public int threadNameToken;
    
    public int getLocationId() {
        return location.id;
    }
    
    /**
     * Field order here is the whole record layout; the argument goes through writeAnyString
     * between the location id and the callee id, so the record has no fixed length.
     */
    public void writeContext(final DataOutput out) throws IOException {
        out.writeByte(21);
        out.writeInt(location.id);
        Streamable.Format.writeAnyString(out, this.getArgumentInstance());
        out.writeInt(this.calleeId);
        out.writeLong(this.timestamp);
        out.writeByte(this.classType);
        out.writeInt(this.flags);
        out.writeInt(this.threadNameToken);
    }
    
    public CachedSQLContext(final ThLocalContext context, final LocationData lData, final Object callee, final String sql) {
        super(sql);
        // Refreshes the context clock so the microsecond timestamp read below belongs to this
        // call.
        context.timestamp();
        this.location = lData;
        this.flags = lData.calleeMethodData.flags;
        this.threadNameToken = context.threadNameToken;
        this.calleeId = OptiBenchFileSink.objectId(callee);
        // 1 when the callee is a PreparedStatement, 2 for any other callee, including null, since
        // instanceof is false for null.
        this.classType = ((callee instanceof PreparedStatement) ? ((byte)1) : ((byte)2));
        this.timestamp = context.timestamp.getTimeInMicroseconds();
    }
}
