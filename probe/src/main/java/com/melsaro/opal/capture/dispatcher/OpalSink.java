/*
 * Serializes captured probe events for one mediator connection and batches them with the
 * symbol-string and location records they refer to. writeEvent decides, per event type, which
 * symbol tokens must go out first. It lets writeMethodStart patch an argument token into the event
 * bytes, writes the event's location, then copies the event into a 64 KB batch. writeSymbol and
 * writeLocationData fill a separate 5 KB metadata batch, each deduplicated by a bit set that lasts
 * for the sink's life. When a batch lacks room, flush sends metadata then events and clears both,
 * and an item still too large goes straight down the channel. Mediators below version 13 or 14 get
 * some event types skipped or trimmed.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.UnsyncFixedByteArrayOutputStream;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongSampleAverage;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.HostPort;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.HealthStatistics;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.sql.FasterSqlKey;
import com.melsaro.opal.capture.util.sql.LegacySqlKey;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;
import com.melsaro.opal.capture.util.sql.SqlKey;

import java.io.IOException;
import java.util.BitSet;

/**
 * Holds state for a single mediator: two batch buffers, the sets of symbols and locations already
 * sent, and a running argument byte budget, all updated without synchronization.
 */
public class OpalSink implements ISink, IMetricProvider {


    private static final Logger LOG = LoggerManager.getLogger(OpalSink.class);
    /**
     * Bit mask tested against a location's keyword bits in shouldCapture; a location sharing any
     * bit with it is captured whatever its layer.
     */
    private static final int INTERESTING_LOCATION_KEYWORDS = 169;
    /**
     * Mask cleared from the value returned by getTransactionEvents when user transactions are not
     * reported.
     */
    protected static final int REWRITTEN_QUERY = 5;

    /**
     * This sink is entirely message-based, so it has two message data streams;
     * one for its event data ({@link #eventBuffer}) and one for its location/layer
     * meta data ({@link #metaDataBuffer}). Messages are accumulated and sent
     * as a group on flush.
     */


    /**
     * this holds serialized space for events to be sent as a batch.
     * Size is 64k.
     */
    private final UnsyncFixedByteArrayOutputStream eventBuffer =
            new UnsyncFixedByteArrayOutputStream(64 * 1024);
    /**
     * Number of events serialized into eventBuffer since the last flush; flush passes it as the
     * event count and then resets it to zero.
     */
    private int serializedEventsInBuffer = 0;

    /**
     * This buffer holds the serialized space for meta data (string encodings
     * and location data). It is sent as a batch alongside the event data.
     */
    private final FixedByteArrayDataOutputStream metaDataBuffer;
    /**
     * Count of string and location records in metaDataBuffer since the last flush; flush sends the
     * metadata only when this is above zero.
     */
    private int serializedMetadatasInBuffer = 0;

    // symbols already sent
    private final BitSet writtenSymbols = new BitSet(10 * 1024);

    // symbol table
    private final IStringSymbolTableGen symbolTable;
    /** token IDs symbols used for cross vm aggregation */
    private final int REMOTE_CALLER_AGGREGATION_CLASS_TOKEN;
    private final int REMOTE_CALLER_AGGREGATION_METHOD_TOKEN;
    private final int REMOTE_CALLER_AGGREGATION_LAYER_NAME_TOKEN;

    // sent locations
    private final BitSet sentLocations = new BitSet(10 * 1024);

    /**
     * Any property value other than exactly "false", including the default "auto", makes this
     * true; it drives captureAllThreads and the mask in getTransactionEvents.
     */
    private final boolean reportUserTransactions; // default is true, unless property is "false".


    // Sender socket/network reference.
    private final HostPort mediator;
    /**
     * Read once from the channel at construction; branches in writeEvent and
     * getRemainingEventLength compare it with 13 or 14 to choose which symbols are sent and how
     * many event bytes are kept.
     */
    private final int mediatorVersion;
    // Module Reference
    private final IMediatorManager manager;
    private final ICaptureModule captureModule;
    private final IMainModule mainModule;
    
