/*
 * Keeps the capture state of one thread: a linked stack of reusable StackFrames, a per-fragment
 * cap on method starts, the data buffer this thread has checked out, and the chain of buffers it
 * has written to. A writer calls getBuffer(minCapacity) to get a checked-out buffer with room,
 * writes into it, then calls returnBuffer to stamp the resulting EventMeta with this thread's
 * sequence number, transaction and location; unwrite takes back an unwritten object. Buffer swaps
 * go through _acquireNewBuffer, which releases the old buffer, asks the subclass for a new one and
 * appends it to the dirty chain under the lock on this context. Subclasses supply buffers, symbol
 * tokens and event counters; AbstractContext is a minimal concrete version.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.ThreadContextAgent;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.event.MonitorInfo;
import com.melsaro.opal.capture.event.StackFrame;
import com.melsaro.opal.capture.event.ThreadLocalState;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.sample.SampleMethod;
import com.melsaro.opal.util.DebugTiming;
import com.melsaro.opal.util.Timer;
import com.melsaro.opal.util.Timestamp;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;

/**
 * Thread local context. This is the context to the intrinsic work of every thread.
 */
public abstract class ThLocalContext implements ILoggerDefines {
    /**
     * Read once from the system property STUB.BUFFERING; when true, getBuffer returns null and
     * unwrite reports success without touching any buffer.
     */
    private static final boolean SHOULD_STUB_BUFFERING = Boolean.getBoolean("STUB.BUFFERING");

    public static final int TH_DEBUG_GET_EVENT = 0;
    public static final int TH_DEBUG_ACQUIRE_OBJECT = 1;
    public static final int TH_DEBUG_INIT_START = 2;
    public static final int TH_DEBUG_INIT_END = 3;
    public static final int TH_DEBUG_ANY_BUFFER = 5;
    public static final int TH_DEBUG_GET_PRIVATE = 6;
    public static final int TH_DEBUG_SYNC_BLOCKED = 7;
    public static final int TH_DEBUG_WRITE = 9;

    protected static String DEBUG_TIMING_FILE = null;
    /**
     * Static, so it is shared by every context: once one popFrame has logged a mismatched frame,
     * no context logs another.
     */
    public static boolean MISMATCHED_FRAME_LOGGED = false;
    /**
     * Per-fragment limit checked by shouldSendMethodStart; the count behind it is reset when
     * popFrame unwinds to the sentinel frame.
     */
    protected static int MAX_METHOD_NODES = 1000;

    /**
     * the buffer currently checked out by this thread, and the list of buffers
     * this thread has written to.
     */
    protected DataBuffer activeBuffer;
    /**
     * Head and tail of a chain linked through DataBuffer.nextDirty; both are changed only while
     * holding the lock on this context.
     */
    protected DataBuffer dirtyList;
    protected DataBuffer dirtyListTail;

    protected long bufferUsage;

    public final Regex regex = new Regex();

    public final Timer.Resolution resolution;

    /**
     * a system timestamp for the given thread.
     */
    public final Timestamp timestamp;

    /**
     * Refreshed only when timestamp() runs at depth 1, so deeper frames reuse the mode chosen at
     * the top of the fragment.
     */
    private byte cpuCollectionMethod = ThreadContextAgent.CPU_OFF;
    /**
     * A weak reference, so this context does not keep a finished thread reachable; threadIsActive
     * reads it back.
     */
    private final WeakReference thread;
    public final String threadName;
    public final int threadNameToken;
    public final int threadId;

    public SampleMethod.ISampleData sampleData;
    public SampleMethod sampleMethod;

    public SampleMethod.ISampleData remoteSampleData;
    public SampleMethod remoteSampleMethod;
    public Boolean sampleRemoteMethod;

    // set when the owning thread is a probe thread.
    public boolean threadIsCapturing = false;

    /**
     * instance number assigned to the next event returned from a buffer.
     */
    public int nextEventMetaInstance = 1;

    public int minLatencyTrimDepth = 1;
    public int depthOfTopLevelMethods = 1;

    public boolean depthTrimming = false;

    public boolean threadEnabled = false;
    public int threadType = -1;

    public int httpContextDepth;

