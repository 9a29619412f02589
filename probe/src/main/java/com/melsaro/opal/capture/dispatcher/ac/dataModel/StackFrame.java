/*
 * One entry on a thread's profiling stack: the instance node, start and thread timestamps, the
 * depth reported by the event, an optional method argument and the layers the frame is counted in.
 * Layer time runs on enter/exit pairs: layerStartTime is -1 outside a layer, set on enter and
 * reset on exit. ThreadInfo exits a parent's layers when a child is pushed and re-enters them when
 * the child is popped. A child inherits its parent's layers when it has no layer name of its own
 * or the same name; otherwise the layers are looked up by name in the global and transaction
 * trends.
 */
package com.melsaro.opal.capture.dispatcher.ac.dataModel;

import com.melsaro.appcritic.io.LayersTrend.Layer;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.opal.capture.util.MethodArgument;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

class StackFrame {
  final long startTime;
  final int instanceId;
  /**
   * ThreadInfo compares this with incoming event depths to detect frames that ended without their
   * own pop.
   */
  final int reportedDepth;

  IInstanceNode instance;
  MethodArgument argument;
  Layer globalLayer;
  Layer txnLayer;
  /**
   * -1 means the frame is not currently inside its layers.
   */
  long layerStartTime = -1l;
  /**
   * ThreadInfo subtracts this from the pop's thread timestamp and treats -1 on both ends as no CPU
   * time.
   */
  long startThreadTime = -1;
  LayerData undefinedLayer;

  /**
   * Does nothing when no global layer is set; the transaction layer is only exited alongside the
   * global one.
   */
  public void exitLayers(final long time) {
    if (globalLayer != null) {
      globalLayer.exitLayer(layerStartTime, time);
      if (txnLayer != null) {
        txnLayer.exitLayer(layerStartTime, time);
      }
      layerStartTime = -1;
    }
  }

  public void enterLayers(final long time) {
    // A second enter without an exit is logged and ignored, keeping the original start time.
    if (layerStartTime != -1) {
      Loggers.ACCONTROL
          .warning(new StringBuffer()
              .append("enterLayers(")
              .append(time)
              .append(") without exitLayers()...")
              .toString());
      return;
    }

    if (globalLayer != null) {
      globalLayer.enterLayer(time);
      if (txnLayer != null) {
        txnLayer.enterLayer(time);
      }
      layerStartTime = time;
    }
  }

  /**
   * Also ends the parent's layer time at this moment, so time spent in the child is not counted
   * twice.
   */
  public void enterLayers(final long time, final StackFrame parentFrame,
      final TransactionProfile globalTransaction,
      final TransactionProfile transaction) {
    String layerName = null;

    if (instance.getData() instanceof ILayeredData) {
      LayerData data = ((ILayeredData) instance.getData()).getLayerData();
      layerName = data.getLayerName();
    }
    if (parentFrame != null && parentFrame.globalLayer != null) {
      // Names are compared with ==, so inheritance needs the same String instance; an equal but
      // distinct string leads to a fresh lookup below.
      if (layerName == null || layerName == parentFrame.globalLayer.name) {
        this.globalLayer = parentFrame.globalLayer;
        this.txnLayer = parentFrame.txnLayer;
      }
      parentFrame.exitLayers(time);
    }

    // A frame with no layer name whose parent had no layer stays outside every layer, and the
    // enterLayers call below then does nothing.
    if (globalLayer == null && layerName != null)
      lookupLayers(layerName, globalTransaction, transaction);

    enterLayers(time);
  }

  private void lookupLayers(final String layerName,
      final TransactionProfile globalTransaction,
      final TransactionProfile transaction) {
    // With no transaction only the global layer is tracked.
    globalLayer = globalTransaction.layersTrend.getLayer(layerName);
    if (transaction != null) {
      txnLayer = transaction.layersTrend.getLayer(layerName);
    }
  }

  StackFrame(final IInstanceNode instance, final int id, final int depth,
      final MethodArgument argument, final long startTime,
      final ProcessInfo process, final long threadTimestamp) {
    this.instance = instance;
    this.startTime = startTime;
    this.instanceId = id;
    this.reportedDepth = depth;
    this.startThreadTime = threadTimestamp;
    this.argument = argument;

    // When SQL parsing is on, the argument's instance is replaced by the parsed SQL before being
    // attached to the node.
    if (argument != null) {
      if ((argument instanceof MethodSQLArgument) && (process.parseSqlInstances)) {
        MethodSQLArgument sqlArgument = (MethodSQLArgument)argument;
        argument.setArgumentInstance(sqlArgument.getParsedSQL(
          process.sqlParser, process.sqlParsingMode)
        );
      }
      this.instance.setArguments(argument.getArgumentInstance());
    }
  }
}
