package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the raw events that the probe writes into its buffers.
 * Layout codes after the type and location id: T threaded header, i int,
 * l long, b byte, z boolean, a byte array, u UTF, s short string,
 * S any string, v tagged value.
 */
public class StandardImplCaptureEventStream extends CaptureEventStream {

    public static final StandardImplCaptureEventStream INSTANCE = new StandardImplCaptureEventStream();

    private static final String[] LAYOUTS = new String[27];

    static {
        LAYOUTS[1] = "Tlii";
        LAYOUTS[2] = "Tlib";
        LAYOUTS[4] = "Tliiiiii";
        LAYOUTS[6] = "lis";
        LAYOUTS[8] = "Tvizlli";
        LAYOUTS[9] = "Tvizi";
        LAYOUTS[12] = "Tu";
        LAYOUTS[16] = "Tl";
        LAYOUTS[17] = "ii";
        LAYOUTS[18] = "lll";
        LAYOUTS[19] = "liliiiibl";
        LAYOUTS[20] = "li";
        LAYOUTS[21] = "Slibii";
        LAYOUTS[22] = "Tliia";
        LAYOUTS[23] = "Tlib";
        LAYOUTS[24] = "Tai";
        LAYOUTS[25] = "T";
        LAYOUTS[26] = "Tlii";
    }

    public ICaptureEvent readEvent(DataInput in, int version) throws IOException {
        byte type = in.readByte();
        Event event = new Event(type, in.readInt());
        String layout = (type >= 0 && type < LAYOUTS.length) ? LAYOUTS[type] : null;
        if (layout == null) {
            throw new IOException("Unknown event type " + type);
        }
        for (int i = 0; i < layout.length(); i++) {
            char c = layout.charAt(i);
            if (c == 'T') {
                event.values.add("thread=" + in.readInt());
                event.values.add("depth=" + in.readInt());
                event.values.add("time=" + in.readLong());
                if (version >= 13) {
                    event.values.add("cpu=" + in.readLong());
                }
            } else {
                event.values.add(readValue(in, c));
            }
        }
        return event;
    }

    private static Object readValue(DataInput in, char code) throws IOException {
        switch (code) {
            case 'i':
                return new Integer(in.readInt());
            case 'l':
                return new Long(in.readLong());
            case 'b':
                return new Byte(in.readByte());
            case 'z':
                return Boolean.valueOf(in.readBoolean());
            case 'u':
            case 's':
                return in.readUTF();
            case 'a': {
                int len = in.readInt();
                if (len < 0) {
                    return "null";
                }
                byte[] b = new byte[len];
                in.readFully(b);
                return "byte[" + len + "]";
            }
            case 'S':
                in.readByte();
                return readAnyString(in);
            default:
                return readTagged(in);
        }
    }

    private static String readAnyString(DataInput in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    /** a value as OptiBenchFileSink writes it: a tag byte then the value */
    private static Object readTagged(DataInput in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case 1:
                return "object(id=" + in.readInt() + ", classToken=" + in.readInt()
                    + (in.readBoolean() ? ", class)" : ")");
            case 21:
                return new Byte(in.readByte());
            case 22:
                return new Integer(in.readInt());
            case 23:
                return new Long(in.readLong());
            case 24:
                return new Short(in.readShort());
            case 25:
                return new Float(in.readFloat());
            case 26:
                return new Double(in.readDouble());
            case 27:
                return Boolean.valueOf(in.readBoolean());
            case Streamable.Format.ANY_STRING:
                return readAnyString(in);
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    private static class Event implements ICaptureEvent {
        final byte type;
        final int locationId;
        final List values = new ArrayList();

        Event(byte type, int locationId) {
            this.type = type;
            this.locationId = locationId;
        }

        public byte getType() {
            return type;
        }

        public String toString() {
            return getEventName(type) + " loc=" + locationId + " " + values;
        }
    }
}
