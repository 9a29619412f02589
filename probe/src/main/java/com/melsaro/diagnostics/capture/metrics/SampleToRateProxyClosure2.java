package com.melsaro.diagnostics.capture.metrics;

class SampleToRateProxyClosure2
{
   SampleToRateProxyClosure2() { init(); }

   private final void init() {}
}