    /**
     * The sql parser that calculates sql tokens (keys).
     */
    protected SqlKey sqlParser;
    /**
     * One of the MethodSQLArgument modes from NO_QUERY to ORIGINAL_QUERY; the constructor resets
     * anything outside that range to FULL_QUERY, and it is passed with sqlParser to getParsedSQL.
     */
    protected int sqlParsingMode;




    /**
     * Byte budget for all new argument strings over the sink's lifetime; currentArgBytes only
     * grows, so near the limit a new argument whose estimated size would reach it is replaced by
     * EXCEEDED_MAX_SIZE_STRING.
     */
    private final int MAX_ARG_BYTES;
    private final String EXCEEDED_MAX_SIZE_STRING;
    private int currentArgBytes = 0;


    /**
     * Acts only while the mediator is connected, so errors on a disconnected sink are ignored; an
     * IOException is reported to the manager with true, any other throwable is logged as severe
     * and reported with false.
     */
    public void handleException(String msg, Throwable ex) {
        if (mediator.isConnected()) {
            if (ex instanceof IOException) {
                // Report I/O errors as warnings and reconnect.
                LOG.warning("OpalSink will reconnect " + mediator + " after IOException: " + msg, ex);
                manager.mediatorDisconnected(mediator, true);
            } else {
                LOG.severe("OpalSink, unrecoverable error on " + mediator + ": " + msg, ex);
                manager.mediatorDisconnected(mediator, false);
            }
        }
    }

    // ISink interface
    public String getMetricProviderName() {
        return "OpalSink";
    }

    /**
     * Metric removal and disconnect happen only while connected, so a second close does nothing;
     * buffered data is not flushed here.
     */
    public void close(long endTime) {


        if (mediator.isConnected()) {
            if (Metrics.MONITORING) Metrics.removeAllMetrics(this);
            mediator.disconnect();
        }
    }

    /**
     * Closed state is not stored in the sink; it follows the mediator connection, so a dropped
     * connection makes the sink closed too.
     */
    public boolean isClosed() {
        return !mediator.isConnected();
    }

    /**
     * Metadata is sent before events in each flush, so string and location records for this batch
     * reach the channel ahead of the events that refer to them.
     */
    public void flush() throws IOException {
        if (!isClosed()) {

            // The start time is taken only when monitoring is on; otherwise it stays 0 and is
            // never read.
            long time = 0;
            if (Metrics.MONITORING) time = System.currentTimeMillis();

            EventChannel.Outgoing channel = mediator.getChannel();

            if (serializedMetadatasInBuffer > 0) {
                int bytes = metaDataBuffer.size();
                channel.sendSerializedBuffer(
                        metaDataBuffer.getByteArray(),
                        0,
                        bytes);

                metricBytesWritten.increment(bytes);
            }
            if (serializedEventsInBuffer > 0) {
                int bytes = eventBuffer.size();
                channel.sendSerializedEvents(
                        serializedEventsInBuffer,
                        eventBuffer.getByteArray(),
                        0,
                        bytes);

                metricBytesWritten.increment(bytes);
            }

            // The channel is flushed even when both buffers were empty.
            channel.flush();

            // The flag is set only after a flush that actually carried events, so earlier empty
            // flushes do not use up the one-time message.
            if (!dataSentLogged && serializedEventsInBuffer > 0) {    // Only happens once per sink
                dataSentLogged = true;
                LOG.info("Successfully sent first set of "
                        + serializedEventsInBuffer
                        + "(" + serializedMetadatasInBuffer + ") events to server ["
                        + channel.toString() + "]");
            }

            if (Metrics.MONITORING) {
                metricFlushCount.increment();
                metricTimeFlushing.increment(System.currentTimeMillis() - time);
            }
        }

        // whether this sink is closed, or it was not, the buffers are
        // all empty now
        serializedEventsInBuffer = 0;
        serializedMetadatasInBuffer = 0;
        metaDataBuffer.clear();
        eventBuffer.clear();
    }

    public boolean captureAllThreads() {
        return reportUserTransactions;
    }

