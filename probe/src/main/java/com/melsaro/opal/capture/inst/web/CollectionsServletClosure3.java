/*
 * Holds a CollectionsServlet reference supplied when the object is constructed.
 */
package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure3 {
    private final CollectionsServlet servlet;

    CollectionsServletClosure3(CollectionsServlet servlet) {
        this.servlet = servlet;
    }
}
