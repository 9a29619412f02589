/*
 * Package-private class with only an empty no-argument constructor.
 */
package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure4 {
    CollectionsServletClosure4() {
    }
}
