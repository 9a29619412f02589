/*
 * Writes a transaction-fragment start record (type byte 4) into the calling thread's probe buffer
 * and mirrors its symbol tokens onto the frame's start EventMeta. Each public startTransaction
 * overload sets thr.txnId, turns names into symbol-table tokens and hands them to _common, which
 * does the writing. Overloads that lack a field pass LOAD_RUNNER_NON_TOKEN (-1) in its place. If
 * no buffer is available, an overload returns false before touching thr.txnId or the buffer.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.Od;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class TxnFragmentStartEvent extends ThreadedEvent { 
  /**
   * Byte count requested from the buffer for one record; the buffer request and the bulk write
   * both use it.
   */
  public static final int MEDIATOR_LENGTH = 61;
  /**
   * Token value written for host, session or location when an overload has no such name.
   */
  public static final int LOAD_RUNNER_NON_TOKEN = -1;

  /** *************** PROBE THREAD LOCAL METHODS *************** */

  public static byte getType() {
    return 4;
  }

  private static void _common(ThLocalContext thr,
                              DataBuffer buffer,
                              StackFrame frame,
                              int type,
                              int startInd,
                              int hostInd,
                              int sessionInd, int locationInd,
                              int uriToken) throws IOException {
    // Writes the type byte, the location id, the threaded fields and the txn id, then six ints in
    // a fixed order: start, host, session, location, type and uri token.
    FixedByteArrayDataOutputStream os = buffer.prepareForBulkWrite(MEDIATOR_LENGTH);
    os.writeByte(4);
    os.writeInt(frame.location.id);
    thr.timestamp();
    ThreadedEvent.writeThreaded(os, thr, frame.depth);
    os.writeLong(thr.txnId);
    os.writeInt(startInd);
    os.writeInt(hostInd);
    os.writeInt(sessionInd);
    os.writeInt(locationInd);
    os.writeInt(type);
    os.writeInt(uriToken);

    // Keeps the same five tokens on the frame's start EventMeta, so the frame holds what was just
    // written.
    EventMeta eventMeta = thr.returnBuffer((byte) 4, frame.location);
    frame.startEventMeta = eventMeta;
    frame.startEventMeta.token1 = startInd;
    frame.startEventMeta.token2 = hostInd;
    frame.startEventMeta.token3 = sessionInd;
    frame.startEventMeta.token4 = locationInd;
    frame.startEventMeta.token5 = uriToken;
  }

  public static boolean startTransaction(ThLocalContext thr,
                                         StackFrame frame,
                                         String startTxName,
                                         String startTxId,
                                         int type,
                                         int uriToken) throws IOException {
    DataBuffer buffer = thr.getBuffer(MEDIATOR_LENGTH);
    if (null == buffer)
      return false;

    // The id is set before _common runs, because _common writes thr.txnId into the record.
    thr.txnId = Od.parseUnsignedHexLong(startTxId);

    // Strips twice: "a:b:c#12" becomes "c#12" after the colon split, then "c" once the mediator
    // suffix is removed.
    startTxName = _stripNested(startTxName, ":");
    startTxName = stripMediatorIndex(thr, startTxName);

    IStringSymbolTableGen st = thr.getSymbolTable();
    int startInd = st.getToken(startTxName);

    _common(thr, buffer, frame, type, startInd, LOAD_RUNNER_NON_TOKEN, LOAD_RUNNER_NON_TOKEN,
            LOAD_RUNNER_NON_TOKEN, uriToken);

    return true;
  }

  public static boolean startTransaction(ThLocalContext thr,
                                         StackFrame frame,
                                         String hostName,
                                         String locationName,
                                         String sessionName,
                                         String transactionName,
                                         String transExecUniqueId,
                                         int type,
                                         int uriToken) throws IOException {
    DataBuffer buffer = thr.getBuffer(MEDIATOR_LENGTH);
    if (null == buffer)
      return false;

    // Long.parseLong throws on 16 hex digits above Long.MAX_VALUE, such as "ffffffffffffffff", so
    // full-width ids go through Od.parseUnsignedHexLong.
    long lTransactionInstanceId = transExecUniqueId.length() == 16
        ? Od.parseUnsignedHexLong(transExecUniqueId) : Long.parseLong(transExecUniqueId, 16);
    thr.txnId = lTransactionInstanceId;

    IStringSymbolTableGen st = thr.getSymbolTable();
    // Only the transaction name is stripped, here on ';'; host, session and location are tokenized
    // as given.
    transactionName = TxnFragmentStartEvent._stripNested(transactionName, ";");
    int startInd = st.getToken(transactionName);
    int hostInd = st.getToken(hostName);
    int sessionInd = st.getToken(sessionName);
    int locationInd = st.getToken(locationName);

    _common(thr, buffer, frame, type, startInd, hostInd, sessionInd, locationInd, uriToken);
    return true;
  }

  public static boolean startTransaction(ThLocalContext thr, StackFrame frame, int type,
                                         int uriToken) throws IOException {
    DataBuffer buffer = thr.getBuffer(MEDIATOR_LENGTH);
    if (null == buffer)
      return false;

    // No id is supplied, so txnId is reset to 0 and the start token is
    // ProbeThreadContext.EMPTY_STRING.
    thr.txnId = 0L;

    _common(thr, buffer, frame, type, ProbeThreadContext.EMPTY_STRING, LOAD_RUNNER_NON_TOKEN,
            LOAD_RUNNER_NON_TOKEN, LOAD_RUNNER_NON_TOKEN, uriToken);

    return true;
  }

  private static String _stripNested(String string, String delim) {
    if (string.endsWith(delim)) {
      // A trailing delimiter picks the segment before it: for "a;b;", lastIndexOf(";", 2) is 1,
      // giving "b". With no earlier delimiter the index is -1 and everything but the trailing
      // delimiter is kept.
      int lastIndex = string.lastIndexOf(delim, string.length() - 2);
      return string.substring(lastIndex + 1, string.length() - 1);
    }

    // Without a delimiter lastIndexOf gives -1, so the +1 makes the whole string come back.
    int lastIndex = string.lastIndexOf(delim) + 1;
    return string.substring(lastIndex);
  }

  /* The name may end with a mediator index after the last '#', e.g. 'name#137'.
     The index is stored in ThLocalContext.mediatorIndex (if not set yet) and stripped from the name. */
  private static String  stripMediatorIndex(ThLocalContext thr, String startTxName) {
    int pound = startTxName.lastIndexOf("#");
    if (-1 != pound) {
      // Only the first index parsed is kept; later suffixes are stripped but not parsed while
      // mediatorIndex is not -1.
      if (-1 == thr.mediatorIndex) {
        String mediatorIndex = startTxName.substring(pound + 1);
        try
        {
          thr.mediatorIndex =  Short.parseShort(mediatorIndex);
        } catch (NumberFormatException nfe) {
          // A suffix that is not a short is logged; mediatorIndex stays -1 and the name is still
          // cut at the '#'.
          LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
                 "Error parsing server index: " + mediatorIndex, nfe);
        }
      }
      return startTxName.substring(0, pound);
    }
    else {
       // A name without '#' resets the index, so the next suffixed name gets parsed again.
       thr.mediatorIndex = -1;
    } 
    return startTxName;
  }
}
