/*
 * Exposes two smoke-test hooks: one records a begin event for a URI on the calling thread's
 * context, logging any failure except ThreadDeath instead of throwing it, and one blocks until the
 * dispatcher reports a connected sink.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.data.captureevents.ISmokeTestCapture;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.event.BeginSmokeTestEvent;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

public class SmokeTestCaptureAgent
   extends AbstractCaptureAgent
   implements ISmokeTestCapture {

   public void beginSmokeTest(String uri) {
      try {
         // grab the current thread's thread-local data in the agent framework
         ThLocalContext context = ProbeThreadContext.getContext();
         BeginSmokeTestEvent.beginSmokeTest(context, uri);
      } catch (ThreadDeath dt) {
         // ThreadDeath must always propagate
         throw dt;
      } catch (Throwable t) {
         LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing smoke-test", t);
      }
   }

   public boolean waitForMediatorConnect() {
	   ModuleLoader ml = JavaProbe.getModuleLoader();
	   // The cast assumes the module loader is a SynchronizedPicoContainer; with no Dispatcher
	   // registered the method returns false at once.
	   Dispatcher d	   = (Dispatcher)((SynchronizedPicoContainer)ml).getComponentInstanceOfType( Dispatcher.class);
	   if(d != null){
	       try {
	    	   // Polls every 250 ms with no time limit; only an interrupt ends the wait early, and
	    	   // then false is returned.
	    	   while (!d.isASinkConnected()){ 
	    		   Thread.sleep(250);
	    	   }
	           return true;
	       } catch (InterruptedException ie) {
	    	   // continue and return false
	       }		   
	   }
	   return false;
   }
   
}
