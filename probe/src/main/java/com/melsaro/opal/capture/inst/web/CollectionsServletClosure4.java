package com.melsaro.opal.capture.inst.web;

class CollectionsServletClosure4 {
    private final void init() {
    }

    CollectionsServletClosure4() {
        this.init();
    }
}
