/*
 * ByteArrayInputStream that exposes its position and backing array and can jump to any offset.
 * createFromURL loads a whole URL body into one exactly sized array.
 */
package com.melsaro.opal.capture.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PfmtByteArrayInputStream extends ByteArrayInputStream {
    public int getPosition() {
        return pos;
    }

    public void reset(int position) {
        // Setting mark first makes the inherited reset() move pos to the given position.
        mark = position;
        reset();
    }

    public byte[] getByteArray() {
        return buf;
    }

    public static PfmtByteArrayInputStream createFromURL(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        byte[] all;
        InputStream input = connection.getInputStream();
        try {
            all = new byte[1024];
            int total = 0;
            int hasRead;
            while (true) {
                hasRead = input.read(all, total, all.length - total);
                if (hasRead == -1) break;
                total += hasRead;
                // A full buffer doubles before the next read, so reading 1024 bytes grows it to
                // 2048. This keeps the read length from ever being zero.
                if (total >= all.length) {
                    byte[] oldAll = all;
                    all = new byte[total * 2];
                    System.arraycopy(oldAll, 0, all, 0, total);
                }
            }
            // Trims the array to the bytes actually read, so the backing array length equals the
            // content length.
            if (total != all.length) {
                byte[] oldAll = all;
                all = new byte[total];
                System.arraycopy(oldAll, 0, all, 0, total);
            }
        } finally {
            input.close();
        }

        return new PfmtByteArrayInputStream(all);
    }

    public PfmtByteArrayInputStream(byte[] all) {
        super(all);
    }
}
