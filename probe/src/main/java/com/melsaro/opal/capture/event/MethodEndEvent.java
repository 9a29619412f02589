/*
 * Finishes a type-2 method-invocation record when an instrumented method returns or throws, or
 * drops the call when latency trimming applies. Each afterInvocation overload sizes an optional
 * detail block, asks _afterInvocation for a buffer, appends the return value or a -1 placeholder,
 * then calls _finishEvent to add thread time and post the event. _afterInvocation first decides on
 * trimming, using the frame's start time and the context's minLatencyTrimDepth, which nested calls
 * on the thread share and update. A false result means no end record was written.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.ThreadContextAgent;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.PhantomVariable;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MethodEndEvent extends MediatorEndEvent {
    /**
     * Extra bytes reserved whenever DD_DETAIL is on, 1+8+8+1 = 18, covering the return-value slot
     * and the thread time that _finishEvent appends.
     */
    public static final int MIN_DD_SPACE = 1 + 8 + 8 + 1;
    
    private static DataBuffer _afterInvocation(final ThLocalContext context, final StackFrame start, final Throwable t, final int extraSpace) throws IOException {
        context.timestamp();
        final byte flags = MediatorEndEvent.getFlags(t, start.location);
        // Only frames deeper than minLatencyTrimDepth are considered for trimming.
        if (start.depth > context.minLatencyTrimDepth) {
            final int latencyTrimMillis = ThreadContextAgent.latencyTrimMillis;
            final boolean isWebService = (flags & 0x10) != 0x0;
            // Trimming needs a non-zero threshold, no exception unless exceptional methods may be
            // throttled, and no web-service bit (0x10 from getFlags).
            final boolean canTrimMethod = latencyTrimMillis != 0 && (t == null || ThreadContextAgent.canThrottleExceptionalMethods) && !isWebService;
            // Example: threshold 5 ms, start at 100 ms: ending at 103 ms gives 105 > 103, so the
            // call is dropped; ending at 106 ms keeps it.
            if (canTrimMethod && start.msTimestamp + latencyTrimMillis > context.timestamp.getMilliseconds()) {
                // The start record is cancelled only while the saved EventMeta still carries the
                // instance recorded at start; otherwise it is left untouched.
                if (start.startEventMeta.instance == start.startEventInstance) {
                    start.startEventMeta.cancelled = true;
                }
                context.decrementMethodCount();
                // Returning null makes every overload return false without writing anything.
                return null;
            }
            // A kept call stops its ancestors from being trimmed: a kept frame at depth 5 sets the
            // limit to 4, so its depth-4 parent fails the depth test. The limit never goes below
            // 1.
            context.minLatencyTrimDepth = Math.max(start.depth - 1, 1);
        }
        else if (context.minLatencyTrimDepth > context.depthOfTopLevelMethods) {
            // Each frame that is not considered lowers the limit by one step, down to
            // depthOfTopLevelMethods; e.g. limit 4, top level 1: returns at depth 4 then 3 leave
            // it at 2.
            --context.minLatencyTrimDepth;
        }
        final DataBuffer buffer = MediatorEndEvent.afterInvocation(start, t, extraSpace, (byte)2);
        // Returning from the location stored as serviceLocation clears it when the callee has flag
        // 0x8; this runs even when no buffer was obtained, but not when the call was trimmed.
        if ((start.location.calleeMethodData.flags & 0x8) != 0x0 && context.serviceLocation == start.location) {
            context.serviceLocation = null;
        }
        return buffer;
    }
    
    private static void _finishEvent(final ThLocalContext context, final DataBuffer buffer, final StackFrame start, final Throwable t) throws IOException {
        // Thread time is written after any return value, so it is the last field before the event
        // is posted.
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            buffer.writeLong(context.timestamp.getThreadTime());
        }
        MediatorEndEvent.postEvent(context, (byte)2, start, t);
    }
    
    /**
     * Object results also reserve the worst-case UTF size of a String return and may register the
     * value for deallocation tracking.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final Object ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        boolean writeArgReturn = false;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                writeArgReturn = true;
                if (ret instanceof String) {
                    extraSpace += FixedByteArrayDataOutputStream.getMaxUTFLength((String)ret);
                }
            }
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        // extraSpace is non-zero only when DD_DETAIL is on, so this block and the thread time in
        // _finishEvent always appear together.
        if (extraSpace > 0) {
            if (writeArgReturn) {
                final MethodData mData = start.location.calleeMethodData;
                // Callee flag bits 0x300 choose writeLogVariable instead of writeArgReturn; the
                // same bits later gate deallocation tracking.
                if ((mData.flags & 0x300) != 0x0) {
                    OptiBenchFileSink.writeLogVariable(buffer, ret, context.getSymbolTable());
                }
                else {
                    OptiBenchFileSink.writeArgReturn(buffer, ret, context.getSymbolTable());
                }
            }
            else {
                // With DD_DETAIL on but RETURN off, -1 stands in for the return value.
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        // Tracking starts only after the event is posted, and only for a non-null result at a
        // location with DEALLOCATION detail and callee flags 0x300.
        if (ret != null && start.location.detail.isEnabled(Detail.DEALLOCATION) && (start.location.calleeMethodData.flags & 0x300) != 0x0) {
            PhantomVariable.trackReference(context, ret, start.location);
        }
        return true;
    }
    
    /**
     * Primitive overloads follow the same steps but add no space for the value beyond MIN_DD_SPACE
     * and never track deallocation.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final double ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * Float results take the same path; the value goes to the float overload of writeArgReturn.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final float ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * Long results take the same path; the value goes to the long overload of writeArgReturn.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final long ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * An int result of -1 is still passed to writeArgReturn as a value; only a disabled RETURN
     * detail writes the placeholder.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final int ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * Short results take the same path; the value goes to the short overload of writeArgReturn.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final short ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * Byte results take the same path; the value goes to the byte overload of writeArgReturn.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final byte ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * A false result is still written as a value when RETURN is on, not replaced by the -1
     * placeholder.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final boolean ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
    
    /**
     * Char results take the same path; the value goes to the char overload of writeArgReturn.
     */
    public static boolean afterInvocation(final ThLocalContext context, final StackFrame start, final char ret, final Throwable t) throws IOException {
        int extraSpace = 0;
        if (start.location.detail.isEnabled(Detail.DD_DETAIL)) {
            extraSpace += MIN_DD_SPACE;
        }
        final DataBuffer buffer = _afterInvocation(context, start, t, extraSpace);
        if (buffer == null) {
            return false;
        }
        if (extraSpace > 0) {
            if (start.location.detail.isEnabled(Detail.RETURN)) {
                OptiBenchFileSink.writeArgReturn(buffer, ret);
            }
            else {
                buffer.write(-1);
            }
        }
        _finishEvent(context, buffer, start, t);
        return true;
    }
}
