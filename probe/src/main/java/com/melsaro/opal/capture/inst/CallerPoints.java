/*
 * A set that admits only ExpressionMap elements and throws IllegalArgumentException for anything
 * else.
 */
package com.melsaro.opal.capture.inst;

import java.util.HashSet;

public class CallerPoints extends HashSet {
	public boolean add(Object o) {
		if (o instanceof ExpressionMap) {
			return super.add(o);
		}
		throw new IllegalArgumentException("Cannot add non-map object: " + o.getClass().getName());
	}
}