    /**
     * The location argument is not read; the result depends only on whether the manager has a
     * non-empty run ID and on reportUserTransactions.
     */
    public int getTransactionEvents(LocationData location) {

        int detail = 0;

        String runId = manager.getRunId();
        if ( (runId != null) && (runId.length() != 0) ) {
            // a run ID is present
            detail = 13;
        } else {
            // no run ID
            detail = 21;
        }

        // If we're not reporting the 'userTransactions', then
        // remove the REWRITTEN_QUERY flags.
        if ( !reportUserTransactions ) {
            // Example: with user transactions off, 13 & ~5 gives 8 and 21 & ~5 gives 16.
            detail &= ~REWRITTEN_QUERY;
        }

        return detail;
    }


    public int getDetail() {
        return 0;
    }

    // no introspection data to acquire
    public void acquireCachedEntries(ICaptureModule cm) { }


    /**
     * Only a location with neither an interesting keyword bit nor a layer in its sink data is
     * rejected.
     */
    public boolean shouldCapture(LocationData location) {
        // locations with interesting keywords are always captured
        if ((location.keywords & INTERESTING_LOCATION_KEYWORDS) != 0) {
            return true;
        } else {
            // otherwise check the layer association
            if (location.sinkData.layer == null) {
                return false;
            }
            return true;
        }
    }

    /**
     * Filters in three steps: capture interest or the KEY_LWMD keyword, a layer for event types 1
     * and 2, then the mediator's distribution algorithm, which dispatches the event only when its
     * computed index equals this mediator's algorithmId.
     */
    public boolean shouldDispatch(EventMeta eventData) {
        if (!this.shouldCapture(eventData.location)) {
            // not interesting for capture; still dispatch if the 0x10
            // keyword is set.
            if ((eventData.location.keywords & LocationData.KEY_LWMD) == 0) {
                return false;
            }
        }
        // Types 1 and 2 are refused without a layer even when the location passed through its
        // keywords or KEY_LWMD.
        if (eventData.location.sinkData.layer == null
                && (eventData.type == 1
                || eventData.type == 2)) {
            return false;
        }
        if (mediator.algorithm == null) {
            // no distribution algorithm? send everything.
            return true;
        }

        int algId = mediator.algorithm.getMediatorIndexForEvent(eventData);
        return (mediator.algorithmId == algId);
    }

    public void beginFlushPass(int flushCount) {
    }

    /**
     * Turns the event's argument into a symbol token written into the event bytes at index + 41;
     * SQL arguments are parsed with sqlParser and sqlParsingMode, others use their instance
     * string, and a null result leaves the event unchanged.
     */
    private void writeMethodStart(DataBuffer buffer,
            EventMeta eventData)
            throws IOException {

        if (eventData.eventArgument != null) {

            String argString = null;

            if (eventData.eventArgument instanceof MethodSQLArgument) {
                MethodSQLArgument sqlArg = (MethodSQLArgument) eventData.eventArgument;

                argString = sqlArg.getParsedSQL(sqlParser, sqlParsingMode);
                
            } else {
                argString = eventData.eventArgument.getArgumentInstance();
            }

            if (argString != null) {
                Integer symbolToken = symbolTable.lookupToken(argString);
                if (symbolToken == null) {
                    // new argument: account for its size
                    int size = argString.length() * 2;
                    // The average receives every new argument's size, SQL or not, including
                    // arguments that are then replaced.
                    metricAvgSqlSize.set(size);
                    if (currentArgBytes + size < MAX_ARG_BYTES) {
                        currentArgBytes += size;
                    } else {
                        argString = EXCEEDED_MAX_SIZE_STRING;
                        InfrequentLogger.getInfrequentLogger(LOG, "over_max_arg_size", "under_max_arg_size", Long.MAX_VALUE).
                                warning("The maximum size for unique arguments and SQL queries has been exceeded. " +
                                "The value of max.argument.bytes in capture.properties may need to be increased. " +
                                "New arguments will be tracked as " + EXCEEDED_MAX_SIZE_STRING);
                    }
                }
                // The token comes from the possibly replaced string, so an argument over budget is
                // recorded under EXCEEDED_MAX_SIZE_STRING's token.
                int argToken = symbolTable.getToken(argString);
                // This symbol could be seen for the first time here.
                writeSymbol(argToken);

                FixedByteArrayDataOutputStream argStreamFix =
                        buffer.getBuffer();

                // store the argument token in the event at offset 41
                int offset = eventData.index + 41;
                // Patched in place in the caller's DataBuffer before writeEvent copies the event
                // bytes, so the copy carries the token.
                argStreamFix.writeIntAtIndex(offset, argToken);
            }



        }

    }

