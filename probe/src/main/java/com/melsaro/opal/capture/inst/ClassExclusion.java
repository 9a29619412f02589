package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.util.PfmtByteArrayInputStream;
import com.melsaro.opal.capture.util.Regex;


public class ClassExclusion extends AbstractModuleObject implements ILoggerDefines {
	private ExpressionList excludeClassList = null;
	private boolean preventClassPreLoading =false;
	private ExpressionList preventPreLoadingList = null;

	/**
	 * 
	 * @see com.melsaro.diagnostics.common.loader.IModuleObject#initialize(com.melsaro.diagnostics.common.loader.IModule)
	 */
	public void initialize(IModule module) {
		super.initialize(module);
		PropertiesUtil props = module.getModuleProperties();
		// classesToExclude is the comma separated list of regex to exclude
		// classes based on class name.
		excludeClassList = new ExpressionList(props.getProperty("classes.to.exclude", ""));
		preventClassPreLoading = props.getProperty("prevent.class.preloading", false);
		preventPreLoadingList = new ExpressionList(props.getProperty("prevent.class.preloading.list", ""));
	}

	public final boolean excludeClass(PfmtByteArrayInputStream classData, Regex regEx) {
		String className = ClassFileUtils.getClassName(classData);
		return excludeClass(className, regEx);
	}

	/**
	 * Checks the className against the excluded list of classes. 
	 * Right now based on regular expressions list
	 * @param className - class name to exclude or not?
	 * @param regEx - pattern matcher used for the match
	 * @return true if the class has to be excluded, false otherwise
	 */
	public final boolean excludeClass(String className, Regex regEx) {
		if (className != null && excludeClassList != null && excludeClassList.containsMatch(className, regEx)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Checks the className against the list of classes which we prevent from 
	 * preloading.
	 * Right now based on regular expressions list
	 * @param className - class name to check
	 * @param regEx - pattern matcher used for the match
	 * @return true if preloading of the class has to be prevented, false otherwise
	 */
	public final boolean shouldPreventClassPreloading(String className, Regex regEx) {
		if(preventClassPreLoading){
			return true;
		}
		
		if(preventPreLoadingList.containsMatch(className, regEx)){
			return true;
		}
		
		return false;
	}
}
