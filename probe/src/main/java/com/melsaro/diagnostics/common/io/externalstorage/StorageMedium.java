package com.melsaro.diagnostics.common.io.externalstorage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file that holds stored blocks one after the other. It counts the blocks stored in it and
 * empties itself when the last of them has been read back or dropped.
 */
public class StorageMedium {
    private final RandomAccessFile file;
    private final ExternalStorageMetrics metrics;
    private int references;

    public StorageMedium(File file, ExternalStorageMetrics metrics) throws IOException {
        this.file = new RandomAccessFile(file, "rw");
        this.metrics = metrics;
    }

    public ExternalStorageMetrics getMetrics() {
        return metrics;
    }

    /** Appends the bytes of a block; returns their index (offset) in the medium. */
    public synchronized int write(byte[] data, int length) throws IOException {
        int index = (int) file.length();
        file.seek(index);
        file.write(data, 0, length);
        references++;
        return index;
    }

    public synchronized byte[] read(int index, int length) throws IOException {
        byte[] data = new byte[length];
        file.seek(index);
        file.readFully(data);
        return data;
    }

    public synchronized void removeReference(Block block) {
        if (--references <= 0) {
            references = 0;
            try {
                file.setLength(0);
            } catch (IOException ignored) {
                // the space is reclaimed at the next truncation
            }
        }
    }
}
