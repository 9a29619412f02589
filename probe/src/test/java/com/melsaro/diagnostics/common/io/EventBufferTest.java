package com.melsaro.diagnostics.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsaro.diagnostics.common.data.captureevents.CaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.StandardImplCaptureEventStream;
import com.melsaro.diagnostics.common.data.captureevents.Streamable;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;

import org.junit.Test;

/** The fixed event buffers: byte order, patching of written values, limits, and the stream encodings. */
public class EventBufferTest {

    private static DataInput reader(OurByteOrder order, FixedByteArrayDataOutputStream out) {
        return LittleEndianDataInputStream.getDataInput(order,
            new ByteArrayInputStream(out.getByteArray(), 0, out.size()));
    }

    @Test
    public void methodStartIsWrittenInEitherByteOrderAndItsArgumentTokenPatchedAtOffset41() throws Exception {
        OurByteOrder[] orders = {OurByteOrder.BIG_ENDIAN, OurByteOrder.LITTLE_ENDIAN};
        for (int i = 0; i < orders.length; i++) {
            FixedByteArrayDataOutputStream out = FixedByteArrayDataOutputStream.getStream(orders[i], 64);
            out.writeByte(1);
            out.writeInt(7);            // location
            out.writeInt(3);            // thread
            out.writeInt(1);            // depth
            out.writeLong(123456789L);  // time
            out.writeLong(42L);         // cpu
            out.writeLong(0L);          // transaction
            out.writeInt(9);            // instance
            out.writeInt(-1);           // argument token, patched by the sink
            assertEquals(45, out.size());
            assertEquals(i == 0 ? 0 : 7, out.getByteArray()[1]);
            assertEquals(i == 0 ? 7 : 0, out.getByteArray()[4]);

            out.writeIntAtIndex(41, 1234);
            assertEquals(1234, out.readIntAtIndex(41));
            assertEquals(123456789L, out.readLongAtIndex(13));
            assertEquals(1, out.readByteAtIndex(0));
            assertEquals(45, out.size());
            assertEquals("MethodStart loc=7 [thread=3, depth=1, time=123456789, cpu=42, 0, 9, 1234]",
                StandardImplCaptureEventStream.INSTANCE.readEvent(reader(orders[i], out), 15).toString());
        }
        assertTrue(CaptureEventStream.isThreadedEvent((byte) 1));
        assertTrue(!CaptureEventStream.isThreadedEvent((byte) 19));
    }

    @Test
    public void writesPastTheCapacityFailWithoutMovingAndUtfReadsBackInLittleEndian() throws Exception {
        FixedByteArrayDataOutputStream out = FixedByteArrayDataOutputStream.getStream(OurByteOrder.LITTLE_ENDIAN, 7);
        out.writeInt(1);
        try {
            out.writeInt(2);
            fail();
        } catch (LimitExceededException expected) {
        }
        assertEquals(4, out.size());
        assertEquals(3, out.getRemaining());
        try {
            out.readIntAtIndex(4);
            fail();
        } catch (LimitExceededException expected) {
        }

        out.reset(0);
        out.writeUTF("\u00e9t\u00e9");
        assertEquals(7, out.size());
        assertTrue(out.size() <= FixedByteArrayDataOutputStream.getMaxUTFLength("\u00e9t\u00e9"));
        assertEquals("\u00e9t\u00e9", reader(OurByteOrder.LITTLE_ENDIAN, out).readUTF());

        UnsyncFixedByteArrayOutputStream batch = new UnsyncFixedByteArrayOutputStream(4);
        batch.write(new byte[] {1, 2, 3}, 0, 3);
        try {
            batch.write(new byte[] {4, 5}, 0, 2);
            fail();
        } catch (LimitExceededException expected) {
        }
        assertEquals(1, batch.getRemaining());
    }

    @Test
    public void arraysAndStringsOfTheEventStream() throws Exception {
        FixedByteArrayDataOutputStream out = FixedByteArrayDataOutputStream.getStream(OurByteOrder.BIG_ENDIAN, 128);
        Streamable.Format.writeArray(out, new byte[] {5, 6, 7});
        Streamable.Format.writeArray(out, null);
        assertEquals(Streamable.Format.arrayLength(new byte[3]) + Streamable.Format.arrayLength(null), out.size());
        Streamable.Format.writeAnyString(out, "abcdefghij", 8);
        Streamable.Format.writeAnyString(out, null);
        Streamable.Format.writeShortString(out, "java.util.List");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.getByteArray(), 0, out.size()));
        assertEquals(3, in.readInt());
        in.skipBytes(3);
        assertEquals(-1, in.readInt());
        in.readByte();
        byte[] cut = new byte[in.readInt()];
        in.readFully(cut);
        assertEquals("abcde...", new String(cut, "UTF-8"));
        in.readByte();
        assertEquals(-1, in.readInt());
        assertEquals("java.util.List", in.readUTF());
        assertEquals(0, in.available());
    }
}
