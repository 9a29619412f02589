/*
 * Query engine that handles ProbeDataQuery itself and passes every other non-null query to the
 * base engine. A probe query is answered by finding its data store as an IProbeCache and
 * serializing that cache into a byte array. The bytes are then wrapped with the cache's node data
 * factory so the result can be read.
 */
package com.melsaro.diagnostics.probe.onlinecache;

import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.ProbeDataQuery;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.modules.query.QueryEngine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProbeQueryEngine extends QueryEngine {
  private IQueryResult executeProbeDataQuery(ProbeDataQuery query) {
    IProbeCache probeCache = (IProbeCache) getDataStore(query);
    // A missing data store yields a QueryError naming the data set instead of an exception.
    if (null == probeCache) {
      return new QueryError("Unable to find data store for dataSetName: "
                       + query.getDataSetName());
    }
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(stream);
    // An IOException stops the write but still returns the bytes written so far.
    try {
      probeCache.getCacheData(dataOut, query);
    } catch (IOException ioe) {
      // whatever was written so far is returned
    }
    return new TreeNodeQueryResult(stream.toByteArray(), probeCache.getFactory());
  }

  public IQueryResult execute(IQuery query) {
    if (query != null) {
      if (query instanceof ProbeDataQuery) {
        return executeProbeDataQuery((ProbeDataQuery) query);
      } else {
        return super.execute(query);
      }
    } else {
      // Only a null query reaches this branch, so the message ends in "null".
      return new QueryError("Unsupported query - " + query);
    }
  }

}
