package com.melsaro.diagnostics.capture.metrics;

class SampleToRateProxyClosure
{
   SampleToRateProxyClosure() { init(); }

   private final void init() {}
}
