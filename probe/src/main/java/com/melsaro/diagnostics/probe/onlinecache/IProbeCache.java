package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Interface for a shared cache for probe insertion points
 */
public interface IProbeCache extends DataStore {
  /**
   * Add a new node to the cache
   *
   * @param node the node to add
   * @param timestamp (seconds) first data for this node
   */
  void addNode(IAggregateTreeNode node, long timestamp);

  /**
   * Adds an instance node below every cache node matching the path.
   *
   * @param instanceNode an instanceNode containing the actual start time for the instance
   * @param path the path to the nodes the instance node is added to
   * @return true if at least one matching node was found
   */
  boolean addInstanceNodeAtPath(IInstanceNode instanceNode, LinkedList<IQueryPathElement> path);

  /**
   * Callback for whileLocked. It runs with the cache lock held and after the aggregation timestamp
   * has been set, so this is where getActualRecord can be called, since that method does no
   * locking of its own. The timestamp is in seconds, as for addNode. contextOnlineCache is the
   * cache context handling the request, separate from the caller's own context object.
   */
  interface Updator {
    /**
     * Update a particular record while the cache is locked.
     * @param record the record to update
     * @param timestamp (seconds) the current timestamp for this request
     * @param context any context for the current request
     * @param contextOnlineCache the cache context which is handling the request
     */
    void updateWhileLocked(IRecord record, long timestamp, Object context, IAggregationContext contextOnlineCache);
  }
  
  /**
   * Returns the actual record for a path on the cache.  This is not thread safe, the caller is responsible for
   * proper locking
   * @param path the path
   * @return the recod
   */
  IRecord getActualRecord(List path);
  
  /**
   * Locks the cache, sets timestamp as the current aggregation timestamp, and lets the updator
   * update the record
   * @param record the record to update
   * @param timestamp (seconds) the current timestamp for this request
   * @param context any context for the current request
   * @param updator the updator called while the cache is locked
   */
  void whileLocked(IRecord record, long timestamp, Object context,Updator updator);

  /**
   * @param out the place to write the cache data
   * @throws IOException
   */
  void getCacheData(OutputStream out, ProbeDataQuery query) throws IOException;

  /**
   * Returns the NodeDataFactory held by this cache for its node data.
   */
  NodeDataFactory getFactory();

}
