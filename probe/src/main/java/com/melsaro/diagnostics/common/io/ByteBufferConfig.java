package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Global settings of the event buffers: the byte order they are written in
 * (dispatcher property data.byte.order: auto, big_endian or little_endian).
 */
public class ByteBufferConfig {

    public static void initialize(PropertiesUtil properties, Logger log) {
        OurByteOrder byteOrder;
        try {
            byteOrder = OurByteOrder.getByteOrder(properties);
        } catch (IllegalArgumentException iae) {
            byteOrder = OurByteOrder.getNativeByteOrder();
            log.warning("Invalid data.byte.order " + iae.getMessage() + ", using " + byteOrder);
        }
        log.info("Event buffers are written in " + byteOrder + " byte order");
    }
}
