/*
 * Block holding one object that starts enqueued and strongly referenced, and is later written to a
 * storage medium. Once stored, the strong reference is dropped and the object can only be
 * recovered from an optional soft or weak reference or by reading the medium back. The store
 * method writes outside the lock and then calls markAsStored to switch state. getObject recovers
 * the object and releases the block's slot on the medium. The state field is public, and the shown
 * code never sets S_LOADED itself; it only reacts to that state.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public abstract class CachingBlock extends Block {
  public static final int NO_REFERENCE_CACHE = 0;
  public static final int WEAK_REFERENCE_CACHE = 1;
  public static final int SOFT_REFERENCE_CACHE = 2;

  public static final byte S_ENQUEUED = 0;
  public static final byte S_STORED = 1;
  public static final byte S_LOADED = 2;

  public byte state = S_ENQUEUED;

  protected Object strongRef;
  protected Reference cacheRef;

  public synchronized Object getObject(InputBuffer in, NodeDataFactory factory) throws IOException {
    // Check memory cache for object
    if (S_STORED == state) {
      if (cacheRef != null) {
        // The cache reference may already have been cleared by the garbage collector, leaving
        // strongRef null and forcing a read from the medium.
        strongRef = cacheRef.get();
      }

      // didn't have object in cache, get the data from the storage medium
      if (strongRef == null) {
        // storageMedium is null when the write failed, because markAsStored(null) still moves the
        // block to S_STORED without any medium.
        if (storageMedium == null) {
          throw new IOException("failed to retrieve block data, it was never stored");
        }
        strongRef = super.getObject(in, factory);
      }
    }

    // remove data from set
    if (S_STORED == state && storageMedium != null) {
      // After a successful read, the block detaches from the medium and resets its index, but
      // state remains S_STORED.
      storageMedium.removeReference(this);
      storageMedium = null;
      storageIndex = -1;
    }

    return strongRef;
  }

  public void store(StorageMedium medium, IWritable.DataOut out) throws IOException {
    boolean doStore = false;
    // Only the state check and the medium assignment happen under the lock, so the write below
    // does not block getObject or markAsStored for the length of the I/O.
    synchronized (this) {
      if (S_ENQUEUED == state) {
        doStore = true;
        storageMedium = medium;
      }
    }

    if (doStore) {
      try {
        storeObject(strongRef, out);
        medium.getMetrics().incrementBytesStored(blockLength);
        markAsStored(medium);
      } catch (IOException e) {
        // A failed write still moves the block to S_STORED and clears strongRef, with no medium
        // attached. A later getObject whose cache reference is empty then throws "never stored".
        markAsStored(null);
        throw e;
      }
    }
  }

  protected synchronized void markAsStored(StorageMedium medium) {
    if (S_ENQUEUED == state) {
      state = S_STORED;
      strongRef = null; // clear the strong reference, we might recover it from the cache
      storageMedium = medium;
    } // the object was loaded while we were storing it
    else if (S_LOADED == state && storageMedium != null) {
      storageMedium.removeReference(this);
      storageMedium = null;
      storageIndex = -1;
    }
  }

  /**
   * The default is "soft". Names are matched case-insensitively, and an unrecognized name falls
   * back to no cache with a warning.
   */
  public static int getReferenceCachingMethod(PropertiesUtil properties) {
    String rcache = properties.getProperty("externalstorage.reference_cache.type",
        "soft");
    int rcacheValue;
    if (rcache.equalsIgnoreCase("soft")) {
      rcacheValue = SOFT_REFERENCE_CACHE;
      Loggers.EXTERNALSTORAGE.info("using soft reference cache for stored nodes");
    } else if (rcache.equalsIgnoreCase("weak")) {
      rcacheValue = WEAK_REFERENCE_CACHE;
      Loggers.EXTERNALSTORAGE.info("using weak reference cache for stored nodes");
    } else if (rcache.equalsIgnoreCase("none")) {
      rcacheValue = NO_REFERENCE_CACHE;
      Loggers.EXTERNALSTORAGE.info("not using reference cache for stored nodes");
    } else {
      rcacheValue = NO_REFERENCE_CACHE;
      Loggers.EXTERNALSTORAGE.warning("unknown reference cache type: " + rcache +
          ", not using reference cache for stored nodes");
    }

    return rcacheValue;
  }

  public Block createOnDemandBlock() {
    throw new UnsupportedOperationException();
  }

  /**
   * Replaces the cache reference with a new one of the same kind, without a reference queue; when
   * no cache is in use, cacheRef stays null and nothing changes.
   */
  protected void repopulateCacheRef(Object obj) {
    if (cacheRef instanceof SoftReference) {
      cacheRef = new SoftReference(obj);
    } else if (cacheRef instanceof WeakReference) {
      cacheRef = new WeakReference(obj);
    }
  }

  public CachingBlock(Object strongRef, ReferenceQueue refQ, int cachingMethod) {
    this.strongRef = strongRef;

    // Unknown caching values fall back to a soft reference here, unlike getReferenceCachingMethod,
    // which maps unknown names to no cache.
    switch (cachingMethod) {
      case WEAK_REFERENCE_CACHE:
        // The queue is registered with the reference, so the garbage collector enqueues it once it
        // clears the object.
        cacheRef = new WeakReference(strongRef, refQ);
        break;
      case SOFT_REFERENCE_CACHE:
        cacheRef = new SoftReference(strongRef, refQ);
        break;
      case NO_REFERENCE_CACHE:
        cacheRef = null;
        break;
      default:
        cacheRef = new SoftReference(strongRef, refQ);
        break;
    }
  }
}
