package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure3 {
    private final CollectionsServlet servlet;

    private final void init(CollectionsServlet servlet) {
    }

    CollectionsServletClosure3(CollectionsServlet servlet) {
        this.servlet = servlet;
        this.init(servlet);
    }
}
