/*
 * An empty public class with no fields or methods.
 */
package com.melsaro.opal.capture.inst;

public class StaticDetailMap {

}
