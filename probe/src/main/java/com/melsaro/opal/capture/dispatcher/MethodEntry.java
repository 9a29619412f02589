/*
 * Holds one method's name, signature and layer, with an enabled flag. The flag starts false and is
 * the only field that can change after construction. toString joins the name and signature
 * directly, then shows the enabled state.
 */
package com.melsaro.opal.capture.dispatcher;

class MethodEntry {
    private String methodName;
    private String methodSignature;
    private String layerName;
    private boolean enabled;

    String getMethodName() {
        return this.methodName;
    }

    String getMethodSignature() {
        return this.methodSignature;
    }

    String getLayerName() {
        return this.layerName;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return this.enabled;
    }

    public String toString() {
        return "[" + this.methodName + this.methodSignature + "," + (this.enabled ? "enabled" : "disabled");
    }

    MethodEntry(String name, String signature, String layerName) {
        this.methodName = name;
        this.methodSignature = signature;
        this.layerName = layerName;
    }
}
