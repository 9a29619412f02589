/*
 * Package-private class with only an empty constructor and no state or behavior.
 */
package com.melsaro.diagnostics.capture.metrics;

class SampleToRateProxyClosure
{
   SampleToRateProxyClosure() { }
}
