/*
 * Registers itself as an ordered shutdown hook during initialize. When run as that hook, it waits
 * for the Java probe to finish initializing, then shuts down the loader's CollectorAgent if one
 * exists.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.util.OrderedShutdownManager;
import com.melsaro.opal.capture.JavaProbe;

public class MetricsModule extends AbstractModule implements OrderedShutdownManager.ShutdownEvent
{
   public void initialize()
   {
      super.initialize();
      OrderedShutdownManager.getManager().addShutdownHook(this);
   }

   public void run()
   {
      JavaProbe.waitUntilInitialized();
      CollectorAgent collectorAgent = ((CollectorAgent)getModuleLoader().getComponentInstanceOfType(
            CollectorAgent.class));
      if (collectorAgent != null)
         collectorAgent.shutdown();
   }

   public int compareTo(Object o) { return -1; }
}
