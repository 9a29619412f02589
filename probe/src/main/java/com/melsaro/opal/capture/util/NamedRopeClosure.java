/*
 * Wraps a single NamedRope supplied at construction.
 */
package com.melsaro.opal.capture.util;

class NamedRopeClosure {
    private final NamedRope rope;

    public NamedRopeClosure(NamedRope rope) {
        this.rope = rope;
    }
}
