/*
 * Wraps each instrumented method call in a start event and an end event written into the current
 * thread's capture context, and also writes application discovery events. beforeInvocation returns
 * one of three tokens: null when nothing was captured, the LocationData when a frame was pushed
 * but no start event stands, or the StackFrame when a start event was written. That token is
 * handed back to one of the afterInvocation overloads, one per return type. Those overloads pop
 * the frame, write the end event and trim events that were not kept. The per-thread
 * threadIsCapturing flag is set while the agent does its own work, so calls made during that work
 * are counted as ignored instead of being captured.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.io.LimitExceededException;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.event.ApplicationDiscoveryEvent;
import com.melsaro.opal.capture.event.MediatorStartEvent;
import com.melsaro.opal.capture.event.MethodEndEvent;
import com.melsaro.opal.capture.event.MethodStartEvent;
import com.melsaro.opal.capture.event.StackFrame;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.proxy.IMethodCapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

/**
 * A MethodCaptureAgent that writes method start and end events and application
 * discovery events without any platform-specific handling.
 */
public class BasicMethodCaptureAgent extends AbstractCaptureAgent implements ILoggerDefines, IMethodCapture {
    /**
     * Read once in the constructor from "force.application.version", defaulting to false; when
     * true, discover replaces a null application version with an empty string before writing the
     * event.
     */
    private final boolean FORCE_APPLICATION_VERSION;
    /**
     * Returns the token that the caller must pass as stackEntry to the matching afterInvocation.
     * Every early exit before the frame push increments the ignored-event count when monitoring is
     * on.
     */
    public Object beforeInvocation(IMethodSignature args, Object callee, String argument, Location loc) {
        // A null result means this location is not captured, and the method returns null further
        // down.
        LocationData location = this.shouldCapture(loc);
        // The test listener is notified and the method signature is logged before the capture
        // decision takes effect, so both also happen for calls that end up ignored.
        if (UT_EVENTS) {
            if (UT_EVENT_LISTENER != null)
                UT_EVENT_LISTENER.event(IUTListener.BEFORE_INVOCATION);
        	if (LOG_METHOD_CALLS && location != null)
                LoggerManager.info("com.melsaro.opal.capture", location.calleeMethodData.methodSignature);
        }
        // Stays null unless pushFrame succeeds; the fallback return at the end of the method
        // depends on that.
        StackFrame frame = null;
        if (location == null) {
            if (Metrics.MONITORING) {
    			ThLocalContext context = ProbeThreadContext.getContext();
                context.incrementIgnoredEventCount(1);
            }
            return null;
        }
        
        // Looked up only after the location check, so uncaptured calls with monitoring off never
        // touch the thread context.
        ThLocalContext context = ProbeThreadContext.getContext();                  
        // if the agent is busy running (or checking) on behalf of another thread, 
        //   or if the thread is disabled, just return null... and no afterInvocation will be run.
        if (context.threadIsCapturing) {
        	if (Metrics.MONITORING) {
                context.incrementIgnoredEventCount(1);
            }
            return null;
        }
        // A disabled thread is skipped the same way as a re-entrant call: nothing is pushed and
        // null is returned.
        if (!context.threadEnabled) {
        	if (Metrics.MONITORING) {
                context.incrementIgnoredEventCount(1);
            }
            return null;
        }
        
        try {
            // Set before the push so that any instrumented code reached while pushing or writing
            // sees the flag and is ignored, not captured recursively.
            context.threadIsCapturing = true;
        	// Pushes a frame of the mediator start type; every afterInvocation path that handles a
        	// non-null token pops exactly one frame of this same type.
        	frame = threadContextAgent.pushFrame(context, location, MediatorStartEvent.getType());
            // threadEnabled is checked again after the push, because it is read afresh here; if it
            // is now false, no start event is written.
            if (!context.threadEnabled) {
            	if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                // returning the location lets afterInvocation pop the pushed frame
                return location;
            }
            boolean wroteOkay = false;
            try {
            	// Returns whether the start event was kept; the result decides which token type
            	// goes back to the caller.
            	wroteOkay = MethodStartEvent.beforeInvocation(frame, contextAgent, callee, args, argument);
            } catch (LimitExceededException lee) {
            	// On a full buffer the context is told once and the write is retried once; a
            	// second LimitExceededException is not caught here and falls to the outer
            	// Throwable handler.
            	context.bufferFullException();
            	wroteOkay = MethodStartEvent.beforeInvocation(frame, contextAgent, callee, args, argument);
            } 
            if (!wroteOkay) {
                // The start event was not kept, so the context is trimmed at this point. Returning
                // the LocationData sends afterInvocation down its pop-only path, where no end
                // event is written.
                context.trimEverythingBelowHere();
                return location;
            } else {
            	// Only this path hands back a StackFrame, so only it leads to a MethodEndEvent in
            	// afterInvocation.
            	return frame;
            }
        } catch (Throwable t) {
            // Failures are logged at SEVERE and not rethrown, so a capture error does not
            // propagate into the instrumented method.
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        } finally {
            // Runs on every exit from the try, including the early returns of the location and
            // frame, so the thread is never left marked as capturing.
            context.threadIsCapturing = false;
        }

        // Reached only after a logged Throwable: it returns the pushed frame if pushFrame had
        // succeeded, or null if the failure came first.
        return frame;
    }