    public HostPort getMediator() {
        return mediator;
    }


    /**
     * Sends a symbol's string at most once per sink; writtenSymbols is never cleared, so later
     * flushes do not resend it, and -1 marks an absent token such as a missing containing method
     * in writeLocationData.
     */
    private void writeSymbol(int token) throws IOException {
        // Make sure we don't try to write empty symbols.
        if (token == -1) {
            return;
        }

        if (!writtenSymbols.get(token)) {

            String symbol = symbolTable.getString(token);
            // This should never occur.
            if (symbol == null) {
                System.out.println("NULL Symbol : " + token);
                Thread.dumpStack();
            }

            // Room is checked against the largest possible UTF encoding length, not the exact one.
            int symBytes = FixedByteArrayDataOutputStream.getMaxUTFLength(symbol);

            // is this buffer space enough to safely assume there is enough
            // capacity for this symbol? if not, flush.
            if (metaDataBuffer.getRemaining() < symBytes) {
                // Flushing empties the buffer, so after it only a symbol longer than the whole 5
                // KB buffer still fails the next check.
                flush();
            }

            // if the symbol still doesn't fit, send it directly
            EventChannel.Outgoing channel = mediator.getChannel();
            if (metaDataBuffer.getRemaining() < symBytes) {
                channel.sendStringEncoding(
                        token,
                        symbol);
                logBufferSizeTooSmall();
            } else {

                channel.serializeStringEncoding(
                        metaDataBuffer,
                        token,
                        symbol);
                serializedMetadatasInBuffer++;
            }
            // Set on both paths, so the symbol counts as sent whether it was buffered or sent
            // directly.
            writtenSymbols.set(token);
        }

    }