    public long fragmentSamplingKey = 0;
    // -- method count for the current fragment
    private int methodCount = 0;
    private boolean loggedExceededMethodCount = false;
    // -- stack handling --
    private final StackFrame firstFrame = new StackFrame(this, 0);
    /**
     * firstFrame is a depth-0 sentinel that never holds a real call; the stack is empty when
     * currentFrame is the sentinel, and real frames start at firstFrame.next.
     */
    public StackFrame currentFrame = firstFrame;

    /**
     * Always 0 as set by the constructor; txnId starts from it and is copied into every EventMeta
     * by returnBuffer.
     */
    public final long defaultLrTxnId;
    public long txnId;

    public short mediatorIndex = -1;
    public boolean applicationDiscovered = false; // Discovery mechanism

    public MonitorInfo locksInfo = new MonitorInfo(this);

    public LocationData serviceLocation;

    public FixedByteArrayDataOutputStream correlationColoring; // part of correlation
    public String encodedColoring; // part of correlation

    public ThreadLocalState localState;

    public DebugTiming debug;

    public long blockedWrites;

    public String toString() {
        return "Thread-" + threadId;
    }

    protected abstract int _getTokenForSymbol(String symbol);

    /**
     * yields a loosely based factory construction of buffers.
     *
     * @return a buffer not associated with any specific pool but for the subclass.
     */
    protected abstract DataBuffer _getNewBuffer();

    /**
     * Stops capture for this thread without discarding the context.
     */
    public abstract void disableThread();

    public abstract IStringSymbolTableGen getSymbolTable();

    /**
     * Frames after currentFrame stay linked for reuse by pushFrame, so the walk stops at
     * currentFrame instead of running to the end of the list.
     */
    public void dumpStack(PrintWriter dump) {

        dump.println("  -- " + threadName + " context: ");
        if (firstFrame == currentFrame) {
            return;
        }

        for (StackFrame sf = firstFrame.next; sf != null; sf = sf.next) {
            dump.println("  --   " + sf);
            if (sf == currentFrame)
                return;
        }
    }

    public void timestamp() {
        if (currentFrame.depth == 1)
            cpuCollectionMethod = ThreadContextAgent.getCpuTimeMethod(this);
        boolean collectCpuTime = false;

        // CPU_ALL_METHODS collects at every depth, CPU_FRAGMENTS only at depth 1, and any other
        // mode collects no CPU time.
        if (cpuCollectionMethod == ThreadContextAgent.CPU_ALL_METHODS) {

            collectCpuTime = true;

        } else if (cpuCollectionMethod == ThreadContextAgent.CPU_FRAGMENTS) {
            // only collect cpu time at the top level frame
            if (currentFrame.depth == 1)
                collectCpuTime = true;
        }
        // the second argument says whether to collect cpu time or not.

        timestamp.timestamp(resolution, collectCpuTime);
    }

    public StackFrame getFirstFrame() {
        return firstFrame.next;
    }

    /**
     * Frames are reused: the current frame is asked to allocate a successor only when it has none,
     * so a push onto a stack that was once deeper allocates nothing.
     */
    public StackFrame pushFrame(byte type, LocationData location) {
        if (currentFrame.next == null) {
            currentFrame.allocateContexts();
        }

        if (Debug.enabled(Debug.LOG_CONTEXT_STACK)) {
            Debug.LOG.println( " -- " + threadId + " -" + currentFrame.depth + "- NEW Frame : " + type + " " + location);
            Debug.dumpStack();
        }
        currentFrame = currentFrame.next;
        // The reused frame still carries fields from its last use, so it must be cleared before
        // type and location are set.
        currentFrame.reset(); // clear all fields.

        currentFrame.type = type;
        currentFrame.location = location;

        return currentFrame;
    }

