package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.PortletContext;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchLinkAgent;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.proxy.IObjectContext;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.MethodArgument;
import com.melsaro.opal.capture.util.ThLocalContext;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import java.io.IOException;

public class MethodStartEvent extends MediatorStartEvent {
  /** The minimum additional space for the detail data. */
  public static final int MIN_DD_ADDITIONAL = 30;

  /** The to string logged once. */
  private static boolean TO_STRING_LOGGED_ONCE = false;

  /**
   * Gets the space required.
   *
   * @param location the location
   * @param argCount the arg count
   *
   * @return the space required
   */
  protected static int getSpaceRequired(LocationData location, int argCount) {
    int spaceRequired = MIN_DD_ADDITIONAL;

    if (location.detail.isEnabled(Detail.ARGS)) {
      spaceRequired += (argCount * 10);
    }

    return spaceRequired;
  }

  /**
   * Method being invoked before the instrumented Class code.
   *
   * @param frame The StackFrame for the current context
   * @param contextAgent the object context used to look up the SQL context
   * @param callee The instrumented Class instance
   * @param args The arguments passed to the method
   * @param argument The arg constant
   *
   * @throws java.io.IOException the io exception
   * @return true, if successful
   */
  public static boolean beforeInvocation(
    StackFrame frame, IObjectContext contextAgent, Object callee, IMethodSignature args, String argument)
    throws IOException {
    ThLocalContext context = frame.context;
    LocationData location = frame.location;
    MethodData methodData = location.calleeMethodData;

    if (!context.shouldSendMethodStart()) {
      return false;
    }

    int space = getSpaceRequired();
    boolean ddDetailEnabled = location.detail.isEnabled(Detail.DD_DETAIL);
    int argCount = 0;

    if ((args != null) && ddDetailEnabled) {
      argCount = Math.min(args.getArgCount(), OptiBenchLinkAgent.MAX_STORED_METHOD_ARGS);
      space += getSpaceRequired(location, argCount);
    }

    DataBuffer buffer = context.getBuffer(space);

    if (buffer == null) {
      context.decrementMethodCount();
      return false;
    }

    buffer.writeByte(1);
    beforeInvocation(buffer, frame);

    if (ddDetailEnabled) {
      buffer.writeInt(context.threadNameToken);

      IStringSymbolTableGen symbolTable = context.getSymbolTable();

      OptiBenchFileSink.writeLogVariable(buffer, callee, symbolTable);

      buffer.writeInt(methodData.flags);
      buffer.writeLong(context.timestamp.getThreadTime());

      buffer.writeInt(argCount);

      for (int i = 0; i < argCount; i++) {
        OptiBenchFileSink.writeArgReturn(buffer, args.getArg(i + 1), symbolTable);
      }
    }

    EventMeta eventMeta = context.returnBuffer((byte) 1, location);

    if ((frame.depth == 1) || ((frame.depth == 2) && ((context.fragmentSamplingKey & 0x7FFFFFFFL) == 0))) {
      context.fragmentSamplingKey |= frame.location.id;
    }

    postEvent(frame, eventMeta);

    if ((methodData.flags & 2) != 0) {
      frame.startEventMeta.eventArgument = (MethodSQLArgument) contextAgent.getSQLContext(callee);
    } else if ((methodData.flags & 4) != 0) {
      if (args == null) {
        frame.startEventMeta.eventArgument = (MethodSQLArgument) contextAgent.getSQLContext(callee);
      } else {
        Object sqlQuery = args.getArg(1);

        if (sqlQuery instanceof String) {
          frame.startEventMeta.eventArgument = new MethodSQLArgument((String) sqlQuery);
        }
      }
    } else {
      frame.startEventMeta.eventArgument = getMethodArgument(location, callee, args, argument);
    }

    if (((methodData.flags & 8) != 0) && (context.serviceLocation == null)) {
      context.serviceLocation = location;
    }

    return true;
  }

  /**
   * Gets the method argument.
   *
   * @param location the location
   * @param callee the callee
   * @param args the args
   * @param argument the argument
   *
   * @return the method argument
   */
  public static MethodArgument getMethodArgument(
    LocationData location, Object callee, IMethodSignature args, String argument) {
    MethodArgument ret = null;

    if ((args != null) && location.detail.isEnabled(Detail.ARGS)) {
      int whichArg = location.detail.getAggregateArgument();

      if (args.getArgCount() >= whichArg) {
        String argumentProcessing = location.detail.getArgumentProcessing();

        if (argumentProcessing != null) {
          String context = PortletContext.getArgumentContext(callee, args, whichArg, argumentProcessing);
          ret = new MethodArgument(context);
        } else {
          Object arg = PortletContext.getArg(callee, args, whichArg);

          if (arg != null) {
            try {
              ret = new MethodArgument(arg.toString());
            } catch (Throwable t) {
              if (t instanceof ThreadDeath) {
                throw (ThreadDeath) t;
              }

              if (!TO_STRING_LOGGED_ONCE) {
                TO_STRING_LOGGED_ONCE = true;
                LoggerManager.severe(
                  "com.melsaro.opal.capture",
                  "Unable to capture toString() from argument of type " + arg.getClass().getName(), t);
              }
            }
          }
        }
      }
    } else if (argument != null) {
      ret = new MethodArgument(argument);
    }

    return ret;
  }
}