    /**
     * Each event type decides which symbols must be sent ahead of it and how many bytes it
     * occupies; byteCount starts as eventMeta.length and types 1 and 2 override it. After the
     * switch the location record is written, then the event bytes are copied into the batch or, if
     * too large, sent alone.
     */
    public void writeEvent(DataBuffer buffer,
            EventMeta eventMeta)
            throws IOException {
        int byteCount = eventMeta.length;

        final byte eventType = eventMeta.type;
        switch (eventType) {
            case 22: {
                boolean needLatencyCalc = true;
                FixedByteArrayDataOutputStream stream = buffer.getBuffer();
                if (mediatorVersion < 13) {
                    // get the place where remoteClassNameToken resides
                    int tokIndex = eventMeta.index + 45;
                    int remoteClassNameToken = stream.readIntAtIndex(tokIndex);
                    if (remoteClassNameToken <= 1) {
                        needLatencyCalc = false;
                    }
                }

                // cross vm aggregation symbols
                writeSymbol(REMOTE_CALLER_AGGREGATION_CLASS_TOKEN);
                writeSymbol(REMOTE_CALLER_AGGREGATION_METHOD_TOKEN);
                writeSymbol(REMOTE_CALLER_AGGREGATION_LAYER_NAME_TOKEN);
                
                if (needLatencyCalc) {
                    // With latency calculation the event keeps its length from eventMeta.length,
                    // unlike the fall-through path, which copies 45 bytes.
                    writeMethodStart(buffer, eventMeta);
                    break;
                } else {
                    // mark the event as type 1 and fall through
                    byte b = 1;
                    int offset = eventMeta.index + 0;
                    stream.writeByteAtIndex(offset, b);
                }

            }

            case 1:
                writeMethodStart(buffer, eventMeta);

                // Type 1 events, including rewritten type-22 events, are copied as 45 bytes
                // whatever eventMeta.length says.
                byteCount = 45;
                break;
            case 2:
                byteCount = 42;
                break;
            case 4:
                writeSymbol(eventMeta.token1);
                writeSymbol(eventMeta.token2);
                writeSymbol(eventMeta.token3);
                writeSymbol(eventMeta.token4);
                writeSymbol(eventMeta.token5);

                // Only events whose first token is not EMPTY_STRING are counted; among them,
                // token2 of -1 selects the first counter and any other value the second.
                if ( eventMeta.token1 != ProbeThreadContext.EMPTY_STRING ) {
                    if ( eventMeta.token2 == -1 ) {
                        HealthStatistics.INSTANCE.loadRunnerTxnSinceLaunch+=1;
                    } else {
                        HealthStatistics.INSTANCE.topazTxnSinceLaunch+=1;
                    }
                }

                break;

            // These types are dropped: nothing is written, not even their location.
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
                return;
            case 16:
            case 18:
            case 20:
            case 23:
            case 25:
                break;
            case 17:
                writeSymbol(eventMeta.token1);
                break;
            case 19:
                writeSymbol(eventMeta.token1);
                writeSymbol(eventMeta.token2);
                break;
            case 24:
                // Mediators below version 13 do not get this symbol, and getRemainingEventLength
                // also trims 4 bytes from this type for them.
                if ( mediatorVersion >= 13 ) {
                    writeSymbol(eventMeta.token5);
                }
                break;
            case 26:
                // Dropped entirely, location included, for mediators below version 13.
                if (mediatorVersion < 13) {
                    return;
                }
                writeSymbol(eventMeta.token1);
                writeSymbol(eventMeta.token2);

                break;

            // Unknown types are logged and dropped without writing location or event data.
            default:
                if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                    Debug.LOG.println(
                            "!!! Unhandled event type (buf-"
                            + buffer.index
                            + ") : " + eventMeta);
                }
                LOG.severe(
                        "!!! Unhandled event type (buf-"
                        + buffer.index
                        + ") : " + eventMeta);
                return;
        }

        // The location record goes into the metadata buffer before the event is copied, and flush
        // sends that buffer first.
        LocationData location = eventMeta.location;
        if (location != null) {
            writeLocationData(location);
        }

        // if the buffer is too full, flush it now
        if (eventBuffer.getRemaining() < byteCount) {
            flush();
        }

        byte[] eventBuf = buffer.getBuffer().getByteArray();
        // This check comes after the flush above, so an event with a bad index can still trigger a
        // flush before the IOException.
        if (eventMeta.index < 0) {
            throw new IOException("INVALID event values " + eventMeta);
        }

        EventChannel.Outgoing channel = mediator.getChannel();

