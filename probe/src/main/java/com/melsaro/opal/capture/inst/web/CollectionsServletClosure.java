/*
 * Holds a CollectionsServlet reference supplied when the object is constructed.
 */
package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure {
    private final CollectionsServlet servlet;

    CollectionsServletClosure(CollectionsServlet servlet) {
        this.servlet = servlet;
    }
}