    /**
     * Pops the mediator start frame for a token that carries no written start event; it takes the
     * context from the current thread because a LocationData holds no context reference.
     */
    private void _cleanupContext(ThLocalContext context) {
        threadContextAgent.popFrame(context, MediatorStartEvent.getType());
    }
    
    /**
     * Object-returning variant; the primitive overloads below repeat the same steps and differ
     * only in the type of ret passed to MethodEndEvent.
     */
    public void afterInvocation(Object ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            // LocationData means a frame was pushed but no start event stands, so the frame is
            // only popped and the call is counted as ignored.
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
            // Any other token is treated as a StackFrame, and its own context is used rather than
            // a fresh per-thread lookup.
            frame = (StackFrame)stackEntry;
            context = frame.context;

            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
                // Guards the end-event write against re-entry, in the same way as beforeInvocation
                // does.
                context.threadIsCapturing = true;

                // A false result means the end event should not be kept; handleMethodEnd then
                // tries to remove the matching start event as well.
                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	// Popping in finally removes the frame pushed by beforeInvocation even when
            	// writing the end event throws. This keeps push and pop balanced, and the flag is
            	// cleared after the pop.
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            // Errors, including a failed cast of an unexpected token, are logged and swallowed.
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }


    /**
     * Same flow as the Object variant, passing a double return value to MethodEndEvent.
     */
    public void afterInvocation(double ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 

            // At this point the token must be the StackFrame returned by beforeInvocation's
            // successful write path.
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
        	if (context.threadIsCapturing) {
        		if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;
                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	// The pop mirrors the push of the mediator start type in beforeInvocation.
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }


    /**
     * Same flow as the Object variant, for float return values.
     */
    public void afterInvocation(float ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
           
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                // The float value is passed straight through to the end event without any
                // conversion here.
                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }


    /**
     * Same flow as the Object variant, for long return values.
     */
    public void afterInvocation(long ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
           
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }

    /**
     * Same flow as the Object variant, for int return values.
     */
    public void afterInvocation(int ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
          
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }

  
    /**
     * Same flow as the Object variant, for short return values.
     */
    public void afterInvocation(short ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
           
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }

  
    /**
     * Same flow as the Object variant, for byte return values.
     */
    public void afterInvocation(byte ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
         
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }

    
    /**
     * Same flow as the Object variant, for boolean return values.
     */
    public void afterInvocation(boolean ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
           
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            try {
            	context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }

  
    
    /**
     * Same flow as the Object variant, for char return values; it is the last overload of the set.
     */
    public void afterInvocation(char ret, Object stackEntry, Throwable thrown) {
        StackFrame frame = null;
        ThLocalContext context = null;
        try {
            if (UT_EVENTS) {
                if (UT_EVENT_LISTENER != null)
                    UT_EVENT_LISTENER.event(IUTListener.AFTER_INVOCATION);
            }
            if (stackEntry instanceof LocationData) {
                context = ProbeThreadContext.getContext();
                _cleanupContext(context);
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            } 
            
            frame = (StackFrame)stackEntry;
            context = frame.context;
            
            // doesn't need to run MethodEndEvent if this method was called by another Opal thread
            if (context.threadIsCapturing) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }
            
            try {
                context.threadIsCapturing = true;

                boolean writeIt = MethodEndEvent.afterInvocation(context, frame, ret, thrown);
                handleMethodEnd(writeIt, context, frame);
            } finally {
            	threadContextAgent.popFrame(context, MediatorStartEvent.getType());
                context.threadIsCapturing = false;
            }
            return;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        }
        return;
    }
    
    /**
     * Counts latency-trimmed events when the end event was not kept. For example, if unwrite
     * removes the start event, both events are dropped and the count rises by 2; otherwise only
     * the end event is dropped and the count rises by 1.
     */
    private void handleMethodEnd(boolean writeIt, ThLocalContext context, StackFrame frame) {
        /* If we didn't write this event, try to remove the MethodStart event written on the
           way in as well, and count the events that were trimmed. */
        if (!writeIt) {
            // unwrite reports whether the start event belonging to this frame could still be
            // removed.
            if (context.unwrite(frame)) {
                context.incrementLatencyTrimmedEventCount(2);
            } else {
                context.incrementLatencyTrimmedEventCount(1);
            }
        }
    }
    
    /**
     * Writes a single application discovery event under its own frame. Like beforeInvocation, it
     * skips locations that are not captured and threads already capturing, counting them as
     * ignored when monitoring is on.
     */
    public void discover(Location loc, String appName, String appVersion) {
        // Uses the same capture decision as method calls, so discovery at an uncaptured location
        // writes nothing.
        LocationData location = this.shouldCapture(loc);
        if (location == null) {
            if (Metrics.MONITORING) {
    			ThLocalContext context = ProbeThreadContext.getContext();
                context.incrementIgnoredEventCount(1);
            }
        	return;
        }
        
        ThLocalContext context = ProbeThreadContext.getContext();
        // if the agent is busy running (or checking) on behalf of another thread, just return.
        if (context.threadIsCapturing) {
        	if (Metrics.MONITORING) {
                context.incrementIgnoredEventCount(1);
            }
            return;
        }
        
        // Only a null version is replaced, and only when the forcing property is on; a non-null
        // version is always passed through unchanged.
        if (appVersion == null && FORCE_APPLICATION_VERSION) {
            appVersion = "";
        }
        StackFrame frame = null;
        try {
            // Uses the context's own pushFrame with the discovery event type, rather than the
            // threadContextAgent that method calls use.
            frame = context.pushFrame(ApplicationDiscoveryEvent.getType(), location);
            ApplicationDiscoveryEvent.discovery(frame, appName, appVersion);
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                              "Error capturing invocation", t);
        } finally {
            // A frame is popped only if the push succeeded, and it is popped by its own type, so a
            // failed push leaves the stack untouched.
            if (frame != null) {
                context.popFrame(frame.type);
            }
            context.threadIsCapturing = false;
        }
    }
    
    /**
     * The forcing flag is fixed here for the lifetime of the agent; changing the property
     * afterwards has no effect on this instance.
     */
    public BasicMethodCaptureAgent(PropertiesUtil properties) {
        this.FORCE_APPLICATION_VERSION = properties.getProperty("force.application.version", false);
    }
}
