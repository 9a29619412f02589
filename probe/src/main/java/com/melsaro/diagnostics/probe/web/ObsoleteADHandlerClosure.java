/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.melsaro.diagnostics.probe.web;

class ObsoleteADHandlerClosure {
}
