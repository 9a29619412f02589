/*
 * Reports each CPU's load through the JRockIt API. The constructor names the CPUs by position, and
 * these names are the available metrics; collectMetric finds a name's position by identity and
 * returns that CPU's load, or NaN when nothing matches, which isMetricValid treats as invalid.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.bea.jvm.CPU;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.Machine;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;

/**
 * Collects basic system CPU metrics using BEA JRockIt APIs.
 *
 */
public class JRockItSystemCollector extends AbstractJVMCollector {

	public static final String CONFIG_NAME = "system_JRockIt".intern();
	
	private final JVM runtime = JVMFactory.getJVM();
	private final Machine machine = this.runtime.getMachine();
	/**
	 * The CPU list is copied once at construction, so the count and order of names stay fixed for
	 * this instance.
	 */
	private final CPU[] cpus = (CPU[]) this.machine.getCPUs().toArray(new CPU[0]);
	private final String[] cpustrings = new String[cpus.length];

	public String toString(){
		return "JRockIt System Collector";
	}
	
	public String [] getAvailableMetrics(){
		return cpustrings;
	}

	protected boolean isMetricValid(String name){
		return !(Double.isNaN(this.collectMetric(name)));
 	}

	public double collectMetric(String name){
		for (int i=0;i<cpustrings.length;i++)
			if (name == cpustrings[i])
				return cpus[i].getLoad();
		return Double.NaN;
	}

	public void collect(double[] values) throws CollectionFailedException {
	    for (int i = 0; i < super.metrics.length; i++)
	    	values[i] = collectMetric(super.metrics[i]);
	}

	public JRockItSystemCollector(){
		for(int i=0;i<cpustrings.length;i++){
			cpustrings[i] = new StringBuffer("CPU#").append(i).toString();
			// For CPU 2, "CPU#2" becomes "cpu#2"; interning lets the == test in collectMetric
			// match callers holding the interned name.
			cpustrings[i] = cpustrings[i].toLowerCase().intern();
		}
	}
}
