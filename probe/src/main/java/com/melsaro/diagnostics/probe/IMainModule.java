package com.melsaro.diagnostics.probe;

public interface IMainModule {
  /**
   * The flags are distinct powers of two, so several can be OR-ed into one int and each tested
   * with a bitwise AND.
   */
  static final int DEEP_DIAGNOSTICS = 0x01; //binary 0001
  static final int ENTERPRISE       = 0x02; //binary 0010
  static final int AD               = 0x04; //binary 0100
  static final int AM               = 0x08; //binary 1000
  static final int PROFILER         = 0x10; //binary 10000
    
  /**
   * @return if this is an enterprise installation
   */
  public boolean enterpriseEnabled();

  /**
   * @return if mediator availability should be tracked
   */
  public boolean trackMediatorAvailability();

  /**
   * @return if dynamic property file updates should be connected with 
   * runtime connection management.
   */
  public boolean autoConnectDynamicProperties();

  /** 
   * @return the ProbeIds used by this module.
   */
  public ProbeId[] getProbes();

  /**
   * Loads the ProbeId for the probeId specified.
   * <p>
   * @return the ProbeId specified or null;
   **/
  public ProbeId getProbeId(String id);

  /**
   * @return the name of the log file
   */
  public String getLogFile();

  /** 
   * @return a String that represents the mode of the probe.
   * <p>
   * What this string is is unspecified and nonparsable!
   * This method should never be used for program logic.
   **/
  public String getProductModeString();
 
  /**
   * Both status methods append to the caller's buffer instead of returning a string.
   */
  public void getStatusTitleString(StringBuffer sb);
  public void getStatusBodyString(StringBuffer sb);
}