    public void popFrame(byte type) {
        StackFrame context = currentFrame;

        if (Debug.enabled(Debug.LOG_CONTEXT_STACK)) {
            Debug.LOG.println( " -- " + threadId + " -" + context.depth + "- POPPED Frame : " + type);
            Debug.dumpStack();
        }

        // Walks back until a frame of the requested type is found, but never past the depth-1
        // frame. With frames A, B, C and popFrame(B), C is logged as mismatched, the walk stops at
        // B and currentFrame becomes A, so C is discarded too; with no match at all, the stack
        // unwinds to the sentinel.
        while ((context.type != type) && // Not found
                (context.previous != null) && (context.previous != firstFrame) // Not last
                ) {

            if (!MISMATCHED_FRAME_LOGGED) {
                LoggerManager.severe("com.melsaro.opal.capture.util", "Found mis-matched stack frame " + context.type + " [" + type + "]", new Exception());
                MISMATCHED_FRAME_LOGGED = true;

                if (Debug.enabled(Debug.LOG_CONTEXT_STACK)) {
                    Debug.LOG.println( " !!! Found mis-matched stack frame " + context.type + " [" + type + "]");
                    dumpStack(Debug.LOG);
                }
            }

            context = context.previous;
        }

        currentFrame = context.previous;

        // Back at the sentinel means the fragment is over, so every per-fragment field is cleared
        // before the next top-level call.
        if (currentFrame == firstFrame) {
            mediatorIndex = -1; // Finished logical application entry point.
            methodCount = 0;
            loggedExceededMethodCount = false;
            sampleRemoteMethod = null;
            fragmentSamplingKey = 0;
            applicationDiscovered = false;
        }
    }

    /**
     * With MAX_METHOD_NODES at 1000, the 1000th call still returns true and leaves the count at
     * 1000, while the 1001st returns false without counting. The warning is logged at most once
     * per fragment through the flag, and the InfrequentLogger further limits it to one per hour
     * (60 * 60 * 1000 ms).
     */
    public boolean shouldSendMethodStart() {
        if (methodCount + 1 > MAX_METHOD_NODES) {
            if (!loggedExceededMethodCount) {
                InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture"), "METHOD_COUNT_EXCEEDED", null, 60 * 60 * 1000L)
                        .warning("Methods were not captured because the method count for the fragment exceeded maximum.method.calls=" + MAX_METHOD_NODES + ". " +
                        "This message will not be logged for another hour.");
                loggedExceededMethodCount = true;
            }
            return false;
        } else {
            methodCount++;
            return true;
        }
    }

    /**
     * Undoes one successful shouldSendMethodStart, freeing one slot under the cap.
     */
    public void decrementMethodCount() {
        methodCount--;
    }

