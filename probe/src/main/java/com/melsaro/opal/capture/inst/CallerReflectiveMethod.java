/*
 * A CallerMethod subtype with no behaviour of its own that only forwards its constructor
 * arguments.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.ProfileReader;

public class CallerReflectiveMethod extends CallerMethod {

public CallerReflectiveMethod(String methodEntry, ProfileReader pr, ScopeData sd, Detail d) {
	super(methodEntry, pr, sd, d);
}
}
