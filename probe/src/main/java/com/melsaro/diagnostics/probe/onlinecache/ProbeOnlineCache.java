/*
 * Probe-side online cache: a tree of aggregate nodes under one root, created with a
 * ProbeCacheContext and guarded by a single lock. Writers aggregate nodes, attach instance nodes
 * or run updators under that lock; each of these stamps the context's aggregation timestamp first
 * and refreshes the root's time range afterwards. Each node carries a time-since-last-data
 * counter. Aggregation zeroes it, and the stale sweep and the data export raise it by at most one
 * per stale-check period. A node is dropped once the counter multiplied by the period exceeds the
 * retention. Readers either walk the tree with a query or serialize it, and a release-5 client
 * instead gets a converted copy.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.ProbeTrendRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.TypedDataMapping;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryPathElement;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProbeOnlineCache extends AbstractModuleObject
        implements IProbeCache, NodeDataFactory, DynamicPropertiesUtil.Listener {

  /**
   * Each insert creates its child nodes directly under this root; it is never removed by the stale
   * sweep.
   */
  private final ITreeNode rootNode;

  /**
   * Guards the tree, the context's aggregation timestamp, and lastStaleCheck and
   * nextTimeIncrementAllowed as they are written in _updateCacheCheck.
   */
  private final Object cacheLock = new Object();

  private final ProbeCacheContext CONTEXT;

  /**
   * Stale-check period in seconds. The default 15000 ms gives 15; it is also the scheduler
   * interval and the multiplier in _shouldDelete.
   */
  private final int STALE_CHECK_FREQ;
  private static final String STALE_CHECK_FREQ_PROPERTY = "onlinecache.stale.deletion.frequency";

  /**
   * Wall-clock milliseconds of the last sweep or export. _checkForStale skips its traversal when
   * this is less than one period old.
   */
  private long lastStaleCheck = 0L;
  /**
   * Milliseconds. Counters may only be incremented once the clock passes this, which limits each
   * node to one tick per period even when sweeps and exports both run.
   */
  private long nextTimeIncrementAllowed = 0L;
  /**
   * Aggregated into the root record only to widen its time range; it has no node of its own.
   */
  private final IRecord dummyRecord = new AggregateTimedRecord(null);

  public ProbeOnlineCache(PropertiesUtil properties) {
    CONTEXT = new ProbeCacheContext(properties);
    long frequency = properties.getTimeDurationProperty(STALE_CHECK_FREQ_PROPERTY, 15000L);
    STALE_CHECK_FREQ = (int) (frequency / 1000);
    nextTimeIncrementAllowed = System.currentTimeMillis() + STALE_CHECK_FREQ * 1000L;
    String cacheName = "onlineCache";
    rootNode = new AggregateTreeNode(new OnlineCacheData(cacheName), CONTEXT);
    if (properties instanceof DynamicPropertiesUtil) {
      DynamicPropertiesUtil dpu = (DynamicPropertiesUtil) properties;
      // The listener is registered with the stale-check period as its second argument.
      dpu.addListener(this, STALE_CHECK_FREQ);
      // trigger an update, in case the data store was created after startup
      propertiesChanged(dpu);
    }

  }


  public void postInitialize(IModule module) {
    super.postInitialize(module);
    // Sweeps stale nodes every STALE_CHECK_FREQ; a sweep is scheduled only once the module is
    // post-initialized.
    InfrequentEventScheduler.getSharedInstance().addEvent(
            new Runnable() {
              public void run() {
                _checkForStale();
              }
            }, STALE_CHECK_FREQ);
  }


  public void propertiesScanned(DynamicPropertiesUtil properties) {
  }

  public void propertiesChanged(DynamicPropertiesUtil properties) {
  }


  public NodeDataFactory getFactory() {
    return this;
  }

  /**
   * Non-positive timestamps are logged and the node is dropped. Otherwise the root's child for the
   * node's data is created through the context and the incoming subtree is aggregated into it,
   * which also marks the target live through the context's listener.
   */
  public void addNode(IAggregateTreeNode node, long timestamp) {
    INodeData nodeData = node.getData();
    if (timestamp <= 0) {
      _logInvalidTimestamp(timestamp);
      return;
    }
    synchronized(cacheLock) {
      CONTEXT.setAggregationTimestamp(timestamp);
      IAggregateTreeNode cacheNode =
              (IAggregateTreeNode) rootNode.createChildNode(nodeData, CONTEXT);
      cacheNode.aggregate(node, CONTEXT);
      _updateRootTimeRange();
    }
  }

  /**
   * The local listener attaches the same instance node object under each match and records whether
   * anything matched.
   */
  public boolean addInstanceNodeAtPath(IInstanceNode instanceNode, LinkedList<IQueryPathElement> path) {
    class FoundListener extends FindNodesTraverser.IMatchListener.Default {
      boolean found = false;
      public void enterNode(INode node, FindNodesTraverser.DepthLevel level) {
      }

      public void matched(INode node, FindNodesTraverser.DepthLevel level, LinkedList pathToNode) {
        node.addChildNode(instanceNode);
        found=true;
      }
    }
    FoundListener listener = new FoundListener();
    // Converts the start time to seconds: 1500 gives 1, while anything under 1000 gives 0 and is
    // rejected.
    long timestamp = instanceNode.getStartTime()/1000;
    if (timestamp <= 0) {
      _logInvalidTimestamp(timestamp);
      return false;
    }
    synchronized(cacheLock) {
      CONTEXT.setAggregationTimestamp(timestamp);
      // Cache paths begin at a "bucket" level below the root. The element is prepended to the
      // caller's list itself, so that list comes back one element longer.
      path.addFirst(new QueryPathElement("bucket"));
      new TreeTraversal(rootNode, new FindNodesTraverser(path, listener));
      _updateRootTimeRange();
    }
    return listener.found;
  }

  /**
   * Walks the tree under the lock and reports matching records to the listener, then returns this
   * cache as the node data factory.
   */
  public NodeDataFactory findNodes(IQuery query, INode.RecordMatchListener listener) {
    LinkedList<IQueryPathElement> path = query.getPath();
    synchronized (cacheLock) {
      new TreeTraversal(rootNode, new FindNodesTraverser(path,
                                                         new INode.RecordMatcher(listener)));
    }
    return getFactory();
  }

  /**
   * A root with no record is left alone.
   */
  private void _updateRootTimeRange() {
    IAggregateRecord record = (IAggregateRecord) rootNode.getRecord();
    if (null != record) {
      // aggregate a dummyRecord into root for side effect of updating
      // time range
      record.aggregate(dummyRecord, CONTEXT);
    }
  }

  /**
   * Runs on the scheduler thread. The traversal removes stale non-root nodes and releases old
   * trend data from each ProbeTrendRecord it keeps.
   */
  private void _checkForStale() {
    long timestamp = System.currentTimeMillis();
    // computed once, passed to _shouldDelete() and to _updateCacheCheck()
    final boolean tickIncrementAllowed = timestamp > nextTimeIncrementAllowed;
    synchronized (cacheLock) {
      // An export through getCacheData also updates lastStaleCheck, so a sweep that follows soon
      // after it does nothing.
      int secondsSinceLastCheck = (int) ((System.currentTimeMillis() - lastStaleCheck) / 1000);
      if (secondsSinceLastCheck >= STALE_CHECK_FREQ) {
        new TreeTraversal(rootNode, new ITreeTraverser() {
          public Level enterNode(ITreeNode node, Level parent) {
            // A null parent marks the root, which is never deleted.
            if (null != parent) {
              if (_shouldDelete(node, tickIncrementAllowed, timestamp)) {
                return ITreeTraverser.REMOVE_NODE;
              }
            }
            IRecord record = node.getRecord();
            if (record instanceof ProbeTrendRecord) {
              ProbeTrendRecord aggrec = (ProbeTrendRecord) record;
              aggrec.releaseStaleData(CONTEXT, timestamp);
            }
            return null;
          }

          public boolean exitNode(ITreeTraverser.Level level) {
            return false;
          }
        });
        // Records this sweep's time, and advances the tick window only if this sweep was allowed
        // to increment counters.
        _updateCacheCheck(timestamp, tickIncrementAllowed);
      }
    }
  }

  private void _logInvalidTimestamp(long timestamp) {
    InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE, "invalid incoming timestamp", null, 3600000L)
            .warning("Invalid incoming timestamp [" + timestamp + "], "
                    + "must be > 0 (This message is logged infrequently)");
  }

  /**
   * Serializes the tree to the stream for the query's client release, all under the cache lock.
   * The tick permission is computed once before locking so that every node in one export sees the
   * same value.
   */
  public void getCacheData(OutputStream stream, final ProbeDataQuery query) throws IOException {
    long timestamp = System.currentTimeMillis();
    // computed once, passed to _shouldDelete() and to _updateCacheCheck()
    final boolean tickIncrementAllowed = timestamp > nextTimeIncrementAllowed;
    DataOutputStream dos = new DataOutputStream(stream);
    IWritable.DataOut output = new IWritable.DataOut.Impl(dos, getFactory()) {
      public byte getTargetRelease() {
        return query.getClientRelease();
      }
    };
    synchronized (cacheLock) {
      // Release 5 clients get a converted copy; every other release gets the live tree written
      // directly.
      switch (query.getClientRelease()) {
        case 5:// "Cyclone" clients
          _getDataForCyclone(output, query);
          break;
        default:
          WritableReader.ITreeDataVisitor visitor = new WritableReader.ITreeDataVisitor() {
            // The root and record-less nodes are always written so the path down to data stays
            // intact; other nodes are written only if they hold data.
            public boolean shouldWrite(INode node) {
              if (node == rootNode) {
                return true;
              }
              if (node.getRecord() == null) {
                return true;
                }
              return node.hasAnyData(null);
            }
            // Called after a node is written. With reset requested, a node that reports it should
            // be deleted after reset is removed; otherwise the stale rule decides.
            public boolean doneShouldDelete(INode node) {
              _resetNode(node, query);
              // even if node does not return, it was reset (and perhaps that reset will cause it to total zero?)
              if (query.getResetRecords() && node.shouldDeleteAfterReset()) {
                return true;
              }
              return _shouldDelete(node, tickIncrementAllowed, timestamp);
            }
          };
          WritableReader rootNodeWriter = new WritableReader(rootNode, visitor);
          rootNodeWriter.write(output);
          // Counts as a stale check, which delays the next scheduled sweep.
          _updateCacheCheck(timestamp, tickIncrementAllowed);
          break;
      }
    }
  }

  /**
   * Does nothing unless the query asks for reset. Trend records reset through the cache context,
   * and other records use their own reset.
   */
  private void _resetNode(INode node, ProbeDataQuery query) {
    if (query.getResetRecords()) {
      IRecord record = node.getRecord();
      if (null == record) {
        return;
      }
      if (record instanceof ProbeTrendRecord) {
        ProbeTrendRecord trend = (ProbeTrendRecord) record;
        trend.reset(CONTEXT);
      } else {
        record.reset();
      }
    }
  }

  /**
   * Checks before incrementing. With period 15 and retention 60, a counter of 4 gives 60 and is
   * kept, while 5 gives 75 and the node is deleted. Nodes without a record are never deleted here.
   */
  private boolean _shouldDelete(INode node, boolean tickIncrementAllowed, long timestamp) {
    IRecord record = node.getRecord();
    if (null != record) {
      byte time = node.timeSinceLastData();

      if (time * STALE_CHECK_FREQ > CONTEXT.getDataRetention()) {
        return true;
      }
      // Without permission the counter stays as it is, so repeated exports within one period add
      // at most one tick.
      if (tickIncrementAllowed) {
        time++;
        node.setTimeSinceLastData(time);
      }
    }
    return false;
  }

  /**
   * lastStaleCheck always moves; the tick window moves only when a tick was taken, keeping
   * increments at one per period.
   */
  private void _updateCacheCheck(long timestamp, boolean timeIncrementAllowed) {
    lastStaleCheck = timestamp;
    if (timeIncrementAllowed) {
      nextTimeIncrementAllowed = timestamp + STALE_CHECK_FREQ * 1000L;
    }
  }

  /**
   * Each path element must be an INodeData; each step creates the child if absent, so asking for a
   * path builds it. The interface leaves locking around use of the returned record to the caller.
   */
  public IRecord getActualRecord(List path) {
    ITreeNode node = rootNode;
    Iterator i = path.iterator();
    synchronized(cacheLock) {
      while (i.hasNext()) {
        INodeData pathStep = (INodeData) i.next();
        node = node.createChildNode(pathStep, CONTEXT);
      }
    }
    return node.getRecord();
  }

  public void whileLocked(IRecord record, long timestamp, Object context, Updator updator) {
    if (timestamp <= 0) {
      _logInvalidTimestamp(timestamp);
      return;
    }
    synchronized(cacheLock) {
      CONTEXT.setAggregationTimestamp(timestamp);
      updator.updateWhileLocked(record, timestamp, context, CONTEXT);
      // mark the record's node as live data
      INode node = record.getNode();
      // A record with no node just skips the liveness reset.
      if (null != node) {
        node.setTimeSinceLastData((byte) 0);
      }
      _updateRootTimeRange();
    }
  }

  public boolean dataAccessible() {
    return true;
  }

  public void assertThreadNotHoldingDataLocks() {
  }

  /**
   * Maps typed keys to node data.
   */
  private TypedDataMapping dataMapping = new TypedDataMapping();

  /**
   * Typed key to node data lookup, backing this cache's role as a NodeDataFactory.
   */
  public INodeData getDataByKey(Class c, Object key) {
    return dataMapping.getDataByKey(c, key);
  }

  public void addDataByKey(Class c, Object key, INodeData nodeData) {
    dataMapping.addDataByKey(c, key, nodeData);
  }

  public INodeData getDataFromToken(int localKey) {
    throw new UnsupportedOperationException();
  }

  /**
   * Token lookups are not supported: creating one always yields 0 and resolving one throws.
   */
  public int createDataToken(INodeData value) {
    return 0;
  }

  /**
   * Gets data for older clients.
   * Specificially, converts metric records to AggregateMetricRecord
   * @param output the place to write the soup
   * @param query
   * @throws IOException
   */
  private void _getDataForCyclone(IWritable.DataOut output, ProbeDataQuery query) throws IOException {
    String rawMessage = "The probe is being used by an older Diagnostics server "
                     + "which cannot understand newer data formats.  This causes "
                     + "the probe to do more work to generate the older data formats."
                     + "  Consider upgrading your Diagnostics Server for optimum probe performance.";
    // The interval of Long.MAX_VALUE means this warning is, in effect, logged once.
    InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE, rawMessage, null, Long.MAX_VALUE).warning(rawMessage);

    IAggregationContext context = new CycloneCompatibilityContext(query);
    // The copy is built in a separate tree with the compatibility context, which turns metric
    // records into AggregateMetricRecord; only the copy is written.
    AggregateTreeNode copiedRoot = new AggregateTreeNode(rootNode.getData(), context);
    copiedRoot.aggregate(rootNode, context);
    WritableReader.write(output, copiedRoot, "rootNode");
  }

  /**
   * The context to use when we have a client which is too old to use the newers
   * formats for data
   */
  private class CycloneCompatibilityContext extends AggregateTreeNode.DefaultAggregationContext
          implements IAggregationContext.IAggregationListener {

    private final ProbeDataQuery query;

    public CycloneCompatibilityContext(ProbeDataQuery query) {
      this.query = query;
    }


    /**
     * Metric nodes get AggregateMetricRecord; all other nodes fall back to the default record.
     */
    public IAggregateRecord createRecord(IAggregateNode node, INode parent) {
      if (node.getData() instanceof MetricData) {
        return new AggregateMetricRecord(node);
      }
      return super.createRecord(node, parent);
    }

    private final IAggregationContext.IAggregationListener[] thisListeners = {this};

    public IAggregationContext.IAggregationListener[] getAggregationListeners() {
      return thisListeners;
    }


    public void postAggregation(IAggregationContext context, ITreeNode sourceNode, IAggregateTreeNode targetNode) {
      // reset as soon as we have the record transformed
      _resetNode(sourceNode, query);
    }

    public void preAggregation(IAggregationContext context, ITreeNode sourceNode, IAggregateTreeNode targetNode) {
      // resetting is done after aggregation
    }
  }
}
