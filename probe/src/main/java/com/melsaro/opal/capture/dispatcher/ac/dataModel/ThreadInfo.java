/*
 * Rebuilds a thread's call tree from push and pop events that carry reported depths. profileStack
 * holds StackFrames from the root at index 0 to the current call on top. pushEvent first removes
 * frames at the same or greater depth, then adds a child under the caller; popEvent removes frames
 * deeper than the event, then records timing, exceptions and SQL for the matched frame. When the
 * root frame completes, its tree and latency are aggregated into the global profile and the
 * current transaction, and the per-thread transaction and exception state is cleared.
 */
package com.melsaro.opal.capture.dispatcher.ac.dataModel;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ExceptionStackTraceFormatter;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.opal.capture.util.MethodArgument;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import java.util.ArrayList;

public class ThreadInfo {
  private final ProcessInfo process;
  private final ArrayList profileStack = new ArrayList();
  /**
   * Chosen when a root frame is pushed and cleared when the stack empties.
   */
  private TransactionProfile transaction = null;
  /**
   * The last Throwable recorded, so an exception passing out through several frames is counted
   * once.
   */
  private Throwable exception = null;

  private void clear() {
    this.transaction = null;
    this.exception = null;
  }

  public int getStackSize() {
    return profileStack.size();
  }

  public void pushEvent(final INodeData eventData, final long time,
      final TransactionProfile asRootTransactionType, final int id,
      final int depth, final MethodArgument argument,
      final long threadTimestamp) {
    int prevIndex = profileStack.size() - 1;

    if (prevIndex >= 0) {
      StackFrame callerFrame = (StackFrame) profileStack.get(prevIndex);
      // Frames at the same or greater depth have ended; each removed frame exits its layers and
      // the new top re-enters them. E.g. depths 0,1,2 and a push at depth 1 remove 2 and 1, so the
      // new frame becomes a child of depth 0.
      while (callerFrame.reportedDepth >= depth) {
        // Pop the stack!
        callerFrame.exitLayers(time);
        profileStack.remove(prevIndex);
        if (--prevIndex == -1) {
          break;
        }
        callerFrame = (StackFrame) profileStack.get(prevIndex);
        callerFrame.enterLayers(time);
      }
    }

    // At a new root, or with no current transaction, the transaction is replaced by the given
    // type, even when that is null; a severe message is logged when a type arrives while a frame
    // or transaction is still present.
    if (prevIndex == -1 || this.transaction == null) {
      if ((prevIndex != -1 || this.transaction != null)
          && asRootTransactionType != null)
        InfrequentLogger
            .getInfrequentLogger(Loggers.ACCONTROL,
                "AppCriticSink.pushEvent/prevIndex!=-1", null,
                Long.MAX_VALUE)
            .severe(
                "prevIndex != -1 || perThread.transaction != null");
      this.transaction = asRootTransactionType;
    }

    IInstanceNode instanceNode = null;
    StackFrame frame = null;

    // The callerFrame's layers are exited inside enterLayers, where the child also inherits or
    // looks up its own.
    if (prevIndex >= 0) {
      StackFrame callerFrame = (StackFrame) profileStack.get(prevIndex);
      instanceNode = (IInstanceNode) callerFrame.instance
          .createChildNode(eventData);
      frame = new StackFrame(instanceNode, id, depth, argument, time,
          process, threadTimestamp);
      frame.enterLayers(time, callerFrame, process.globalTransaction,
          transaction);
    } else {
      instanceNode = new InstanceTreeNode(eventData);
      frame = new StackFrame(instanceNode, id, depth, argument, time,
          process, threadTimestamp);
      frame.enterLayers(time, null, process.globalTransaction,
          transaction);
    }

    profileStack.add(frame);
  }

  public void popEvent(final Object payload, final long time,
      final byte flags, final int startInstance, final int depth,
      final long threadTimestamp) {
    popEvent(payload, time, flags, startInstance, depth, threadTimestamp,
        null);
  }
  
