package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure {
    private final CollectionsServlet servlet;

    private final void init(CollectionsServlet servlet) {
    }

    CollectionsServletClosure(CollectionsServlet servlet) {
        this.servlet = servlet;
        this.init(servlet);
    }
}
