/*
 * Holds a process's profiling aggregates: one global "All" TransactionProfile plus named profiles
 * kept in a map and created on demand. The getters hand out Serializable views of one profile,
 * where a null name selects the global profile. The constructor reads the per-profile
 * exception-map cap from properties (default 100) and pre-creates the "HTTP Real User" and "Other"
 * profiles. ThreadInfo and StackFrame read the shared SQL parser, parsing settings and global
 * profile from the package-visible fields.
 */
package com.melsaro.opal.capture.dispatcher.ac.dataModel;

import com.melsaro.appcritic.io.LWMDData;
import com.melsaro.appcritic.io.SliceList;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.util.sql.FasterSqlKey;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;
import com.melsaro.opal.capture.util.sql.SqlKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

public class ProcessInfo {

  public static final String HTTP_RU_TXN_NAME = "HTTP Real User";
  public static final String OTHER_TXN_NAME = "Other";
  public static final String TXN_PROFILE_MAX_EXCEPTIONS_KEY = "ac.transaction.profile.max.exceptions";

  /**
   * SQL parsing mode passed to the SQL parser.
   */
  protected int sqlParsingMode = MethodSQLArgument.FULL_QUERY;

  /**
   * One parser instance used by every StackFrame and ThreadInfo working with this process.
   */
  final SqlKey sqlParser = new FasterSqlKey();
  /**
   * When false, StackFrame leaves SQL arguments unparsed at creation; ThreadInfo still parses SQL
   * when the frame is popped.
   */
  protected boolean parseSqlInstances = true;
  protected final TransactionProfile httpRealUserTransaction;
  protected final TransactionProfile otherTransaction;
  /**
   * Kept outside the map, so it never appears in getAvailableSlices and getTransaction reaches it
   * only through a null name.
   */
  protected final TransactionProfile globalTransaction;
  protected final HashMap transactions = new HashMap(); // String ->
                                                        // TransactionProfile
  protected final int maxExceptionsMapSize;

  /**
   * A null name returns the global profile; otherwise a map lookup, where createAllowed adds a new
   * profile with the configured exception cap and, without it, an unknown name returns null.
   */
  public TransactionProfile getTransaction(final String txName,
      final boolean createAllowed) {
    if (txName == null) {
      return globalTransaction;
    } else {
      TransactionProfile tp = (TransactionProfile) transactions.get(txName);
      if (createAllowed && tp == null) {
        tp = new TransactionProfile(txName, maxExceptionsMapSize);
        transactions.put(txName, tp);
      }
      return tp;
    }
  }

  /**
   * Looks up without creating, so callers must pass null or a name already present in the map.
   */
  public Serializable getMethodsData(final String txName) {
    final TransactionProfile tp = getTransaction(txName, false);
    // Returns the live root list, not a snapshot.
    return tp.rootList;
  }

  public Serializable getTopNSQLData(final String txName) {
    final TransactionProfile tp = getTransaction(txName, false);
    return tp.sqlTopN;
  }

  public Serializable getExceptions(final String txName) {
    final TransactionProfile tp = getTransaction(txName, false);
    // The entries are copied into a new HashMap, but the MutableLong counters inside are the same
    // objects the profile keeps updating.
    return new HashMap(tp.exceptions);
  }

  public Serializable getLayerTrend(final String txName) {
    final TransactionProfile tp = getTransaction(txName, false);
    return tp.layersTrend;
  }

  public Serializable getTransactionTypeTrend(final String txName) {
    final TransactionProfile tp = getTransaction(txName, false);
    return tp.layersTrend;
  }

  /**
   * Profiles with a zero count are skipped, so a fresh or just-reset profile contributes no slice;
   * the zeros fill the record fields this model does not track.
   */
  private void addSliceDesc(final SliceList sl, final TransactionProfile tp) {
    if (tp.count > 0) {
      final IAggregateTimedRecord record = new FlatTimedAggregateRecord(
          tp.name);
      record.aggregate(tp.time, tp.count, 0, 0, tp.minimumInstanceTime,
          tp.maximumInstanceTime, tp.sumTimesSquared, 0);
      sl.slices.add(record);
    }
  }

  /**
   * Covers only the named profiles in the map; the global profile is not included.
   */
  public Serializable getAvailableSlices() {
    final SliceList sl = new SliceList(transactions.size());
    for (final Iterator it = transactions.values().iterator(); it.hasNext();) {
      final TransactionProfile tp = (TransactionProfile) it.next();
      addSliceDesc(sl, tp);
    }
    return sl;
  }

  protected LWMDData lwmdData = new LWMDData();

  public Serializable getLWMDData() {
    return lwmdData;
  }

  /**
   * Clears data in the global and every named profile; the profiles themselves stay in the map.
   */
  public void resetProfileData() {
    try {
      globalTransaction.resetProfileData();
      for (final Iterator txi = transactions.values().iterator(); txi
          .hasNext();) {

        final TransactionProfile tp = (TransactionProfile) txi.next();
        tp.resetProfileData();
      }
    } catch (final Throwable t) {
    }
  }

  public ProcessInfo() {
    this(null);
  }

  public ProcessInfo(final PropertiesUtil props) {
    // Without properties, or when the key is absent, each profile keeps at most 100 distinct
    // exception traces.
    maxExceptionsMapSize = (props != null ? props.getProperty(
        TXN_PROFILE_MAX_EXCEPTIONS_KEY, 100) : 100);

    this.globalTransaction = new TransactionProfile("All",
        maxExceptionsMapSize);
    // These run after maxExceptionsMapSize is set, so the pre-created profiles get the configured
    // cap.
    this.httpRealUserTransaction = getTransaction(HTTP_RU_TXN_NAME, true);
    this.otherTransaction = getTransaction(OTHER_TXN_NAME, true);
  }

}
