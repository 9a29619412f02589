/*
 * Keeps metrics as child nodes under one aggregate tree root that initialize builds, so initialize
 * must run before metrics are created or searched. Creating a metric parses its description into
 * MetricData and asks the root to create a child through CONTEXT. The createRecord hook of CONTEXT
 * then calls the subclass's createMetricRecord(IAggregateNode), so each subclass decides what
 * record type every metric node carries. Subclasses also decide how records are removed and how
 * samples update them.
 */
package com.melsaro.diagnostics.capture.onlinecache;

import com.melsaro.diagnostics.capture.metrics.IMetricCache;
import com.melsaro.diagnostics.common.data.graph.FindNodesTraverser;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.OnlineCacheData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;

/**
 * convenience class for a cache
 */
public abstract class AbstractCache extends AbstractModuleObject implements IMetricCache, DataStore {
  /**
   * Routes record creation for each new child node to the subclass factory, ignoring the INode
   * argument and passing only the new aggregate node.
   */
  protected IAggregationContext CONTEXT = new AggregateTreeNode.DefaultAggregationContext() {
    public IAggregateRecord createRecord(IAggregateNode newNode, INode node) {
      return AbstractCache.this.createMetricRecord(newNode);
    }
  };
  String cacheName;
  private ITreeNode rootNode;
  private ProbeData probeData;

  public void initialize(IModule module) {
    super.initialize(module);
    // The root is built here rather than in the constructor, so getRootNode and getCacheRoot
    // return null until initialize has run; cacheName is already set by the constructor.
    rootNode = new AggregateTreeNode(new OnlineCacheData(cacheName), null);
    HostData hostData = new HostData();
    String className = "Java";
    probeData = new ProbeData("probeName", className, hostData);
  }

  public ITreeNode getRootNode() {
    return rootNode;
  }

  public IAggregateTreeNode getCacheRoot() {
    return (IAggregateTreeNode) rootNode;
  }

  /**
   * Synchronized on the cache, so callers of this method add children to the root one at a time;
   * MetricData.getDesc is the step that can raise InvalidDescriptionException.
   */
  public final synchronized IRecord createMetricRecord(String metricName, String collectorName, String description) throws MetricData.InvalidDescriptionException {
    Metric.Desc d = MetricData.getDesc(description);
    INodeData metricData = new MetricData(metricName, collectorName, description, d);
    ITreeNode metricNode = rootNode.createChildNode(metricData, CONTEXT);
    return metricNode.getRecord();
  }

  abstract IAggregateRecord createMetricRecord(IAggregateNode node);

  public abstract void removeMetricRecord(IRecord record);

  /**
   * Matches are delivered only through the listener, wrapped in a RecordMatcher and driven by the
   * query's path; the returned factory is always null.
   */
  public NodeDataFactory findNodes(IQuery q, INode.RecordMatchListener listener) {
    new TreeTraversal(getRootNode(), new FindNodesTraverser(q.getPath(), new INode.RecordMatcher(listener)));
    return null;
  }

  /**
   * Always reports the data as accessible and checks no lock state, matching the empty
   * assertThreadNotHoldingDataLocks below.
   */
  public synchronized boolean dataAccessible() {
    return true;
  }

  public void assertThreadNotHoldingDataLocks() {
  }

  public abstract void updateRecord(IRecord record, double current, long timestamp);

  public AbstractCache(String name) {
    cacheName = name;
  }

}
