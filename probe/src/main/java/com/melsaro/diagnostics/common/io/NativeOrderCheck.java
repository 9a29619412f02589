package com.melsaro.diagnostics.common.io;

import java.nio.ByteOrder;

/**
 * Finds the byte order of the platform (kept apart from OurByteOrder, which falls back to
 * big endian if this class cannot be loaded).
 */
class NativeOrderCheck {
    final OurByteOrder order = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN
            ? OurByteOrder.BIG_ENDIAN : OurByteOrder.LITTLE_ENDIAN;
}
