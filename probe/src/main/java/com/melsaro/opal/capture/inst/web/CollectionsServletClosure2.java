/*
 * Holds a CollectionsServlet reference supplied when the object is constructed.
 */
package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure2 {
    private final CollectionsServlet servlet;

    CollectionsServletClosure2(CollectionsServlet servlet) {
        this.servlet = servlet;
    }
}
