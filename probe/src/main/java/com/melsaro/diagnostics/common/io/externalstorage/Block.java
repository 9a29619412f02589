package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.DataInput;
import java.io.IOException;

/**
 * A block of serialised data that can be moved out of memory into a {@link StorageMedium}
 * and read back.
 */
public abstract class Block {
    protected StorageMedium storageMedium;
    /** offset of the block's bytes in the medium, -1 when not stored */
    protected int storageIndex = -1;
    protected int blockLength;

    /** Reads the block's bytes back from its medium and rebuilds the object. */
    public Object getObject(InputBuffer in, NodeDataFactory factory) throws IOException {
        in.setBytes(storageMedium.read(storageIndex, blockLength));
        return readObject(in, factory);
    }

    /** Serialises the object through out into storageMedium, setting storageIndex and blockLength. */
    public abstract void storeObject(Object object, IWritable.DataOut out) throws IOException;

    /** Rebuilds the object from the bytes written by storeObject. */
    protected abstract Object readObject(DataInput in, NodeDataFactory factory) throws IOException;

    public abstract Block createOnDemandBlock();
}