    /**
     * resets the buffer usage and reports whether the owning thread is still alive.
     *
     * @return true if the thread is still active.
     */
    protected boolean cleanupContext() {
        // Usage is zeroed whether or not the owning thread is still alive.
        bufferUsage = 0;

        if (threadIsActive()) {
            return true;
        }
        if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
            Debug.LOG.println("Thread-" + threadId + " exited.");
        }
        if (LoggerManager.isEnabledFor("com.melsaro.opal.capture.util", Logger.DEBUG)) {
            LoggerManager.debug("com.melsaro.opal.capture.util", "Thread-" + threadId + " exited.");
        }
        return false;
    }

    /**
     * Must run on the thread being described, since it captures Thread.currentThread(). It calls
     * the abstract _getTokenForSymbol, which runs before any subclass field initializers.
     */
    protected ThLocalContext(int threadId, boolean captureAllThreads) {
        if (LoggerManager.isEnabledFor("com.melsaro.opal.capture.util", Logger.DEBUG)) {
            LoggerManager.debug("com.melsaro.opal.capture.util", "Allocating new thread " + threadId);
        }

        // Gives the sentinel a successor up front, so the first pushFrame needs no allocation.
        currentFrame.allocateContexts(); // Keep the next one around in case we need it later

        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof ProbeThread) {
            threadIsCapturing = true;
        }
        // we're using a week reference as to allow us to track thread life and termination.
        this.thread = new WeakReference<Thread>(currentThread);
        this.threadId = threadId;

        // Thread.getName() can return null here, so toString() stands in as the name.
        String tmpName = currentThread.getName();
        // can be null in some cases.
        if (tmpName == null) {
            this.threadName = currentThread.toString();
        } else {
            this.threadName = tmpName;
        }
        this.threadNameToken = _getTokenForSymbol(threadName);

        resolution = new Timer.Resolution(10000);
        timestamp = Timestamp.createThreadTimestamp();

        defaultLrTxnId = 0;
        txnId = defaultLrTxnId;

        // A context starts enabled only when all threads are captured; enableThread,
        // forceDisableThread and trimEverythingBelowHere change it later.
        threadEnabled = captureAllThreads;
        localState = new ThreadLocalState(this);
    }

    /**
     * False once the thread has ended or been collected.
     */
    public boolean threadIsActive() {
        Thread t = (Thread) thread.get();
        return (t != null) && (t.isAlive());
    }

    public Thread getThread() {
        return (Thread) thread.get();
    }

    public void enableThread() {
        threadEnabled = true;
    }

    public void forceDisableThread() {
        threadEnabled = false;
    }

    /**
     * The buffer is locked and then checked again for ownership, because getBuffer shows a buffer
     * can be taken from this thread; only a successful unwrite takes one off the accepted event
     * count.
     */
    public boolean unwrite(IBuffer.IUnwritable object) {
        if (SHOULD_STUB_BUFFERING) return true;
        if (activeBuffer == null) return false;
        DataBuffer buffer = activeBuffer;

        synchronized (buffer) {
            if (activeBuffer.isCheckedOutBy(this)) {
                if (activeBuffer.unwrite(object)) {
                    incrementAcceptedEventCount(-1);
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    // the buffer currently checked out by this thread.
    public DataBuffer getLocalBuffer() {
        return activeBuffer;
    }

    /**
     * Collapses the dirty chain to the active buffer alone, under the same lock that
     * _acquireNewBuffer uses to append.
     */
    protected synchronized void updateDirtyList() {
        dirtyList = activeBuffer;
        dirtyListTail = activeBuffer;
    }

    /**
     * Releases the current checkout first, then asks the subclass for a buffer. If none is given,
     * activeBuffer becomes null; on a non-empty chain the tail's nextDirty is set to null and the
     * tail stays.
     */
    protected void _acquireNewBuffer() {
        if (activeBuffer != null) {
            if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                Debug.LOG.println("Thread-" + threadId + " releases Buf-" + activeBuffer.index +
                        " (" + activeBuffer.hashCode() + ") up until #" + (nextEventMetaInstance - 1));
            }
            activeBuffer.checkedOutBy(null);
        }

        DataBuffer newBuffer = _getNewBuffer();

        synchronized (this) {
            activeBuffer = newBuffer;
            if (dirtyList == null) {
                dirtyList = activeBuffer;
                dirtyListTail = activeBuffer;
            } else {
                dirtyListTail.nextDirty = activeBuffer;
                if (activeBuffer != null) {
                    dirtyListTail = activeBuffer;
                }
            }
        }

        if (activeBuffer != null) {
            if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                Debug.LOG.println("Thread-" + threadId + " gets Buf-" +
                        activeBuffer.index + " (" + activeBuffer.hashCode() +
                        ") for #" + nextEventMetaInstance + "+");
            }
        }

    }

    /**
     * Loops until the active buffer is still checked out by this thread and resetForCapacity_th_l
     * accepts minCapacity. A buffer that refuses is released, activeBuffer is cleared and the next
     * pass gets a new one; if none can be had, one dropped event is counted and null is returned.
     * For example, if buffer A refuses 64, it is released and buffer B is tried.
     */
    public DataBuffer getBuffer(int minCapacity) {
        if (SHOULD_STUB_BUFFERING) return null;
        boolean successfullyFoundBuffer = false;
        while ((!successfullyFoundBuffer)) {
            if (activeBuffer == null) // Acquire new buffer
            {
                _acquireNewBuffer();
                if (activeBuffer == null) {
                    incrementDroppedEventCount(1);
                    return null;
                }
            }

            // Locking the buffer keeps its ownership and reset steady while another thread may be
            // taking it away.
            synchronized (activeBuffer) {
                if (!activeBuffer.isCheckedOutBy(this)) {
                    if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                        Debug.LOG.println("Thread-" + threadId + " had Buf-" + (activeBuffer.index) + " taken away.");
                    }
                } else // Is checked out by us (still)
                {
                    if (!activeBuffer.resetForCapacity_th_l(minCapacity)) {
                        if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                            Debug.LOG.println("Thread-" + threadId + " has filled up " + "Buf-" + (activeBuffer.index) + " [" + minCapacity + "].");
                        }
                        activeBuffer.checkedOutBy(null);
                    } else {
                        successfullyFoundBuffer = true;
                        activeBuffer.setStatus(IBuffer.WRITING);
                    }

                }
            }
            if (!successfullyFoundBuffer) {
                // Cleared under the lock on this context, which _acquireNewBuffer holds when it
                // sets activeBuffer.
                synchronized (this) {
                    activeBuffer = null;
                }
            }
        }
        return activeBuffer;
    }

    /**
     * Swaps to a new buffer at once, without the capacity check getBuffer does; activeBuffer can
     * be null afterwards.
     */
    public void bufferFullException() {
        if (Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
            Debug.LOG.println("Thread-" + threadId + " has unexpectedly filled up Buf-" + (activeBuffer.index) + ".");
        }
        _acquireNewBuffer();
    }

    /**
     * The buffer turns the finished write into an EventMeta and is marked BUSY. Instance numbers
     * come from nextEventMetaInstance, which starts at 1, so the first two events get 1 and 2.
     * Returns null when no buffer is checked out.
     */
    public EventMeta returnBuffer(byte eventType, LocationData location) {
        EventMeta ret = null;
        if (activeBuffer == null) {
            return null;
        }

        synchronized (activeBuffer) {
            ret = activeBuffer.postWrite_th_l();
            activeBuffer.setStatus(IBuffer.BUSY);

            ret.instance = nextEventMetaInstance++;
            ret.type = eventType;
            ret.mediatorIndex = mediatorIndex;
            ret.transactionId = txnId;
            ret.location = location;
            ret.threadId = threadId;
        }
        incrementAcceptedEventCount(1);
        return ret;
    }

    protected abstract long getDroppedEventCount();

    protected abstract void incrementDroppedEventCount(int n);

    protected abstract void incrementAcceptedEventCount(int n);

    public abstract void incrementIgnoredEventCount(int n);

    public abstract void incrementLatencyTrimmedEventCount(int n);

    /**
     * Sets the trim flag and also disables capture for the thread.
     */
    public void trimEverythingBelowHere() {
        this.depthTrimming = true;
        forceDisableThread();
    }

    public abstract void finished();

    /**
     * Minimal concrete context: thread id 1, every symbol token 1, no-op event counters, and
     * buffers from an optional BufferPool.
     */
    public static class AbstractContext extends ThLocalContext {
        private IStringSymbolTableGen symbolTable = new SafeStringSymbolTableGen();
        private BufferPool bufferPool = null;

        public int _getTokenForSymbol(String symbol) {
            return 1;
        }

        public DataBuffer _getNewBuffer() {
            if (bufferPool == null) {
                // Without a pool each call builds a new DataBuffer, sized by 1000 * 1000, and
                // checks it out to this context at once so getBuffer's ownership check passes.
                DataBuffer ret = new DataBuffer(1000 * 1000);
                ret.checkedOutBy(this);
                return ret;
            } else {
                // Whatever the pool returns becomes the active buffer; getBuffer treats null as a
                // dropped event.
                return (DataBuffer) bufferPool.getNextAvailable(this);
            }
        }

        public void disableThread() {
            super.threadEnabled = false;
        }

        public IStringSymbolTableGen getSymbolTable() {
            return symbolTable;
        }

        protected long getDroppedEventCount() {
            return 0;
        }

        protected void incrementAcceptedEventCount(int n) {
        }

        public void finished() {
        }

        protected void incrementDroppedEventCount(int n) {
        }

        public void incrementIgnoredEventCount(int n) {
        }

        public void incrementLatencyTrimmedEventCount(int n) {
        }

        /**
         * Both constructors pass thread id 1 and captureAllThreads false, so the context starts
         * disabled until enableThread is called.
         */
        public AbstractContext() {
            super(1, false);
        }

        public AbstractContext(BufferPool bufferPool) {
            super(1, false);
            this.bufferPool = bufferPool;
        }
    }
}
