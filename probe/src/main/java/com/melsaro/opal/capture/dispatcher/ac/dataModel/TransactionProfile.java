/*
 * Aggregate data for one transaction type: a call-tree root list, a layer trend, an SQL top-N,
 * bounded exception counts keyed by stack trace, and latency statistics. addInstanceTime updates
 * count, total, minimum, maximum and sum of squares for each completed root call. Minimum and
 * maximum start at opposite integer extremes so the first latency sets both, and resetProfileData
 * restores them along with the other values.
 */
package com.melsaro.opal.capture.dispatcher.ac.dataModel;

import com.melsaro.appcritic.io.AggregateTopN;
import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.diagnostics.common.util.collections.LFUHashMap;

public class TransactionProfile {
  final LayersTrend layersTrend = new LayersTrend();
  final RootList rootList;
  final AggregateTopN sqlTopN = new AggregateTopN();
  /**
   * Capacity comes from the constructor; values are MutableLong occurrence counters.
   */
  final LFUHashMap exceptions; // MutableLong
  final String name;
  long count;
  long time;
  int minimumInstanceTime;
  int maximumInstanceTime;
  /**
   * Together with count and time this is enough to derive a variance.
   */
  double sumTimesSquared;

  void resetProfileData() {
    // Tree nodes are kept; only each node's record is reset.
    new TreeTraversal(this.rootList.getRoots(), new ITreeTraverser() {
      public Level enterNode(final ITreeNode treeNode,
          final Level parent) {
        treeNode.getRecord().reset();
        return null;
      }

      public boolean exitNode(final Level level) {
        return false;
      }
    });
    this.sqlTopN.reset();
    this.exceptions.clear();
    this.count = 0;
    this.time = 0;
    this.minimumInstanceTime = Integer.MAX_VALUE;
    this.maximumInstanceTime = Integer.MIN_VALUE;
    this.sumTimesSquared = 0;
  }

  /**
   * The first occurrence of a trace starts its counter at 1; later ones increment it.
   */
  public void addException(final String stackTrace) {
    final MutableLong ml = (MutableLong) this.exceptions.get(stackTrace);
    if (ml == null)
      this.exceptions.put(stackTrace, new MutableLong(1));
    else
      ml.increment(1);
  }

  /**
   * E.g. latencies 10 then 30 give count 2, time 40, min 10, max 30, sum of squares 1000.
   */
  public void addInstanceTime(final int latency) {
    this.count++;
    this.time += latency;
    if (latency < this.minimumInstanceTime)
      this.minimumInstanceTime = latency;
    if (latency > this.maximumInstanceTime)
      this.maximumInstanceTime = latency;
    // Casting to double before multiplying keeps large latencies from overflowing int, e.g. 50000
    // squared exceeds the int range.
    this.sumTimesSquared += (double) latency * latency;
  }

  TransactionProfile(final String name) {
    // Uses a default cap of 100 exception traces.
    this(name, 100);
  }

  TransactionProfile(final String name, final int maxExceptionsMapSize) {
    this.name = name;
    this.exceptions = new LFUHashMap(maxExceptionsMapSize);

    this.rootList = new RootList(new TxnData(name));

    this.minimumInstanceTime = Integer.MAX_VALUE;
    this.maximumInstanceTime = Integer.MIN_VALUE;
  }
}
