/*
 * Hands capture buffers out to application threads and runs one background writer thread that
 * regularly collects each thread's dirty buffers, flushes them to an IBufferSink and recycles
 * them. Free buffers form a singly linked list hung off the freePrivateBuffers sentinel and
 * guarded by its monitor, while privateBufferList holds every pooled buffer at the slot given by
 * its index field. When no free buffer is left, getNextAvailable grows the pool up to a count
 * limit, then halves the buffer size down to a floor, and finally lends reserve buffers while
 * raising the latency throttle. Each writer pass retunes the flush interval from how full the
 * buffers were and lowers the throttle again once load drops. flushAndWait lets other threads
 * force a complete pass and block on flushLock until the pass counter shows it has finished.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.LowmemLinkedList;
import com.melsaro.diagnostics.common.util.collections.LowmemListIterator;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IShutdownState;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.util.DebugTiming;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BufferPool implements Runnable, ILoggerDefines, IMetricProvider {
    /**
     * Timing hook whose slots are indexed by the FL_DEBUG_* constants below.
     */
    public static DebugTiming debug;
    /**
     * One label per timing slot, in the same order as the FL_DEBUG_* values; slot 2 has a label
     * but no constant.
     */
    public static final String[] DEBUG_TIMING_LABELS;
    public static final int FL_DEBUG_ENTIRE_FLUSH = 0;
    public static final int FL_DEBUG_SYNC_BLOCKED = 1;
    public static final int FL_DEBUG_THREAD_LIST = 3;
    public static final int FL_DEBUG_EXAMINE_BUFFERS = 4;
    public static final int FL_DEBUG_FLUSHING_BUFFERS = 5;
    public static final int FL_DEBUG_EVENT_ITERATING = 6;
    public static final int FL_DEBUG_BUFFER_LISTING = 7;
    public static final int FL_DEBUG_EVENT_ORDER = 8;
    public static final int FL_DEBUG_EVENT_DISPATCH = 9;
    public static final int FL_DEBUG_GET_LOCATION = 10;
    public static final int FL_DEBUG_SINK_ITERATION = 11;
    public static final int FL_DEBUG_SINK_VALIDATION = 12;
    public static final int FL_DEBUG_SINK_DISPATCH = 13;
    public static final int FL_DEBUG_DISPATCHER_FLUSH = 14;
    public static final int FL_DEBUG_MISC_FLUSHING = 15;
    protected static final boolean DEBUG_SETTINGS = false;
    protected static final boolean DEBUG_BUFFER_STATUS = false;
    protected static final boolean DEBUG_FLUSHING = false;
    /**
     * Read once from a JVM system property via Boolean.getBoolean, so it is true only when that
     * property is set to "true"; it decides in the constructor whether buffer sizes start large
     * and shrink.
     */
    private static final boolean RESIZING_ENABLED = Boolean.getBoolean("com.melsaro.opal.capture.util.BufferPool.resizingEnabled");
    private final IBufferPoolThreadContext poolThreadContext;
    private final int firstLatencyThrottle;
    private final IBufferSink bufferSink;
    private final IShutdownState shutdownState;
    /**
     * Without resizing, the constructor multiplies this by the log2 of the max/min size ratio, so
     * it is not simply the configured value.
     */
    private int maximumPrivateBufferCount;
    /**
     * Sum of the capacities of the buffers in the free list; it changes only while the
     * freePrivateBuffers monitor is held.
     */
    private long allocatedFreeSpace;
    private int writeInterval;
    private int initialWriteInterval;
    private int bufferThreadPriority;
    private int flushPass;
    /**
     * Number of flushAndWait callers currently asking for a full pass; while it is positive, run
     * flushes even partly filled active buffers.
     */
    private int pleaseFlushEverything;
    /**
     * Every pooled buffer at the slot equal to its index; a slot is null while its buffer has been
     * retired into reserveBufferCache.
     */
    protected final ArrayList privateBufferList;
    /**
     * Sentinel node: its nextFree points at the head of the free list, and its monitor guards that
     * list and allocatedFreeSpace.
     */
    protected final Buffer freePrivateBuffers;
    protected final int gentleThrottleReserve;
    protected final int hardThrottleReserve;
    protected final int maximumStackDepth;
    protected final int minimumMethodLatency;
    /**
     * Reserve (throttle) buffers currently lent out; getReserveBuffer caps it at
     * gentleThrottleReserve + hardThrottleReserve and freeBuffer counts it down.
     */
    protected volatile int usedThrottleBuffers;
    private final ElapsedSeconds relaxThrottleTimer;
    private final ElapsedSeconds responsivenessTimer;
    /**
     * Slots whose buffers were retired while reserves were in use; getReserveBuffer pops from the
     * end to reuse them.
     */
    protected ArrayList reserveBufferCache;
    /**
     * Floor for the denominator in _adjustWriteInterval, so that a small pool does not make a
     * small flush look like high usage.
     */
    protected final long adjustmentSpaceThreshold;
    /**
     * Size given to every newly created buffer; getNextAvailable halves it while the pool is at
     * its count limit.
     */
    protected int currentMaximumBufferSize;
    /**
     * True once no buffer in privateBufferList (ignoring reallocated ones) is larger than
     * currentMaximumBufferSize.
     */
    protected volatile boolean allPrivatesConformToMax;
    /**
     * Set when halving would go below minimumBufferSize; from then on getNextAvailable only uses
     * the free list and the reserves.
     */
    protected volatile boolean cannotReallocate;
    /**
     * -1 means wait indefinitely for a free buffer, 0 means never wait and drop events, and a
     * positive value is a wait limit in milliseconds.
     */
    protected int noBuffersWaitTime;
    protected int maximumBufferSize;
    protected int minimumBufferSize;
    private final double bufferUsageHighWaterMark;
    private final double bufferUsageLowWaterMark;
    private Thread writerThread;
    /**
     * True while a pass is examining and flushing buffers; read and written only under flushLock.
     */
    private boolean flushing;
    /**
     * Monitor that flushAndWait waits on and that run notifies at the end of each pass.
     */
    private Object flushLock;
    private final long maximumFlushWait;
    private boolean maxPrivateExceededLogged;
    private boolean minBufferSizeLogged;
    private boolean throttleLogged;
    private boolean droppingEventsLogged;
    private final LongCounterMetric metricFlushingTime;
    private int lastTimeSpent;
    private int lastFlushCount;
    private int maxTimeSpent;
    private long lastAmountFlushed;

    /**
     * Starts the writer thread at most once, because the null check runs under this object's
     * monitor.
     */
    public synchronized void start() {
        if (writerThread == null) {
            writerThread = new Thread(this, "Buffer write thread");
            // As a daemon, the writer thread does not keep the JVM alive on its own.
            writerThread.setDaemon(true);
            try {
                // A priority outside Thread.MIN_PRIORITY..MAX_PRIORITY throws
                // IllegalArgumentException; the failure is logged and the thread still starts,
                // keeping the priority it inherited.
                writerThread.setPriority(bufferThreadPriority);
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.INFO, (new StringBuilder()).append("buffer.flush.priority set to ").append(bufferThreadPriority).toString());
            } catch(IllegalArgumentException ex) {
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, (new StringBuilder()).append("WARNING: buffer.flush.priority is not valid (").append(bufferThreadPriority).append(") - ignoring").toString(), ex);
            }
            writerThread.start();
        }
    }

    public String getMetricProviderName() {
        return "BufferPool";
    }

    public IBufferSink getBufferSink() {
        return bufferSink;
    }

    /**
     * Asks the writer for a pass that flushes everything and blocks until a pass started after the
     * request has completed, or until maximumFlushWait ms have gone by.
     */
    public void flushAndWait() {
        try {
            Thread currentThread = Thread.currentThread();
            // The writer must not wait for its own pass, since it could never advance flushPass
            // while blocked here.
            if(currentThread == writerThread) {
                return;
            }
            // Waiting for flushPass + 1 ensures the pass that counts began after this request.
            // Example: the writer is in the middle of pass 5 and may already have examined this
            // thread, so the target is pass 6, which succeeds once flushPass is 6 and flushing is
            // false, or once it passes 6.
            int targetFlushPass = 0;
            boolean successfulFlush = false;
            if(writerThread.isAlive()) {
                synchronized(flushLock) {
                    targetFlushPass = flushPass + 1;
                }
                // Raising the request count and notifying wakes the writer early from its timed
                // wait in run, so the forced pass starts right away.
                synchronized(this) {
                    pleaseFlushEverything++;
                    notifyAll();
                }
                synchronized(flushLock) {
                    long waitStart = System.currentTimeMillis();
                    long waitTime = maximumFlushWait;
                    // Each wake-up recomputes the remaining time from the start. Example: with a
                    // 30000 ms limit and a wake-up after 12000 ms, the next wait is 18000 ms. The
                    // loop also ends if the writer thread dies.
                    for(successfulFlush = flushPass > targetFlushPass || flushPass == targetFlushPass && !flushing; !successfulFlush && writerThread.isAlive() && waitTime > 0L; successfulFlush = flushPass > targetFlushPass || flushPass == targetFlushPass && !flushing) {
                        flushLock.wait(waitTime);
                        waitTime = maximumFlushWait - (System.currentTimeMillis() - waitStart);
                    }
                }
                if(!successfulFlush) {
                    LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, (new StringBuilder()).append("Waited ").append(maximumFlushWait).append("ms for probe buffers to flush.").toString());
                    // Only while the probe is exiting is the writer interrupted; run returns on
                    // InterruptedException, which ends the thread.
                    if(shutdownState.isProbeExiting()) {
                        LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "JVM is exiting, interrupting flush Thread.");
                        writerThread.interrupt();
                    }
                }
            }
            if(!writerThread.isAlive()) {
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "WARNING: Flushing Thread is not alive anymore!");
            }
        } catch(InterruptedException ie) {
            // stop waiting for the flush
        } finally {
            // Lowers the request count under the same monitor that raised it, so run stops
            // flushing partial buffers once no caller is waiting.
            synchronized(this) {
                pleaseFlushEverything--;
            }
        }
    }

    /**
     * Appends a new buffer of the current maximum size; its index is the list size before the add,
     * so index and list position stay equal.
     */
    private Buffer createBuffer(List list) {
        synchronized(list) {
            Buffer ret = bufferSink.createBuffer(currentMaximumBufferSize);
            ret.bufferPool = this;
            ret.index = list.size();
            list.add(ret);
            return ret;
        }
    }

    private Buffer createBufferToReplace(List list, Buffer buffer) {
        return createBufferAtIndex(list, buffer.index);
    }

    /**
     * Puts a new buffer at an existing slot, which drops whatever buffer occupied that slot from
     * privateBufferList.
     */
    private Buffer createBufferAtIndex(List list, int index) {
        Buffer ret = bufferSink.createBuffer(currentMaximumBufferSize);
        ret.bufferPool = this;
        ret.index = index;
        synchronized(list) {
            list.set(ret.index, ret);
        }
        return ret;
    }

    /**
     * Tries, in order: the free list; when resizing is exhausted, the free list plus reserve
     * buffers (which may wait according to noBuffersWaitTime); a new buffer while under the count
     * limit; otherwise shrinking the buffer size and replacing an oversized buffer. Returns null
     * only when the reserve path gives nothing, and in that case events are dropped.
     */
    public Buffer getNextAvailable(ThLocalContext activeContext) {
        Buffer ret = null;
        do {
            ret = getAFreePrivateBuffer(activeContext, false);
            if(ret != null)
                break;
            // Once shrinking is no longer possible, this is the only exit, and it is the one path
            // where ret can stay null.
            if(cannotReallocate) {
                ret = getAFreePrivateBuffer(activeContext, true);
                break;
            }
            // Count check, shrinking and replacement all run under the list's monitor so that
            // concurrent callers do not overshoot maximumPrivateBufferCount or halve the size
            // twice for one shortage.
            synchronized(privateBufferList) {
                if(privateBufferList.size() < maximumPrivateBufferCount) {
                    ret = createBuffer(privateBufferList);
                    break;
                }
                if(!maxPrivateExceededLogged) {
                    maxPrivateExceededLogged = true;
                    LoggerManager.log("com.melsaro.opal.capture.util", Logger.INFO, (new StringBuilder()).append("Maximum number of configured PRIVATE event buffers [").append(maximumPrivateBufferCount).append("] reached.  Beginning to reallocate smaller sizes.").toString());
                }
                Buffer bufferTooBig = null;
                // Cached flag: the scan runs only when an earlier halving may have left oversized
                // buffers behind.
                if(!allPrivatesConformToMax) {
                    bufferTooBig = findNonConformingBuffer();
                    if(bufferTooBig == null)
                        allPrivatesConformToMax = true;
                }
                if(allPrivatesConformToMax) {
                    // Example with the defaults 524288 and 32768: the size halves to 262144,
                    // 131072, 65536 and 32768; the next halving would give 16384, so
                    // cannotReallocate is set and the loop goes back through the reserve path.
                    if(currentMaximumBufferSize / 2 < minimumBufferSize) {
                        cannotReallocate = true;
                        continue;
                    }
                    currentMaximumBufferSize /= 2;
                    allPrivatesConformToMax = false;
                    bufferTooBig = findNonConformingBuffer();
                    LoggerManager.log("com.melsaro.opal.capture.util", Logger.INFO, (new StringBuilder()).append("New maximum buffer size : ").append(currentMaximumBufferSize).toString());
                }
                // The buffer that is too big is locked so that its written state cannot change
                // between the check and the replacement.
                if(bufferTooBig != null)
                    synchronized(bufferTooBig) {
                        // An empty oversized buffer is simply swapped out at its slot for a
                        // smaller one.
                        if(!bufferTooBig.isWrittenTo()) {
                            ret = createBufferToReplace(privateBufferList, bufferTooBig);
                        } else {
                            // A buffer that still holds data is detached from its thread and
                            // marked reallocated; _flushBuffers replaces it after writing out its
                            // data, and a new buffer is appended meanwhile.
                            bufferTooBig.checkedOutBy(null);
                            bufferTooBig.reallocated = true;
                            ret = createBuffer(privateBufferList);
                        }
                    }
            }
        } while(ret == null);
        // Only a successfully acquired buffer is bound to the calling thread's context.
        if(ret != null)
            ret.checkedOutBy(activeContext);
        else
        if(!droppingEventsLogged) {
            droppingEventsLogged = true;
            LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Warning:  Unable to acquire buffer space, at least one event dropped.");
        }
        return ret;
    }

    /**
     * Returns the lowest-index buffer larger than the current size, skipping null slots and
     * buffers already marked reallocated, or null if there is none.
     */
    private Buffer findNonConformingBuffer() {
        for(int i = 0; i < privateBufferList.size(); i++) {
            Buffer buf = (Buffer)privateBufferList.get(i);
            if(buf != null && !buf.reallocated && buf.getMaximumSize() > currentMaximumBufferSize) {
                return buf;
            }
        }
        return null;
    }

    /**
     * Resets a buffer and either pushes it onto the free list or, while reserves are lent out,
     * uses it to pay back one reserve by retiring its slot.
     */
    private void freeBuffer(Buffer buf) {
        buf.setStatus(IBuffer.FREE);
        buf.clear();
        boolean releaseAsReserveBuffer = false;
        synchronized(freePrivateBuffers) {
            // Any freed buffer pays back a reserve, not only the one that was lent, so the pool
            // size falls back toward its limit.
            if(usedThrottleBuffers > 0) {
                usedThrottleBuffers--;
                releaseAsReserveBuffer = true;
            } else {
                // Pushes onto the head, so the free list is last-in, first-out.
                buf.nextFree = freePrivateBuffers.nextFree;
                freePrivateBuffers.nextFree = buf;
                allocatedFreeSpace += buf.getMaximumSize();
                // With noBuffersWaitTime 0 no thread ever waits, so no notify is needed.
                if(noBuffersWaitTime != 0)
                    freePrivateBuffers.notify();
            }
        }
        // The privateBufferList lock is taken after freePrivateBuffers has been released, so this
        // method never holds both at once.
        if(releaseAsReserveBuffer)
            synchronized(privateBufferList) {
                privateBufferList.set(buf.index, null);
                reserveBufferCache.add(new ReservedBufferIndex(buf));
            }
    }

    /**
     * Describes the no-buffer policy for the log, e.g. 500 gives "waiting 500ms, then dropping
     * events.".
     */
    private String doingWhat() {
        switch(noBuffersWaitTime) {
        case -1: 
            return "blocking.";

        case 0:
            return "dropping events.";
        }
        return (new StringBuilder()).append("waiting ").append(noBuffersWaitTime).append("ms, then dropping events.").toString();
    }

    /**
     * Pops the free-list head under the freePrivateBuffers monitor. With useReserveBuffer false it
     * returns at once, possibly null; otherwise it falls back to a reserve buffer and then waits
     * according to noBuffersWaitTime before trying again.
     */
    private Buffer getAFreePrivateBuffer(ThLocalContext activeContext, boolean useReserveBuffer) {
        Buffer ret = null;
        boolean waited = false;
        long waitTime = noBuffersWaitTime;
        synchronized(freePrivateBuffers) {
            do {
                if(freePrivateBuffers.nextFree != null) {
                    ret = freePrivateBuffers.nextFree;
                    freePrivateBuffers.nextFree = ret.nextFree;
                    ret.nextFree = null;
                    allocatedFreeSpace -= ret.getMaximumSize();
                }
                // Without the reserve flag this is a single attempt, and null tells
                // getNextAvailable to try growing or shrinking instead.
                if(ret != null || !useReserveBuffer) {
                    return ret;
                }
                ret = getReserveBuffer();
                if(ret != null) {
                    return ret;
                }
                if(!minBufferSizeLogged) {
                    minBufferSizeLogged = true;
                    LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, (new StringBuilder()).append("Warning:  Emergency reserve buffers exhausted.  Application Threads will begin ").append(doingWhat()).toString());
                }
                // After the allowed wait has been used up, one more attempt has already been made
                // above, so null is returned and the event is dropped.
                if(waited) {
                    return ret;
                }
                try {
                    // wait releases the freePrivateBuffers monitor, which lets freeBuffer push a
                    // buffer and notify this thread.
                    switch(noBuffersWaitTime) {
                    case -1: 
                        // Blocks until freeBuffer notifies; after that the loop tries the free
                        // list and the reserves again.
                        freePrivateBuffers.wait();
                        break;

                    case 0:
                        waited = true;
                        break;

                    // Example: with a limit of 500 ms and a wake-up after 200 ms, 300 ms remain
                    // for the next wait; a wait that lasts the full remaining time sets waited, so
                    // there is one final attempt.
                    default:
                        long timeWaited = System.currentTimeMillis();
                        freePrivateBuffers.wait(waitTime);
                        timeWaited = System.currentTimeMillis() - timeWaited;
                        if(timeWaited >= waitTime) {
                            waited = true;
                            break;
                        }
                        // A negative elapsed time means the clock went backwards; the loop retries
                        // without reducing the remaining wait.
                        if(timeWaited < 0L) {
                            break;
                        }
                        waitTime -= timeWaited;
                        break;
                    }
                }
                catch(InterruptedException ie) {
                    LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "Interrupted waiting for a free private buffer", ie);
                }
            } while(ret == null && useReserveBuffer);
            return ret;
        }
    }

    /**
     * Lends one reserve buffer unless all gentle and hard reserves are already out, raising the
     * latency throttle each time. Called while freePrivateBuffers is held, so the lock order is
     * freePrivateBuffers, then privateBufferList.
     */
    private Buffer getReserveBuffer() {
        synchronized(privateBufferList) {
            if(usedThrottleBuffers >= gentleThrottleReserve + hardThrottleReserve)
                return null;
            // Runs before the increment, so reduceEventLoad decides the tier from the count before
            // this loan.
            reduceEventLoad();
            usedThrottleBuffers++;
            if(!throttleLogged) {
                throttleLogged = true;
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.WARNING, "Warning:  Dispatcher not keeping up, latency based event throttle enabled.  (This message is only logged once)");
            }
            // Reuses the most recently retired slot when there is one, so the list does not grow.
            if(reserveBufferCache.isEmpty()) {
                return createBuffer(privateBufferList);
            } else {
                ReservedBufferIndex rbi = (ReservedBufferIndex)reserveBufferCache.remove(reserveBufferCache.size() - 1);
                Buffer b = rbi.getBuffer();
                // A cached entry may no longer yield its buffer; in that case a new buffer is
                // created at the same slot.
                if(b != null)
                    privateBufferList.set(b.index, b);
                else
                    b = createBufferAtIndex(privateBufferList, rbi.indexIntoPrivateBufferList);
                return b;
            }
        }
    }

    /**
     * Raises the latency throttle each time a reserve is lent. In the gentle tier the first loan
     * jumps to minimum + 10, and later loans add 3 only when no retired slot is cached. In the
     * hard tier loans add 300 and also allow throttling of exceptional methods.
     */
    private void reduceEventLoad() {
        int currentThrottle = poolThreadContext.getLatencyThrottle();
        // Example with minimum 0 and 5 gentle reserves: the first loan sets 10, the next four
        // (with an empty cache) raise it to 22, and the sixth adds 300, giving 322.
        if(usedThrottleBuffers < gentleThrottleReserve) {
            if(currentThrottle <= minimumMethodLatency)
                poolThreadContext.setLatencyThrottle(firstLatencyThrottle);
            else
            if(reserveBufferCache.isEmpty())
                poolThreadContext.setLatencyThrottle(currentThrottle + 3);
        } else
        if(reserveBufferCache.isEmpty()) {
            poolThreadContext.setLatencyThrottle(currentThrottle + 300);
            poolThreadContext.setCanThrottleExceptionalMethods(true);
        }
    }

    /**
     * Lowers the throttle only when no reserves are out and the relax timer reports elapsed
     * seconds; _adjustWriteInterval resets that timer on every pass at or above the low-water
     * mark.
     */
    private void increaseEventLoad() {
        if(usedThrottleBuffers == 0 && relaxThrottleTimer.getElapsedSeconds() > 0) {
            int ltm = poolThreadContext.getLatencyThrottle();
            if(ltm < 300)
                poolThreadContext.setCanThrottleExceptionalMethods(false);
            // Lowers by 3 or by 1 percent, whichever is larger, but never below the minimum.
            // Example: 400 becomes min(397, 396) = 396, and 100 becomes min(97, 99) = 97.
            int newThrottle = Math.max(Math.min(ltm - 3, (int)(0.98999999999999999D * (double)ltm)), minimumMethodLatency);
            poolThreadContext.setLatencyThrottle(newThrottle);
        }
    }

    /**
     * Text dump for debugging: each buffer's toString, read under that buffer's lock, preceded by
     * total dirty space as a whole percentage of total capacity.
     */
    public String dumpBufferUsage(List list, String what) {
        StringBuffer ret = new StringBuffer();
        ret.append(" _____ ");
        ret.append(what);
        ret.append(" __ Buffer usage __________\n");
        long totalSpace = 0L;
        long dirtySpace = 0L;
        int size = list.size();
        for(int i = 0; i < size; i++) {
            Buffer buf = (Buffer)list.get(i);
            synchronized(buf) {
                ret.append(list.get(i).toString());
                ret.append("\n");
                totalSpace += buf.getMaximumSize();
                dirtySpace += buf.getDirtySize_fl();
            }
        }

        // Example: 131072 dirty out of 524288 total prints "Total usage: 25%".
        return (new StringBuilder()).append("Total usage: ").append((int)(((double)dirtySpace / (double)totalSpace) * 100D)).append("%\n").append(ret.toString()).toString();
    }

    /**
     * Writes one binary record per slot (index, status, capacity, dirty percent, thread name),
     * then total capacity and dirty bytes as longs; the reader must use the same order.
     */
    private void _getBufferUsage(DataOutputStream dos, List list, int size) throws IOException {
        long totalSpace = 0L;
        long dirtySpace = 0L;
        for(int i = 0; i < size; i++) {
            Buffer buf = (Buffer)list.get(i);
            // A retired reserve slot still gets a record so the record count matches the size
            // written first, with placeholder values.
            if(buf == null) {
                dos.writeInt(i);
                dos.writeUTF("gc'd");
                dos.writeInt(0);
                dos.writeDouble(0D);
                dos.writeUTF("(was reserve)");
                continue;
            }
            dos.writeInt(buf.index);
            dos.writeUTF(buf.status());
            dos.writeInt(buf.getMaximumSize());
            dos.writeDouble(((double)buf.getDirtySize_fl() / (double)buf.getMaximumSize()) * 100D);
            dos.writeUTF(buf.getThreadName());
            totalSpace += buf.getMaximumSize();
            dirtySpace += buf.getDirtySize_fl();
        }

        dos.writeLong(totalSpace);
        dos.writeLong(dirtySpace);
    }

    /**
     * Writes a binary usage report; the counters after the buffer records cover the time since the
     * previous call.
     */
    public void getBufferUsage(DataOutputStream dos) throws IOException {
        // The size is read once so that the count written here matches the number of records that
        // follow.
        int size = privateBufferList.size();
        dos.writeInt(size);
        _getBufferUsage(dos, privateBufferList, size);
        dos.writeInt(writeInterval);
        // Flush passes since the last report; the baseline and the maximum time are reset below so
        // the next report covers a new interval.
        dos.writeInt(flushPass - lastFlushCount);
        dos.writeInt(lastTimeSpent);
        dos.writeInt(maxTimeSpent);
        dos.writeLong(lastAmountFlushed);
        dos.writeLong(ProbeThreadContext.metricCpndLatencyTrimmedEventCount.longValue());
        dos.writeInt(HealthStatistics.INSTANCE.latencyTrim);
        dos.writeInt(HealthStatistics.INSTANCE.totalLoad);
        dos.writeInt(HealthStatistics.INSTANCE.health);
        lastFlushCount = flushPass;
        maxTimeSpent = 0;
        dos.flush();
    }

    public void addMetrics() {
        Metrics.addMetric(this, new RateMetric(metricFlushingTime));
    }

    /**
     * Writer loop. Each iteration finishes the previous pass under this object's monitor
     * (notifying flushLock waiters, recording timings, sleeping for what is left of
     * writeInterval), starts a new pass, and then examines thread contexts, flushes their buffers
     * and retunes the interval outside that monitor. InterruptedException ends the thread; any
     * other Throwable is logged and the loop goes on.
     */
    public void run() {
        bufferSink.beginRunMethod();
        long outOfWaitTime = System.currentTimeMillis();
        long actualWait = 0L;
        short fallenBehind = 0;
        LowmemLinkedList buffersToFlush = new LowmemLinkedList();
        BufferData bufferData = new BufferData();
        // Starting array for the context list; cleanContextList may return a different array,
        // which is kept for the next pass.
        ThLocalContext[] threadList = new ThLocalContext[50];
        do
            try {
                synchronized(this) {
                    synchronized(flushLock) {
                        // Marks the previous pass as complete, which is the condition flushAndWait
                        // is waiting for.
                        flushing = false;
                        flushLock.notifyAll();
                    }
                    // Time taken by the previous pass, from leaving the wait until now; a negative
                    // value, caused by the clock going backwards, reuses the last measurement.
                    int timeSpentFlushing = (int)(System.currentTimeMillis() - outOfWaitTime);
                    if(timeSpentFlushing < 0)
                        timeSpentFlushing = lastTimeSpent;
                    metricFlushingTime.increment(timeSpentFlushing);
                    lastTimeSpent = timeSpentFlushing;
                    if(lastTimeSpent > maxTimeSpent)
                        maxTimeSpent = lastTimeSpent;
                    lastAmountFlushed = bufferData.totalFlushed;
                    // Sleeps only for what is left of the interval. Example: interval 1000 and 300
                    // ms spent flushing gives a 700 ms wait; a remainder of 10 ms or less skips
                    // the wait.
                    actualWait = writeInterval - timeSpentFlushing;
                    bufferData.reset();
                    bufferSink.flushPassComplete(actualWait, writeInterval);
                    // The wait also ends early when flushAndWait calls notifyAll.
                    if(actualWait > 10L) {
                        wait(actualWait);
                        if(fallenBehind < 0)
                            fallenBehind++;
                    } else
                    if(timeSpentFlushing > initialWriteInterval && fallenBehind == 0) {
                        // The -10 counts up by one after each pass that waits, so the "running
                        // behind" message is logged at most once per ten such passes.
                        fallenBehind = -10;
                        LoggerManager.log("com.melsaro.opal.capture.util", Logger.DEBUG, (new StringBuilder()).append("Buffer flushing thread running behind, timeSpentFlushing  : ").append(timeSpentFlushing).toString());
                    }
                    // The pass counter is incremented under flushLock together with flushing =
                    // true, so flushAndWait sees both change at once.
                    outOfWaitTime = System.currentTimeMillis();
                    synchronized(flushLock) {
                        flushing = true;
                        flushPass++;
                    }
                }
                // Runs outside this object's monitor, so flushAndWait can raise
                // pleaseFlushEverything while the pass is running.
                threadList = poolThreadContext.cleanContextList(threadList);
                bufferData.reset();
                // Partly filled active buffers are flushed only when the responsiveness timer
                // reports elapsed seconds or a caller is waiting in flushAndWait.
                boolean isNewSecond = responsivenessTimer.getElapsedSeconds() > 0;
                if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                    Debug.LOG.println("----- Examining threads...");
                _examineThreads(threadList, buffersToFlush, bufferData, isNewSecond || pleaseFlushEverything > 0);
                if(buffersToFlush.size() > 0) {
                    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                        Debug.LOG.println((new StringBuilder()).append("Flushing ").append(buffersToFlush.size()).append(" buffers...").toString());
                    bufferSink.beginFlushPass(flushPass);
                    _flushBuffers(buffersToFlush, bufferData);
                    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                        Debug.LOG.println("Flush done");
                        Debug.LOG.flush();
                    }
                }
                _adjustWriteInterval(bufferData);
                buffersToFlush.clear();
            }
            catch(InterruptedException ie) {
                // An interrupt, e.g. from flushAndWait during JVM exit, ends the writer thread
                // permanently.
                return;
            }
            catch(Throwable t) {
                // Logging and continuing keeps one bad pass from stopping all further flushing.
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Error processing flushing buffers", t);
            }
        while(true);
    }

    /**
     * Writes each queued buffer to the sink and adds up the amounts flushed. Buffers marked for
     * freeing go back to the pool, while active buffers flushed only in part stay with their
     * threads.
     */
    private void _flushBuffers(LowmemLinkedList buffersToFlush, BufferData bufferData) {
        LowmemListIterator i = buffersToFlush.lowmemIterator();
        while(i.hasNext())  {
            Buffer buf = (Buffer)i.next();
            try {
                bufferData.totalFlushed += buf.flush();
                // The oversized buffer is dropped: a new one at the current size takes its slot
                // and goes straight onto the free list.
                if(buf.reallocated) {
                    buf = createBufferToReplace(privateBufferList, buf);
                    freeBuffer(buf);
                    continue;
                }
                // Set by _examineThreads for buffers that are no longer a thread's active buffer,
                // or that belong to an inactive thread.
                if(buf.shouldFreeBuffer)
                    freeBuffer(buf);
            }
            catch(IOException ioe) {
                // A buffer whose flush failed is not freed, and the remaining buffers are still
                // processed.
                LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Error flushing buffer to disk", ioe);
            }
        }
        // Gives the iterator back to the low-memory list once iteration is complete.
        i.returnIterator();
        try {
            getBufferSink().endFlushPass();
        }
        catch(IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.util", Logger.SEVERE, "Error flushing buffer to disk", ioe);
        }
    }

    /**
     * Compares the bytes flushed in this pass with the pool's free space plus the flushed amount.
     * Below the low-water mark it relaxes the throttle and stretches the interval back toward its
     * initial value; at or above the high-water mark it halves the interval and returns true.
     */
    private boolean _adjustWriteInterval(BufferData bufferData) {
        // Example with defaults: the threshold is 655360; with 200000 free-list bytes, 100000
        // active free bytes and 400000 flushed, the total is 700000 and the ratio 0.57 reaches
        // 0.5, so an interval of 1000 becomes 500.
        long totalBufferSpace = Math.max(adjustmentSpaceThreshold, allocatedFreeSpace + bufferData.freeSpace + bufferData.totalFlushed);
        double dataPct = totalBufferSpace != 0L ? (double)bufferData.totalFlushed / (double)totalBufferSpace : 0.0D;
        // The throttle is relaxed under the freePrivateBuffers monitor because increaseEventLoad
        // reads usedThrottleBuffers, which freeBuffer changes under that monitor.
        if(dataPct < bufferUsageLowWaterMark) {
            if(poolThreadContext.getLatencyThrottle() != minimumMethodLatency)
                synchronized(freePrivateBuffers) {
                    increaseEventLoad();
                }
            // Grows by 10 percent of the initial value per quiet pass, e.g. 500, 600 and so on up
            // to 1000; after that the growth stops.
            if(writeInterval < initialWriteInterval)
                writeInterval += (int)(0.10000000000000001D * (double)initialWriteInterval);
            return false;
        }
        // Any pass at or above the low-water mark restarts the relax timer, which delays
        // increaseEventLoad.
        relaxThrottleTimer.reset();
        // An interval of 1 halves to 0, and at 0 it stays there, so passes run back to back with
        // no wait.
        if(dataPct >= bufferUsageHighWaterMark) {
            if(writeInterval > 0)
                writeInterval /= 2;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks each context up to the first null entry. Under that context's lock it unlinks its
     * dirty chain and decides, per buffer, whether to queue it for flushing, free it at once or
     * skip it, adding active buffers' remaining space to the pass totals.
     */
    private void _examineThreads(ThLocalContext[] threads, List buffersToFlush, BufferData bufferData, boolean flushEvenPartial) {
        for(int i = 0; i < threads.length && threads[i] != null; i++) {
            if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                Debug.LOG.println((new StringBuilder()).append(threads[i]).append(" ...").toString());
            synchronized(threads[i]) {
                // The context's lock is held for the whole chain walk, so the thread cannot change
                // its dirty list until updateDirtyList has run.
                if(threads[i].dirtyList != null) {
                    Buffer dirty = threads[i].dirtyList;
                    do {
                        boolean shouldFlushBuffer = true;
                        synchronized(dirty) {
                            // A buffer the thread has moved on from will not receive more events,
                            // so it is flushed and then freed.
                            if(dirty != threads[i].activeBuffer) {
                                dirty.shouldFreeBuffer = true;
                                if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                                    Debug.LOG.println((new StringBuilder()).append("Buf-").append(dirty.index).append(" not active buffer, flushing; shouldFreeBuffer=true").toString());
                            } else {
                                // Remaining room in active buffers counts as free space in
                                // _adjustWriteInterval.
                                bufferData.freeSpace += dirty.getRemainingSize_fl();
                                // An inactive thread's active buffer is flushed and then taken
                                // back into the pool.
                                if(!threads[i].threadIsActive()) {
                                    dirty.shouldFreeBuffer = true;
                                    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                                        Debug.LOG.println((new StringBuilder()).append("Buf-").append(dirty.index).append("active buffer for inactive thread, freeing.").toString());
                                } else
                                if(flushEvenPartial) {
                                    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                                        Debug.LOG.println((new StringBuilder()).append("Buf-").append(dirty.index).append(" will be partially flushed").toString());
                                } else
                                {
                                    // Active buffers of live threads are left to fill until a
                                    // forced or once-per-second pass flushes them.
                                    shouldFlushBuffer = false;
                                    if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                                        Debug.LOG.println((new StringBuilder()).append("Buf-").append(dirty.index).append(" partial flushed SKIPPED").toString());
                                }
                            }
                            // A buffer with data gets its flush region marked and is queued; an
                            // empty buffer due for freeing is detached and freed here, because
                            // _flushBuffers only sees queued buffers.
                            if(shouldFlushBuffer)
                                if(dirty.isWrittenTo()) {
                                    dirty.markFlushRegion_fl();
                                    buffersToFlush.add(dirty);
                                } else
                                if(dirty.shouldFreeBuffer) {
                                    // Detaching before freeing unbinds the thread from a buffer
                                    // that is returning to the free list.
                                    dirty.checkedOutBy(null);
                                    freeBuffer(dirty);
                                } else
                                if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL))
                                {
                                    Debug.LOG.println((new StringBuilder()).append("Buf-").append(dirty.index).append(" is actually clean, skipping.").toString());
                                }
                        }
                        // Each node's link is cleared as the chain is walked.
                        Buffer tmp = dirty;
                        dirty = dirty.nextDirty;
                        tmp.nextDirty = null;
                    } while(dirty != null);
                    // Runs after the walk, still under the context's lock.
                    threads[i].updateDirtyList();
                }
            }
        }

    }

    /**
     * Reads the settings, seeds the throttle values, sizes the pool and fills the free list with
     * the initial buffers; the debug listener is created only when debug.buffer.pooling is set.
     */
    public BufferPool(PropertiesUtil properties, IShutdownState shutdownState, IBufferSink bufferSink, IBufferPoolThreadContext poolThreadContext) {
        flushPass = 1;
        pleaseFlushEverything = 0;
        usedThrottleBuffers = 0;
        writerThread = null;
        flushing = false;
        flushLock = new Object();
        maxPrivateExceededLogged = false;
        minBufferSizeLogged = false;
        throttleLogged = false;
        droppingEventsLogged = false;
        metricFlushingTime = new LongCounterMetric("flushing", "time(ms)", "todo - metric description");
        lastTimeSpent = 0;
        lastFlushCount = 0;
        maxTimeSpent = 0;
        lastAmountFlushed = 0L;
        allocatedFreeSpace = 0L;
        relaxThrottleTimer = new ElapsedSeconds();
        responsivenessTimer = new ElapsedSeconds(8);
        // Defaults: 5 initial and 10 maximum buffers, 1000 ms interval, 50/25 percent water marks,
        // sizes from 0x8000 to 0x80000, unbounded blocking wait, 5 gentle and 5 hard reserves.
        int initialBufferCount = properties.getProperty("initial.private.buffer.count", 5);
        maximumPrivateBufferCount = properties.getProperty("maximum.private.buffer.count", 10);
        writeInterval = initialWriteInterval = properties.getProperty("buffer.flush.interval", 1000);
        bufferUsageHighWaterMark = (double)properties.getProperty("buffer.usage.high.waterMark", 50) / 100D;
        bufferUsageLowWaterMark = (double)properties.getProperty("buffer.usage.low.waterMark", 25) / 100D;
        maximumBufferSize = properties.getProperty("maximum.buffer.size", 0x80000);
        minimumBufferSize = properties.getProperty("minimum.buffer.size", 0x8000);
        bufferThreadPriority = properties.getProperty("buffer.flush.priority", 5);
        noBuffersWaitTime = properties.getProperty("buffer.wait.time", -1);
        gentleThrottleReserve = properties.getProperty("gentle.reserve.buffer.count", 5);
        hardThrottleReserve = properties.getProperty("hard.reserve.buffer.count", 5);
        // The duration is clamped to Integer.MAX_VALUE so the int cast cannot overflow.
        minimumMethodLatency = (int)Math.min(properties.getTimeDurationProperty("minimum.method.latency", 0L), Integer.MAX_VALUE);
        // Negative depth settings are raised to 0.
        maximumStackDepth = Math.max(properties.getProperty("maximum.stack.depth", Integer.MAX_VALUE), 0);
        maximumFlushWait = properties.getTimeDurationProperty("maximum.flush.wait", 30000L);
        HealthStatistics.setMinimumLatencyTrim(minimumMethodLatency);
        HealthStatistics.setLatencyTrim(minimumMethodLatency);
        poolThreadContext.setLatencyThrottle(minimumMethodLatency);
        poolThreadContext.setDepthThrottle(maximumStackDepth);
        // The first throttle step used by reduceEventLoad sits 10 above the configured minimum.
        firstLatencyThrottle = minimumMethodLatency + 10;
        reserveBufferCache = new ArrayList(hardThrottleReserve + gentleThrottleReserve);
        // The ratio is divided as ints first. With the defaults, 524288 / 32768 = 16 and log2
        // gives 4.
        double minToMaxBufferCountMultiplier = Math.log(maximumBufferSize / minimumBufferSize) / Math.log(2D);
        // With resizing, buffers start at the maximum size and shrink on demand; without it, all
        // buffers use the minimum size and the count limit is multiplied instead. With the
        // defaults that is 10 × 4 = 40 buffers of 32768 bytes.
        if(RESIZING_ENABLED) {
            currentMaximumBufferSize = maximumBufferSize;
        } else {
            currentMaximumBufferSize = minimumBufferSize;
            maximumPrivateBufferCount = (int)((double)maximumPrivateBufferCount * minToMaxBufferCountMultiplier);
            minToMaxBufferCountMultiplier = 1.0D;
            allPrivatesConformToMax = true;
        }
        cannotReallocate = false;
        this.bufferSink = bufferSink;
        this.shutdownState = shutdownState;
        this.poolThreadContext = poolThreadContext;
        privateBufferList = new ArrayList(initialBufferCount);
        // Must exist before the loop below, because freeBuffer pushes onto this sentinel's list.
        freePrivateBuffers = new Buffer.AbstractBuffer();
        int max = 0;
        // Each initial buffer goes straight onto the free list; usedThrottleBuffers is 0 here, so
        // none is retired as a reserve.
        for(int i = 0; i < initialBufferCount; i++) {
            Buffer buf = createBuffer(privateBufferList);
            freeBuffer(buf);
            if(max <= 0)
                max = buf.getMaximumSize();
        }

        // Example without resizing: 32768 × 40 / 2 = 655360. With no initial buffers, max stays 0
        // and so does the threshold.
        adjustmentSpaceThreshold = max * maximumPrivateBufferCount / 2;
        // Logs values derived from the settings; the overflow figure is (5 + 5) × 32768 = 327680
        // with the defaults.
        LoggerManager.info(BufferPool.class, (new StringBuilder()).append("BufferPool ready: buffer size=").append((int)(minToMaxBufferCountMultiplier * (double)maximumPrivateBufferCount * (double)minimumBufferSize)).append(" (max ").append((int)minToMaxBufferCountMultiplier * maximumPrivateBufferCount).append(" threads)").append(", # events in throttle overflow=").append((gentleThrottleReserve + hardThrottleReserve) * minimumBufferSize).toString());
        // Every initial buffer was created at currentMaximumBufferSize, so none is oversized yet.
        allPrivatesConformToMax = true;
        if(properties.getProperty("debug.buffer.pooling", false)) {
            int port = properties.getProperty("debug.buffer.pooling.port", 0);
            new DebugBPListener(this, port);
        }
    }

    static  {
        // The array position of each label equals the value of its FL_DEBUG_* constant.
        DEBUG_TIMING_LABELS = (new String[] {
            "- Entire Flush", "- - Blocked Synchronizing", "- - ", "- - Getting Thread List", "- - Examine Buffers", "- - Flushing Buffers", "- - - Iterating Events", "- - - - Buffer List(ing)", 
            "- - - - Event Order", "- - - - Event Dispatch", "- - - - - Get Location", "- - - - - Sink Iteration", "- - - - - - Sink Validation", "- - - - - - Sink Dispatch", "- - - Dispatcher Flush", "- - Misc. Flushing"
        });
    }

    /**
     * Supplies the list of thread contexts to the writer and receives the latency and stack-depth
     * throttle settings chosen by the pool.
     */
    public static interface IBufferPoolThreadContext {

        /**
         * run keeps the returned array and _examineThreads stops at its first null, so live
         * contexts must fill the front of the array.
         */
        public abstract ThLocalContext[] cleanContextList(ThLocalContext[] contexts);

        public abstract void setLatencyThrottle(int throttle);

        public abstract int getLatencyThrottle();

        public abstract void setDepthThrottle(int depth);

        public abstract void setCanThrottleExceptionalMethods(boolean canThrottle);
    }

    /**
     * Totals for a single writer pass; run resets them before each pass and reads totalFlushed as
     * the amount flushed last time.
     */
    private class BufferData {

        public long totalFlushed;
        public long freeSpace;

        public void reset() {
            totalFlushed = 0L;
            freeSpace = 0L;
        }

        BufferData() {}
    }

}
