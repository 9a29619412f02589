/*
 * Two-valued byte-order marker that is written as two bytes and read back by matching those bytes
 * against the two constants. The order can also be chosen from the "data.byte.order" property,
 * whose "auto" value defers to native detection. The constructor is private, so the two constants
 * are the only instances and identity comparison is valid.
 */
package com.melsaro.diagnostics.common.io;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class OurByteOrder {
  /**
   * Written as high byte then low byte: 0x0100 gives bytes 0x01, 0x00, and BIG_ENDIAN's 0x0001
   * gives 0x00, 0x01.
   */
  public static final OurByteOrder LITTLE_ENDIAN = new OurByteOrder((short) 0x0100);
  public static final OurByteOrder BIG_ENDIAN = new OurByteOrder((short) 0x0001);

  public short getByteOrder() {
    return byteOrder;
  }

  public String toString() {
    // Anything other than BIG_ENDIAN prints as little endian, which holds because only two
    // instances exist.
    return (this == BIG_ENDIAN) ? "Big Endian" : "Little Endian";
  }

  public void write(DataOutput out) throws IOException {
    out.write(byteOrder >>> 8);
    out.write(byteOrder);
  }

  public void write(OutputStream out) throws IOException {
    out.write(byteOrder >>> 8);
    out.write(byteOrder);
  }

  public static OurByteOrder read(DataInput in) throws IOException {
    short order;
    // readByte is signed, but for the two valid markers both bytes are 0 or 1, so (1 << 8) + 0
    // rebuilds 0x0100 exactly; any other pair matches neither constant and getByteOrder throws
    // IllegalArgumentException.
    order = (short) ((in.readByte() << 8) + in.readByte());
    return getByteOrder(order);
  }

  public static OurByteOrder getByteOrder(int order) {
    if (order == BIG_ENDIAN.byteOrder) {
      return BIG_ENDIAN;
    } else if (order == LITTLE_ENDIAN.byteOrder) {
      return LITTLE_ENDIAN;
    } else {
      throw new IllegalArgumentException("" + order);
    }
  }

  public static OurByteOrder getByteOrder(PropertiesUtil properties) throws IllegalArgumentException {
    String byteOrderProperty = properties.getProperty("data.byte.order", "auto");
    // The two explicit names are matched case-insensitively, but "auto" must match exactly, so a
    // value such as "AUTO" reaches the exception.
    if (byteOrderProperty.equalsIgnoreCase("big_endian")) {
      return BIG_ENDIAN;
    } else if (byteOrderProperty.equalsIgnoreCase("little_endian")) {
      return LITTLE_ENDIAN;
    } else if (byteOrderProperty.equals("auto")) {
      return getNativeByteOrder();
    } else {
      throw new IllegalArgumentException(byteOrderProperty);
    }
  }

  public static OurByteOrder getNativeByteOrder() {
    // If the native check throws anything, including an Error, big endian is returned instead.
    try {
      NativeOrderCheck check = new NativeOrderCheck();
      return check.order;
    } catch (Throwable t) {
      return BIG_ENDIAN;
    }
  }
  private short byteOrder;

  private OurByteOrder(short order) {
    byteOrder = order;
  }
}
