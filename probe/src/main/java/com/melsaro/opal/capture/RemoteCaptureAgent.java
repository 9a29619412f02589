/*
 * Records remote calls as frames on a per-thread context. The client side pushes a frame, attaches
 * a correlation color to the outgoing call and pops the frame when the call returns. The server
 * side reads the received color, pushes its own frame and pops it after the handler finishes.
 * beginClientInvoke pairs with finishClientInvoke, and serverBefore pairs with serverAfter. Each
 * finish call must get back exactly the object its begin call returned, because that object tells
 * it what to pop and clear. Colors are the probe id followed by a 4-byte sequence number from a
 * counter shared by all threads, optionally Base64 encoded.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.io.BigEndianFixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.B64Code;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.event.MethodEndEvent;
import com.melsaro.opal.capture.event.MethodStartEvent;
import com.melsaro.opal.capture.event.RemoteEndEvent;
import com.melsaro.opal.capture.event.RemoteStartEvent;
import com.melsaro.opal.capture.event.StackFrame;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.proxy.ICorrelationColor;
import com.melsaro.opal.capture.proxy.IRemoteCapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.Od;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class RemoteCaptureAgent extends AbstractCaptureAgent implements IRemoteCapture {

   public static final byte MAGIC_TRIMMED = 42; // "*"
   public static final byte MAGIC_NO_CAPTURE = 43; // "+"
   /**
    * Single-byte colors, this one included, make serverBefore push an ordinary method frame rather
    * than a server remote frame.
    */
   public static final byte[] NO_COLOR = { 43 }; // "+"
   /**
    * Coloring types 0 and 1 index coloringDelegates; HTTP_CON_COLORING is handled before any
    * delegate lookup, and NO_COLORING marks the local state as cleared.
    */
   public static final byte NO_COLORING = -1,
           DEFAULT_COLORING = 0,
           OUTBOUND_COLORING = 1,
           HTTP_CON_COLORING = 2;

   /**
    * Shared by every thread and incremented only under the agent's monitor in DefaultColoring;
    * past the int maximum it wraps to negative values and keeps counting.
    */
   private int counter;
   /**
    * Set by postInitialize and written as the prefix of every default color.
    */
   private byte[] probeId;
   
   /**
    * Indexed by coloring type; the null slot at HTTP_CON_COLORING is never reached from
    * beginClientInvoke because that type returns before the lookup.
    */
   private IColoringDelegate[] coloringDelegates = {
           new DefaultColoring(),
           new EncodedColoring(),
           null
   };

   /**
    * Returned when nothing was pushed; finishClientInvoke compares by identity and returns at
    * once.
    */
   private final ICorrelationColor noEvent = new ICorrelationColor() {
      public byte[] getCorrelationColor() {
         return NO_COLOR;
      }

      public String getCorrelationString() {
         return null;
      }
   };

  /**
   * Returned when a frame was pushed but no start event was recorded; finishClientInvoke pops it
   * and counts an ignored event, so it must stay distinct from noEvent despite the same color.
   */
  private final ICorrelationColor cleanupEvent = new ICorrelationColor() {
      public byte[] getCorrelationColor() {
         return NO_COLOR;
      }

      public String getCorrelationString() {
         return null;
      }
   };

   /**
    * Handled like cleanupEvent on the finish path, but its one-byte color lets serverBefore drop
    * the call when the server thread is disabled.
    */
   private final ICorrelationColor trimmedEvent = new ICorrelationColor() {
      private byte[] trimmedColor = { MAGIC_TRIMMED };

      public byte[] getCorrelationColor() {
         return trimmedColor;
      }

      public String getCorrelationString() {
         return null;
      }
   };

   public void postInitialize(IModule module) {
      super.postInitialize(module);

      probeId = ((ICaptureModule) module).getProbeIdentification();

      if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
         Debug.LOG.println("postInitialize probeId: " + Od.odRecord(probeId));
         Debug.LOG.flush();
      }
   }

   /**
    * Begins a client invocation using the default coloring.
    */
   public ICorrelationColor beginClientInvoke(String argument,
           IMethodSignature args, Object callee, Location loc) {
      return beginClientInvoke(argument, args, callee, loc, DEFAULT_COLORING);
   }

   /**
    * When the coloring type is OUTBOUND_COLORING, the generated correlation
    * data is Base64 encoded and also kept on the thread context.  For
    * HTTP_CON_COLORING the localState instance of the ThLocalContext
    * (retrievable by calling ProbeThreadContext.getContext()) is returned.
    */
   public ICorrelationColor beginClientInvoke(String argument,
           IMethodSignature args, Object callee, Location loc,
           byte coloringType) {

      if (UT_EVENTS && UT_EVENT_LISTENER != null) {
         UT_EVENT_LISTENER.event(IUTListener.REMOTE_BEFORE_CLIENT);
      }

      // A null location means this call site is not captured, so noEvent is returned without
      // touching the thread context.
      LocationData location = shouldCapture(loc);
      if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
         Debug.LOG.println("beginClientInvoke: ");
         Debug.LOG.println("       location [" + loc.id + "] : " + location);
         if (argument != null) {
            Debug.LOG.println("       argument : " + argument);
         }
         Debug.LOG.flush();
      }
      if (location == null) {
         return noEvent;
      }

      ThLocalContext context = ProbeThreadContext.getContext();

      // For coloring across an HTTP connection the local state is marked
      // and returned
      if (coloringType == HTTP_CON_COLORING) {
          context.localState.coloringType = HTTP_CON_COLORING; // This way the RemoteEndEvent will know also
          return context.localState;
      }
      // If we are already capturing on this thread return
      if (context.threadIsCapturing) {
         return noEvent;
      }

      if (!context.threadEnabled) {
         if (Metrics.MONITORING) {
            context.incrementIgnoredEventCount(1);
         }
         return noEvent;
      }
      
      StackFrame frame = null;
      // Set before pushing so any instrumented remote call made while building the frame or color
      // re-enters and gets noEvent; the finally clears it on every exit, including the early
      // returns.
      context.threadIsCapturing = true;
      try {
         // Type 22 must match the popFrame calls in finishClientInvoke.
         frame = AbstractCaptureAgent.threadContextAgent.pushFrame(context, location, (byte) 22);
         // The sampling decision is made only when none is cached on the context, so later remote
         // calls on this thread reuse it.
         if (context.sampleRemoteMethod == null) {
            // Remote sampling decided at the root depth triggers a warning throttled with a
            // one-hour interval.
            if (context.currentFrame.depth == context.depthOfTopLevelMethods) {
               InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture"),
                       "METHOD_COUNT_EXCEEDED", null, 60 * 60 * 1000L).warning("Remote sampling on a root level method."	+ " Sampling for Cross VM instance trees may be incorrect"
                       + " due to timestamp ordering with sampling.");
            }
           context.sampleRemoteMethod = AbstractCaptureAgent.threadContextAgent.shouldSampleRemote(context, location);
         }
         // pushFrame or the sampling decision may have disabled the thread; the frame is already
         // on the stack, so a marker that still causes a pop is returned, trimmedEvent when
         // depthTrimming is set.
         if (!context.threadEnabled) {
            if (Metrics.MONITORING) {
               context.incrementIgnoredEventCount(1);
            }
            return context.depthTrimming ? trimmedEvent : cleanupEvent;
         }
         
        byte[] coloring = NO_COLOR;
        // A call that is not sampled sends NO_COLOR, which the server treats as a single-byte
        // color.
        if (context.sampleRemoteMethod == Boolean.TRUE) {
            
            IColoringDelegate coloringDelegate = null;
           // Types outside 1 to length-1 fall back to the default, e.g. NO_COLORING (-1) and 0
           // both use DefaultColoring, while 1 selects EncodedColoring.
           if (coloringType > DEFAULT_COLORING && coloringType < coloringDelegates.length) {
               coloringDelegate = coloringDelegates[coloringType];
           } else { // set the default coloring
               coloringDelegate = coloringDelegates[DEFAULT_COLORING];
           }
            if (coloringDelegate != null) {
               coloring = coloringDelegate.getColoring(context);
            }
        }

         RemoteStartEvent.beforeInvocation(frame, coloring, callee, args,
                 argument);
         
         if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
            Debug.LOG.println("  --- client coloring[" + coloring.length + "]: "
                    + Od.odRecord(coloring));
         }
         // The pushed frame is the token finishClientInvoke casts back to record the end event.
         return frame;
      } catch (Throwable t) {
         // if we didn't successfully push a frame then it's still considered
         // as "capture disabled" to make sure finishClientInvoke is a no-op
         LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                 "Error capturing rmi", t);
      } finally {
         context.threadIsCapturing = false;
      }
      // Reached only after an exception: if pushFrame failed nothing is on the stack and noEvent
      // avoids a pop, otherwise cleanupEvent makes finishClientInvoke pop the frame.
      return frame == null ? noEvent : cleanupEvent;
   }

   public void finishClientInvoke(Object event) {
      finishClientInvoke(null, event, null);
   }

   public void finishClientInvoke(Object ret, Object event, Throwable thrown) {

      if (UT_EVENTS && UT_EVENT_LISTENER != null) {
         UT_EVENT_LISTENER.event(IUTListener.REMOTE_AFTER_CLIENT);
      }

      if (noEvent == event) {
         return;
      }
      // These markers stand for frames pushed without a start event, so only the pop and the
      // ignored count are needed.
      if (cleanupEvent == event || trimmedEvent == event) {
         ThLocalContext context = ProbeThreadContext.getContext();
         AbstractCaptureAgent.threadContextAgent.popFrame(context, (byte) 22);
         if (Metrics.MONITORING) {
            context.incrementIgnoredEventCount(1);
         }
         return;
      }
      StackFrame frame = (StackFrame) event;

      try {
         RemoteEndEvent.afterInvocation(frame);
      } catch (Throwable t) {
         LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                 "Error capturing rmi", t);
      } finally {
         // Popping in finally keeps pushes and pops balanced even when the end event throws; the
         // Base64 string and coloring type left on the context by the begin call are cleared too.
         AbstractCaptureAgent.threadContextAgent.popFrame(frame.context, (byte) 22);
         frame.context.encodedColoring = null; // Clear the encoded coloring generated
         frame.context.localState.coloringType = NO_COLORING; // Clear coloring type
      }
   }

   public Object serverBefore(byte[] coloring, Location loc) {
      return serverBefore(coloring, loc, -1);
   }

   public Object serverBefore(byte[] coloring, Location loc, int uriToken) {

      if (UT_EVENTS && UT_EVENT_LISTENER != null) {
         UT_EVENT_LISTENER.event(IUTListener.REMOTE_BEFORE_SERVER);
      }

      ThLocalContext context = ProbeThreadContext.getContext();

      // A call without color is not traced; the null returned here is ignored by serverAfter.
      if (coloring == null) {
         return null;
      }

      // A trimmed client color on a disabled thread is dropped; with the thread enabled it falls
      // through and, being one byte long, gets an ordinary method frame.
      if (coloring.length == 1 && MAGIC_TRIMMED == coloring[0]
              && !context.threadEnabled) {
         if (Metrics.MONITORING) {
            context.incrementIgnoredEventCount(1);
         }
         return null;
      }

      if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
         Debug.LOG.println("server BEFORE: ");
         Debug.LOG.println("  --- location id: " + loc.id);
         Debug.LOG.println("  --- coloring[" + coloring.length + "]: "
                 + Od.odRecord(coloring));
         Debug.LOG.flush();
      }

      StackFrame frame = null;
      try {
         LocationData location = shouldCapture(loc);
         if (location != null) {
            // One-byte colors carry no correlation id, so a plain method frame of type 1 is
            // pushed; other lengths push type 24 for a server remote frame.
            if (coloring.length == 1) {
               frame = AbstractCaptureAgent.threadContextAgent.pushFrame(context, location, (byte) 1);
               MethodStartEvent.beforeInvocation(frame,
                       AbstractCaptureAgent.contextAgent, null, null, null);
            } else {
               frame = AbstractCaptureAgent.threadContextAgent.pushFrame(context, location,
                       (byte) 24);
               
               // Only a color longer than one byte enables the thread; an empty array pushes the
               // frame without enabling it.
               if (coloring.length > 1) {
                  context.enableThread();
               }
               // serverAfter checks the same flag before recording the end event.
               if (context.threadEnabled) {
                  RemoteStartEvent.beforeServerInvocation(frame, coloring,
                          uriToken);
               }
            }
         }
      } catch (Throwable t) {
         LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                 "Error capturing server-side rmi", t);
         // suppress the exception, and return the frame to the caller
      }
      // Null when the location is not captured or pushFrame threw, and the frame otherwise, even
      // if the start event failed.
      return frame;
   }

   public void serverAfter(Object event) {
      serverAfter(event, null);
   }

   public void serverAfter(Object event, Throwable errResult) {

      if (UT_EVENTS && UT_EVENT_LISTENER != null) {
         UT_EVENT_LISTENER.event(IUTListener.REMOTE_AFTER_SERVER);
      }

      if (event == null) {
         return;
      }

      ThLocalContext context = null;
      if (event instanceof ThLocalContext) {
         // no coloring for this time, just disable the tracing flag
         context = (ThLocalContext) event;
         context.disableThread();
         return;
      }

      StackFrame frame = (StackFrame) event;
      context = frame.context;

      try {
         if (context.threadEnabled) {
            // The frame type picks both the end event and the popped type, mirroring the two
            // branches of serverBefore.
            if (frame.type == 24) {
               RemoteEndEvent.afterServerInvocation(frame);
            } else {
               MethodEndEvent.afterInvocation(context, frame, null, errResult);
            }
         }
      } catch (Throwable t) {
         LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                 "Error capturing server-side rmi", t);
      } finally {
         // Popping in finally keeps the stack balanced even when the end event throws.
         if (frame.type == 24) {
           AbstractCaptureAgent.threadContextAgent.popFrame(context, (byte) 24);
         } else {
           AbstractCaptureAgent.threadContextAgent.popFrame(context, (byte) 1);
         }
      }
   }
   
   private interface IColoringDelegate {
      
      byte[] getColoring(ThLocalContext localContext);
   }
   
   /**
    * Reuses one buffer per thread context: the probe id is written once, then each call overwrites
    * the last four bytes, e.g. a 6-byte probe id gives a 10-byte color with the number at offsets
    * 6 to 9.
    */
   private class DefaultColoring implements IColoringDelegate {
      public byte[] getColoring(ThLocalContext context) {
         try {
            // the buffer holds the probe id followed by a 4 byte sequence number
            if (context.correlationColoring == null) {
               context.correlationColoring = new BigEndianFixedByteArrayDataOutputStream(probeId.length + 4);
               context.correlationColoring.write(probeId);
            }
            int seq;
            // Locks the outer agent because the counter is shared across threads, while the buffer
            // belongs to one context.
            synchronized (RemoteCaptureAgent.this) {
               seq = counter++;
            }
            context.correlationColoring.writeIntAtIndex(probeId.length, seq);
         } catch (IOException ioe) {
            // Error building coloring
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture"),
                    "IOEXCEPTION - write", null, Long.MAX_VALUE).severe(
                    "IOException building remote correlation coloring array.",
                    ioe);
         }
         return context.correlationColoring.getByteArray();
      }
      
   }
   
   private class EncodedColoring extends DefaultColoring {
      /**
       * Base64 of the default color, kept on the context and sent as that string's bytes in the
       * platform charset; a 10-byte color becomes 16 characters.
       */
      public byte[] getColoring(ThLocalContext context) {
         byte[] coloringBuf = super.getColoring(context);
         char[] encodedColoring = B64Code.encode(coloringBuf);
         context.encodedColoring = new String(encodedColoring);
         return context.encodedColoring.getBytes();
      }
   }
}
