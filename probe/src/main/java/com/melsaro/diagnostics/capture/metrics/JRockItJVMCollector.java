/*
 * Reads four JVM metrics through the JRockIt API. collectMetric maps a metric name to a runtime or
 * garbage-collector getter and returns NaN for any other name; isMetricValid treats NaN or a
 * thrown exception as invalid, and collect fills values from the inherited metrics array.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;

/**
 * Collects basic JVM-level metrics using BEA JRockIt APIs.
 *
 */
public class JRockItJVMCollector extends AbstractJVMCollector {

	/**
	 * Names are interned because collectMetric compares them with ==, so an equal string that is a
	 * different instance falls through to NaN.
	 */
	public static final String JVM_LOAD = "jvmload".intern();
	public static final String GC_COUNT = "gccount".intern();
	public static final String GC_TIME = "gctime".intern();
	public static final String NURSERY_SIZE = "nurserysize".intern();
	
	public static final String[] AVAILABLE_METRICS = {
		JVM_LOAD, 
		GC_COUNT,
		GC_TIME,
		NURSERY_SIZE 
	};
	
	public static final String CONFIG_NAME = "JRockIt".intern();
	
	/**
	 * Both handles are fetched once, at construction, and reused by every collectMetric call.
	 */
	private final JVM runtime = JVMFactory.getJVM();
	private final GarbageCollector garbageCollector = runtime.getMemorySystem().getGarbageCollector();
	
	public String toString(){
		return "JRockIt JVM Collector";
	}
	
	public String [] getAvailableMetrics(){
		return AVAILABLE_METRICS;
	}
	
	protected boolean isMetricValid(String name){
		try {
			return !Double.isNaN(this.collectMetric(name));
		} catch (Exception e) {
			return false;
		}
	}
	
	public double collectMetric(final String name){
		if (GC_COUNT == name)
			return this.garbageCollector.getTotalGarbageCollectionCount();
		if (GC_TIME == name)
			return this.garbageCollector.getTotalGarbageCollectionTime();
		if (JVM_LOAD == name)
			return this.runtime.getJVMLoad();
		if (NURSERY_SIZE == name)
			return this.garbageCollector.getNurserySize();
		return Double.NaN;
	}
	
	public void collect(double[] values) throws CollectionFailedException {
        // values must have at least metrics.length slots; slot i gets metric i.
        for (int i = 0; i < super.metrics.length; i++)
        	values[i] = collectMetric(super.metrics[i]);
	}
}