  public void popEvent(final Object payload, final long time,
      final byte flags, final int startInstance, final int depth,
      final long threadTimestamp, final NodeDataFactory factory) {
    // A negative depth is logged and the event dropped.
    if (depth < 0) {
      Loggers.ACCONTROL
          .severe(new StringBuffer()
              .append("popEvent with depth < 0 @ ")
              .append(depth)
              .append(" received")
              .toString());
      return;
    }

    int ourStackDepth = profileStack.size() - 1;
    // A pop on an empty stack is ignored.
    if (ourStackDepth < 0)
      return;

    StackFrame stackFrame = (StackFrame) profileStack
        .get(ourStackDepth);

    // Frames deeper than the event ended implicitly; if that empties the stack, the state is
    // cleared and nothing is recorded for this pop.
    while (depth < stackFrame.reportedDepth) {
      // This was an implied pop
      stackFrame.exitLayers(time);
      profileStack.remove(ourStackDepth);
      if (--ourStackDepth < 0) {
        clear();
        return;
      }
      stackFrame = (StackFrame) profileStack.get(ourStackDepth);
      stackFrame.enterLayers(time);
    }
    // An event deeper than the top frame matches nothing and is ignored, leaving the top frame's
    // layers running.
    if (depth > stackFrame.reportedDepth)
      return;
    stackFrame.exitLayers(time);
    profileStack.remove(ourStackDepth);

    // Matched by instance id, or by -1 when this pop emptied the stack.
    if (stackFrame.instanceId == startInstance
        || (startInstance == -1 && profileStack.isEmpty())) {
      // This is the one we are looking for.
      TransactionProfile txnToTerminate = transaction;
      final int latency = (int) (time - stackFrame.startTime);
      final boolean exceptionThrown = (flags & 1) != 0;
      String stackTrace = null;
      // Without thread timestamps both ends are -1, so the difference is 0 and is turned into -1.
      long cpuTime = threadTimestamp - stackFrame.startThreadTime;

      // no thread CPU time available
      if (cpuTime == 0 && threadTimestamp == -1) {
        cpuTime = -1;
      }

      // Flag bit 0 marks a thrown exception; repeating the last recorded Throwable adds nothing,
      // and any non-exception pop resets the record.
      if (exceptionThrown && payload instanceof Throwable) {
        final Throwable t = (Throwable) payload;
        if (t != this.exception) {
          stackTrace = ExceptionStackTraceFormatter.getExceptionString(t);
          this.process.globalTransaction.addException(stackTrace);
          if (txnToTerminate != null)
            txnToTerminate.addException(stackTrace);
          this.exception = t;
        }
      } else {
        this.exception = null;
      }

      // With flag 0x10 the bottom frame's fragment data is replaced by web service data built from
      // this argument, and the argument is cleared so the SQL step below skips this frame.
      if (stackFrame.argument!=null
          && (flags & 0x10) != 0 && !profileStack.isEmpty()) {
        StackFrame topFrame = (StackFrame) profileStack.get(0);
        if(topFrame != null) {
          INodeData data = topFrame.instance.getData();
          if(data instanceof FragmentData) {
            FragmentData newData = WebServiceData.getData(factory, 
                (FragmentData)data, stackFrame.argument.getArgumentInstance());
            topFrame.instance = new InstanceTreeNode(
                (InstanceTreeNode)topFrame.instance, newData);
            stackFrame.argument = null;
          }
        }
        
      }
      stackFrame.instance.instance(stackFrame.startTime, time, stackTrace,
          false, false, cpuTime);
      // Only completion of the whole tree feeds the root lists and latency statistics.
      if (profileStack.isEmpty()) {
        IInstanceNode instance = stackFrame.instance;
        IAggregateTreeNode aggregateNode = (IAggregateTreeNode) process.globalTransaction.rootList
            .createChildNode(instance.getData());
        aggregateNode.aggregate(instance, null);
        if (transaction != null) {
          aggregateNode = (IAggregateTreeNode) transaction.rootList
              .createChildNode(instance.getData());
          aggregateNode.aggregate(instance, null);
        }
        process.globalTransaction.addInstanceTime(latency);
        if (txnToTerminate != null)
          txnToTerminate.addInstanceTime(latency);
      }
      // SQL top-N entries are recorded per matched frame, not only at the root.
      if (stackFrame.argument != null
          && stackFrame.argument instanceof MethodSQLArgument) {
        final String sql = grabSQLArgument(stackFrame);
        if (sql != null) {
          process.globalTransaction.sqlTopN.addValue(sql, latency,
              exceptionThrown);
          if (txnToTerminate != null)
            txnToTerminate.sqlTopN.addValue(sql, latency,
                exceptionThrown);
        }
      }
    }

    // The new top frame resumes its layer time at the pop time.
    if (profileStack.isEmpty()) {
      clear();
    } else {
      StackFrame parentFrame = (StackFrame) profileStack
          .get(profileStack.size() - 1);
      parentFrame.enterLayers(time);
    }
  }
  
  public void discover(String applicationName,
      String applicationVersion, ProbeData probeData) {
    
    // Requires a non-empty stack, since get(0) throws on an empty list.
    StackFrame frame = (StackFrame) profileStack.get(0);
    if(frame != null) {
      INodeData data = frame.instance.getData();
      if(data instanceof FragmentData) {
        FragmentData newData = FragmentData.getData(
            probeData, (FragmentData)data, applicationName);
        new InstanceTreeNode((InstanceTreeNode)frame.instance, newData);
      }
    }  
  }

  /**
   * Returns null when the frame now on top carries the same argument instance, so SQL seen by
   * nested frames is counted once, by the outermost frame holding it.
   */
  private String grabSQLArgument(final StackFrame stackFrame) {
    MethodSQLArgument sqlArgument = (MethodSQLArgument) stackFrame.argument;

    final int upto = this.profileStack.size() - 1;
    if (upto >= 0)
    {
      final MethodArgument prevarg = ((StackFrame) profileStack.get(upto)).argument;
      if ((prevarg != null)
          && (prevarg.getArgumentInstance() == sqlArgument
              .getArgumentInstance()))
      {
        sqlArgument = null;
      }
    }

    String sql = null;

    if (sqlArgument != null) {
      // Parsed here whatever parseSqlInstances is set to.
      sql = sqlArgument.getParsedSQL(process.sqlParser, process.sqlParsingMode);
    }

    return sql;
  }

  public ThreadInfo(final ProcessInfo pi) {
    this.process = pi;
  }

}