        // strip extra data for serialization to older mediators.
        int index = eventMeta.index;
        // After the flush above, this can only still fail when the event is larger than the whole
        // 64 KB batch buffer.
        if (eventBuffer.getRemaining() < byteCount) {
            // event too big, will not fit in event batch. Send it directly.
            if (CaptureEventStream.isThreadedEvent(eventType) &&
                    mediatorVersion < 13) {
                channel.sendSerializedEvents(
                        1,
                        eventBuf,
                        index,
                        21);
                index += 29;
                byteCount -= 29;
            }
            byteCount = getRemainingEventLength(byteCount, eventType);
            channel.sendSerializedEvents(
                    1,
                    eventBuf,
                    index,
                    byteCount);
            logBufferSizeTooSmall();
        } else {
            // The same stripping into the batch: a 100-byte threaded event is copied as 21 bytes
            // plus 71 bytes from offset 29, giving 92 bytes counted as one event.
            if (CaptureEventStream.isThreadedEvent(eventType) &&
                    mediatorVersion < 13) {
                eventBuffer.write(
                        eventBuf,
                        eventMeta.index,
                        21);
                index += 29;
                byteCount -= 29;
            }
            byteCount = getRemainingEventLength(byteCount, eventType);
            eventBuffer.write(
                    eventBuf,
                    index,
                    byteCount);
            serializedEventsInBuffer++;
        }
    }

    /**
     * Trims trailing bytes for older mediators: 4 bytes for type 24 below version 13, and 58 bytes
     * for type 19 below version 14, so a 120-byte type-19 event becomes 62 bytes; all other cases
     * return the count unchanged.
     */
    private int getRemainingEventLength(int byteCount, final byte eventType) {
        if (eventType == 24 && mediatorVersion < 13) {
            return byteCount - 4;
        } else if (eventType == 19 && mediatorVersion < 14) {
            byteCount = byteCount - 50 - 8;

            return byteCount;
        } else {
            return byteCount;
        }
    }

    /**
     * Sends a location record once per location id; sentLocations persists across flushes, and the
     * six name tokens are sent as symbols first so they come before the record in the metadata
     * stream.
     */
    private void writeLocationData(LocationData location) throws IOException {
        // skip locations without an id or already sent
        if (location.id < 0) {
            return;
        }

        if (sentLocations.get(location.id)) {
            return;
        }



        int classNameToken = location.calleeMethodData.classData.getClassNameToken();
        int methodNameToken = location.calleeMethodData.getHumanReadableFullNameToken();

        // default caller details to -1 (no methodtoken or symboltoken)
        int containingClassNameToken = -1;
        int containingMethodNameToken = -1;
        // Without containing method data both tokens stay -1, which writeSymbol skips.
        if (location.containingMethodData != null) {
            containingClassNameToken = location.containingMethodData.classData.getClassNameToken();
            containingMethodNameToken = location.containingMethodData.getHumanReadableFullNameToken();
        }
        int layerNameToken = location.sinkData.getLayerToken();
        int arbitraryLayerNameToken = location.sinkData.getLayerTypeToken();

        writeSymbol(classNameToken);
        writeSymbol(methodNameToken);
        writeSymbol(layerNameToken);

        writeSymbol(containingClassNameToken);
        writeSymbol(containingMethodNameToken);
        writeSymbol(arbitraryLayerNameToken);


        // if the serialization buffer unable to hold this point,
        // flush now before sending it out.
        if (metaDataBuffer.getRemaining() < 41) {
            flush();
        }

        EventChannel.Outgoing channel = mediator.getChannel();
        // if it still doesn't fit, send it directly
        if (metaDataBuffer.getRemaining() < 41) {
            channel.sendLocationData(
                    location.id,
                    classNameToken,
                    methodNameToken,
                    layerNameToken,
                    containingClassNameToken,
                    containingMethodNameToken,
                    location.lineNumber,
                    arbitraryLayerNameToken);
            logBufferSizeTooSmall();
        } else {
            channel.serializeLocationData(
                    metaDataBuffer,
                    location.id,
                    classNameToken,
                    methodNameToken,
                    layerNameToken,
                    containingClassNameToken,
                    containingMethodNameToken,
                    location.lineNumber,
                    arbitraryLayerNameToken);
            serializedMetadatasInBuffer++;
        }
        // Marked as sent on both the buffered and the direct path.
        sentLocations.set(location.id);
    }

    /**
     * Total number of items sent outside a batch; it is never reset.
     */
    private int overflows;
    /**
     * Time of the last warning in milliseconds; it starts at 0, so the first 100th overflow is
     * always logged.
     */
    private long lastOverflowLog;

    /**
     * Warns on every 100th overflow, but only if more than 10 seconds have passed since the last
     * warning; if the 200th arrives 5 seconds after the 100th was logged, the next chance is the
     * 300th.
     */
    private void logBufferSizeTooSmall() {
        overflows++;
        if ((overflows % 100) == 0 && (lastOverflowLog + 10000) < System.currentTimeMillis()) {
            LOG.warning("Sink buffers are too small.  "
                    + overflows
                    + " items > size() so far.");
            lastOverflowLog = System.currentTimeMillis();
        }
    }

    /**
     * Creates an OpalSink on the specified mediator.
     */
    public OpalSink(IMediatorManager manager, HostPort mediator) {
        // initialize tracking stuff
        this.manager = manager;
        this.mediator = mediator;
        // Every version branch in this class uses this single value.
        this.mediatorVersion = mediator.getChannel().getMediatorVersion();
        // The metadata buffer holds 5 KB in the manager's network byte order, much smaller than
        // the 64 KB event buffer.
        metaDataBuffer = FixedByteArrayDataOutputStream.getStream(manager.getControl().getNetworkByteOrder(), 5 * 1024);

        // obtain the dispatcher and modules via the manager's module
        Dispatcher dispatcher = (Dispatcher)
                manager.getModule().getObjectByType(
                Dispatcher.class);

        // Grab this once
        this.captureModule = (ICaptureModule)
                manager.getModule().getObjectByType(
                ICaptureModule.class);
        this.mainModule = (IMainModule)
                manager.getModule().getObjectByType(
                IMainModule.class);
        PropertiesUtil properties = manager.getModule().getModuleProperties();
        // Tokens are looked up and registered in the dispatcher's symbol table, not in a table of
        // this sink's own.
        this.symbolTable = dispatcher.getSymbolTable();

        // Obtain the max argument attribute's of the capture module

        IModule captureModuleInternal = this.captureModule;

        // Argument limits come from the capture module's properties; the remaining settings below
        // come from the manager module's properties.
        PropertiesUtil captureProperties = captureModuleInternal.getModuleProperties();

        MAX_ARG_BYTES = captureProperties.getProperty("max.argument.bytes", 1048576);  // Default is 1MB

        EXCEEDED_MAX_SIZE_STRING = captureProperties.getProperty("max.argument.default", "Maximum size of unique arguments exceeded");

        // cross vm: setup remote class caller symbols. Symbol is synthesized (not coming from an event)
        REMOTE_CALLER_AGGREGATION_CLASS_TOKEN = symbolTable.getToken("Remote-Class");
        REMOTE_CALLER_AGGREGATION_METHOD_TOKEN = symbolTable.getToken("Remote Method()");
        REMOTE_CALLER_AGGREGATION_LAYER_NAME_TOKEN = symbolTable.getToken("CrossVM");

        String reportSetting = properties.getProperty("report.user.transactions", "auto");
        reportUserTransactions = !reportSetting.equals("false");


        sqlParsingMode = properties.getProperty("sql.parsing.mode", MethodSQLArgument.FULL_QUERY);

        // We only process these sql parsing mode values.
        if (sqlParsingMode < MethodSQLArgument.NO_QUERY || sqlParsingMode > MethodSQLArgument.ORIGINAL_QUERY) {
            sqlParsingMode = MethodSQLArgument.FULL_QUERY;
        }

        // Choose the legacy or the faster SQL parser.
        boolean legacySqlParser = properties.getProperty("use.legacy.sql.parser", false);
        if (legacySqlParser) {
            sqlParser = new LegacySqlKey();
        } else {
            sqlParser = new FasterSqlKey();
        }


        LOG.info("Connected to server via " + mediator.toString());

        // Metrics registered here are removed again in close.
        if (Metrics.MONITORING) {
            Metrics.addMetric(this,
                    new RateMetric(metricBytesWritten));
            Metrics.addMetric(this,
                    new RateMetric(metricFlushCount));
            Metrics.addMetric(this,
                    metricTimeFlushing);
            Metrics.addMetric(this,
                    metricAvgSqlSize);
        }
    }


    /**
     * Guards the one-time info message in flush.
     */
    private boolean dataSentLogged = false;


    // metrics
    /** total bytes written by this sink */
    private final LongCounterMetric metricBytesWritten = new LongCounterMetric("bytes", "written", "number of bytes written to this sink");
    /** total number of flushes performed on this sink */
    private final LongCounterMetric metricFlushCount = new LongCounterMetric("flush", "count", "number of times this sink has been flushed");
    /** total amount of time spent 'flushing' data from this sink */
    private final LongCounterMetric metricTimeFlushing = new LongCounterMetric("flush", "time(ms)", "total amount of time spent in I/O for this sink");

    /**
     * Fed by writeMethodStart with the estimated byte size of each argument string that is new to
     * the symbol table.
     */
    private final LongSampleAverage metricAvgSqlSize = new LongSampleAverage("bytes", "size", "average SQL query size");
}
